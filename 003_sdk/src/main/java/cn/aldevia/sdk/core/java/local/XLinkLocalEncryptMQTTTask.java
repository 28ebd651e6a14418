/*
 * Adds session encryption to a local MQTT request/response task. The outgoing payload is encrypted
 * and the incoming payload decrypted with the key a subclass supplies through getEncryptKey.
 * Encryption applies only when a core device is set and reports supported encrypt type 1;
 * otherwise both hooks defer to the parent. A crypto exception disconnects the device with a
 * communication-exception reason and fails the task with an encrypt or decrypt session error.
 * onRetry declines to retry those errors.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.constant.CoreConstant;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.encrypt.EncryptManager;
import cn.aldevia.sdk.core.java.encrypt.Encryptor;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.task.Task;

import java.security.GeneralSecurityException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 本地mqtt加密请求任务
 */
public abstract class XLinkLocalEncryptMQTTTask<T> extends XLinkLocalMQTTTask<T> {

    private static final String LOG_TAG = "XLinkLocalEncryptMQTTTask";

    protected XLinkLocalEncryptMQTTTask(XLinkLocalEncryptMQTTTask.Builder builder) {
        super(builder);
    }

    @Override
    protected byte[] interceptPayload(byte[] response) {
        // A null response fails the task with PARAMS_NOT_EXIST and returns null before any
        // decryption is tried.
        if (response == null) {
            XLog.e(LOG_TAG, "weired!!!, response payload from client is null");
            setError(new XLinkCoreException("payload is null", XLinkErrorCodes.PARAMS_NOT_EXIST));
            return null;
        }
        if (isEncryptionEnabled()) {
            try {
                // Uses the same encryptor and key as the request side, so a subclass that
                // overrides publishRequest changes both directions together.
                return publishRequest().decrypt(response, XLinkLocalEncryptMQTTTask.this.getEncryptKey());
            } catch (GeneralSecurityException e) {
                e.printStackTrace();

                // The device link is torn down before the error is recorded.
                XLinkCoreDeviceManager.getInstance().disconnectDeviceByTag(CoreConstant.DISCONNECT_REASON_COMMUNICATION_EXCEPTION, getCoreDevice().getDeviceTag());
                setError(new XLinkCoreException("decrypt fail", XLinkErrorCodes.PROTOCOL_FAIL_DECRYPT_SESSION, e));
                return null;
            }
        }
        return super.interceptPayload(response);
    }

    @Override
    protected XLinkMQTTRepReqTask.Request interceptRequest(XLinkMQTTRepReqTask.Request request) {
        // A null request or an empty payload skips encryption and goes to the parent unchanged.
        if (isEncryptionEnabled() && request != null && !CommonUtil.isEmpty(request.payload)) {
            try {
                byte[] encryptKey = XLinkLocalEncryptMQTTTask.this.getEncryptKey();
                XLog.d(LOG_TAG, "before doEncrypt: topic=" + request.topic + " payload=" + ByteUtil.bytesToHex(request.payload));
                // The payload is replaced in place with ciphertext. A null ciphertext fails the
                // task without disconnecting, while a thrown exception also disconnects the
                // device.
                request.payload = publishRequest().encrypt(request.payload, encryptKey);
                if (request.payload != null) {
                    return request;
                }
                XLog.e(LOG_TAG, "local request encrypt fail");
                setError(new XLinkCoreException("encrypt fail", XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_SESSION));
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                XLinkCoreDeviceManager.getInstance().disconnectDeviceByTag(CoreConstant.DISCONNECT_REASON_COMMUNICATION_EXCEPTION, getCoreDevice().getDeviceTag());
                setError(new XLinkCoreException("encrypt fail", XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_SESSION, e));
                return null;
            }
        }
        return super.interceptRequest(request);
    }

    @Override
    public boolean onRetry(Task.Result<T> taskResult) {
        // A missing client, an encrypt or decrypt failure, or a missing session is not retried.
        // Every other error is left to the parent's retry rule.
        if (taskResult.error != null) {
            switch (XLinkErrorCodeHelper.getErrorCodeFromException(taskResult.error)) {
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_NOT_EXIST:
                case XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_SESSION:
                case XLinkErrorCodes.PROTOCOL_FAIL_DECRYPT_SESSION:
                case XLinkErrorCodes.PROTOCOL_FAIL_SESSION_NOT_EXIST:
                    return false;
            }
        }
        return super.onRetry(taskResult);
    }

    /**
     * Supplies the key for both directions. It may return null, and it is passed as is to the
     * encryptor.
     */
    protected abstract @Nullable byte[] getEncryptKey();

    /**
     * 判断加密所需条件是否满足
     *
     * @return true 已经满足
     */
    private boolean isEncryptionEnabled() {
        // Only supported encrypt type 1 turns encryption on; any other value sends and reads
        // plaintext.
        return getCoreDevice() != null && getCoreDevice().getSuppertedEncryptType() == 1;
    }

    /**
     * 返回用于本地请求加解密的加密器，子类可重载此方法以切换加密器
     */
    protected @NotNull Encryptor publishRequest() {
        return EncryptManager.defaultEncryptor;
    }

    /**
     * T is the task type built, B is the concrete builder returned by setters, and V is the task's
     * result type.
     */
    @SuppressWarnings("unchecked")
    public static abstract class Builder<T extends XLinkLocalEncryptMQTTTask<V>,
            B extends XLinkLocalEncryptMQTTTask.Builder,
            V>
            extends XLinkLocalMQTTTask.Builder<T, B, V> {
        protected Builder() {
        }
    }
}
