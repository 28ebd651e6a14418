/*
 * Contract for looking up and removing core devices by a domain string, and for fetching all
 * devices at once.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.core.model.XLinkCoreDevice;

import java.util.Collection;

public interface XLinkCoreDeviceRegistry {
    /**
     * <pre>
     *  @param deviceDomain 请注意使用本地address作为deviceDomain
    </pre> *
     */
    XLinkCoreDevice getDevice(String deviceDomain);

    Collection<XLinkCoreDevice> getAllDevices();

    void removeDevice(String deviceDomain);
}
