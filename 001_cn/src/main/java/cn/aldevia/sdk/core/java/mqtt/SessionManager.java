/*
 * Holds process-wide tables from a device's macHex string to its local session and to its pairing
 * session, kept in two separate HashMaps on the single enum instance. Every getter, put and remove
 * first rejects a key that StringUtil.isEmpty reports as empty. For such a key the getters return
 * null, or "" in getLocalSessionId, and the puts and removes do nothing. The two tables are
 * independent, so removing one kind of session leaves the other for the same macHex in place.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * 可以在这里做缓存session
 *
 */

public enum SessionManager {

    INSTANCE;

    private final Map<String, XLinkCoreDevice.LocalSession> mSessionMap = new HashMap<>();
    private final Map<String, XLinkCoreDevice.PairingSession> mPairingMap = new HashMap<>();
    /**
     * Returns the same object as SessionManager.INSTANCE.
     */
    public static SessionManager getInstance(){
        return INSTANCE;
    }

    /**
     * Returns "" for an empty macHex and for an unknown one alike, so the result alone cannot tell
     * these cases apart.
     */
    public String getLocalSessionId(String macHex){
        if(StringUtil.isEmpty(macHex)){
            return "";
        }
        XLinkCoreDevice. LocalSession ls = mSessionMap.get(macHex);
        return ls != null ? ls.getSessionId() : "";
    }

    public byte[] getLocalSessionKey(String macHex){
        if(StringUtil.isEmpty(macHex)){
            return null;
        }
        XLinkCoreDevice. LocalSession ls = mSessionMap.get(macHex);
        return ls != null? ls.getSessionKey() : null;
    }
    /***
     * 返回macHex对应的session对象
     * @param macHex
     * @return
     */
    public XLinkCoreDevice.LocalSession getLocalSession(String macHex){
        if(StringUtil.isEmpty(macHex)){
            return null;
        }
        return mSessionMap.get(macHex);
    }

    public XLinkCoreDevice.PairingSession getPairSession(String macHex) {
        if(StringUtil.isEmpty(macHex)){
            return null;
        }
        return mPairingMap.get(macHex);
    }

    /**
     * A bad key or a null session is dropped silently. Putting the same macHex again replaces
     * the old session.
     */
    public void putLocalSession(String macHex, XLinkCoreDevice.LocalSession localSession){
        if(!StringUtil.isEmpty(macHex) && localSession != null){
            mSessionMap.put(macHex, localSession);
        }
    }

    public void putPairingSession(String macHex, XLinkCoreDevice.PairingSession pairingSession) {
        if(!StringUtil.isEmpty(macHex) && pairingSession != null){
            mPairingMap.put(macHex, pairingSession);
        }
    }



    public void removeLocalSession(String macHex) {
        if(!StringUtil.isEmpty(macHex)){
            mSessionMap.remove(macHex);
        }
    }

    public void removePairingSession(String macHex) {
        if(!StringUtil.isEmpty(macHex)){
            mPairingMap.remove(macHex);
        }
    }
}
