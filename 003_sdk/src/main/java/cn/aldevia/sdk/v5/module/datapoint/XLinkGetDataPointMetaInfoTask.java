/*
 * Fetches the data point definitions of one product, either as fresh copies of the template that
 * XLinkDataPointManager already holds or by asking the manager to fetch them. The builder carries
 * the product id and a force-refresh flag. onStart records a PARAMS_NOT_EXIST error when the id is
 * null or empty, and execute then picks the source. Both paths end in setResult or setError on
 * this task; on the fetch path these are called from the manager's listener callbacks.
 */
package cn.aldevia.sdk.v5.module.datapoint;

import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListenerAdapter;
import cn.aldevia.sdk.v5.manager.XLinkDataPointManager;
import cn.aldevia.sdk.v5.model.XDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *  获取设备数据点信息Task
 */
public class XLinkGetDataPointMetaInfoTask extends Task<List<XLinkDataPoint>> {
    public static final String TAG = "XLinkGetDataPointMetaInfoTask";
    /**
     * Kept so that onStart and execute can read the product id and refresh flag after
     * construction.
     */
    private Builder builder;

    protected XLinkGetDataPointMetaInfoTask(Builder builder) {
        super(builder);
        this.builder = builder;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public void onStart(Task<List<XLinkDataPoint>> task) {
        if (StringUtil.isEmpty(builder.productId)) {
            setError(new XLinkCoreException("productId is null", XLinkErrorCodes.PARAMS_NOT_EXIST));
        }
        super.onStart(task);
    }

    @Override
    public void execute() throws Exception {
        // forceRefresh skips the cached template entirely and always fetches.
        if (builder.forceRefresh) {
            fetchDataPointMetaInfo();
        } else {
            Collection<XLinkDataPoint> model = XLinkDataPointManager.getInstance()
                    .getProductTemplate(builder.productId);
            // Only null triggers a fetch; an empty cached collection gives an empty result list
            // and no fetch.
            if (model == null) {
                fetchDataPointMetaInfo();
            } else {
                List<XLinkDataPoint> list = new ArrayList<XLinkDataPoint>(model.size());
                for (XLinkDataPoint dp : model) {
                    // Each cached point is rebuilt as a new point from its index and type, then
                    // applyInfo is called with the cached one; whatever applyInfo returns is what
                    // gets added.
                    list.add(new XLinkDataPoint(dp.getIndex(), dp.getType()).applyInfo(dp));
                }
                setResult(list);
            }
        }
    }

    @Override
    public boolean onRetry(Result<List<XLinkDataPoint>> result) {
        return super.onRetry(result);
    }

    /**
     * Hands the fetch to the manager and forwards its outcome: an error goes to setError, and a
     * completed list goes to setResult unchanged.
     */
    private void fetchDataPointMetaInfo() {
        XLinkDataPointManager.getInstance().getDataPointMetaInfo(builder.productId,
                new TaskListenerAdapter<List<XLinkDataPoint>>() {
                    @Override
                    public void onError(Task<List<XLinkDataPoint>> task, Throwable error) {
                        setError(error);
                    }

                    @Override
                    public void onComplete(Task<List<XLinkDataPoint>> task, List<XLinkDataPoint> result) {
                        setResult(result);
                    }
                });
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder extends Task.Builder<XLinkGetDataPointMetaInfoTask, Builder, List<XLinkDataPoint>> {
        private String productId;
        private boolean forceRefresh;

        private Builder() { }

        public Builder setForceRefresh(boolean isForce) {
            this.forceRefresh = isForce;
            return this;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        @Deprecated
        public Builder setXDevice(@NotNull XDevice xDevice) { return setProductId(xDevice.getProductId()); }

        @Override
        public XLinkGetDataPointMetaInfoTask build() {
            return new XLinkGetDataPointMetaInfoTask(this);
        }
    }
}
