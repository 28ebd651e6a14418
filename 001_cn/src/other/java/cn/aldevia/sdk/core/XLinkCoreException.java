/*
 * Carries a core error code, an optional protocol return code and an optional source throwable out
 * of the core module, and toString prints all three with the message. It extends Throwable
 * directly, so it is a checked type and a catch of Exception does not catch it.
 */
package cn.aldevia.sdk.core;

/**
 * <p>核心模块异常类，包含错误码与设备返回值
 */
public class XLinkCoreException extends Throwable {

    public int retCode;  //protocol layer's ret code if exists
    public XLinkCoreErrorCode errorCode;    //core layer's error code
    public Throwable srcThrowable;

    /**
     * retCode is -1 whenever no protocol code is given.
     */
    public XLinkCoreException(String message, XLinkCoreErrorCode errorCode) {
        super(message);
        this.retCode = -1; //default -1
        this.errorCode = errorCode;
    }

    public XLinkCoreException(String message, XLinkCoreErrorCode errorCode, int retCode) {
        super(message);
        this.retCode = retCode;
        this.errorCode = errorCode;
    }

    /**
     * The source is kept only in srcThrowable and is not passed to super, so getCause returns null
     * and stack traces do not show it.
     */
    public XLinkCoreException(String message, XLinkCoreErrorCode errorCode, Throwable throwable) {
        super(message);
        this.retCode = -1;
        this.errorCode = errorCode;
        this.srcThrowable = throwable;
    }

    public XLinkCoreException(String message, XLinkCoreErrorCode errorCode, int retCode, Throwable throwable) {
        super(message);
        this.retCode = retCode;
        this.errorCode = errorCode;
        this.srcThrowable = throwable;
    }

    public Throwable getSrcThrowable() {
        return srcThrowable;
    }

    public XLinkCoreErrorCode getErrorCode() {
        return errorCode;
    }

    public int getRetCode() {
        return retCode;
    }

    @Override
    public String toString() {
        return "XLinkCoreException{" +
                "msg=" + getMessage() +
                ", errorCode=" + errorCode +
                ", retCode=" + retCode +
                ",srcThrowable=" + srcThrowable +
                '}';
    }
}
