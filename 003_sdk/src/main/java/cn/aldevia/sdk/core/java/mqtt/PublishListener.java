package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.core.CoreCallback;

/**
 * Lets an implementation mark a publish received by the broker client as fully handled.
 */
public interface PublishListener extends CoreCallback {

    /**
     * MQTT Broker客户端收到Publish消息回调
     * @param topic 消息topic
     * @param content 消息内容
     * @return 是否已经处理完毕，如果未完毕，继续接着后面的逻辑处理
     */
    boolean onPublishReceived(String topic, byte[] content);
}
