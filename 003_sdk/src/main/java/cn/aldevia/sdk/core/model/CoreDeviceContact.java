/*
 * Declares separate read and write views of a device's properties: identity, activation, online
 * state, firmware and MCU versions, role, subscription and gateway membership. Both views are
 * Serializable. The writer is generic in its own type, so every setter returns the concrete
 * implementation and calls can be chained. The reader and writer names do not match one for one,
 * for example getSoftInitDate against setSoftIniDate and isActive against setIsActive.
 * Implementers need to map them by meaning, not by name.
 */
package cn.aldevia.sdk.core.model;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public interface CoreDeviceContact {

    /**
     * getMacAddress, getProductId and getDeviceTag are declared non-null. The other reference
     * getters carry no nullness annotation.
     */
    interface XLinkDeviceReader extends Serializable {
        @NotNull
        String getMacAddress();

        @NotNull
        String getProductId();

        @NotNull
        String getDeviceTag();

        int getDeviceId();

        String getDeviceName();

        /**
         * 设备是否激活
         */
        boolean isActive();

        String getActiveDate();

        boolean isOnline();

        String getLastLogin();

        String getActiveCode();

        String getAuthorizeCode();

        String getMcuMod();

        String getMcuVersion();

        String getFirmwareMod();

        String getFirmwareVersion();

        int getRole();

        String getAuthority();

        String getSN();

        //订阅来源
        int getSubscriptionSource();

        //订阅(管理)设备的时间
        String getSubscribedDate();

        //設備初始化时间
        String getSoftInitDate();

        //是否是网关设备
        boolean isGatewayDevice();

        //所属网关id
        int getGatewayId();
    }

    /**
     * @param <D> 需要遵守 building pattern 协议，使用 this 作为返回值
     */
    interface XLinkDeviceWriter<D extends XLinkDeviceWriter> extends Serializable {
        /**
         * Each setter is expected to return this, as the type parameter comment above requires.
         */
        D setMacAddress(@NotNull String macAddress);
        D setProductId(@NotNull String productId);
        D setDeviceId(int deviceId);
        D setDeviceName(String deviceName);
        D setIsActive(boolean isActive);
        D setActiveDate(String activeDate);
        D setIsOnline(boolean isOnline);
        D setLastLogin(String lastLogin);
        D setActiveCode(String activeCode);
        D setAuthorizeCode(String authorizeCode);
        D setMcuMod(String mcuMod);
        D setMcuVersion(String mcuVersion);
        D setFirmwareMod(String firmwareMod);
        D setFirmwareVersion(String firmwareVersion);
        D setRole(int role);
        D setAuthority(String authority);
        D setSN(String SN);
        D setSubscriptionSource(int source);
        D setSubscribedDate(String date);
        D setSoftIniDate(String date);
        D setIsGatewayDevice(boolean isGatewayDevice);
        D setGatewayId(int gatewayId);
    }
}
