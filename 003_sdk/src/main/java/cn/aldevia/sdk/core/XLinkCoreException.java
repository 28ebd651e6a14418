/*
 * Carries an SDK error code together with an optional message and cause. The constructor records
 * the raw code as the source code but stores only codes known to XLinkErrorCodeHelper as the error
 * code, mapping any other to ERROR_UNKNOWN. The getters and toString look up the name and
 * description for that stored code.
 */
package cn.aldevia.sdk.core;

import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.error.XLinkErrorDesc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends Throwable directly, so it is a checked type and a catch of Exception does not catch it.
 */
public class XLinkCoreException extends Throwable {

    private final int mErrorCode;
    private final Throwable mSrcThrowable;
    private int mSourceErrorCode = -1;

    public XLinkCoreException(int errorCode) {
        this(null, errorCode, null);
    }

    public XLinkCoreException(String message, int errorCode) {
        this(message, errorCode, null);
    }

    /**
     * Both shorter constructors delegate here with a null cause, and the int-only one also passes
     * a null message.
     */
    public XLinkCoreException(String message, int errorCode, Throwable srcThrowable) {
        super(message);
        mSourceErrorCode = errorCode;
        mSrcThrowable = srcThrowable;
        if (!XLinkErrorCodeHelper.containsErrorCode(errorCode)) {
            mErrorCode = XLinkErrorCodes.ERROR_UNKNOWN;
        } else {
            mErrorCode = errorCode;
        }
    }

    /**
     * Overwrites the raw code recorded by the constructor and leaves the stored error code
     * unchanged.
     */
    public void setSourceErrorCode(int sourceErrorCode) {
        mSourceErrorCode = sourceErrorCode;
    }

    @Nullable
    public Throwable getSrcThrowable() {
        return mSrcThrowable;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Keeps the last two decimal digits of the stored code, so 1205 gives 5 and 1299 gives 99, and
     * a negative code gives a result of zero or below under Java's remainder.
     */
    public int getRetCode() {
        return mErrorCode % 100;
    }

    public int getValue() {
        return getErrorCode();
    }

    public int getSourceErrorCode() {
        return mSourceErrorCode;
    }

    @NotNull
    public XLinkErrorDesc getErrorDesc() {
        return XLinkErrorCodeHelper.getErrorCodeDesc(mErrorCode);
    }

    @NotNull
    public String getErrorName() {
        return XLinkErrorCodeHelper.getErrorCodeName(mErrorCode);
    }

    @NotNull
    public String getErrorDescStr() {
        return XLinkErrorCodeHelper.getErrorCodeDescStr(mErrorCode);
    }

    @Override
    public String toString() {
        XLinkErrorDesc desc = XLinkErrorCodeHelper.getErrorCodeDesc(mErrorCode);
        return "{\"errorCode\":" + mErrorCode +
                ",\"errorName\":\"" + desc.mErrorName +
                "\",\"errorDesc\":\"" + desc.mErrorDesc +
                "\",\"msg\":\"" + getMessage() +
                "\",\"sourceErrorCode\":" + mSourceErrorCode +
                ",\"srcThrowable\":\"" + mSrcThrowable +
                "\"}";
    }
}
