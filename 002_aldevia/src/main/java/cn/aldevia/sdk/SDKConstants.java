/*
 * Topic templates, service names, state values and ptp id lookup shared by the SDK. Topics are
 * built by String.replace on {ptp_id}, {event_name} and {service_name}, so names are inserted
 * verbatim. getPtpId prefers the edge_ptp_id system property, checked on every call, and otherwise
 * falls back to the id MqttClientHolder derived, which loads and connects that class first.
 */
package cn.aldevia.sdk;

import cn.aldevia.mqtt.MqttClientHolder;

import org.apache.commons.lang3.StringUtils;

public interface SDKConstants {

  String ATTR_PUB_EVENT = "device_attribute_sync_event";

  String ATTR_SET_SERVICE = "device_attribute_set_service";

  String ATTR_GET_SERVICE = "device_attribute_get_service";

  String EVENT_REPORT_TOPIC_FORMAT = "$xlink/ptp/{ptp_id}/device/thing/event/{event_name}/report";

  String ATTR_REPORT_TOPIC_FORMAT = "$xlink/ptp/{ptp_id}/device/thing/publish_attribute";

  String SERVICE_INVOKE_TOPIC_FORMAT = "$xlink/ptp/{ptp_id}/device/thing/service/{service_name}/invoke";

  /**
   * The dollar sign is escaped because it is a regex anchor. Group 1 is the ptp id and group 2 the
   * service name. With matches(), a result topic ending in /invoke/result does not match.
   */
  String SERVICE_INVOKE_TOPIC_REGEX = "\\$xlink/ptp/(.*)/device/thing/service/(.*)/invoke";

  String SERVICE_INVOKE_RESULT_TOPIC_FORMAT = "$xlink/ptp/{ptp_id}/device/thing/service/{service_name}/invoke/result";

  String KEEP_ALIVE_TOPIC_FORMAT = "$xlink/ptp/{ptp_id}/ptp_keepalive";


  /**
   * Written into the state field of event and attribute reports.
   */
  int ONLINE = 1;

  int OFFLINE = 0;

  /**
   * Sent as v in event and attribute bodies.
   */
  String DEFAULT_THING_VERSION = "2";

  String PTP_ID_KEY = "edge_ptp_id";

  static String getSetAttrTopic(String ptpId) {
    return getServiceTopic(ptpId, ATTR_SET_SERVICE);
  }

  static String getGetAttrTopic(String ptpId) {
    return getServiceTopic(ptpId, ATTR_GET_SERVICE);
  }

  static String getSetAttrResultTopic(String ptpId) {
    return getServiceResultTopic(ptpId, ATTR_SET_SERVICE);
  }

  static String getGetAttrResultTopic(String ptpId) {
    return getServiceResultTopic(ptpId, ATTR_GET_SERVICE);
  }

  static String getSyncAttrTopic(String ptpId) {
    return getEventTopic(ptpId, ATTR_PUB_EVENT);
  }

  static String getKeepAliveTopic(String ptpId) {
    return KEEP_ALIVE_TOPIC_FORMAT.replace("{ptp_id}", ptpId);
  }

  static String getEventTopic(String ptpId, String eventName) {
    return EVENT_REPORT_TOPIC_FORMAT.replace("{ptp_id}", ptpId).replace("{event_name}", eventName);
  }

  static String getAttrTopic(String ptpId) {
    return ATTR_REPORT_TOPIC_FORMAT.replace("{ptp_id}", ptpId);
  }

  /**
   * For ptp id P1 and name S this yields the invoke template with P1 and S in place, which the
   * regex above parses back to S.
   */
  static String getServiceTopic(String ptpId, String serviceName) {
    return SERVICE_INVOKE_TOPIC_FORMAT.replace("{ptp_id}", ptpId).replace("{service_name}", serviceName);
  }

  static String getServiceResultTopic(String ptpId, String serviceName) {
    return SERVICE_INVOKE_RESULT_TOPIC_FORMAT.replace("{ptp_id}", ptpId).replace("{service_name}", serviceName);
  }

  static String getPtpId() {
    // Read on each call, so setting the property at runtime redirects every later topic.
    String ptpId = System.getProperty(PTP_ID_KEY);
    if (StringUtils.isNotEmpty(ptpId)) {
      return ptpId;
    }

    return MqttClientHolder.getPtpId();
  }

}
