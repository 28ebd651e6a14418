/*
 * Static logging front over BaseLog: each level method funnels into log, which drops the line
 * while logging is stopped and otherwise passes the current config, level, tag, text and throwable
 * to BaseLog.println. The config and the on/off switch are volatile statics, so init, deinit,
 * startLog and stopLog called from any thread apply to the next line logged on any thread.
 */
package cn.aldevia.sdk.common;

/**
 * The SDK's log. Lines are written from the start; stopLog silences them until startLog. The
 * forms with a throwable and a list of parts join the parts with String.valueOf.
 */
public final class XLog {
    /**
     * Replaced whole by init and deinit rather than changed in place; log reads it once per line.
     */
    private static volatile BaseLog.Config sConfig = new BaseLog.Config();
    private static volatile boolean sEnabled = true;

    private XLog() {
    }

    /**
     * A null config keeps the default one.
     */
    public static void init(BaseLog.Config config) {
        sConfig = config != null ? config : new BaseLog.Config();
    }

    /**
     * Drops the config handed to init, going back to the default one.
     */
    public static void deinit() {
        sConfig = new BaseLog.Config();
    }

    public static void startLog() {
        sEnabled = true;
    }

    public static void stopLog() {
        sEnabled = false;
    }

    public static int v(String tag, String text) {
        return log(BaseLog.VERBOSE, tag, text, null);
    }

    public static int v(String tag, String text, Throwable throwable) {
        return log(BaseLog.VERBOSE, tag, text, throwable);
    }

    public static int d(String tag, String text) {
        return log(BaseLog.DEBUG, tag, text, null);
    }

    public static int d(String tag, String text, Throwable throwable) {
        return log(BaseLog.DEBUG, tag, text, throwable);
    }

    /**
     * The parts are joined before log checks the switch, so the text is built even while logging
     * is stopped.
     */
    public static int d(String tag, Throwable throwable, Object... parts) {
        return log(BaseLog.DEBUG, tag, join(parts), throwable);
    }

    public static int i(String tag, String text) {
        return log(BaseLog.INFO, tag, text, null);
    }

    public static int i(String tag, String text, Throwable throwable) {
        return log(BaseLog.INFO, tag, text, throwable);
    }

    public static int w(String tag, String text) {
        return log(BaseLog.WARN, tag, text, null);
    }

    public static int w(String tag, String text, Throwable throwable) {
        return log(BaseLog.WARN, tag, text, throwable);
    }

    public static int w(String tag, Throwable throwable, Object... parts) {
        return log(BaseLog.WARN, tag, join(parts), throwable);
    }

    public static int e(String tag, String text) {
        return log(BaseLog.ERROR, tag, text, null);
    }

    public static int e(String tag, String text, Throwable throwable) {
        return log(BaseLog.ERROR, tag, text, throwable);
    }

    public static int e(String tag, Throwable throwable, Object... parts) {
        return log(BaseLog.ERROR, tag, join(parts), throwable);
    }

    /**
     * Returns 0 without writing while logging is stopped; otherwise it returns whatever
     * BaseLog.println returns.
     */
    private static int log(int level, String tag, String text, Throwable throwable) {
        if (!sEnabled) {
            return 0;
        }
        return BaseLog.println(sConfig, level, tag, text, throwable);
    }

    /**
     * StringBuilder.append(Object) writes a null part as the text null, and a null array yields
     * empty text; for example the parts "id=" and 5 become id=5.
     */
    private static String join(Object[] parts) {
        StringBuilder builder = new StringBuilder();
        if (parts != null) {
            for (Object part : parts) {
                builder.append(part);
            }
        }
        return builder.toString();
    }
}
