/*
 * Adapts the restful library's Logger.ILogger interface onto XLog. Each method passes its tag,
 * text and throwable unchanged to the XLog call of the same level and returns XLog's int result.
 * The class holds no state of its own, so its behaviour depends entirely on how XLog is set up.
 */
package cn.aldevia.sdk.v5.module.main;

import cn.aldevia.restful.Logger;
import cn.aldevia.sdk.common.XLog;

public class RestfulLoggerImpl implements Logger.ILogger {

    @Override
    public int v(String tag, String text) {
        return XLog.v(tag, text);
    }

    @Override
    public int v(String tag, String text, Throwable throwable) {
        return XLog.v(tag, text, throwable);
    }

    @Override
    public int d(String tag, String text) {
        return XLog.d(tag, text);
    }

    @Override
    public int d(String tag, String text, Throwable throwable) {
        return XLog.d(tag, text, throwable);
    }

    @Override
    public int i(String tag, String text) {
        return XLog.i(tag, text);
    }

    @Override
    public int i(String tag, String text, Throwable throwable) {
        return XLog.i(tag, text, throwable);
    }

    @Override
    public int w(String tag, String text) {
        return XLog.w(tag, text);
    }

    @Override
    public int w(String tag, String text, Throwable throwable) {
        return XLog.w(tag, text, throwable);
    }

    @Override
    public int w(String tag, Throwable throwable) {
        // This overload has no text argument, so it uses XLog's three-argument warning call with
        // null as the text. What a null text prints is decided inside XLog.
        return XLog.w(tag, null, throwable);
    }

    @Override
    public int e(String tag, String text) {
        return XLog.e(tag, text);
    }

    @Override
    public int e(String tag, String text, Throwable throwable) {
        return XLog.e(tag, text, throwable);
    }
}
