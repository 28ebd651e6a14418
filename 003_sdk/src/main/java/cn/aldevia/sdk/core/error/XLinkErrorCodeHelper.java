/*
 * Maps failures onto integer error codes and looks up the name and description for a code.
 * Descriptions come from interceptors registered in a static, process-wide set. getErrorCodeDesc
 * and containsErrorCode scan that set in registration order, and with none registered every lookup
 * falls back to the unknown entry. A code is laid out as type*100000 + command*100 + sub:
 * generateErrorCode builds it, and getErrorTypeFromCode and getResultCodeFromCode split it apart.
 * getErrorCodeFromException turns a Throwable into such a code, and isFatalError and
 * wrapXLinkCoreException build on it.
 */
package cn.aldevia.sdk.core.error;

import cn.aldevia.restful.XLinkRestfulError;
import cn.aldevia.sdk.common.http.HttpCancelException;
import cn.aldevia.sdk.common.http.HttpException;
import org.json.JSONObject;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.task.exception.CancellationException;
import cn.aldevia.sdk.task.exception.DependenceTimeoutException;
import cn.aldevia.sdk.task.exception.TimeoutException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XLinkErrorCodeHelper {
    public static final int ERROR_TYPE_1 = 1;
    public static final int ERROR_TYPE_2 = 2;
    public static final int ERROR_TYPE_3 = 3;
    public static final int ERROR_TYPE_4 = 4;
    public static final int ERROR_TYPE_5 = 5;
    public static final int ERROR_TYPE_6 = 6;
    public static final int ERROR_TYPE_UNKNOWN = 10;
    public static final int ERROR_TYPE_NONE = 0;

    /**
     * A copy-on-write set lets lookups iterate a snapshot while another thread registers or
     * unregisters, without a ConcurrentModificationException; iteration follows insertion order.
     */
    private static final Set<ErrorCodeInterceptor> interceptors = new CopyOnWriteArraySet<>();
    /**
     * Shared fallback instances, so every unknown lookup or null wrap returns the same object
     * instead of allocating a new one.
     */
    private static final XLinkErrorDesc unknownErrorDesc = new XLinkErrorDesc("ERROR_UNKNOWN", "未知错误");
    private static final XLinkCoreException unknownCoreException = new XLinkCoreException("ERROR_UNKNOW", XLinkErrorCodes.ERROR_UNKNOWN);

    public static void registerErrorCodeInterceptor(ErrorCodeInterceptor interceptor) {
        // A null interceptor is ignored, and registering one that is already present changes
        // nothing.
        if (interceptor != null && !interceptors.contains(interceptor)) {
            interceptors.add(interceptor);
        }
    }

    public static void unregisterErrorCodeInterceptor(ErrorCodeInterceptor interceptor) {
        if (interceptor != null && interceptors.contains(interceptor)) {
            interceptors.remove(interceptor);
        }
    }

    /**
     * 生成错误码, 规则: 错误的来源(1~10)+功能(0~999)+错误的细分(0~99)
     */
    public static int generateErrorCode(int errorType, short commandType, short subCommandType) {
        // For example, type 3, command 1 and sub 2 give 300000 + 100 + 2 = 300102. The fields stay
        // separable only while commandType is at most 999 and subCommandType is at most 99; larger
        // values spill into the field above.
        return errorType * 100000 + commandType * 100 + subCommandType;
    }

    public static boolean containsErrorCode(int errorCode) {
        for (ErrorCodeInterceptor interceptor : interceptors) {
            if (interceptor.containsErrorCode(errorCode)) {
                return true;
            }
        }

        return false;
    }

    @NotNull
    public static XLinkErrorDesc getErrorCodeDesc(int errorCode) {
        XLinkErrorDesc errorDesc = null;

        // The first interceptor, in registration order, that returns a non-null description wins;
        // later ones are not asked.
        for (ErrorCodeInterceptor interceptor : interceptors) {
            errorDesc = interceptor.getErrorDesc(errorCode);
            if (errorDesc != null) {
                break;
            }
        }

        // The result is never null; a code that no interceptor knows maps to the shared
        // ERROR_UNKNOWN description.
        return errorDesc != null ? errorDesc : unknownErrorDesc;
    }

    @NotNull
    public static String getErrorCodeName(int errorCode) {
        return getErrorCodeDesc(errorCode).mErrorName;
    }

    @NotNull
    public static String getErrorCodeDescStr(int errorCode) {
        return getErrorCodeDesc(errorCode).mErrorDesc;
    }

    public static int getErrorTypeFromCode(int errorCode) {
        // The type is the digits above 100000, so 300102 gives 3. A code of 1000000 or more gives
        // 10 or higher and is reported as ERROR_TYPE_UNKNOWN.
        int errorType = errorCode / 100000;
        return errorType < 10 ? errorType : ERROR_TYPE_UNKNOWN;
    }

    public static int getResultCodeFromCode(int errorCode) {
        // This keeps the last two digits, the sub part, so 300102 gives 2.
        return errorCode % 100;
    }

    /**
     * The checks run in order and the first match wins; isInstance also matches subclasses, so
     * NumberFormatException maps to PARAMS_INVALID. A null throwable gives ERROR_UNKNOWN, and any
     * type not listed gives ERROR_OTHER_EXCEPTION.
     */
    public static int getErrorCodeFromException(@Nullable Throwable throwable) {
        int errorCode = XLinkErrorCodes.ERROR_UNKNOWN;

        if (throwable != null) {
            if (TimeoutException.class.isInstance(throwable)) {
                errorCode = XLinkErrorCodes.TASK_TIMEOUT;
            } else if (DependenceTimeoutException.class.isInstance(throwable)) {
                errorCode = XLinkErrorCodes.TASK_DEPENDENCE_TIMEOUT;
            } else if (CancellationException.class.isInstance(throwable)) {
                errorCode = XLinkErrorCodes.TASK_CANCELED;
            } else if (HttpCancelException.class.isInstance(throwable)) {
                errorCode = XLinkErrorCodes.TASK_CANCELED;
            } else if (SocketTimeoutException.class.isInstance(throwable)) {
                errorCode = XLinkErrorCodes.ERROR_SOCKET_TIMEOUT;
            } else if (IllegalArgumentException.class.isInstance(throwable)) {
                errorCode = XLinkErrorCodes.PARAMS_INVALID;
            } else if (NullPointerException.class.isInstance(throwable)) {
                errorCode = XLinkErrorCodes.PARAMS_NOT_EXIST;
            } else if (SocketException.class.isInstance(throwable) || UnknownHostException.class.isInstance(throwable)) {
                errorCode = XLinkErrorCodes.ERROR_NETWORK_EXCEPTION;
            } else if (XLinkCoreException.class.isInstance(throwable)) {
                // Core and RESTful errors already carry a code, so it is passed through unchanged.
                errorCode = ((XLinkCoreException) throwable).getErrorCode();
            } else if (throwable instanceof XLinkRestfulError.ErrorWrapper.Error) {
                errorCode = ((XLinkRestfulError.ErrorWrapper.Error) throwable).code;
            } else if (HttpException.class.isInstance(throwable)) {
                errorCode = XLinkErrorCodes.ERROR_API_UNKNOWN;

                // When a cause exists, only a socket timeout, unknown host or socket exception
                // cause refines the code, and the message is not parsed; any other cause keeps
                // ERROR_API_UNKNOWN.
                if (throwable.getCause() != null) {
                    if (SocketTimeoutException.class.isInstance(throwable.getCause())) {
                        errorCode = XLinkErrorCodes.ERROR_SOCKET_TIMEOUT;
                    } else if (UnknownHostException.class.isInstance(throwable.getCause()) || SocketException.class.isInstance(throwable.getCause())) {
                        errorCode = XLinkErrorCodes.ERROR_NETWORK_EXCEPTION;
                    }
                } else {
                    String str = throwable.getMessage();

                    try {
                        // This expects a body such as {"error":{"code":12345}}, which yields
                        // 12345. A missing key, a non-object "error" value or a message that
                        // cannot be parsed leaves ERROR_API_UNKNOWN.
                        JSONObject jsonObject = new JSONObject(str);
                        if (jsonObject.has("error")) {
                            JSONObject errorJson = jsonObject.getJSONObject("error");
                            if (errorJson.has("code")) {
                                errorCode = errorJson.getInt("code");
                            }
                        }
                    } catch (Exception e) {
                        // message is not a JSON error body, keep the default code
                    }
                }
            } else {
                errorCode = XLinkErrorCodes.ERROR_OTHER_EXCEPTION;
            }
        }

        return errorCode;
    }

    /**
     * A canceled task (300102) ends at once: a retry could not succeed.
     */
    public static boolean isFatalError(@Nullable Throwable error) {
        // This holds for CancellationException and HttpCancelException, and also for any
        // XLinkCoreException or RESTful error whose own code equals TASK_CANCELED.
        return error != null && getErrorCodeFromException(error) == XLinkErrorCodes.TASK_CANCELED;
    }

    @NotNull
    public static XLinkCoreException wrapXLinkCoreException(@Nullable Throwable throwable) {
        if (throwable == null) {
            // A null input returns the shared unknown exception rather than a new one.
            return unknownCoreException;
        } else if (throwable instanceof XLinkCoreException) {
            // An existing XLinkCoreException is returned as it is, so its code and message are not
            // wrapped a second time.
            return (XLinkCoreException) throwable;
        } else {
            int errorCode = getErrorCodeFromException(throwable);
            // Any other throwable gets the code mapped above, with a null message and the original
            // throwable passed along.
            return new XLinkCoreException(null, errorCode, throwable);
        }
    }

}
