/*
 * Contract for pairings keyed by device key: creating them, looking them up, removing, verifying
 * and confirming them, and loading them in bulk from JSON.
 */
package cn.aldevia.sdk.core.java.inner;

import org.json.JSONObject;
import cn.aldevia.sdk.core.CoreCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PairingManager extends CoreCallback {

    @NotNull
    PairingReadable createPairing(String deviceKey, short pairingId, @NotNull byte[] signature);

    /**
     * Must return a pairing object; findPairing is the lookup that may return null when none
     * exists.
     */
    @NotNull
    PairingReadable getPairing(String deviceTag, String deviceKey);

    @Nullable
    PairingReadable findPairing(String deviceKey);

    void removePairing(String deviceKey);

    boolean verifyPairing(String deviceTag, String deviceKey, String sessionId, byte[] signature);

    /**
     * <pre>
     * 验证并确认配对，验证成功则更新session并把配对信息缓存起来
     *
     *  @param pairingId 获取配对信息需要配对参数
     *  @param pairingSignature 获取配对信息需要配对参数
    </pre> *
     */
    boolean confirmPairing(String deviceKey, short pairingId, byte[] pairingSignature);

    /**
     * <pre>
     * 批量配对加载接口，批量清空以前所有的配对关系: 相当于先调用removePairing(null)再逐个添加配对信息
    </pre> *
     */
    void loadPairings(@NotNull JSONObject pairings);
}
