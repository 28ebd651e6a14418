/*
 * Default device-client hook: it always asks for disconnect and passes the device tag through
 * unchanged.
 */
package cn.aldevia.sdk.core.java.inner;

public class XLinkCoreDeviceClientInterceptor implements DeviceClientInterceptor {

    @Override
    public boolean isClientShouldDisconnect(String devTag, String addrInfo) {
        return true;
    }

    @Override
    public String interceptDeviceTag(String devTag) {
        return devTag;
    }
}
