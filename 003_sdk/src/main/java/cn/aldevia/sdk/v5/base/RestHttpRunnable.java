/*
 * Wraps a Retrofit Call so it satisfies the SDK's HttpRunnable contract, either synchronously
 * through execute or asynchronously through enqueue. Both paths copy the status code, and either
 * the body or the error-body text, into an HttpResponse via handleResponse. Exceptions raised
 * while running the call or reading the error body are stored on the response as an HttpException
 * rather than thrown. cancel and the asynchronous failure path cooperate so that a cancelled call
 * reports onCancel and not onError.
 */
package cn.aldevia.sdk.v5.base;

import cn.aldevia.sdk.common.http.HttpCallback;
import cn.aldevia.sdk.common.http.HttpConvertable;
import cn.aldevia.sdk.common.http.HttpException;
import cn.aldevia.sdk.common.http.HttpRequest;
import cn.aldevia.sdk.common.http.HttpResponse;
import cn.aldevia.sdk.common.http.HttpRunnable;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RestHttpRunnable<T> implements HttpRunnable<T> {

    /**
     * The Retrofit call being wrapped; a Retrofit Call can run only once, whether through execute
     * or enqueue.
     */
    Call<T> mCall;

    private HttpRequest mRequest = null;

    public RestHttpRunnable(@NotNull Call<T> call) {
        mCall = call;
    }

    /**
     * Set by enqueue; cancel uses it to report onCancel, so a cancel before enqueue notifies
     * nobody.
     */
    private HttpCallback<T> mCallback;

    @Deprecated
    @NotNull
    public HttpRequest getRequest() {
        return mRequest;
    }

    /**
     * Running an already executed Retrofit call throws IllegalStateException, which the catch
     * block below stores as the response error instead of throwing.
     */
    @NotNull
    public HttpResponse<T> execute() {
        HttpResponse<T> response = new HttpResponse<>(mRequest);
        try {
            handleResponse(response, mCall.execute());
        }catch (Exception e){
            response.setError(new HttpException(e));
        }
        return response;
    }

    @Nullable
    public HttpCallback<T> getCallback() {
        return mCallback;
    }

    @Deprecated
    @Override
    public HttpRunnable<T> setResponseConverter(HttpConvertable<T> converter) {
        return null;
    }

    public boolean isCanceled() {
        return mCall != null && mCall.isCanceled();
    }

    @Override
    public boolean isExecuted() {
        return mCall != null && mCall.isExecuted();
    }

    /**
     * The isCanceled check makes onCancel fire at most once per call, even when cancel is called
     * repeatedly.
     */
    @Override
    public void cancel() {
        if (mCall != null && !mCall.isCanceled()) {
            mCall.cancel();
            if (mCallback != null) {
                mCallback.onCancel(this,mRequest);
            }
        }
    }

    @Override
    public void enqueue(HttpCallback<T> callback) {
        mCallback = callback;
        mCall.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (mCallback != null) {
                    HttpResponse<T> httpResponse = new HttpResponse<>(mRequest);
                    try {
                        handleResponse(httpResponse, response);
                    }catch (Exception e){
                        httpResponse.setError(new HttpException(e));
                    }
                    // Success here follows the HTTP status, so a 2xx reply goes to onSuccess and
                    // every other status goes to onError with the error set by handleResponse.
                    if (response.isSuccessful()){
                        mCallback.onSuccess(RestHttpRunnable.this, httpResponse);
                    }else {
                        mCallback.onError(RestHttpRunnable.this, httpResponse, httpResponse.getError());
                    }
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Cancelled calls are skipped here because cancel has already sent onCancel, which
                // stops a second report through onError.
                if (mCallback != null && !call.isCanceled()) {
                    HttpResponse<T> response = new HttpResponse<>(mRequest);
                    response.setError(new HttpException(t));
                    mCallback.onError(RestHttpRunnable.this, response, response.getError());
                }
            }
        });
    }

    /**
     * The code is always copied, and only a 2xx reply sets the body; for example, a 404 with error
     * text "x" gives code 404 and an HttpException built from "x". Reading the error body can
     * throw IOException, which both callers catch.
     */
    private void handleResponse(@NotNull HttpResponse<T> response, @NotNull Response<T> resp) throws IOException {
        response.setCode(resp.code());
        if (resp.isSuccessful()) {
            response.setBody(resp.body());
        }
        else {
            ResponseBody body = resp.errorBody();
            if (body != null) {
                response.setError(new HttpException(body.string()));
            }
        }
    }
}
