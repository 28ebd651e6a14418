/*
 * Runs a singleton advertiser that drives local device discovery on one shared java.util.Timer.
 * startBroadcast creates the timer and a one-second send task. It then reads the SDK's version
 * flags (bit value 2 for v6, 1 for v5) to schedule or cancel the v6 refresh search task and the v5
 * MQTT broadcast task. stopBroadcast empties every queue and cancels all tasks. discoverDevice and
 * cancelDiscoverDevice maintain mPro6SearchProducts, and addScanDevicePids and
 * removeScanDevicePids schedule reference-counted RefreshQueueScanTask instances. broadcastScan
 * and requestConnectDevice build and send the UDP packets, and the reserved v5 pid is turned into
 * an MQTT-SN gateway advertisement instead.
 */
package cn.aldevia.sdk.core.advertiser;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.java.PacketManager;
import cn.aldevia.sdk.core.java.frame.DeviceDiscoverFrame;
import cn.aldevia.sdk.core.java.mqtt.XLinkMqttManager;
import cn.aldevia.sdk.core.java.packet.tlv.TlvCommand;
import cn.aldevia.sdk.core.java.packet.tlv.TlvRequest;
import cn.aldevia.sdk.core.java.xlinkpro.XLinkUdpServerManager;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.core.protocol.ProtocolManager;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.eclipse.paho.mqttsn.gateway.Gateway;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum XLinkAdvertiser {
    INSTANCE;
    public static XLinkAdvertiser getInstance() {
        return INSTANCE;
    }

    static final String TAG = "XLinkAdvertiser";
    /**
     * Fixed-rate period of the v6 refresh search task: 10000 + 27 = 10027 ms.
     */
    static final int BROADCAST_INTERVAL_V6 = 10000 + 27;
    /**
     * Fixed-rate period of the v5 MQTT broadcast task: 10000 - 18 = 9982 ms.
     */
    static final int BROADCAST_INTERVAL_V5 = 10000 - 18;
    // that pid is designed for v5 broadcasting
    static final String PID_ONLY_FOR_V5 = "this is a pid using for v5 broadcast";
    /**
     * Entry with a null mac and the reserved pid; broadcastScan recognises this pid and never
     * sends UDP for it.
     */
    static final BroadcastEntry DEVICE_HOLDER_FOR_V5 = new BroadcastEntry(null, PID_ONLY_FOR_V5);
    static final Collection<String> PIDS_FOR_V5 = Collections.singleton(PID_ONLY_FOR_V5);

    // used for compute device hash code
    final BroadcastEntry mComputeHolder = new BroadcastEntry(null, "");
    // based mPro6BroadcastQueue: devices need to search
    final Set<BroadcastEntry> mPro6SearchProducts = new HashSet<>();

    //based mPro6BroadcastQueue: refresh queue pids for scanning
    final Set<BroadcastEntry> mPro6ScanPids = new HashSet<>();
    // broadcast mac pid queue
    final Set<BroadcastEntry> mPro6BroadcastQueue = new HashSet<>();

    private Timer mBroadcastTimer;
    /**
     * Defaults to v6 only until startBroadcast reads the SDK config; addScanDevicePids chooses
     * which scan tasks to schedule from it.
     */
    private int mSupportedFlags = 2;
    // tasks for v6 devices
    private RefreshQueueSearchTask mRefreshSearchTask;
    private SendBroadcastTask mSendBroadcastTask;
    // tasks for v5 devices
    private MQTTBroadcastTask mMqttBroadcastTask;
    /**
     * Maps each scheduled scan task to the number of add calls holding it; v5 tasks are stored
     * with count 0.
     */
    private Map<RefreshQueueScanTask, Integer> mRefreshScanTasks;

    public void startBroadcast() {
        XLog.d(TAG, "start xlink advertiser broadcast");
        // Locks the enum constant, which is the same object as `this`, so addScanDevicePids,
        // removeScanDevicePids and clearBroadcastDevice share this lock.
        synchronized (INSTANCE) {
            if (mBroadcastTimer == null) {
                XLog.d(TAG, "init broadcast timer");
                mBroadcastTimer = new Timer();
            }
            // The send task is created once and starts at once, then repeats every 1000 ms while
            // the timer lives.
            if (mSendBroadcastTask == null) {
                XLog.d(TAG, "init send broadcast task");
                mSendBroadcastTask = new SendBroadcastTask();
                //1s循环一次
                mBroadcastTimer.scheduleAtFixedRate(mSendBroadcastTask,
                        0,
                        1000);
            }
            // A missing config yields 0, which cancels both version tasks; flags 3 starts both,
            // and flags 1 starts v5 and cancels v6.
            mSupportedFlags = XLinkSDK.getConfig() == null ? 0 : XLinkSDK.getConfig().getDeviceVersionSupportedFlags();
            if ((mSupportedFlags & 2) > 0) {
                initAdvertiserForv6();
            } else {
                deinitAdvertiserForv6();
            }
            if ((mSupportedFlags & 1) > 0) {
                initAdvertiserForv5();
            } else {
                deinitAdvertiserForv5();
            }
        }
    }

    public void stopBroadcast() {
        XLog.d(TAG, "stop xlink advertiser broadcast");
        synchronized (INSTANCE) {
            // Queues and scan tasks are cleared before the timer is cancelled.
            clearBroadcastDevice();
            deinitAdvertiserForv5();
            deinitAdvertiserForv6();
            // Timer.cancel discards every task scheduled on it, and nulling the field makes the
            // next startBroadcast create a fresh timer.
            if (mBroadcastTimer != null) {
                mBroadcastTimer.cancel();
                mBroadcastTimer = null;
            }
            // A cancelled TimerTask cannot be scheduled again, so the field is nulled and
            // startBroadcast builds a new one.
            if (mSendBroadcastTask != null) {
                mSendBroadcastTask.cancel();
                mSendBroadcastTask = null;
            }
        }
    }

    /**
     * 添加扫描设备的PID列表
     *
     * @param period 查找周期
     * @param pids   pids
     */
    public void addScanDevicePids(int period,
                                  Collection<String> pids) {
        // Cheap checks outside the lock; the timer is checked again inside because stopBroadcast
        // may null it in between.
        if (mBroadcastTimer != null && period > 0 && !CommonUtil.isEmpty(pids)) {
            synchronized (this) {
                if (mBroadcastTimer == null) {
                    return;
                }
                if (mRefreshScanTasks == null) {
                    mRefreshScanTasks = new HashMap<>();
                }
                if ((mSupportedFlags & 2) > 0) {
                    RefreshQueueScanTask task = RefreshQueueScanTask.createForPids(period, pids);
                    // Lookup uses the new task as the key; an equal key already present raises its
                    // count, e.g. a second identical call takes 1 to 2.
                    Integer refCount = mRefreshScanTasks.get(task);
                    refCount = refCount != null
                            ? ++refCount
                            : 1;
                    // HashMap.put with an equal key keeps the original key object, so the instance
                    // already scheduled stays in the map.
                    mRefreshScanTasks.put(task, refCount);
                    // first time
                    if (task.scheduledExecutionTime() == 0) {
                        mBroadcastTimer.scheduleAtFixedRate(task, 0, period);
                    }
                }
                if ((mSupportedFlags & 1) > 0) {
                    RefreshQueueScanTask task = RefreshQueueScanTask.createForV5(period);
                    // Count 0 means a matching removal drops it at once, since --0 gives -1, which
                    // is at most 0.
                    mRefreshScanTasks.put(task, 0);
                    // first time
                    if (task.scheduledExecutionTime() == 0) {
                        mBroadcastTimer.scheduleAtFixedRate(task, 0, period);
                    }
                }
            }
        }
    }

    /**
     * 移除扫描设备的PID列表
     */
    public void removeScanDevicePids(int period,
                                     Collection<String> pids) {
        // Unlike the add path, period is not checked and the timer is not checked again inside the
        // lock.
        if (mBroadcastTimer != null
                && !CommonUtil.isEmpty(pids)) {
            synchronized (this) {
                if (mRefreshScanTasks != null) {
                    Iterator<Map.Entry<RefreshQueueScanTask, Integer>> iterator = mRefreshScanTasks.entrySet()
                            .iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<RefreshQueueScanTask, Integer> next = iterator.next();
                        RefreshQueueScanTask task = next.getKey();
                        Integer refCount = next.getValue();
                        // Every matching entry is decremented: a count of 2 becomes 1 and is kept,
                        // while 1 becomes 0, so the task is cancelled and removed through the
                        // iterator, which avoids ConcurrentModificationException.
                        if (task.equals(period, pids)) {
                            --refCount;
                            if (refCount <= 0) {
                                task.cancel();
                                iterator.remove();
                            } else {
                                next.setValue(refCount);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * tell the advertiser you need to discover this device
     */
    public void discoverDevice(@NotNull String mac, @NotNull String pid) {
        // An empty pid is ignored; the set keeps one copy of duplicate entries.
        if (!StringUtil.isEmpty(pid)) {
            synchronized (mPro6SearchProducts) {
                BroadcastEntry entry = new BroadcastEntry(mac, pid);
                mPro6SearchProducts.add(entry);
            }
        }
    }

    /**
     * tell the advertiser you need to cancel the discover status of this device
     * from discovering queue
     */
    public void cancelDiscoverDevice(String mac, @NotNull String pid) {
        if (!StringUtil.isEmpty(pid)) {
            synchronized (mPro6SearchProducts) {
                mComputeHolder.mac = mac;
                mComputeHolder.pid = pid;
                mPro6SearchProducts.remove(mComputeHolder);
            }
        }
    }

    public void broadcastScan(String mac, @NotNull String pid) {
        // The reserved v5 pid triggers a single MQTT-SN advertisement, and only if the local
        // gateway exists and is started.
        if (PID_ONLY_FOR_V5.equals(pid)) {
            Gateway gateway = XLinkMqttManager.getInstance().getLocalGateway();
            if (gateway != null && gateway.isStarted()) {
                XLog.d(TAG, "broadcast advertisement for mqtt once");
                gateway.broadcastAdvertiseOnce();
            }
            return;
        }
        try {
            DeviceDiscoverFrame frame = createDiscoverFrame(mac, pid);
            // Builds a discover request with a fresh message id and the current protocol version
            // as its kind.
            TlvRequest request = new TlvRequest()
                    .setId(XLinkUdpServerManager.getInstance().getNewMsgId())
                    .setCommandId(ProtocolConstant.XLINK_PACKET_TYPE_LOCAL_DISCOVER_DEVICE)
                    .setKind(ProtocolManager.getInstance().getProtocolVersion())
                    .setFrame(frame)
                    .self();
            XLog.d(TAG, null, "v6 scan device mac = ", mac, ",pid = ", pid);
            // The buffer is sized from the request's header length before the TLV body is written
            // into it.
            ByteBuffer discovery = PacketManager.getInstance().packetDefaultXlinkHeader(request.getHeaderLength(), null);
            PacketManager.getInstance().packetTlvDeviceDiscover(discovery, request);
            // 发送UDP广播包
            byte[] packet = discovery.array();
            // The whole backing array is sent as a UDP broadcast.
            XLinkUdpServerManager.getInstance().sendBroadcastUdpMessage(packet);
        } catch (BufferUnderflowException e) {
            XLog.w(TAG, e, "packet discover packet fail");
        }

    }

    public void requestConnectDevice(@NotNull String deviceIp,
                                     @NotNull String mac, @NotNull String pid) {
        Gateway gateway = XLinkMqttManager.getInstance().getLocalGateway();
        // Without a local gateway there is nothing to connect the device to, so the method returns
        // silently.
        if (gateway == null) return;
        int gwId = gateway.getParameters().getGwId();
        int gwUdpPort = gateway.getParameters().getUdpPort();
        TlvCommand tlvCommand = new TlvCommand();
        // The gateway id and its UDP port are carried in the command's flags and extraLength
        // header fields through ByteUtil conversions.
        tlvCommand.flags = ByteUtil.intSubLastByte(gwId);
        tlvCommand.type = ProtocolManager.getInstance().getProtocolVersion();
        tlvCommand.extraLength = ByteUtil.intSubLastShort(gwUdpPort);
        tlvCommand.seq = XLinkUdpServerManager.getInstance().getNewMsgId();
        tlvCommand.commandId = ProtocolConstant.XLINK_PACKET_TYPE_LOCAL_REQUEST_CONNECT_DEVICE;
        XLog.d(TAG, "gwport:"
                + gwUdpPort
                + "|"
                + ByteUtil.bytesToHex(ByteUtil.intToByte(gwUdpPort))
                + ", short port:" + tlvCommand.extraLength
                + "|"
                + ByteUtil.bytesToHex(ByteUtil.shortToByte(tlvCommand.extraLength))
        );
        try {
            ByteBuffer discovery = PacketManager.getInstance()
                    .packetDefaultXlinkHeader(tlvCommand.getHeaderLength(), null);
            PacketManager.getInstance().packetTlvDeviceConnect(discovery, tlvCommand);
            byte[] packetData = discovery.array();
            XLog.d(TAG, "v6 udp connect original - connect ip = " + deviceIp
                    + " mac = " + mac + ",pid = " + pid);
            // Sent unicast to the device's IP on the fixed device port, not to the gateway port.
            XLinkUdpServerManager.getInstance().sendUdpMessage(deviceIp, XLinkUdpServerManager.UDP_BROADCAST_TO_DEVICE_PORT, packetData);
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }
    }

    private void clearBroadcastDevice() {
        XLog.d(TAG, "clear broadcast devices");
        synchronized (mPro6SearchProducts) {
            mPro6SearchProducts.clear();
        }
        synchronized (mPro6ScanPids) {
            mPro6ScanPids.clear();
        }
        synchronized (mPro6BroadcastQueue) {
            mPro6BroadcastQueue.clear();
        }
        // Same lock as startBroadcast, since `this` is INSTANCE; every scan task is cancelled
        // before the map is emptied.
        synchronized (this) {
            if (mRefreshScanTasks != null) {
                for (RefreshQueueScanTask task : mRefreshScanTasks.keySet()) {
                    task.cancel();
                }
                mRefreshScanTasks.clear();
            }
        }
    }

    @NotNull
    private DeviceDiscoverFrame createDiscoverFrame(@Nullable String mac, @NotNull String pid) {
        // Frame type 0x02 is used when mac is null or empty, 0x01 when a mac is given.
        DeviceDiscoverFrame frame = new DeviceDiscoverFrame()
                .setMac(mac).setPid(pid)
                .setFrameType(StringUtil.isEmpty(mac)
                        ? (byte) 0x02
                        : (byte) 0x01);
        // The frame length excludes 4 header bytes, e.g. a header length of 20 gives 16.
        frame.setFrameLength((short) (frame.getHeaderLength() - 4));
        return frame;
    }

    private void initAdvertiserForv6() {
        // init search task
        if (mRefreshSearchTask == null) {
            XLog.d(TAG, "init refresh search devices task and schedule for v6");
            mRefreshSearchTask = new RefreshQueueSearchTask();
            // Needs mBroadcastTimer to be non-null, which startBroadcast guarantees by creating it
            // first.
            mBroadcastTimer.scheduleAtFixedRate(mRefreshSearchTask, 0, BROADCAST_INTERVAL_V6);
        }

    }

    private void deinitAdvertiserForv6() {
        XLog.d(TAG, "unsupported v6 and deinit all relevant tasks");
        // The field is nulled after cancelling because a cancelled TimerTask cannot be rescheduled
        // on a later init.
        if (mRefreshSearchTask != null) {
            mRefreshSearchTask.cancel();
            mRefreshSearchTask = null;
        }
    }

    private void initAdvertiserForv5() {
        // init mqtt broadcast task
        if (mMqttBroadcastTask == null) {
            XLog.d(TAG, "init mqtt broadcast task and schedule for v5");
            mMqttBroadcastTask = new MQTTBroadcastTask();
            // Relies on the timer created earlier in startBroadcast; the task runs at once and
            // then every 9982 ms.
            mBroadcastTimer.scheduleAtFixedRate(mMqttBroadcastTask, 0, BROADCAST_INTERVAL_V5);

        }
    }

    private void deinitAdvertiserForv5() {
        XLog.d(TAG, "unsupported v5 and deinit all relevant tasks");
        // Nulling lets a later initAdvertiserForv5 schedule a fresh task in place of the cancelled
        // one.
        if (mMqttBroadcastTask != null) {
            mMqttBroadcastTask.cancel();
            mMqttBroadcastTask = null;
        }
    }
}
