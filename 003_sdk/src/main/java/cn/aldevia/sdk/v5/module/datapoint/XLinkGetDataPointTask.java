/*
 * Reads the current data point values of one device through XLinkSendPolicyTask, which supplies
 * the device and asks this class for a local or a cloud sub-task. Before handing over, execute
 * checks whether the manager already holds a template for the device's product and fetches it
 * first if not. The base execute runs however that fetch ends. Each sub-task's result is rebuilt
 * into new data point objects and passed to the manager's applyDataPointsTemplate with a
 * FROM_LOCAL or FROM_CLOUD marker. Those objects then become this task's result, and sub-task
 * errors are logged and passed on.
 */
package cn.aldevia.sdk.v5.module.datapoint;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.constant.CoreConstant;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.java.cloud.XLinkCloudGetTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalGetTask;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListenerAdapter;
import cn.aldevia.sdk.v5.manager.XLinkDataPointManager;
import cn.aldevia.sdk.v5.module.XLinkSendPolicyTask;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *  获取设备 实时的数据点信息Task
 */
public class XLinkGetDataPointTask extends XLinkSendPolicyTask<List<XLinkDataPoint>> {
    private static final String TAG = "XLinkGetDataPointTask";

    public XLinkGetDataPointTask(Builder builder) {
        super(builder);
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    protected @NotNull Task createLocalTask(@NotNull XLinkCoreDevice device) {
        return XLinkLocalGetTask.newBuilder()
                .setCoreDevice(device)
                .setListener(new TaskListenerAdapter<List<XLinkDataPoint>>(){
                    @Override
                    public void onComplete(Task<List<XLinkDataPoint>> task, List<XLinkDataPoint> result) {
                        // Copies each returned point into a new object, so the manager and this
                        // task's result work on the copies rather than the list the local sub-task
                        // delivered; an empty result gives an empty list.
                        List<XLinkDataPoint> list = new ArrayList<XLinkDataPoint>();
                        for (XLinkDataPoint dp : result) {
                            list.add(new XLinkDataPoint(dp));
                        }
                        // The FROM_LOCAL marker is the only argument that differs from the cloud
                        // path's call at the same step.
                        XLinkDataPointManager.getInstance().applyDataPointsTemplate(getDevice(), CoreConstant.FROM_LOCAL, list);
                        setResult(list);
                    }

                    @Override
                    public void onError(Task<List<XLinkDataPoint>> task, Throwable error) {
                        XLog.d(TAG, "get dp local fail:["+ error + "]");
                        // The error object is passed on as received, without wrapping.
                        setError(error);
                    }
                }).build();
    }

    @Override
    protected @NotNull  Task createCloudTask(@NotNull XLinkCoreDevice device) {
        return XLinkCloudGetTask.newBuilder()
                .setCoreDevice(device)
                .setListener(new TaskListenerAdapter<List<XLinkDataPoint>>() {
                    @Override
                    public void onComplete(Task<List<XLinkDataPoint>> task, List<XLinkDataPoint> result) {
                        // This is the same rebuild as the local path. FROM_CLOUD tells the manager
                        // the points came from the cloud path.
                        List<XLinkDataPoint> list = new ArrayList<XLinkDataPoint>();
                        for (XLinkDataPoint dp : result) {
                            list.add(new XLinkDataPoint(dp));
                        }
                        XLinkDataPointManager.getInstance().applyDataPointsTemplate(getDevice(), CoreConstant.FROM_CLOUD, list);
                        setResult(list);
                    }

                    @Override
                    public void onError(Task<List<XLinkDataPoint>> task, Throwable error) {
                        XLog.d(TAG, "get dp cloud fail:["+ error + "]");
                        setError(error);
                    }
                }).build();
    }

    @Override
    public void execute() throws Exception {
        //如果没有TemplateModel 则去获取一次,再发数据点请求
        if (!XLinkDataPointManager.getInstance().hasTemplate(getDevice().getProductId())) {
            // The template fetch reports back through a listener, so super.execute is moved into
            // its callbacks instead of running after this call returns.
            XLinkDataPointManager.getInstance().getDataPointMetaInfo(getDevice().getProductId(),
                    new TaskListenerAdapter<List<XLinkDataPoint>>() {
                        @Override
                        public void onError(Task<List<XLinkDataPoint>> task, Throwable error) {
                            XLog.d(TAG, "getDataPointMetaInfo onError: " + error.getMessage());

                            try {
                                // A failed template fetch does not stop the read; the base execute
                                // still runs, and the failure is only logged.
                                XLinkGetDataPointTask.super.execute();
                            } catch (Exception e) {
                                // An exception thrown by the base execute inside the callback
                                // cannot reach this task's caller, so it is wrapped as an
                                // XLinkCoreException and set as the task error.
                                setError(XLinkErrorCodeHelper.wrapXLinkCoreException(e));
                            }
                        }

                        @Override
                        public void onComplete(Task<List<XLinkDataPoint>> task, List<XLinkDataPoint> result) {
                            XLog.d(TAG, "getDataPointMetaInfo onComplete: " + result.size());

                            try {
                                XLinkGetDataPointTask.super.execute();
                            } catch (Exception e) {
                                setError(XLinkErrorCodeHelper.wrapXLinkCoreException(e));
                            }
                        }
                    });
        } else {
            // The template is already known, so the task goes straight to the base send policy.
            super.execute();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder extends XLinkSendPolicyTask.Builder<XLinkGetDataPointTask, Builder, List<XLinkDataPoint>> {
        private Builder() {
            // 10*1000 gives a total timeout of 10000, the same value the probe and set builders
            // use.
            setTotalTimeout(10*1000);
        }

        @Override
        public XLinkGetDataPointTask build() {
            return new XLinkGetDataPointTask(this);
        }
    }
}
