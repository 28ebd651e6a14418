/*
 * Sets the MQTT host, port, instance ID and process name as system properties, obtains the SDK
 * instance, then registers a handler for the remote_gate_control service and an attribute-set
 * handler, both empty.
 */
package cn.aldevia.test;

import cn.aldevia.sdk.SDK;
import cn.aldevia.sdk.ServiceInvokeCallBack;
import cn.aldevia.sdk.SetAttrCallBack;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttException;

public class SDKTest {
    public static void main(String[] args) throws MqttException, UnsupportedEncodingException {
        System.setProperty("X_MosquittoHost", "192.168.2.163");// mqtt主机
        System.setProperty("X_XCGPort", "1889");// mqtt端口
        System.setProperty("X_EdgeInsId", "1365488431825420288");// 实例ID
        System.setProperty("PTP-Process-Name", "sdk-test");
        // The first getInstance call comes after the connection properties above but before
        // edge_ptp_id is set.
        SDK.getInstance();
        System.setProperty("edge_ptp_id", "..."); // 这里填写早创建的专有协议脚本ID

        SDK.getInstance().addServiceInvokeCallBack("remote_gate_control", new ServiceInvokeCallBack() {
            @Override
            public Map<String, Object> invokeService(String productId, String mac, String serviceName, Map<String, Object> map) {
                // The handler returns null rather than a result map.
                return null;
            }
        }); // 可回调

        // The body is empty, so attribute-set calls are received and ignored.
        SDK.getInstance().setSetAttrCallBack(new SetAttrCallBack() {
            @Override
            public void invokeService(String productId, String mac, Map<String, Object> map) {

            }
        }); // 可回调

    }
}
