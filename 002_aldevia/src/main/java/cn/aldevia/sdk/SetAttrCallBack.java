package cn.aldevia.sdk;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Adapter for attribute set: it ignores the service name and always replies with an empty output
 * map, so the reply is "200" unless the override throws.
 */
public abstract class SetAttrCallBack implements ServiceInvokeCallBack {

  @Override
  public Map<String, Object> invokeService(String productId, String mac, String serviceName, Map<String, Object> params) {
    invokeService(productId, mac, params);
    return Maps.newHashMap();
  }

  /**
   * 设置属性回调
   * @param productId 产品id
   * @param mac 设备mac地址
   * @param params  参数 key 参数名称 vlue 参数值
   */
  public abstract void invokeService(String productId, String mac, Map<String,Object> params);

}
