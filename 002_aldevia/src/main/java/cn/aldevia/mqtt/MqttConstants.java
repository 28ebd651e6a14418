/*
 * Keys of the environment variables and system properties read when building the MQTT connection.
 */
package cn.aldevia.mqtt;

public interface MqttConstants {

  String HOST_KEY = "X_MosquittoHost";

  String PORT_KEY = "X_XCGPort";

  String PROCESS_NAME = "PTP-Process-Name";

  String PWD = "xlink";

  String EDGE_INST_ID_KEY = "X_EdgeInsId";

  String ENV_PROCESS_NAME = "ptpProcessName";

}
