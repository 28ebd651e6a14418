/*
 * Holds a decoded login response (message id, status byte and token), and isSuccess treats status
 * 0 as success.
 */
package cn.aldevia.sdk.core.java.protocol.packet;

import cn.aldevia.sdk.core.java.packet.Header;

/**
 * 登录响应数据包
 */
public class LoginPacket extends Header {
    public short messageId;
    public byte status;
    public byte[] token;

    public boolean isSuccess() {
        return status == 0;
    }
}
