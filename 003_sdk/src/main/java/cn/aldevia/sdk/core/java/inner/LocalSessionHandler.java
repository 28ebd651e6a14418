/*
 * Manages local sessions per device tag, built on two stores: LocalSessionManager holds each tag's
 * session and XLinkCoreDeviceManager maps session ids to device tags. A session must first exist
 * through getOrCreateSession. setupSession then feeds it the device key and id, and removeSession
 * undoes both stores.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.core.java.encrypt.EncryptManager;
import cn.aldevia.sdk.core.java.encrypt.KeyExchange;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;

import org.jetbrains.annotations.Nullable;

public class LocalSessionHandler implements SessionManager {

    @Override
    public boolean setupSession(String deviceTag, String sessionId, byte[] devPublicKey) {

        // Both the stored session and the known device must exist, so setupSession fails until
        // getOrCreateSession has run for this tag.
        LocalSession session = LocalSessionManager.getInstance().get(deviceTag);
        XLinkCoreDevice device = XLinkInnerLocalDeviceManager.getInstance().get(deviceTag);
        if (device == null || session == null || sessionId == null || devPublicKey == null) {
            return false;
        }

        KeyExchange keyExchange = EncryptManager.getInstance().getKeyExchange((byte) device.getDHType());
        // Derives the secret before setting the id, so the global mapping below is made only after
        // the secret is updated.
        session.updateDevSessionPubKey(keyExchange, devPublicKey);
        session.setSessionId(sessionId);

        //绑定全局deviceID
        XLinkCoreDeviceManager.getInstance().putDeviceSession(sessionId, deviceTag);

        return true;
    }

    @Override
    public boolean removeSession(String deviceTag) {
        // The session leaves the store before its id mapping is removed, and the result reports
        // only that second removal.
        LocalSession session = LocalSessionManager.getInstance().removeByKey(deviceTag);
        if (session != null) {
            return XLinkCoreDeviceManager.getInstance().removeDeviceSession(session.getSessionId());
        }
        return false;
    }

    @Nullable
    @Override
    public SessionReadable getOrCreateSession(String deviceTag) {
        LocalSession localSession = LocalSessionManager.getInstance().get(deviceTag);
        if (localSession != null) {
            return localSession;
        }

        XLinkCoreDevice device = XLinkInnerLocalDeviceManager.getInstance().get(deviceTag);
        if (device != null) {
            try {
                // Creates the key pair from the device's parameter length and DH type; a failure
                // returns null and stores nothing, so a later call tries again.
                localSession = new LocalSession(device.getMaxKeyExchangeParamLength(), (byte) device.getDHType());
                LocalSessionManager.getInstance().put(deviceTag, localSession);
                return localSession;
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    @Nullable
    @Override
    public SessionReadable getSession(String deviceTag) {
        // Looks up only and never creates, unlike getOrCreateSession.
        return LocalSessionManager.getInstance().get(deviceTag);
    }
}
