/*
 * Wraps a local MQTT request task so that request payloads are encrypted and response payloads
 * decrypted with a PayloadCipher that subclasses supply. onStart obtains the cipher once through
 * getCipher. transformRequest and decodeResponse use it only while the task's device reports
 * encrypt type 1; otherwise both fall through to LocalMqttTask unchanged. Each cipher failure is
 * recorded with setError, and onRetry refuses to retry those error codes, so a bad key or payload
 * fails the task at once instead of repeating it.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.mqtt.MqttRequestTask;
import cn.aldevia.sdk.task.Task;

/**
 * 实现对MQTT协议数据加解密的MQTT请求任务
 *
 * @param <T> 与此任务配对的结果对象
 */
public abstract class EncryptedMqttTask<T> extends LocalMqttTask<T> {

    private static final String TAG = "XLinkLocalEncryptMQTTTask";

    public abstract static class Builder<T extends EncryptedMqttTask<V>, B extends Builder, V> extends LocalMqttTask.Builder<T, B, V> {
        protected Builder() {
        }
    }

    /**
     * Set in onStart from getCipher. It is used only when isEncryptionEnabled() is true.
     */
    private PayloadCipher encryptor;

    protected EncryptedMqttTask(Builder builder) {
        super(builder);
    }

    @Override
    public void onStart(Task<T> task) {
        super.onStart(task);
        // getCipher runs once at start. A null cipher fails the task with
        // ERROR_LOCAL_OPEN_SESSION_INVALID_PARAM, which onRetry never retries.
        encryptor = getCipher();
        if (encryptor == null) {
            setError(new XLinkCoreException("Encryptor is null",
                    XLinkCoreErrorCode.ERROR_LOCAL_OPEN_SESSION_INVALID_PARAM));
        }
    }

    /**
     * Called once per start, after super.onStart; the returned instance then serves every encrypt
     * and decrypt of this task.
     */
    protected abstract PayloadCipher getCipher();

    @Override
    protected byte[] decodeResponse(byte[] payload) {
        // A null payload is recorded as an internal client error, a code that onRetry also
        // excludes from retries.
        if (payload == null) {
            XLog.e(TAG, "weired!!!, response payload from client is null");
            setError(new XLinkCoreException("payload is null", XLinkCoreErrorCode.ERROR_MQTT_CLIENT_INNER_ERROR));
            return null;
        }

        // decrypt
        if (isEncryptionEnabled()) {
            try {
                // On success the decrypted bytes are returned directly and super.decodeResponse is
                // skipped. A null result is recorded under the encrypt-fail code, and a thrown
                // exception under the decrypt-fail code.
                byte[] decryptedData = encryptor.decrypt(payload);
                if (decryptedData != null) {
                    return decryptedData;
                }
                XLog.e(TAG, "local response encrypt fail");
                setError(new XLinkCoreException("encrypt fail", XLinkCoreErrorCode.ERROR_LOCAL_SESSION_ENCRYPT_FAIL));
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                setError(new XLinkCoreException("decrypt fail", XLinkCoreErrorCode.ERROR_LOCAL_SESSION_DECRYPT_FAIL, e));
                return null;
            }
        }
        return super.decodeResponse(payload);
    }

    @Override
    protected MqttRequestTask.MqttRequest transformRequest(MqttRequestTask.MqttRequest mqttRequest) {
        if (isEncryptionEnabled()) {
            // encrypt
            if (mqttRequest != null && !CommonUtil.isEmpty(mqttRequest.payload)) {
                try {
                    // The payload field is replaced in place, so the caller's request object now
                    // carries the ciphertext; returning null after setError reports the failure.
                    mqttRequest.payload = encryptor.encrypt(mqttRequest.payload);
                    if (mqttRequest.payload != null) {
                        return mqttRequest;
                    }
                    XLog.e(TAG, "local request encrypt fail");
                    setError(new XLinkCoreException("encrypt fail", XLinkCoreErrorCode.ERROR_LOCAL_SESSION_ENCRYPT_FAIL));
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    setError(new XLinkCoreException("encrypt fail", XLinkCoreErrorCode.ERROR_LOCAL_SESSION_ENCRYPT_FAIL, e));
                    return null;
                }
            }
        }
        return super.transformRequest(mqttRequest);
    }

    @Override
    public boolean onRetry(Task.Result<T> result) {
        // These four codes come from cipher setup or cipher use in this class and are never
        // retried; any other error is left to LocalMqttTask's retry rule.
        if (result.error != null && result.error instanceof XLinkCoreException) {
            XLinkCoreException error = (XLinkCoreException) result.error;
            if (error.getErrorCode() == XLinkCoreErrorCode.ERROR_LOCAL_SESSION_ENCRYPT_FAIL ||
                    error.getErrorCode() == XLinkCoreErrorCode.ERROR_LOCAL_SESSION_DECRYPT_FAIL ||
                    error.getErrorCode() == XLinkCoreErrorCode.ERROR_LOCAL_OPEN_SESSION_INVALID_PARAM ||
                    error.getErrorCode() == XLinkCoreErrorCode.ERROR_MQTT_CLIENT_INNER_ERROR) {
                return false;
            }
        }
        return super.onRetry(result);
    }

    private boolean isEncryptionEnabled() {
        // Encryption is on only when a device is attached and its supported encrypt type equals 1;
        // with no device, payloads pass through unencrypted.
        return getDevice() != null && getDevice().getSuppertedEncryptType() == 1;
    }

    public interface PayloadCipher {
        byte[] decrypt(byte[] data);

        byte[] encrypt(byte[] data);
    }
}
