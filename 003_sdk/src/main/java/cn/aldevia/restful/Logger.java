/*
 * Provides a static logging facade whose level methods forward each call to one swappable ILogger
 * delegate. A static initializer installs a default delegate that writes every message to standard
 * output in one format. setLoggerImpl replaces that delegate for all later calls. Each facade
 * method passes back the delegate's integer result unchanged.
 */
package cn.aldevia.restful;

public class Logger {
    private static final String TAG = "Logger";
    /**
     * The level constants rise with severity from 2 to 6, and NONE uses Integer.MAX_VALUE so it
     * ranks above every level.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int NONE = Integer.MAX_VALUE;
    /**
     * DEBUG_LEVEL and BUFFER_LEVEL both start at the same value as NONE.
     */
    public static int DEBUG_LEVEL = Integer.MAX_VALUE;
    public static int BUFFER_LEVEL = Integer.MAX_VALUE;
    /**
     * This is the delegate every static method forwards to; it is set by the static block and
     * replaced only through setLoggerImpl.
     */
    private static Logger.ILogger logger;

    /**
     * Each facade method returns the delegate's result, or -1 when no delegate is set.
     */
    public static int v(String tag, String msg) {
        return null != logger ? logger.v(tag, msg) : -1;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return null != logger ? logger.v(tag, msg, tr) : -1;
    }

    public static int d(String tag, String msg) {
        return null != logger ? logger.d(tag, msg) : -1;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return null != logger ? logger.d(tag, msg, tr) : -1;
    }

    public static int i(String tag, String msg) {
        return null != logger ? logger.i(tag, msg) : -1;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return null != logger ? logger.i(tag, msg, tr) : -1;
    }

    public static int w(String tag, String msg) {
        return null != logger ? logger.w(tag, msg) : -1;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return null != logger ? logger.w(tag, msg, tr) : -1;
    }

    public static int w(String tag, Throwable tr) {
        return null != logger ? logger.w(tag, tr) : -1;
    }

    public static int e(String tag, String msg) {
        return null != logger ? logger.e(tag, msg) : -1;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return null != logger ? logger.e(tag, msg, tr) : -1;
    }

    /**
     * A null argument is ignored, so the current delegate stays in place; any other value replaces
     * it for all later calls.
     */
    public static void setLoggerImpl(Logger.ILogger sInternalLogger) {
        if (null != sInternalLogger) {
            logger = sInternalLogger;
        }

    }

    static {
        // Default implementation prints to standard output
        logger = new Logger.ILogger() {
            public int v(String tag, String msg) {
                return this.log(tag, msg, null);
            }

            public int v(String tag, String msg, Throwable tr) {
                return this.log(tag, msg, tr);
            }

            public int d(String tag, String msg) {
                return this.log(tag, msg, null);
            }

            public int d(String tag, String msg, Throwable tr) {
                return this.log(tag, msg, tr);
            }

            public int i(String tag, String msg) {
                return this.log(tag, msg, null);
            }

            public int i(String tag, String msg, Throwable tr) {
                return this.log(tag, msg, tr);
            }

            public int w(String tag, String msg) {
                return this.log(tag, msg, null);
            }

            public int w(String tag, String msg, Throwable tr) {
                return this.log(tag, msg, tr);
            }

            public int w(String tag, Throwable tr) {
                return this.log(tag, null, tr);
            }

            public int e(String tag, String msg) {
                return this.log(tag, msg, null);
            }

            public int e(String tag, String msg, Throwable tr) {
                return this.log(tag, msg, tr);
            }

            // All eleven methods share this one method, so the level never appears in the output.
            // For example, a tag of "Net", a message of "timeout" and a throwable whose message is
            // "closed" print "[Net] timeout <- closed". StringBuffer appends a null message as
            // "null", so w(tag, tr) prints "[tag] null <- ...". It always returns 0.
            private int log(String tag, String msg, Throwable tr) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("[").append(tag).append("] ");
                buffer.append(msg);
                if (null != tr) {
                    buffer.append(" <- ").append(tr.getMessage());
                }

                System.out.println(buffer.toString());
                return 0;
            }
        };
    }

    /**
     * This is the contract a delegate passed to setLoggerImpl must meet; its overloads match the
     * static facade one-to-one.
     */
    public interface ILogger {
        int v(String tag, String msg);

        int v(String tag, String msg, Throwable tr);

        int d(String tag, String msg);

        int d(String tag, String msg, Throwable tr);

        int i(String tag, String msg);

        int i(String tag, String msg, Throwable tr);

        int w(String tag, String msg);

        int w(String tag, String msg, Throwable tr);

        int w(String tag, Throwable tr);

        int e(String tag, String msg);

        int e(String tag, String msg, Throwable tr);
    }
}
