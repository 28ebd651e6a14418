package cn.aldevia.sdk;

import java.util.Map;

/**
 * Handler for a cloud service call. It runs off the MQTT thread, and a thrown exception becomes
 * result code "500".
 */
public interface ServiceInvokeCallBack {

  /**
   * 云端调用服务回调
   * @param productId 产品id
   * @param mac 设备mac地址
   * @param serviceName 服务名称
   * @param params 参数 key 参数名称 vlue 参数值
   * @return map key 输出名， value 输出值
   */
  Map<String,Object> invokeService(String productId, String mac, String serviceName, Map<String, Object> params);

}
