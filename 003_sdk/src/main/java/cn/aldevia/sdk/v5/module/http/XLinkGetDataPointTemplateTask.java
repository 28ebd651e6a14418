/*
 * Fetches the data point meta info for one product id set through the builder, and fails before
 * any request when the id was never set.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.sdk.common.http.HttpRunnable;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.v5.manager.XLinkHttpProxy;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class XLinkGetDataPointTemplateTask extends XLinkHttpRequestTask<List<DeviceApi.DataPointsResponse>> {
    private static final String TAG = "XLinkGetDataPointTemplateTask";

    private String productId;

    protected XLinkGetDataPointTemplateTask(Builder builder) {
        super(builder);
        this.productId = builder.productId;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @NotNull
    @Override
    protected HttpRunnable<List<DeviceApi.DataPointsResponse>> provideApiCall() {
        // Runs only after checkIsInvalidRequestParams returned null in the base execute, so
        // productId is not null here.
        return XLinkHttpProxy.getInstance().getDataPointMetaInfo(productId);
    }

    @Override
    protected XLinkCoreException checkIsInvalidRequestParams() {
        // Only null is rejected; an empty string passes the check and is sent to
        // getDataPointMetaInfo as is.
        if (productId == null) {
            return new XLinkCoreException("productId is null", XLinkErrorCodes.PARAMS_NOT_EXIST);
        }
        return null;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder extends XLinkHttpRequestTask.Builder<XLinkGetDataPointTemplateTask, XLinkGetDataPointTemplateTask.Builder, List<DeviceApi.DataPointsResponse>> {
        private String productId;

        private Builder() {
        }

        /**
         * Stored on the builder and copied into the task by its constructor, so a later call on
         * the builder does not change a task already built.
         */
        public Builder setProductId(String val) {
            productId = val;
            return this;
        }

        @Override
        public XLinkGetDataPointTemplateTask build() {
            return new XLinkGetDataPointTemplateTask(this);
        }
    }
}
