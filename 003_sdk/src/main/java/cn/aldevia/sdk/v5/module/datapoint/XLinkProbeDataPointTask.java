/*
 * Asks a device to report the current values of selected data point indexes, through
 * XLinkSendPolicyTask, which picks between the local and cloud probe sub-tasks built here. The
 * builder collects the indexes and two flags. getIndexs turns the indexes into an int array each
 * time a sub-task is created or onStart validates them. A successful probe passes its points to
 * the manager's applyDataPointsTemplate, tagged by path, before they become the result. onRetry
 * stops retries for two local probe error codes and defers every other case to the base class.
 */
package cn.aldevia.sdk.v5.module.datapoint;

import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.constant.CoreConstant;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.cloud.XLinkCloudProbeTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalProbeTask;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListenerAdapter;
import cn.aldevia.sdk.v5.manager.XLinkDataPointManager;
import cn.aldevia.sdk.v5.module.XLinkSendPolicyTask;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *  探测 设备通知的数据点信息Task
 */
public class XLinkProbeDataPointTask extends XLinkSendPolicyTask<List<XLinkDataPoint>> {
    public static final String TAG = "XLinkProbeDataPointTask";
    /**
     * Package-private; the sub-task factories read the index, template and timezone settings from
     * it.
     */
    XLinkProbeDataPointTask.Builder builder;

    protected XLinkProbeDataPointTask(Builder builder) {
        super(builder);
        this.builder = builder;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public void onStart(Task<List<XLinkDataPoint>> task) {
        super.onStart(task);
        // Runs after super.onStart; an index collection that is empty or holds only nulls gives
        // length 0 and records PARAMS_NOT_EXIST.
        if (builder.getIndexs().length == 0) {
            setError(new XLinkCoreException("indexs is not exist", XLinkErrorCodes.PARAMS_NOT_EXIST));
        }
    }

    @Override
    protected Task createLocalTask(@NotNull XLinkCoreDevice device) {
        return XLinkLocalProbeTask.newBuilder()
                .setDpIndexs(builder.getIndexs())
                .setDpTemplate(builder.dpTemplate)
                .setCoreDevice(getDevice())
                .setListener(new TaskListenerAdapter<List<XLinkDataPoint>>() {
                    @Override
                    public void onError(Task<List<XLinkDataPoint>> task, Throwable error) {
                        setError(error);
                    }

                    @Override
                    public void onComplete(Task<List<XLinkDataPoint>> task, List<XLinkDataPoint> result) {
                        // Unlike in the read task, the probe result list goes to the manager and
                        // becomes the result as it is, without being rebuilt into copies.
                        XLinkDataPointManager.getInstance().applyDataPointsTemplate(getDevice(), CoreConstant.FROM_LOCAL, result);
                        setResult(result);
                    }
                }).build();
    }

    @Override
    protected Task createCloudTask(@NotNull XLinkCoreDevice device) {
        // The cloud probe also receives the unixTimezone flag, which the local probe builder is
        // not given.
        return XLinkCloudProbeTask.newBuilder()
                .setDpTemplate(builder.dpTemplate)
                .setDpIndexs(builder.getIndexs())
                .setUnixTimezone(builder.unixTimezone)
                .setCoreDevice(getDevice())
                .setListener(new TaskListenerAdapter<List<XLinkDataPoint>>() {
                    @Override
                    public void onError(Task<List<XLinkDataPoint>> task, Throwable error) {
                        setError(error);
                    }

                    @Override
                    public void onComplete(Task<List<XLinkDataPoint>> task, List<XLinkDataPoint> result) {
                        XLinkDataPointManager.getInstance().applyDataPointsTemplate(getDevice(), CoreConstant.FROM_CLOUD, result);
                        setResult(result);
                    }
                }).build();
    }

    @Override
    public boolean onRetry(Result<List<XLinkDataPoint>> result) {
        if (result != null && result.error != null) {
            // The code is taken from the exception, so a null result or one with no error goes
            // straight to the base decision.
            int errCode = XLinkErrorCodeHelper.getErrorCodeFromException(result.error);
            switch (errCode) {
                case XLinkErrorCodes.PROBE_LOCAL_FAIL_FLAG_NOT_SUPPORTED:
                case XLinkErrorCodes.PROBE_LOCAL_FAIL_UNAUTHORISED:
                    // These two local probe failures return false and skip the base retry decision
                    // entirely.
                    return false;
            }
        }
        return super.onRetry(result);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends XLinkSendPolicyTask.Builder<XLinkProbeDataPointTask, Builder, List<XLinkDataPoint>> {
        boolean dpTemplate = false;
        boolean unixTimezone = false;
        /**
         * A HashSet by default, so addIndex and addIndexs drop repeated indexes, and insertion
         * order is not kept.
         */
        Collection<Integer> indexs = new HashSet<>();

        private Builder() {
            setTotalTimeout(10*1000);
        }

        public Builder setUnixTimezone(boolean b) {
            this.unixTimezone = b;
            return this;
        }

        public Builder setDpTemplate(boolean b) {
            this.dpTemplate = b;
            return this;
        }

        public Builder addIndex(int index) {
            this.indexs.add(index);
            return this;
        }

        public Builder addIndexs(Collection<Integer> cIndex) {
            if (cIndex != null) {
                // Adds to the current collection; after setIndexs that is the caller's collection,
                // so the caller's collection is modified as well.
                this.indexs.addAll(cIndex);
            }
            return this;
        }

        public Builder setIndexs(Collection<Integer> cIndex) {
            if (cIndex != null) {
                // The given collection replaces the current one and is used as it is, so any
                // duplicates or nulls it holds are kept; null instead empties the current
                // collection.
                this.indexs = cIndex;
            } else {
                this.indexs.clear();
            }
            return this;
        }

        /**
         * Builds a fresh array on each call and skips null entries. For example, with {3, null, 7}
         * the loop fills [3, 7, 0] with i = 2, so the trimmed copy [3, 7] is returned.
         */
        public int[] getIndexs() {
            int[] idx = new int[indexs.size()];
            int i = 0;
            for (Integer integer : indexs) {
                if (integer != null) {
                    idx[i++] = integer;
                }
            }
            if (i < idx.length) {
                int[] tmp = new int[i];
                System.arraycopy(idx, 0, tmp, 0, i);
                return tmp;
            }
            return idx;
        }

        @Override
        public XLinkProbeDataPointTask build() {
            return new XLinkProbeDataPointTask(this);
        }
    }
}
