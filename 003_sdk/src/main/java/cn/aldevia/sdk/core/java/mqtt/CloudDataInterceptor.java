package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.core.CoreCallback;

/**
 * 由于这里接收到的是Cloud传递的UDP数据，所以可能需要Callback的上下文环境是CloudManager，
 * 与UdpClient区分开来，并且此回调不止一个，所以另外定义一个回调接口
 */
public interface CloudDataInterceptor extends CoreCallback {

    /**
     * 解析到UDP数据包确立的数据逻辑
     * @param msgId MQTT消息id
     * @param topic 消息topic
     * @param payload 数据
     * @return 是否已在此处将数据处理掉(外部将不再执行默认逻辑)
     */
    boolean onUdpReceived(int msgId, String topic, byte[] payload);
}
