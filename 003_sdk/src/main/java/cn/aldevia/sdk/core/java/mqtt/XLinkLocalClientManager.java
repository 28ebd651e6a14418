/*
 * Holds the single process-wide map from a client's address string to its ClientSession, created
 * on first getInstance call through the nested holder class.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.data.AbsManager;

final class XLinkLocalClientManager extends AbsManager<String, ClientSession> {

    private static final class Holder {
        private static final XLinkLocalClientManager instance = new XLinkLocalClientManager();
    }

    public static XLinkLocalClientManager getInstance() {
        return Holder.instance;
    }

    private XLinkLocalClientManager() {
    }
}
