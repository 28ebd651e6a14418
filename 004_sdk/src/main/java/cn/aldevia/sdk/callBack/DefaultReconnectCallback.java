/*
 * Reconnect handler that, when the SDK reports an MQTT reconnect, calls back into the injected
 * device service to bring the device online again.
 */
package cn.aldevia.sdk.callBack;

import cn.aldevia.sdk.ReConnectCallBack;
import cn.aldevia.sdk.service.DeviceService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description   MQTT断开重连回调
 **/
public class DefaultReconnectCallback implements ReConnectCallBack {

    private static final Logger log = LoggerFactory.getLogger(DefaultReconnectCallback.class);

    private DeviceService deviceService;

    public DefaultReconnectCallback(DeviceService deviceService){
        this.deviceService = deviceService;
    }
    @Override
    public void reconnect() {
        log.info("reconnect.....");
        try {
            // Errors are logged and swallowed so a failed re-online does not escape the callback.
            deviceService.deviceOnline();
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
