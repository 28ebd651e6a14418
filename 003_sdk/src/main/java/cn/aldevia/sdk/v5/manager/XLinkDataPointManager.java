/*
 * Caches data point templates per product id, fetched from the server, and uses them to fill in
 * incoming data point updates before handing the updates to listeners. getDataPointMetaInfo starts
 * a template task for a product id and merges concurrent calls into it; ProductTemplateListener
 * turns the response into cached template entries and gives copies to every listener that waited.
 * updateDataPoints copies the incoming points, stamps their source, merges in template info and
 * posts them to the handler created by init. HandleAction then delivers them to the single data
 * listener and to each observer whose indexes match. init must run before any update, because the
 * handler only exists after it.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.restful.XLinkRestfulEnum;
import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.handler.XHandlerable;
import cn.aldevia.sdk.common.handler.XLinkHandlerHelper;
import cn.aldevia.sdk.common.handler.XLooperable;
import cn.aldevia.sdk.common.handler.XMessageable;
import cn.aldevia.sdk.common.handler.XMsgHandleAction;
import cn.aldevia.sdk.core.model.DataPointValueType;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;
import cn.aldevia.sdk.task.TaskListenerAdapter;
import cn.aldevia.sdk.v5.listener.XLinkDataListener;
import cn.aldevia.sdk.v5.listener.XLinkDataPointObserver;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.http.XLinkGetDataPointTemplateTask;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XLinkDataPointManager {
    private static final String TAG = "XLinkDataPointManager";
    /**
     * One message id serves both for posting updates and for picking them out in HandleAction.
     */
    private static final int MSG_NOTIFY_DATA_POINT_UPDATE = 100;
    /* 存储产品的物模型信息，Map<pid, Map<datapoint index, XLinkDataPoint>> */
    private final Map<String, Map<Integer, XLinkDataPoint>> mDataPointInfoMap = new ConcurrentHashMap<>();
    /**
     * Maps each observer to the set of indexes it wants; registering the same observer again
     * replaces its set.
     */
    private final Map<XLinkDataPointObserver, ObserverObject> mDataPointObservers = new ConcurrentHashMap<>();
    /**
     * Product ids whose template request is in flight; code locks on this set itself, and that
     * lock also guards mWaitingListeners.
     */
    private final Set<String> mRequestPids = new HashSet<>();
    // Listeners of calls made while their pid's request was in flight, answered when it ends.
    private final Map<String, List<TaskListener<List<XLinkDataPoint>>>> mWaitingListeners = new HashMap<>();
    /**
     * Guards template reads and writes in applyDataPointsTemplate, updateDataPoints and
     * handleDataPointMetaData.
     */
    private final Object mLock = new Object();
    private XLinkDataListener mDataListener;
    private XHandlerable mHandler;
    private XLinkDataPointPolicy mDefaultListenerPolicy = XLinkDataPointPolicy.NOTIFY_ALL;

    private XLinkDataPointManager() {
        /* empty */
    }

    /**
     * Holder idiom: the instance is built the first time getInstance touches LazyHolder, and class
     * initialization makes sure it is built only once across threads.
     */
    private static class LazyHolder {
        private final static XLinkDataPointManager INSTANCE = new XLinkDataPointManager();
    }

    public static XLinkDataPointManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Binds a handler to the given looper and installs HandleAction on it; notifyDataListeners
     * posts every update through this handler, so this must run first.
     */
    public void init(XLooperable looper) {
        mHandler = XLinkHandlerHelper.getInstance().getHandlerable(looper);
        mHandler.setXHandleMsgAction(new HandleAction());
        XLinkHandlerHelper.getInstance().prepareLooperable(mHandler, mHandler.getXLooper());
    }

    public void init(XLooperable looper, XLinkDataPointPolicy defaultPolicy) {
        init(looper);
        mDefaultListenerPolicy = defaultPolicy;
    }

    public void addXLinkDataPointObserver(List<Integer> dataPoint, XLinkDataPointObserver listener) {
        // A null or empty index list registers nothing and leaves any earlier registration of this
        // observer in place.
        if (dataPoint == null || dataPoint.size() == 0) {
            return;
        }

        // Copying into a set drops duplicates and gives fast index checks during dispatch; for
        // example [3, 3, 5] becomes {3, 5}.
        Set<Integer> dpSet = new HashSet<>(dataPoint);
        mDataPointObservers.put(listener, new ObserverObject(dpSet));
    }

    public void removeXLinkDataPointObserver(XLinkDataPointObserver listener) {
        mDataPointObservers.remove(listener);
    }

    public void setDataListener(XLinkDataListener listener) {
        mDataListener = listener;
    }

    /**
     * Changes the given points in place. Every point gets its source stamped. When the product has
     * a cached template, a point also takes the metadata of the template entry at its index, via
     * applyInfo, but only if that entry equals it by XLinkDataPoint.equals.
     */
    public void applyDataPointsTemplate(XDevice dev, int from, Collection<? extends XLinkDataPoint> dataPoints) {
        if (dev == null) {
            return;
        }

        synchronized (mLock) {
            String pid = dev.getProductId();
            Map<Integer, XLinkDataPoint> templateMap = mDataPointInfoMap.get(pid);
            // With no cached template, or one built from an empty response, only the source is
            // stamped and each point keeps the metadata it already had.
            if (templateMap == null || templateMap.size() == 0) {
                for (XLinkDataPoint dp : dataPoints) {
                    dp.setFromWhere(from);
                }
                return;
            }

            //帮data point填充信息
            for (XLinkDataPoint dp : dataPoints) {
                dp.setFromWhere(from);
                int index = dp.getIndex();
                XLinkDataPoint templateDp = templateMap.get(index);
                if (templateDp != null && templateDp.equals(dp)) {
                    dp.applyInfo(templateDp);
                }
            }
        }
    }

    /**
     * 接收到datapoints更新
     */
    public void updateDataPoints(XDevice dev, int from, Collection<? extends XLinkDataPoint> dataPoints) {
        // A null device, a null collection or an empty collection is ignored, and no message is
        // posted.
        if (dev == null || dataPoints == null || dataPoints.size() <= 0) {
            return;
        }

        synchronized (mLock) {
            // Stamping and merging work on copies, so the caller's objects are never changed and
            // listeners get a list independent of the input.
            List<XLinkDataPoint> copies = new ArrayList<>(dataPoints.size());
            for (XLinkDataPoint dp : dataPoints) {
                copies.add(new XLinkDataPoint(dp));
            }
            // Called while already holding mLock; the synchronized block inside
            // applyDataPointsTemplate re-enters the same monitor, which Java allows.
            applyDataPointsTemplate(dev, from, copies);

            if (copies.size() > 0) {
                notifyDataListeners(dev, from, copies);
            }
        }
    }

    @Nullable
    @Deprecated
    public Collection<XLinkDataPoint> getDataPoints(XDevice dev) {
        if (dev == null) {
            return null;
        }

        // Returns the live values view of the cached template map, not a snapshot.
        return getProductTemplate(dev.getProductId());
    }

    public void getDataPointMetaInfo(String productId, TaskListener<List<XLinkDataPoint>> listener) {
        // A null product id returns without ever calling the listener.
        if (productId == null) {
            return;
        }

        // At most one template request per pid is in flight. A second call meanwhile waits for
        // its outcome. The pid is released on completion or error, so a later call can retry.
        synchronized (mRequestPids) {
            if (mRequestPids.contains(productId)) {
                XLog.d(TAG, "getDataPointMetaInfo() called with exist pid and ignore = [" + productId + "]");
                // In a repeat call a null listener is dropped. Any other listener is queued under
                // the pid and will get onComplete or onError from the request in flight, but never
                // onStart.
                if (listener != null) {
                    List<TaskListener<List<XLinkDataPoint>>> waiting = mWaitingListeners.get(productId);
                    if (waiting == null) {
                        waiting = new ArrayList<>();
                        mWaitingListeners.put(productId, waiting);
                    }
                    waiting.add(listener);
                }
                return;
            } else {
                mRequestPids.add(productId);
            }
        }

        XLog.d(TAG, "getDataPointMetaInfo() called to handle pid = [" + productId + "]");
        // The pid was added to mRequestPids before the task starts, so any call that arrives
        // before the task ends is queued and does not start a second request.
        XLinkGetDataPointTemplateTask task = XLinkGetDataPointTemplateTask.newBuilder()
                .setProductId(productId)
                .setListener(new ProductTemplateListener(productId, listener))
                .build();
        XLinkSDK.startTask(task);
    }

    /**
     * Also drops in-flight pid bookkeeping and queued listeners. A request still running will then
     * report only to its own listener, and its result still fills the template cache.
     */
    public void deinit() {
        mRequestPids.clear();
        mWaitingListeners.clear();
        mDataPointInfoMap.clear();
        mDataPointObservers.clear();
        mDataListener = null;
    }

    /**
     * True as soon as any response for the pid has been processed, even one with no data points.
     */
    public boolean hasTemplate(String productId) {
        return productId != null && mDataPointInfoMap.containsKey(productId);
    }

    @Nullable
    public Collection<XLinkDataPoint> getProductTemplate(String pid) {
        // A null, empty or unknown pid gives null.
        if (!StringUtil.isEmpty(pid)) {
            Map<Integer, XLinkDataPoint> templateMap = mDataPointInfoMap.get(pid);
            if (templateMap != null) {
                return templateMap.values();
            }
        }

        return null;
    }

    @Nullable
    public Map<Integer, XLinkDataPoint> getProductTemplateDps(String pid) {
        if (!StringUtil.isEmpty(pid)) {
            // Returns the cached map itself, so the caller sees later template updates through it.
            return mDataPointInfoMap.get(pid);
        }

        return null;
    }

    @Nullable
    public XLinkDataPoint getTemplate(String pid, int dpIndex) {
        if (!StringUtil.isEmpty(pid)) {
            Map<Integer, XLinkDataPoint> templateMap = mDataPointInfoMap.get(pid);
            if (templateMap != null) {
                return templateMap.get(dpIndex);
            }
        }
        return null;
    }

    private void notifyDataListeners(XDevice dev, int from, List<XLinkDataPoint> dataPoints) {
        // Wraps device, source and points in a MsgObject; listeners are reached only when
        // HandleAction processes that message.
        XMessageable msg = XLinkHandlerHelper.getInstance().getMessageable(MSG_NOTIFY_DATA_POINT_UPDATE,
                new MsgObject(dev, from, dataPoints));
        mHandler.sendXMessage(msg);
    }

    @NotNull
    private List<XLinkDataPoint> handleDataPointMetaData(@NotNull String productId, @NotNull List<DeviceApi.DataPointsResponse> source) {
        // Returns one fresh copy per response entry, in response order. The first response for a
        // pid creates its map. Later responses update existing entries in place, add new indexes
        // and keep indexes that the new response leaves out.
        List<XLinkDataPoint> dpList = new ArrayList<>(source.size());
        synchronized (mLock) {
            Map<Integer, XLinkDataPoint> info = mDataPointInfoMap.get(productId);
            if (info == null) {
                info = new HashMap<>();
                mDataPointInfoMap.put(productId, info);
                for (DeviceApi.DataPointsResponse r : source) {
                    int index = r.index;
                    XLinkDataPoint dp = new XLinkDataPoint(r.index, 1);
                    handleSingleDatapointMetaData(r, dp);
                    info.put(index, dp);

                    // Callers get separate instances (the template's type, its default value); the
                    // cached entries remain in the template map.
                    XLinkDataPoint copy = new XLinkDataPoint(dp.getIndex(), dp.getType());
                    copy.applyInfo(dp);
                    dpList.add(copy);
                }
            } else {
                // Existing template objects are updated in place, so earlier references from
                // getTemplate or getProductTemplateDps see the new metadata.
                for (DeviceApi.DataPointsResponse r : source) {
                    int index = r.index;
                    XLinkDataPoint dp = info.get(index);
                    if (dp == null) {
                        dp = new XLinkDataPoint(r.index, 1);
                        info.put(index, dp);
                    }
                    handleSingleDatapointMetaData(r, dp);

                    XLinkDataPoint copy = new XLinkDataPoint(dp.getIndex(), dp.getType());
                    copy.applyInfo(dp);
                    dpList.add(copy);
                }
            }
        }
        XLog.d(TAG, "-------> product template:" + productId);
        return dpList;
    }

    private void handleSingleDatapointMetaData(@NotNull DeviceApi.DataPointsResponse response, @NotNull XLinkDataPoint dataPoint) {
        DataPointValueType type = DataPointValueType.BYTE;
        // Any response type without a case here keeps the BYTE default.
        switch (response.type) {

            case BOOLEAN:
                type = DataPointValueType.BOOL;
                break;
            case BYTE:
                type = DataPointValueType.BYTE;
                break;
            case SHORT:
                type = DataPointValueType.SHORT;
                break;
            case INT:
                type = DataPointValueType.INT;
                break;
            case FLOAT:
                type = DataPointValueType.FLOAT;
                break;
            case STRING:
                type = DataPointValueType.STRING;
                break;
            case BYTE_ARRAY:
                type = DataPointValueType.BYTE_ARRAY;
                break;
            case U_SHORT:
                type = DataPointValueType.USHORT;
                break;
            case U_INT:
                type = DataPointValueType.UINT;
                break;
        }
        dataPoint.setType(type);
        dataPoint.setId(response.id);
        dataPoint.setName(response.name);
        dataPoint.setMax(response.max);
        dataPoint.setMin(response.min);
        dataPoint.setDescription(response.description);
        dataPoint.setSymbol(response.symbol);
        dataPoint.setCollect(response.isCollect);
        dataPoint.setReadable(response.isRead);
        dataPoint.setWritable(response.isWrite);
        dataPoint.setIsSystem(response.isSystem);
        dataPoint.setDefaultValue(response.defaultValue);
        dataPoint.setExpression(response.expression);
        // A missing source is stored as the ordinal of UNKNOWN, so this field always holds some
        // ordinal.
        dataPoint.setSource(response.source != null ? response.source.ordinal() : XLinkRestfulEnum.DataPointSource.UNKNOWN.ordinal());
        dataPoint.setFieldName(response.fieldName);

        if (response.uiVisible != null) {
            XLinkDataPoint.UiVisible uiVisible = new XLinkDataPoint.UiVisible();
            uiVisible.mControl = response.uiVisible.control;
            uiVisible.mState = response.uiVisible.state;
            dataPoint.setUiVisible(uiVisible);
        }

        // BOOLEAN entries also get the value false; the type set here is the same one the switch
        // already chose.
        if (response.type == XLinkRestfulEnum.DataPointType.BOOLEAN) {
            dataPoint.setType(DataPointValueType.BOOL);
            dataPoint.setValue(false);
        }
    }

    /**
     * Connects the raw template task to the callers. onStart goes only to the listener of the call
     * that started the request. onComplete and onError go to that listener and to every listener
     * queued for the same pid, each with a null task.
     */
    private static class ProductTemplateListener extends TaskListenerAdapter<List<DeviceApi.DataPointsResponse>> {
        final String productId;
        final TaskListener<List<XLinkDataPoint>> listener;

        public ProductTemplateListener(@NotNull String productId, @Nullable TaskListener<List<XLinkDataPoint>> listener) {
            this.productId = productId;
            this.listener = listener;
        }

        @Override
        public void onError(Task<List<DeviceApi.DataPointsResponse>> task, Throwable e) {
            // The pid is released before the error is reported, so a listener that reacts by
            // calling getDataPointMetaInfo again starts a fresh request.
            for (TaskListener<List<XLinkDataPoint>> each : release()) {
                each.onError(null, e);
            }
        }

        @Override
        public void onStart(Task<List<DeviceApi.DataPointsResponse>> task) {
            if (listener != null) {
                listener.onStart(null);
            }
        }

        @Override
        public void onComplete(Task<List<DeviceApi.DataPointsResponse>> task, List<DeviceApi.DataPointsResponse> list) {
            // Release happens before parsing, so a call that arrives during parsing starts a new
            // request instead of waiting; all notified listeners share one result list.
            List<TaskListener<List<XLinkDataPoint>>> listeners = release();
            List<XLinkDataPoint> result = XLinkDataPointManager.getInstance().handleDataPointMetaData(productId, list);
            for (TaskListener<List<XLinkDataPoint>> each : listeners) {
                each.onComplete(null, result);
            }
        }

        /** Releases the pid; returns this call's listener and those that waited for it. */
        private List<TaskListener<List<XLinkDataPoint>>> release() {
            XLinkDataPointManager manager = XLinkDataPointManager.getInstance();
            List<TaskListener<List<XLinkDataPoint>>> listeners = new ArrayList<>();
            if (listener != null) {
                listeners.add(listener);
            }
            // Removing the pid and its queue in one block under the set's lock means a concurrent
            // call either joins this queue before it is taken or starts a new request afterwards.
            synchronized (manager.mRequestPids) {
                manager.mRequestPids.remove(productId);
                List<TaskListener<List<XLinkDataPoint>>> waiting = manager.mWaitingListeners.remove(productId);
                if (waiting != null) {
                    listeners.addAll(waiting);
                }
            }
            return listeners;
        }
    }

    /**
     * The data listener receives every point in the message. Each observer receives only the
     * points whose index it registered, and is not called at all when none match.
     */
    private static class HandleAction implements XMsgHandleAction {
        @Override
        public boolean handleMessage(@NotNull XHandlerable handler, @NotNull XMessageable msg) {
            XLinkDataPointManager manager = XLinkDataPointManager.getInstance();
            switch (msg.getMsgId()) {
                case MSG_NOTIFY_DATA_POINT_UPDATE:
                    MsgObject object = (MsgObject) msg.getObj();
                    if (manager.mDataListener != null) {
                        manager.mDataListener.onDataPointUpdate(object.device, object.dataPoints);
                    }

                    if (manager.mDataPointObservers.size() == 0) {
                        break;
                    }

                    // Walks the live key view of the concurrent map; the null check skips
                    // observers removed while the loop runs.
                    Set<XLinkDataPointObserver> listeners = manager.mDataPointObservers.keySet();
                    for (XLinkDataPointObserver listener : listeners) {
                        ObserverObject obsObj = manager.mDataPointObservers.get(listener);
                        if (obsObj == null) {
                            continue;
                        }
                        List<XLinkDataPoint> hitObs = new ArrayList<>();
                        for (XLinkDataPoint dp : object.dataPoints) {
                            if (obsObj.dataPoints.contains(dp.getIndex())) {
                                hitObs.add(dp);
                            }
                        }
                        if (hitObs.size() == 0) {
                            continue;
                        }

                        // Example: a batch with indexes 1, 4 and 7 and an observer registered for
                        // {4, 9} leads to one call carrying only the point at index 4.
                        listener.onDataPointUpdate(object.device, object.fromSource, hitObs);
                    }

                    break;

                default:
                    break;
            }
            // Every message counts as handled, whatever its id.
            return true;
        }
    }

    /**
     * Carries one update batch from notifyDataListeners to HandleAction.
     */
    private static class MsgObject {
        List<XLinkDataPoint> dataPoints;
        XDevice device;
        int fromSource;

        MsgObject(XDevice dev, int from, List<XLinkDataPoint> dps) {
            dataPoints = dps;
            device = dev;
            fromSource = from;
        }
    }

    private static class ObserverObject {
        Set<Integer> dataPoints;

        ObserverObject(Set<Integer> dps) {
            dataPoints = dps;
        }
    }

}
