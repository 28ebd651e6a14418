/*
 * On application startup, brings the device online, publishes one attribute report and one alert
 * event, registers the open-door handler, then installs a reconnect callback. Because the callback
 * is installed last, reconnects only trigger the online call, not the reports.
 */
package cn.aldevia.sdk.init;

import cn.aldevia.sdk.SDK;
import cn.aldevia.sdk.callBack.DefaultReconnectCallback;
import cn.aldevia.sdk.callBack.OpenDoorCallBack;
import cn.aldevia.sdk.config.PtpCons;
import cn.aldevia.sdk.service.DeviceService;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class ClintInit implements ApplicationRunner {

    @Autowired
    private DeviceService deviceService;

    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
        //设备上线
        deviceService.deviceOnline();
        //属性上报
        deviceService.publishAttr();
        //事件上报
        deviceService.publishEvent();
        //注册调用服务回调
        initServiceCallBack();

        // Reconnect re-runs only deviceOnline; attributes, events and handlers are not resent by
        // this callback.
        SDK.getInstance().setReConnectCallBack(new DefaultReconnectCallback(deviceService));
    }

    /**
     *注册调用服务回调
     *
     */
    public void initServiceCallBack() throws MqttException {
        // Registered under the service name "open", using a new handler instance rather than the
        // Spring-managed bean.
        SDK.getInstance().addServiceInvokeCallBack(PtpCons.SERVICE_OPEN_DOOR, new OpenDoorCallBack());
    }
}
