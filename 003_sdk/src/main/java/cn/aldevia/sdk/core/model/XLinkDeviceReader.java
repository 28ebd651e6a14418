/*
 * Read-only view of a device's account and firmware details, such as activation, login, MCU and
 * firmware module and version, role, authority, serial number and subscription, added on top of
 * XLinkCoreDeviceReader. Dates come back as Strings, so any parsing is left to the caller.
 */
package cn.aldevia.sdk.core.model;

public interface XLinkDeviceReader extends XLinkCoreDeviceReader {

    int getDeviceId();

    String getDeviceName();

    boolean isActive();

    String getActiveDate();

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

    int getSubscriptionSource();

    String getSubscribedDate();

    String getSoftInitDate();

}
