/*
 * Routes data arriving from the cloud. Data points are applied straight away, on the caller's
 * thread, to the device found by MAC. Kick-off system events with the single-login reason go to
 * XLinkUserManager.singleSignKickOff. Event notifies are posted to a handler on the given looper,
 * where HandlerAction copies them into an EventNotify and passes it to
 * XLinkCloudConnectionManager's listeners.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.handler.XHandlerable;
import cn.aldevia.sdk.common.handler.XLinkHandlerHelper;
import cn.aldevia.sdk.common.handler.XLooperable;
import cn.aldevia.sdk.common.handler.XMessageable;
import cn.aldevia.sdk.common.handler.XMsgHandleAction;
import cn.aldevia.sdk.core.constant.CoreConstant;
import cn.aldevia.sdk.core.model.KickOffPacket;
import cn.aldevia.sdk.core.model.KickOffPacketPacketParser;
import cn.aldevia.sdk.core.model.XLinkCoreEventNotify;
import cn.aldevia.sdk.core.model.XLinkCoreSysEvent;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.v5.model.EventNotify;
import cn.aldevia.sdk.v5.model.XDevice;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class XLinkCloudDataDispatcher {
    private static final String TAG = "XLinkCloudDataDispatcher";
    private static final int MSG_EVENT_NOTIFY = 101;

    private XHandlerable handler;

    /**
     * Same wiring order as HandlerTaskListener: get the handler, attach the action, then prepare
     * the looper.
     */
    public XLinkCloudDataDispatcher(XLooperable looperable) {
        handler = XLinkHandlerHelper.getInstance().getHandlerable(looperable);
        handler.setXHandleMsgAction(new HandlerAction());
        XLinkHandlerHelper.getInstance().prepareLooperable(handler, handler.getXLooper());
    }

    public void dispatchDataPoints(int deviceId, String mac, List<XLinkDataPoint> dataPoints) {
        // dataPoints must be non-null, since it is read for the log before the empty check.
        XLog.d(TAG, "handleCloudSyncFromCloud dispatcher device id = " + deviceId + " with dps = " + Arrays.toString(dataPoints.toArray()));
        if (dataPoints.size() == 0) {
            return;
        }
        // The device is looked up by MAC only; deviceId is used only in the log.
        XDevice device = XLinkDeviceManager.getInstance().getDevice(mac);
        if (device == null) {
            return;
        }
        XLinkDataPointManager.getInstance().updateDataPoints(device, CoreConstant.FROM_CLOUD, dataPoints);
    }

    public void dispatchEventNotify(XLinkCoreEventNotify notify) {
        // A null notify is dropped; the object itself is put into the message and handled later on
        // the looper thread.
        if (notify != null) {
            XMessageable msg = XLinkHandlerHelper.getInstance().getMessageable(MSG_EVENT_NOTIFY, notify);
            handler.sendXMessage(msg);
        }
    }

    public void dispatchSysEvent(XLinkCoreSysEvent sysEvent) {
        // Only kick-off events are handled; a payload that does not parse, or any reason other
        // than single login, is ignored.
        if (sysEvent.matchEventType(XLinkCoreSysEvent.EVENT_TYPE_KICK_OFF)) {
            KickOffPacket kickOffPacket = KickOffPacketPacketParser.parse(sysEvent.eventPayload);
            if (kickOffPacket == null) {
                return;
            }

            switch (kickOffPacket.reason) {
                case KickOffPacket.REASON_SINGLE_LOGIN:
                    XLog.d(TAG, "[warning]-------- recv cloud kick off event: "
                            + ByteUtil.bytesToHex(sysEvent.eventPayload));
                    XLinkUserManager.getInstance().singleSignKickOff();
                    break;
            }
        }
    }

    private static class HandlerAction implements XMsgHandleAction {

        @Override
        public boolean handleMessage(@NotNull XHandlerable xHandlerable, @NotNull XMessageable msg) {
            switch (msg.getMsgId()) {
                case MSG_EVENT_NOTIFY:
                    XLinkCoreEventNotify notify = (XLinkCoreEventNotify) msg.getObj();
                    EventNotify eventNotify = new EventNotify();
                    eventNotify.messageType = notify.messageType;
                    eventNotify.payload = notify.payload;
                    eventNotify.fromType = notify.fromType;
                    eventNotify.fromId = notify.fromId;
                    eventNotify.notifyFlags = notify.notifyFlags;
                    // The first two payload bytes give a length, and that many bytes from offset 2
                    // are read as text for the log only; for example, a length of 5 reads bytes 2
                    // to 6. Listeners get the payload unchanged.
                    short paramLen = ByteUtil.byteToShort(eventNotify.payload);
                    String params = StringUtil.getStringEmptyDefault(eventNotify.payload, 2, paramLen);
                    XLog.d(TAG, "EventNotify:" + params);
                    // Runs on the dispatcher's looper thread, so the cloud listeners receive
                    // onEventNotify on that thread.
                    XLinkCloudConnectionManager.getInstance().handleEventNotify(eventNotify);
                    break;
            }

            return true;
        }
    }
}
