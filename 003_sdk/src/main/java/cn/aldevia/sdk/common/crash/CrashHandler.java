package cn.aldevia.sdk.common.crash;

import cn.aldevia.sdk.common.XLog;

/**
 * Logs an uncaught exception with its thread, then hands it to the default handler that was set
 * before this one, if any.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * The provider only marks that the app asked for crash dumping; it has nothing to ask.
     */
    public CrashHandler(CrashInfoProviderable provider) {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        XLog.e(TAG, "uncaught exception in thread " + thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
