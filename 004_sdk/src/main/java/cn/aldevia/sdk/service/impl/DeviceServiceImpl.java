/*
 * Implements the device operations by forwarding to the SDK singleton with one fixed product ID
 * and MAC, so every call targets the same device. Attribute and event payloads are built as
 * concurrent maps, and MQTT failures are printed rather than thrown.
 */
package cn.aldevia.sdk.service.impl;

import cn.aldevia.sdk.SDK;
import cn.aldevia.sdk.config.PtpCons;
import cn.aldevia.sdk.service.DeviceService;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DeviceServiceImpl implements  DeviceService{

    private static final Logger log = LoggerFactory.getLogger(DeviceServiceImpl.class);


    /**
     *MAC地址
     */
    private static final String MAC = "ABCDEFG";

    /**
     *productId
     */
    private static final String PRODUCT_ID = "YOUR_PRODUCT_ID";


    /**
     * Used only by publishEvent to produce timestamp text at second precision.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     *设备上线
     *
     */
    @Override
    public void deviceOnline(){
        try {
            // MqttException is printed and not rethrown, so callers never see an MQTT failure from
            // this method.
            SDK.getInstance().deviceOnline(PRODUCT_ID, MAC);
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }

    /**
     *设备离线
     *
     */
    @Override
    public void deviceOffLine(){
        try {
            SDK.getInstance().deviceOffline(PRODUCT_ID, MAC);
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }

    /**
     *属性上报
     *
     */
    @Override
    public void publishAttr(){
        // The payload is fixed: status 1 and controller_state 0 on every call.
        Map<String, Object> params = Maps.newConcurrentMap();
        params.put("status",1);
        params.put("controller_state",0);
        try {
            SDK.getInstance().pulishAttr(PRODUCT_ID, MAC, params);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     *警情上报
     *
     */
    @Override
    public void publishEvent(){
        try {
            Map<String, Object> event = Maps.newConcurrentMap();
            event.put("message", "非法卡开门报警");
            event.put("code",1);
            // Formatting and then parsing drops the milliseconds, so a current time of
            // 10:15:30.742 becomes a Date at 10:15:30.000.
            event.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(df.format(new Date())));
            // This method catches Exception, unlike the other methods, because parse can also
            // throw ParseException.
            SDK.getInstance().pulishEvent(PRODUCT_ID,MAC, PtpCons.EVENT_ALERT, event);
            log.info("publish event success...");
        } catch (Exception e) {
            e.printStackTrace();
            log.info("publish event error:{}",e.getMessage());
        }
    }
}
