/*
 * Routes cloud messages to registered handlers, parses ids out of topic strings, and decrypts
 * locally received data. It keeps two listener sets, one per dispatch method. Both dispatch
 * methods stop at the first listener that returns true, so a listener consumes a message by
 * returning true and later listeners never see it. Iteration follows registration order. The topic
 * helpers are pure pattern matches, and decryptLocalData resolves a session to a device and its
 * session key before decrypting.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.java.encrypt.AESHelper;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;

import org.jetbrains.annotations.Nullable;

/**
 * Publish消息广播
 */
public class XLinkCoreDataDispatcher {
    private static final String TAG = "XLinkCoreDataDispatcher";

    /**
     * Captures the word characters after "device/" up to the next slash, e.g. "device/ab_12/sync"
     * gives "ab_12". The group is optional, so "device//x" gives null.
     */
    private static Pattern devicePattern = Pattern.compile("device/(\\w+)?/");
    /**
     * Captures the first run of digits right after a slash, e.g. "v2/device/1024/up" gives 1024.
     */
    private final Pattern numericIdPattern = Pattern.compile(".+?/(\\d+).*?");
    private final Set<CloudDataInterceptor> messageListeners = new CopyOnWriteArraySet<>();
    private final Set<PublishListener> topicListeners = new CopyOnWriteArraySet<>();

    private static final class Holder {
        private final static XLinkCoreDataDispatcher instance = new XLinkCoreDataDispatcher();
    }

    public static XLinkCoreDataDispatcher getInstance() {
        return Holder.instance;
    }

    private XLinkCoreDataDispatcher() {
    }

    public void addTopicListener(PublishListener listener) {
        if (listener != null && !topicListeners.contains(listener)) {
            topicListeners.add(listener);
        }
    }

    public void removeTopicListener(PublishListener listener) {
        if (listener != null && topicListeners.contains(listener)) {
            topicListeners.remove(listener);
        }
    }

    public void addMessageListener(CloudDataInterceptor listener) {
        if (listener != null && !messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(CloudDataInterceptor listener) {
        if (listener != null && messageListeners.contains(listener)) {
            messageListeners.remove(listener);
        }
    }

    public void clearListeners() {
        messageListeners.clear();
        topicListeners.clear();
    }

    /**
     * Returns after the first listener that handles the topic; with no listeners nothing happens.
     */
    public void dispatchTopicData(String topic, byte[] data) {
        if (topicListeners.size() > 0) {
            for (PublishListener listener : topicListeners) {
                if (listener.onPublishReceived(topic, data)) {
                    break;
                }
            }
        }
    }

    /**
     * Same first-handler-wins rule as dispatchTopicData, with the message id passed along.
     */
    public void dispatchMessage(int msgId, String topic, byte[] data) {
        if (messageListeners.size() > 0) {
            for (CloudDataInterceptor listener : messageListeners) {
                if (listener.onUdpReceived(msgId, topic, data)) {
                    break;
                }
            }
        }
    }

    /**
     * Returns -1 when no slash-and-digits run is found, or when the digits exceed int range, e.g.
     * "a/99999999999".
     */
    public int parseIdFromTopic(String topic) {
        Matcher matcher = numericIdPattern.matcher(topic);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns an empty string when the topic has no "device/" segment.
     */
    public String extractDeviceId(String topic) {
        Matcher matcher = devicePattern.matcher(topic);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    @Nullable
    public byte[] decryptLocalData(String sessionId, byte[] orig) {
        String deviceTag = XLinkCoreDeviceManager.getInstance().getDeviceSession(sessionId);
        byte[] decrypted = null;
        if (StringUtil.isEmpty(deviceTag)) {
            XLog.w(TAG, null, " decryptLocalData without dev map to unknown sessionId = ", sessionId);
        } else {
            byte[] sessionKey = CoreDeviceHelper.getSessionKey(deviceTag);
            if (CommonUtil.isEmpty(sessionKey)) {
                XLog.w(TAG, null, "session key is null when decryptLocalData with sessionId = ", sessionId, " for device = ", deviceTag);
            } else {
                try {
                    decrypted = AESHelper.decrypt(orig, ByteUtil.digestMD5(sessionKey));
                } catch (BadPaddingException e) {
                    XLog.e(TAG, null, "decryptLocalData by BadPaddingException when data = ", ByteUtil.bytesToHex(orig));
                } catch (Exception e) {
                    XLog.e(TAG, e, "decryptLocalData when decrypt fail");
                }
            }
        }
        return decrypted;
    }
}
