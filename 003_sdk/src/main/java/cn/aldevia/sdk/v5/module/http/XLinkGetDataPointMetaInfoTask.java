/*
 * Fetches the data point list of one product from the application API, as a task that first waits
 * for the cloud connection. The product id is copied from the builder. Without an id the task ends
 * at once with an InterruptTaskException and is not retried. On success the list is only logged
 * here; XLinkHttpTask then sets it as the task result.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.restful.XLinkRestful;
import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.exception.InterruptTaskException;

import java.util.List;

import retrofit2.Call;

/**
 * 获取数据点信息任务
 */

public class XLinkGetDataPointMetaInfoTask extends XLinkAuthorizedHttpTask<List<DeviceApi.DataPointsResponse>> {

    private String productId;

    protected XLinkGetDataPointMetaInfoTask(Builder builder) {
        super(builder);
        this.productId = builder.productId;
    }

    @Override
    protected Call<List<DeviceApi.DataPointsResponse>> createCall() {
        // A null id records the error and returns null, so XLinkHttpTask.execute starts no
        // request.
        if(productId == null) {
            setError(new InterruptTaskException("productId is null"));
            return null;
        }
        return XLinkRestful.getApplicationApi()
                .getDataPointList(productId);
    }

    @Override
    protected void handleResponse(List<DeviceApi.DataPointsResponse> result) {
        XLog.d("XLinkListDataPointTask", "getDataPointList success result = ["+result.size()+"]");
    }

    @Override
    public boolean onRetry(Task.Result<List<DeviceApi.DataPointsResponse>> result) {
        // XLinkHttpTask.onRetry also refuses this error, so the answer is the same; this check
        // only reaches it sooner.
        if (result.error != null && result.error instanceof InterruptTaskException) {
            return false;
        }
        return super.onRetry(result);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder
            extends XLinkAuthorizedHttpTask.Builder<XLinkGetDataPointMetaInfoTask, Builder, List<DeviceApi.DataPointsResponse>> {

        /**
         * Required, but build() does not check it; a missing id only shows up when the task runs.
         */
        private String productId;

        private Builder() {

        }

        /**
         * 必须
         */
        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        @Override
        public XLinkGetDataPointMetaInfoTask build() {
            return new XLinkGetDataPointMetaInfoTask(this);
        }

    }
}
