/*
 * Reads the session key from a device's local session by following device then session, stopping
 * with null at the first missing link.
 */
package cn.aldevia.sdk.core.advertise;

import cn.aldevia.sdk.core.model.XLinkCoreDevice;

/**
 * 用于提供局域网发包sessionKey
 */
public class SessionKeys {
    /**
     * 返回设备本地会话的sessionKey，设备或会话为空时返回null
     */
    public static byte [] getSessionKey2(XLinkCoreDevice xLinkCoreDevice){
        if(xLinkCoreDevice == null) return null;
        if(xLinkCoreDevice.getLocalSession() == null) return null;
        return xLinkCoreDevice.getLocalSession().getSessionKey();
    }
}
