/*
 * An error type that carries an XLinkErrorCode, an optional numeric return code and an optional
 * underlying throwable. The four constructors set these, and they are read through public fields
 * or getters. It extends Throwable directly, not Exception, so a catch of Exception does not catch
 * it.
 */
package cn.aldevia.sdk.v5.module.main;

public class ProtocolException extends Throwable {

    /**
     * Kept apart from the Throwable cause: the constructors pass only the message to super, so
     * getCause() does not return it.
     */
    public Throwable srcThrowable;
    public XLinkErrorCode errorCode;
    /**
     * Stays -1 unless a constructor that takes retCode is used.
     */
    public int retCode = -1;

    public ProtocolException(String error, XLinkErrorCode errorCode) {
        super(error);
        this.errorCode = errorCode;
    }

    public ProtocolException(String error, XLinkErrorCode errorCode, int retCode) {
        super(error);
        this.retCode = retCode;
        this.errorCode = errorCode;
    }

    public ProtocolException(String error, XLinkErrorCode errorCode, Throwable srcThrowable) {
        super(error);
        this.errorCode = errorCode;
        this.srcThrowable = srcThrowable;
    }

    public ProtocolException(String error, XLinkErrorCode errorCode, int retCode, Throwable srcThrowable) {
        super(error);
        this.errorCode = errorCode;
        this.retCode = retCode;
        this.srcThrowable = srcThrowable;
    }

    public Throwable getSrcThrowable() {
        return srcThrowable;
    }

    public XLinkErrorCode getErrorCode() {
        return errorCode;
    }

    public int getRetCode() {
        return retCode;
    }

    @Override
    public String toString() {
        // The message passed to the constructor is not part of this text.
        return "ProtocolException{" +
                "srcThrowable=" + srcThrowable +
                ", errorCode=" + errorCode +
                ", retCode=" + retCode +
                '}';
    }
}
