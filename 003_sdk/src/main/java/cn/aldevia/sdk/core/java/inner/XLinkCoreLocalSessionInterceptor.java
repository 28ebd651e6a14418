/*
 * Local-network implementation of the session hook, backed by the LocalSessionManager store keyed
 * by device tag and by the local device registry. generateSession reuses or creates a DH session
 * for a known device. updateSession then feeds in the device's public key and session id.
 * deleteSession drops the stored session and its session-id mapping in XLinkCoreDeviceManager.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.core.java.encrypt.EncryptManager;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;

import org.jetbrains.annotations.Nullable;

public class XLinkCoreLocalSessionInterceptor implements SessionActionInterceptor {

    @Override
    public boolean updateSession(String deviceTag, String sessionId, byte[] devSessionPubKey) {
        LocalSession session = LocalSessionManager.getInstance().get(deviceTag);
        XLinkCoreDevice device = XLinkInnerLocalDeviceManager.getInstance().get(deviceTag);
        // All four must be present, otherwise nothing changes and false is returned, so calling
        // this before generateSession has stored a session for the tag fails.
        if (device != null && session != null && sessionId != null && devSessionPubKey != null) {
            session.updateDevSessionPubKey(
                    EncryptManager.getInstance().getKeyExchange((byte) (device.getDHType())), devSessionPubKey);
            session.setSessionId(sessionId);
            // Maps the session id back to the device tag; deleteSession removes this same mapping
            // using the session's stored id.
            XLinkCoreDeviceManager.getInstance().putDeviceSession(sessionId, deviceTag);
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteSession(String deviceTag) {
        LocalSession localSession = LocalSessionManager.getInstance().removeByKey(deviceTag);
        if (localSession != null) {
            // The returned flag reflects removal of the id mapping, not of the stored session,
            // which is already gone at this point.
            return XLinkCoreDeviceManager.getInstance().removeDeviceSession(localSession.getSessionId());
        }
        return false;
    }

    @Nullable
    @Override
    public SessionReadable generateSession(String deviceTag) {
        LocalSession authSession = LocalSessionManager.getInstance().get(deviceTag);
        // An existing session is returned as is, so repeated calls keep the same key pair instead
        // of regenerating it.
        if (authSession != null) {
            return authSession;
        }
        XLinkCoreDevice device = XLinkInnerLocalDeviceManager.getInstance().get(deviceTag);
        if (device != null) {
            try {
                // Key size and DH type both come from the device record, so an unknown tag yields
                // null without creating anything.
                authSession = new LocalSession(
                        device.getMaxKeyExchangeParamLength(),
                        (byte) device.getDHType());
                LocalSessionManager.getInstance().put(deviceTag, authSession);
                return authSession;
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public SessionReadable getReadableSession(String deviceTag) {
        return LocalSessionManager.getInstance().get(deviceTag);
    }
}
