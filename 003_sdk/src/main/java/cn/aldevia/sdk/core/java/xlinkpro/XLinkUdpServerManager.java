/*
 * Runs a single UDP endpoint on port 12318 that parses packets from devices and hands them to
 * registered listeners on a separate looper thread. A received datagram goes to
 * ServerUdpDataHandler, which skips an optional XLink header and reads the TLV type. For three of
 * the types it parses a payload, puts it into a pooled UdpDataHolder and posts it to the handler.
 * On the handler thread, HandleUdpDataAction passes the holder's payload to each listener and
 * returns the holder to the pool. start must run before packets can reach listeners. stop detaches
 * the server, clears all listeners and releases the handler thread. The manager also sends unicast
 * and broadcast datagrams and hands out message numbers.
 */
package cn.aldevia.sdk.core.java.xlinkpro;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.handler.XHandlerable;
import cn.aldevia.sdk.common.handler.XLinkHandlerHelper;
import cn.aldevia.sdk.common.handler.XMessageable;
import cn.aldevia.sdk.common.handler.XMsgHandleAction;
import cn.aldevia.sdk.common.socket.UdpDataListener;
import cn.aldevia.sdk.common.socket.UdpServer;
import cn.aldevia.sdk.core.java.ParseManager;
import cn.aldevia.sdk.core.java.packet.tlv.TlvDeviceNotify;
import cn.aldevia.sdk.core.java.packet.tlv.TlvSendSubKeyResult;
import cn.aldevia.sdk.core.java.packet.tlv.TlvSubCodeState;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

