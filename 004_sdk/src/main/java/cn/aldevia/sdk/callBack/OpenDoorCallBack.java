/*
 * Handles the open-door service invocation by returning a fixed success result, ignoring the
 * product ID, MAC, service name and parameters it receives.
 */
package cn.aldevia.sdk.callBack;

import cn.aldevia.sdk.ServiceInvokeCallBack;

import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description   处理调用开门回调
 **/
@Component
public class OpenDoorCallBack implements ServiceInvokeCallBack {

    private static final Logger log = LoggerFactory.getLogger(OpenDoorCallBack.class);

    @Override
    public Map<String, Object> invokeService(String productId, String mac, String serviceName, Map<String, Object> params) {
        // Every call gets the same reply, code 200 with a success message; a concurrent map
        // rejects null keys and values.
        Map<String, Object> resultMap = Maps.newConcurrentMap();
        resultMap.put("code", 200);
        resultMap.put("message", "open door success...");
        return resultMap;
    }
}
