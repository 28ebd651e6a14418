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

    /**
     * A single enum constant makes this a process-wide singleton. Both maps are plain HashMaps
     * with no locking in this class.
     */
    INSTANCE;

    private final Map<String, XLinkCoreDevice.LocalSession> mSessionMap = new HashMap<>();
    private final Map<String, XLinkCoreDevice.PairingSession> mPairingMap = new HashMap<>();
    public static SessionManager getInstance(){
        return INSTANCE;
    }

    /**
     * A key that StringUtil.isEmpty rejects, or a key with no session, gives "" here but null from
     * the other getters.
     */
    public String getLocalSessionId(String productKey){
        if(StringUtil.isEmpty(productKey)){
            return "";
        }
        XLinkCoreDevice. LocalSession ls = mSessionMap.get(productKey);
        return ls != null ? ls.getSessionId() : "";
    }

    public byte[] getLocalSessionKey(String productKey){
        if(StringUtil.isEmpty(productKey)){
            return null;
        }
        XLinkCoreDevice. LocalSession ls = mSessionMap.get(productKey);
        return ls != null? ls.getSessionKey() : null;
    }
    /***
     * 返回productKey对应的session对象
     * @param productKey
     * @return
     */
    public XLinkCoreDevice.LocalSession getLocalSession(String productKey){
        if(StringUtil.isEmpty(productKey)){
            return null;
        }
        return mSessionMap.get(productKey);
    }

    public XLinkCoreDevice.PairingSession getPairSession(String productKey) {
        if(StringUtil.isEmpty(productKey)){
            return null;
        }
        return mPairingMap.get(productKey);
    }

    /**
     * A bad key or a null session is dropped silently. Putting the same productKey again replaces
     * the old session.
     */
    public void putLocalSession(String productKey, XLinkCoreDevice.LocalSession localSession){
        if(!StringUtil.isEmpty(productKey) && localSession != null){
            mSessionMap.put(productKey, localSession);
        }
    }

    public void putPairingSession(String productKey, XLinkCoreDevice.PairingSession pairingSession) {
        if(!StringUtil.isEmpty(productKey) && pairingSession != null){
            mPairingMap.put(productKey, pairingSession);
        }
    }



    /**
     * Local and pairing sessions are kept in separate maps, so each must be removed on its own.
     */
    public void removeLocalSession(String productKey) {
        if(!StringUtil.isEmpty(productKey)){
            mSessionMap.remove(productKey);
        }
    }

    public void removePairingSession(String productKey) {
        if(!StringUtil.isEmpty(productKey)){
            mPairingMap.remove(productKey);
        }
    }
}
