package cn.aldevia.sdk.core.protocol;

import cn.aldevia.sdk.core.CoreInterceptor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @hide
 */
public interface ProtocolInterceptor extends CoreInterceptor {

    /**
     * {@link ProtocolInterceptor} 实现类需要定义不变的云端需要预先订阅的云端主题
     *
     * 具体订阅的主题为 : $topic/{device_id}，例如 $a/{device_id}
     *
     * @return 返回固定的云端主题列表
     */
    @NotNull
    Set<String> getPresubscribedCloudTopics();

    /**
     * 返回需要初始化端子ID号
     *
     * @param topicType 主题类型，如 TOPIC_TYPE_CLIENT、TOPIC_TYPE_SESSION
     * @param devTag 端子tag，可能为null
     * @param incrementCount 计算动态初始ID号时使用的增量
     * @return topic id，-1表示无效的端子ID号
     */
    int getInitTopicId(@NotNull String topicType,
                       @Nullable String devTag,
                       int incrementCount);

    /**
     * {@link ProtocolInterceptor} 实现类需要定义不变的端子需要预先订阅的主题
     *
     * @param topicType 主题类型，如 TOPIC_TYPE_CLIENT、TOPIC_TYPE_SESSION
     * @return 返回固定的主题列表
     */
    @NotNull
    Map<Integer, String> getPresubscribedFixTopics(@NotNull String topicType);

    /**
     * {@link ProtocolInterceptor} 实现类需要定义不变的端子预先订阅的主题的范围
     *
     * @param devTag 端子tag
     * @return 返回固定的主题范围列表
     */
    @NotNull
    List<Map.Entry<Byte, Map<Integer, String>>> getPresubscribedSessionTopicsRanges(@NotNull String devTag);

    /**
     * 判断是否跟当前报文的版本号是否匹配
     *
     * @param version 当前收到的报文版本号
     * @return 是否为当前支持的协议版本
     */
    boolean isSupportedProtocolVersion(byte version);

    /**
     * 返回支持的协议版本号
     * @return 协议版本号
     */
    byte getProtocolVersion();
}