import java.net.DatagramPacket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public enum XLinkUdpServerManager {
    INSTANCE;

    public static final int UDP_SERVER_PORT = 12318;
    public static final int UDP_BROADCAST_TO_DEVICE_PORT = 10000;
    // This is the limited broadcast address, used when no system property overrides it.
    public static final String ANY_LOCAL_ADDRESS = "255.255.255.255";
    private static final String TAG = "XLinkUdpServerManager";

    public static XLinkUdpServerManager getInstance() {
        return INSTANCE;
    }

    // Built once in the constructor, so start and stop keep restarting the same server object.
    private UdpServer mServer;
    private final ServerUdpDataHandler mUDPDataHandler = new ServerUdpDataHandler();
    private final Set<XLinkUdpDataListener> mUdpDataListeners = new HashSet<>();
    // A pool of reusable holders: onRevData polls one, and the handler thread returns it after
    // dispatch. Access is guarded by the queue's own monitor.
    private final Queue<UdpDataHolder> mDataQueuces = new LinkedList<>();
    private XHandlerable mHandler;
    AtomicInteger mMsgId;

    XLinkUdpServerManager() {
        mServer = UdpServer.newServer()
                .setPort(UDP_SERVER_PORT);
        mMsgId = new AtomicInteger(1);
    }

    public synchronized void start() {
        // The handler thread is created only on the first start, or on the first start after a
        // stop. Later calls to start keep the existing thread.
        if (mHandler == null) {
            mHandler = XLinkHandlerHelper.getInstance()
                    .getHandlerable(XLinkHandlerHelper.getInstance().newIndependentLooperable());
            mHandler.setXHandleMsgAction(new HandleUdpDataAction());
            XLinkHandlerHelper.getInstance().prepareLooperable(mHandler, mHandler.getXLooper());
        }
        mServer.addUdpDataListener(mUDPDataHandler);
        mServer.start();
    }

    public synchronized void stop() {
        mServer.removeUdpDataListener(mUDPDataHandler);
        mServer.stop();
        // Listeners do not survive a stop, so callers must register again after the next start.
        mUdpDataListeners.clear();
        if (mHandler != null) {
            mHandler.releaseXHandler();
            mHandler = null;
        }
    }

    /**
     * Returns the next available value of the message number.
     * @return the next available message number.
     */
    public short getNewMsgId() {
        int messageControlNumber;
        messageControlNumber = mMsgId.getAndIncrement();

        // Starting from 1, the returned values run 1, 2, …, 32766, 32767. When 32767 is drawn, the
        // counter is set to 0, so the next values are 0, 1 and so on.
        if (messageControlNumber >= (Short.MAX_VALUE)) {
            // Set the MCN to zero, but the available value returned is 0x7FFF.
            // This keeps the returned short value from becoming negative.
            mMsgId.set(0);
        }

        return (short) messageControlNumber;
    }

    public boolean addUdpDataListener(XLinkUdpDataListener listener) {
        // A null listener is rejected with false. A listener that is already registered also
        // yields false, as Set.add returns.
        if (listener != null) {
            synchronized (mUdpDataListeners) {
                return mUdpDataListeners.add(listener);
            }
        }
        return false;
    }

    public boolean removeUdpDataListener(XLinkUdpDataListener listener) {
        if (listener != null) {
            synchronized (mUdpDataListeners) {
                return mUdpDataListeners.remove(listener);
            }
        }
        return false;
    }

    public boolean sendUdpMessage(@NotNull String ip, int port, @NotNull byte[] data) {
        // Returns whatever the UdpServer reports for the send.
        return mServer.sendMsg(ip, port, data);
    }

    public boolean sendBroadcastUdpMessage(@NotNull byte[] data) {
        // The system property aldevia.broadcastAddress points discovery at another address.
        return sendUdpMessage(System.getProperty("aldevia.broadcastAddress", ANY_LOCAL_ADDRESS), UDP_BROADCAST_TO_DEVICE_PORT, data);
    }

    // Types 1 to 7 pass this check. Only 2, 6 and 7 produce a payload below, and the rest are
    // dropped at the null check.
    private boolean isValidPacketType(int type) {
        return type == 1 ||
                type == 2 ||
                type == 3 ||
                type == 4 ||
                type == 5 ||
                type == 6 ||
                type == 7;
    }

    // Fields are overwritten each time the holder is reused. A holder is either in the pool or
    // attached to a pending message.
    private static class UdpDataHolder {
        public String ip;
        public int port;
        public short packetType;
        public Object payload;
    }

    private class HandleUdpDataAction implements XMsgHandleAction {
        @Override
        public boolean handleMessage(@NotNull XHandlerable handler, @NotNull XMessageable msg) {
            // The cast relies on every message for this action coming from onRevData, which always
            // attaches a UdpDataHolder.
            UdpDataHolder holder = (UdpDataHolder) msg.getObj();
            synchronized (mUdpDataListeners) {
                for (XLinkUdpDataListener l : mUdpDataListeners) {
                    // Each listener is called whatever the others return, and all of them run
                    // while the listener set's lock is held.
                    l.handleUdpData(holder.packetType, holder.ip, holder.port, holder.payload);
                }
            }
            // recycle the holder for the next received packet
            synchronized (mDataQueuces) {
                mDataQueuces.add(holder);
            }
            return false;
        }
    }

    private class ServerUdpDataHandler implements UdpDataListener {

        @Override
        public void onRevData(@NotNull DatagramPacket pack) {
            int port = pack.getPort();
            String ip = StringUtil.bytesToIp(pack.getAddress().getAddress());
            // Only the bytes received in this packet are copied, using its offset and length.
            byte[] data = Arrays.copyOfRange(pack.getData(), pack.getOffset(),
                    pack.getOffset() + pack.getLength());
            try {
                ByteBuffer buffer = ByteBuffer.wrap(data);

                // A header is optional. When none is parsed, the TLV is read from the start of the
                // datagram.
                int parseHeaderLen = ParseManager.getInstance().tryParseXlinkHeader(buffer);
                if (parseHeaderLen > 0) {
                    buffer.position(parseHeaderLen);
                }

                short tlvType = ParseManager.getInstance().getTlvType(buffer, true);
                // Types outside 1 to 7 are dropped without logging.
                if (!isValidPacketType(tlvType)) {
                    return;
                }
                Object payload = null;
                switch (tlvType) {
                    case ProtocolConstant.XLINK_PACKET_TYPE_LOCAL_DISCOVER_DEVICE_RESPONSE:
                        payload = ParseManager.getInstance().parse(TlvDeviceNotify.class, buffer);
                        break;
                    case ProtocolConstant.XLINK_PACKET_TYPE_LOCAL_SEND_SUBCODE_RESULT:
                        payload = ParseManager.getInstance().parse(TlvSendSubKeyResult.class, buffer);
                        break;
                    case ProtocolConstant.XLINK_PACKET_TYPE_LOCAL_SUBCODE_STATE:
                        // Only the byte[] overload parses this type; it reads from the TLV's start.
                        payload = ParseManager.getInstance().parse(TlvSubCodeState.class, Arrays.copyOfRange(data, buffer.position(), data.length));
                        break;
                    default:
                        break;
                }

                // Types that match no case leave the payload null, so the datagram is dropped
                // here.
                if (payload != null) {
                    synchronized (mDataQueuces) {
                        UdpDataHolder holder = mDataQueuces.poll();
                        if (holder == null) {
                            holder = new UdpDataHolder();
                        }
                        holder.ip = ip;
                        holder.port = port;
                        holder.packetType = tlvType;
                        holder.payload = payload;

                        // A local copy is taken so that a concurrent stop clearing mHandler cannot
                        // change the handler between the check and the send. When no handler
                        // exists, the packet is dropped and the polled holder is not returned to
                        // the pool.
                        XHandlerable handler = mHandler;
                        if (handler != null) {
                            XMessageable msg = XLinkHandlerHelper.getInstance().getMessageable(272, holder);
                            handler.sendXMessage(msg);
                        }
                    }
                }
            } catch (BufferUnderflowException e) {
                e.printStackTrace();
                XLog.d(TAG, "rev data but parse error and abandoned: " + ByteUtil.bytesToHex(data));
            }
        }

    }
}
