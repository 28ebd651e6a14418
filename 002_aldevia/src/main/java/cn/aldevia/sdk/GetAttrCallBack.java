/*
 * Adapts the generic service callback to attribute reads: it drops the service name and params and
 * returns the two-argument method's map.
 */
package cn.aldevia.sdk;

import java.util.Map;

public abstract class GetAttrCallBack implements ServiceInvokeCallBack {

  @Override
  public Map<String, Object> invokeService(String productId, String mac,
      String serviceName, Map<String, Object> params) {
    return invokeService(productId, mac);
  }

  /**
   * 获取设备属性,交给生态伙伴实现
   * @param productId 产品id
   * @param mac 设备mac地址
   * @return 属性，Map，key为属性名，value为属性值
   */
  public abstract Map<String,Object> invokeService(String productId, String mac);

}
