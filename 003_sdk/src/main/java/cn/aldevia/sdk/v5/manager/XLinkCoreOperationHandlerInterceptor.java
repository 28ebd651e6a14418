/*
 * Turns bridge operation requests into work for the core device layer. handleOperationRequest
 * dispatches on the request type to a single handler. Each handler then does one of three things:
 * it builds a task from the request's device, payload and listener and stores it in response.task;
 * it stores an error in response.exception; or it does the work at once and reports through the
 * request's listener. Local and cloud session open and close run without a task: the cloud ones
 * subscribe or unsubscribe the device's MQTT topics and finish in the two callback classes, and
 * local close disconnects the device directly. Handlers are protected, so a subclass can override
 * any one of them.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.SimpleEventBus;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.bridge.OperationHandlerInterceptor;
import cn.aldevia.sdk.core.bridge.OperationRequest;
import cn.aldevia.sdk.core.bridge.OperationResponse;
import cn.aldevia.sdk.core.constant.CoreConstant;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.cloud.XLinkCloudGetTask;
import cn.aldevia.sdk.core.java.cloud.XLinkCloudGetTicketTask;
import cn.aldevia.sdk.core.java.cloud.XLinkCloudProbeTask;
import cn.aldevia.sdk.core.java.cloud.XLinkCloudSetTask;
import cn.aldevia.sdk.core.java.cloud.XLinkCoreSubscribeCombineTask;
import cn.aldevia.sdk.core.java.XLinkCoreSDKInterfaceJavaImpl;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.local.XLinkLocalGetClientInfoTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalGetTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalGetTicketTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalOpenSessionTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalPairingCombineTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalProbeTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalSetTask;
import cn.aldevia.sdk.core.java.mqtt.CloudMQTTClientManager;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.MqttClientInterface;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.core.model.XLinkCoreSubscribeResult;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.task.TaskListener;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XLinkCoreOperationHandlerInterceptor implements OperationHandlerInterceptor {

    /**
     * Also used by the static callback classes below for their log lines.
     */
    private static final String TAG = "CoreOperationHandlerInterceptor";

    @Override
    public boolean handleOperationRequest(int requestType, @NotNull OperationRequest request, @NotNull OperationResponse response) {
        // One handler runs per request; an unlisted type leaves response untouched.
        switch (requestType) {
            case REQUEST_TYPE_GET_CLIENT_INFO:
                handleGetClientInfo(request, response);
                break;
            case REQUEST_TYPE_PAIR_DEVICE:
                handlePairingDevice(request, response);
                break;
            case REQUEST_TYPE_UNPAIR_DEVICE:
                handleUnpairingDevice(request, response);
                break;
            case REQUEST_TYPE_LOCAL_SET_DPS:
                handleLocalSetDataPoint(request, response);
                break;
            case REQUEST_TYPE_LOCAL_GET_DPS:
                handleLocalGetDataPoint(request, response);
                break;
            case REQUEST_TYPE_LOCAL_PROBE_DPS:
                handleLocalProbeDataPoint(request, response);
                break;
            case REQUEST_TYPE_LOCAL_OPEN_SESSION:
                handleLocalOpenSession(request, response);
                break;
            case REQUEST_TYPE_LOCAL_CLOSE_SESSION:
                handleLocalCloseSession(request, response);
                break;
            case REQUEST_TYPE_LOCAL_GET_TICKET:
                handleLocalGetTicket(request, response);
                break;

            case REQUEST_TYPE_CLOUD_SET_DPS:
                handleCloudSetDataPoint(request, response);
                break;
            case REQUEST_TYPE_CLOUD_GET_DPS:
                handleCloudGetDataPoint(request, response);
                break;
            case REQUEST_TYPE_CLOUD_PROBE_DPS:
                handleCloudProbeDataPoint(request, response);
                break;
            case REQUEST_TYPE_CLOUD_OPEN_SESSION:
                handleCloudOpenSession(request, response);
                break;
            case REQUEST_TYPE_CLOUD_CLOSE_SESSION:
                handleCloudCloseSession(request, response);
                break;
            case REQUEST_TYPE_CLOUD_GET_TICKET:
                handleCloudGetTicket(request, response);
                break;
            case REQUEST_TYPE_CLOUD_SUBSCRIBE_DEVICE:
                handleSubscribeDevice(request, response);
                break;
            default:
                break;
        }
        // false is returned for every type, handled or not; results travel in response or through
        // the request's listener.
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    protected void handleGetClientInfo(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // The single payload object is cast to String and used as the client address, and the
        // listener receives an XLinkCoreDevice.
        response.task = XLinkLocalGetClientInfoTask.newBuilder()
                .setClientAddress((String) request.getSingleObject())
                .setListener(request.getSingleTypeTaskListener(XLinkCoreDevice.class))
                .build();
    }

    @SuppressWarnings("ConstantConditions")
    protected void handlePairingDevice(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // Ticket and PIN code are read as byte arrays from named params; the cast throws
        // ClassCastException if a caller stored another type under either key.
        response.task = XLinkLocalPairingCombineTask.newBuilder()
                .setCoreDevice(request.getXLinkCoreDevice())
                .setTicket((byte[]) request.getParam("KEY_TICKET"))
                .setPinCode((byte[]) request.getParam("KEY_PINCODE"))
                .setListener(request.getSingleTypeTaskListener(XLinkCorePairingResult.class))
                .build();
    }

    /**
     * No task is built, so the caller gets only response.exception.
     */
    protected void handleUnpairingDevice(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // 400105: not implemented
        response.exception = new XLinkCoreException(XLinkErrorCodes.ERROR_OPERATION_NOT_SUPPORTED);
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    protected void handleLocalSetDataPoint(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // The payload list holds the data points to write; the listener receives the core device
        // rather than the points.
        response.task = XLinkLocalSetTask.newBuilder()
                .setDataPoints((List<XLinkDataPoint>) request.getSingleObject())
                .setCoreDevice(request.getXLinkCoreDevice())
                .setListener(request.getSingleTypeTaskListener(XLinkCoreDevice.class))
                .build();
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    protected void handleCloudSetDataPoint(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // Mirrors the local set handler field for field; only the task class differs.
        response.task = XLinkCloudSetTask.newBuilder()
                .setDataPoints((List<XLinkDataPoint>) request.getSingleObject())
                .setCoreDevice(request.getXLinkCoreDevice())
                .setListener(request.getSingleTypeTaskListener(XLinkCoreDevice.class))
                .build();
    }

    @SuppressWarnings("unchecked")
    protected void handleLocalGetDataPoint(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // No payload is read: the task gets only the device, and its listener receives a list of
        // data points.
        response.task = XLinkLocalGetTask.newBuilder()
                .setCoreDevice(request.getXLinkCoreDevice())
                .setListener(request.getListTypeTaskListener(XLinkDataPoint.class))
                .build();
    }

    @SuppressWarnings("unchecked")
    protected void handleCloudGetDataPoint(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // Mirrors the local get handler; only the task class differs.
        response.task = XLinkCloudGetTask.newBuilder()
                .setCoreDevice(request.getXLinkCoreDevice())
                .setListener(request.getListTypeTaskListener(XLinkDataPoint.class))
                .build();
    }

    @SuppressWarnings("ConstantConditions")
    protected void handleLocalProbeDataPoint(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // The payload is an int array of data point indexes, and template mode is on only when
        // request.arg equals 1; 0, 2 or any other value turns it off.
        response.task = XLinkLocalProbeTask.newBuilder()
                .setDpIndexs((int[]) request.getSingleObject())
                .setDpTemplate(request.arg == 1)
                .setCoreDevice(request.getXLinkCoreDevice())
                .setListener(request.getListTypeTaskListener(XLinkDataPoint.class))
                .build();
    }

    @SuppressWarnings("ConstantConditions")
    protected void handleCloudProbeDataPoint(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // Reads the same int array and arg flag as the local probe.
        response.task = XLinkCloudProbeTask.newBuilder()
                .setDpIndexs((int[]) request.getSingleObject())
                .setDpTemplate(request.arg == 1)
                .setCoreDevice(request.getXLinkCoreDevice())
                .setListener(request.getListTypeTaskListener(XLinkDataPoint.class))
                .build();
    }

    protected void handleLocalOpenSession(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // The connection check runs before any task is built, so a disconnected device fails at
        // once with a client-disconnected exception and response.task stays unset.
        if (!XLinkCoreDeviceManager.getInstance().isDeviceConnected(request.getXLinkCoreDevice().getDeviceTag())) {
            XLog.d(TAG, "start local open session but client is not connected :" + request.getXLinkCoreDevice().getDeviceTag());
            response.exception = new XLinkCoreException(XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED);
            return;
        }
        response.task = XLinkLocalOpenSessionTask.newBuilder()
                .setCoreDevice(request.getXLinkCoreDevice())
                .setListener(request.getSingleTypeTaskListener(XLinkCoreOpenLocalSessionResult.class))
                .build();
    }

    protected void handleLocalCloseSession(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // The closed event is posted before the session is removed and the device disconnected.
        SimpleEventBus.getInstance().post("local_session_closed", request.getXLinkCoreDevice());

        // closing session directly without any interaction with device
        String sessionId = CoreDeviceHelper.getSessionId(request.getXLinkCoreDevice().getDeviceTag());
        XLinkCoreOpenLocalSessionResult result = new XLinkCoreOpenLocalSessionResult();
        // With no stored session id, the result keeps its default session id and no removal is
        // attempted; the disconnect below runs in either case.
        if(!StringUtil.isEmpty(sessionId)) {
            result.setSessionId(sessionId);
            XLinkCoreDeviceManager.getInstance().removeSession(request.getXLinkCoreDevice().getDeviceTag());
        }

        // 客户端的session 需要断开连接
        XLinkCoreDeviceManager.getInstance().disconnectDeviceByTag(CoreConstant.DISCONNECT_REASON_NORMAL, request.getXLinkCoreDevice().getDeviceTag());

        // Neither response.task nor response.exception is set here; the only outcome is this
        // listener call with a null task, and a missing listener means no report at all.
        TaskListener<XLinkCoreOpenLocalSessionResult> listener = request.getSingleTypeTaskListener(XLinkCoreOpenLocalSessionResult.class);
        if (listener != null) {
            listener.onComplete(null, result);
        }
    }

    protected void handleLocalGetTicket(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // The listener receives the ticket as raw bytes.
        response.task = XLinkLocalGetTicketTask.newBuilder()
                .setCoreDevice(request.getXLinkCoreDevice())
                .setListener(request.getSingleTypeTaskListener(byte[].class))
                .build();
    }

    protected void handleCloudGetTicket(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // Uses the same listener type as the local ticket handler: the ticket comes back as a byte
        // array.
        response.task = XLinkCloudGetTicketTask.newBuilder()
                .setCoreDevice(request.getXLinkCoreDevice())
                .setListener(request.getSingleTypeTaskListener(byte[].class))
                .build();
    }

    protected void handleCloudOpenSession(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // Checks run in order: a device id of 0 fails first, then a disconnected cloud client, and
        // nothing is subscribed unless both pass.
        if (request.getXLinkCoreDevice().getDeviceId() == 0) {
            response.exception = new XLinkCoreException(XLinkErrorCodes.DEVICE_FAIL_DEVICE_ID_IS_ZERO);
        } else if (!CloudMQTTClientManager.getInstance().isConnected()) {
            response.exception = new XLinkCoreException(XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED);
        } else {
            // The device's cloud topics, each bound to this device id.
            String[] topics = XLinkCoreDeviceManager.getInstance().getDeviceTopics(Collections.singletonList(request.getXLinkCoreDevice())).toArray(new String[0]);
            // response stays empty on this path; the outcome arrives later through
            // SubscribedCallbackImpl, which needs the device so it can record its tag on success.
            CloudMQTTClientManager.getInstance().subscribe(topics,
                    MQTTQoS.AT_LEAST_ONCE, new SubscribedCallbackImpl(request.getXLinkCoreDevice(), request.getSingleTypeTaskListener(XLinkCoreDevice.class)));
        }
    }

    protected void handleCloudCloseSession(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // The tag is forgotten and the closed event posted before unsubscribing, so both happen
        // even if the unsubscribe later fails.
        XLinkCoreSDKInterfaceJavaImpl.getInstance().forgetDeviceTag(request.getXLinkCoreDevice());
        SimpleEventBus.getInstance().post("cloud_session_closed", request.getXLinkCoreDevice());

        // Topics come from the same getDeviceTopics call that the cloud open handler uses for this
        // device.
        String[] topics = XLinkCoreDeviceManager.getInstance().getDeviceTopics(Collections.singletonList(request.getXLinkCoreDevice())).toArray(new String[0]);
        CloudMQTTClientManager.getInstance().unsubscribe(topics,
                new UnsubscribedCallbackImpl(request.getXLinkCoreDevice(), request.getSingleTypeTaskListener(XLinkCoreDevice.class)));
    }

    protected void handleSubscribeDevice(@NotNull OperationRequest request, @NotNull OperationResponse response) {
        // The single payload object is cast to the ticket bytes, and the listener expects an
        // XLinkCoreSubscribeResult.
        response.task = XLinkCoreSubscribeCombineTask.newBuilder()
                .setCoreDevice(request.getXLinkCoreDevice())
                .setTicket((byte[]) request.getSingleObject())
                .setListener(request.getSingleTypeTaskListener(XLinkCoreSubscribeResult.class))
                .build();
    }


    /**
     * Finishes a cloud session open once the MQTT subscribe completes, using the device and
     * listener given at construction.
     */
    private static class SubscribedCallbackImpl implements MqttClientInterface.SubscribeCallback {

        /**
         * Set once in the constructor and read only by the two callback methods.
         */
        XLinkCoreDevice device;
        TaskListener<XLinkCoreDevice> listener;

        SubscribedCallbackImpl(XLinkCoreDevice device, @NotNull TaskListener<XLinkCoreDevice> listener) {
            this.device = device;
            this.listener = listener;
        }


        @Override
        public void onSuccess() {
            // The tag is remembered only on success, and before the listener is told.
            XLinkCoreSDKInterfaceJavaImpl.getInstance().rememberDeviceTag(device);
            XLog.d(TAG, device.getDeviceTag() + " cloud open session success");
            // A null listener only produces a warning; the subscription itself has already
            // succeeded.
            if (listener != null) {
                listener.onComplete(null, device);
            } else {
                XLog.w(TAG, "cloudOpenSession: TaskListener is null");
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            XLog.d(TAG, device.getDeviceTag() + " cloud open session fail:" + throwable);
            if (listener != null) {
                // The raw MQTT failure is wrapped as an XLinkCoreException before it reaches the
                // listener, and no device tag is remembered.
                listener.onError(null, XLinkErrorCodeHelper.wrapXLinkCoreException(throwable));
            } else {
                XLog.w(TAG, "cloudOpenSession: TaskListener is null");
            }
        }
    }

    /**
     * Calls the listener only when one was given; a missing listener is skipped.
     */
    private static class UnsubscribedCallbackImpl implements MqttClientInterface.UnsubscribeCallback {

        XLinkCoreDevice device;
        TaskListener<XLinkCoreDevice> listener;

        UnsubscribedCallbackImpl(XLinkCoreDevice device, @Nullable TaskListener<XLinkCoreDevice> listener) {
            this.device = device;
            this.listener = listener;
        }

        @Override
        public void onSuccess() {
            // Unlike the subscribe callback, success records nothing here, since the tag was
            // already forgotten before unsubscribing.
            XLog.d(TAG, "cloud close session success");
            if (listener != null) {
                listener.onComplete(null, device);
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            XLog.d(TAG, "cloud close session fail:" + throwable);
            if (listener != null) {
                // Failure is wrapped the same way as in the subscribe callback, and the tag
                // forgotten earlier stays forgotten.
                listener.onError(null, XLinkErrorCodeHelper.wrapXLinkCoreException(throwable));
            }
        }
    }
}
