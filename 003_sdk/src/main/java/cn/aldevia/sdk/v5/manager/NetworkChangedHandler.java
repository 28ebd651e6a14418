/*
 * Debounces network changes onto the handler as message 102 carrying the new state. Each change
 * drops any pending 102 message and schedules a new one 500 ms later, so changes at 0 and 300 ms
 * yield a single message, with the later state, at 800 ms. With a null handler, changes are
 * dropped.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.handler.XHandlerable;
import cn.aldevia.sdk.common.handler.XLinkHandlerHelper;
import cn.aldevia.sdk.common.handler.XMessageable;
import cn.aldevia.sdk.v5.listener.XLinkEnvironmentChangedListener;

class NetworkChangedHandler implements XLinkEnvironmentChangedListener {

    XHandlerable handler;

    NetworkChangedHandler(XHandlerable handler) {
        this.handler = handler;
    }

    @Override
    public void onNetworkChanged(int networkState) {
        if (handler != null) {
            XMessageable message = XLinkHandlerHelper.getInstance().getMessageable(102, networkState);
            handler.removeXMessages(102);
            handler.sendXMessageDelayed(message, 500);//移除未处理的同类消息后延时处理
        }
    }
}
