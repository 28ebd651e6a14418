/*
 * Device lifecycle and reporting operations, called at startup and again by the reconnect
 * callback.
 */
package cn.aldevia.sdk.service;

public interface DeviceService {

    void deviceOnline();

    void deviceOffLine();

    void publishAttr();

    void publishEvent();

}
