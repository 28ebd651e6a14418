package cn.aldevia.sdk.task;

public class TaskLogger {

    private static final String TAG = "Logger";

    /**
     * These match the android.util.Log priority numbers. NONE is above every level.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int NONE = Integer.MAX_VALUE;

    /**
     * Both start at NONE. Nothing in this class reads them, so any level filtering belongs to the
     * logger set via setLoggerImpl.
     */
    public static int DEBUG_LEVEL = NONE;
    public static int BUFFER_LEVEL = NONE;

    /**
     * Default logger: every level prints to System.out in one format, the level is ignored, and
     * each call returns 0.
     */
    private static ILogger sInternalLogger = new ILogger() {
        @Override
        public int v(String tag, String msg) {
            return printLog(tag, msg, null);
        }

        @Override
        public int v(String tag, String msg, Throwable tr) {
            return printLog(tag, msg, tr);
        }

        @Override
        public int d(String tag, String msg) {
            return printLog(tag, msg, null);
        }

        @Override
        public int d(String tag, String msg, Throwable tr) {
            return printLog(tag, msg, tr);
        }

        @Override
        public int i(String tag, String msg) {
            return printLog(tag, msg, null);
        }

        @Override
        public int i(String tag, String msg, Throwable tr) {
            return printLog(tag, msg, tr);
        }

        @Override
        public int w(String tag, String msg) {
            return printLog(tag, msg, null);
        }

        @Override
        public int w(String tag, String msg, Throwable tr) {
            return printLog(tag, msg, tr);
        }

        @Override
        public int w(String tag, Throwable tr) {
            return printLog(tag, null, tr);
        }

        @Override
        public int e(String tag, String msg) {
            return printLog(tag, msg, null);
        }

        @Override
        public int e(String tag, String msg, Throwable tr) {
            return printLog(tag, msg, tr);
        }

        // Format is "[tag] msg", plus " <- " and the throwable's message when one is given, with
        // no stack trace. A null msg appends as "null", so w("T", tr) prints "[T] null <- "
        // followed by the message.
        private int printLog(String tag, String msg, Throwable tr) {
            StringBuffer sb = new StringBuffer();
            sb.append("[").append(tag).append("] ");
            sb.append(msg);
            if (tr != null) {
                sb.append(" <- ").append(tr.getMessage());
            }
            // Each call writes one line straight to standard output, with no buffering.
            System.out.println(sb.toString());
            return 0;
        }
    };

    /**
     * See {@link android.util.Log#v(String tag, String msg)}
     * @param tag Tag Android 标记
     * @param msg msg
     * @return 日志实现的返回值，未设置日志实现时为 -1
     */
    public static int v( String tag,  String msg) {
        // The logger is null only after setLoggerImpl(null). All eleven methods then skip logging
        // and return -1.
        if (sInternalLogger != null) {
            return sInternalLogger.v(tag, msg);
        }
        return -1;
    }

    /**
     * See {@link android.util.Log#v(String tag, String msg, Throwable tr)}
     * @param tag Tag Android 标记
     * @param msg msg
     * @param tr 异常信息
     * @return 日志实现的返回值，未设置日志实现时为 -1
     */
    public static int v( String tag, String msg, Throwable tr) {
        if (sInternalLogger != null) {
            return sInternalLogger.v(tag, msg, tr);
        }
        return -1;
    }

    /**
     * See {@link android.util.Log#d(String tag, String msg)}
     * @param tag Tag Android 标记
     * @param msg msg
     * @return 日志实现的返回值，未设置日志实现时为 -1
     */
    public static int d( String tag,  String msg) {
        if (sInternalLogger != null) {
            return sInternalLogger.d(tag, msg);
        }
        return -1;
    }

    /**
     * See {@link android.util.Log#d(String tag, String msg, Throwable tr)}
     * @param tag Tag Android 标记
     * @param msg msg
     * @param tr 异常信息
     * @return 日志实现的返回值，未设置日志实现时为 -1
     */
    public static int d( String tag, String msg, Throwable tr) {
        if (sInternalLogger != null) {
            return sInternalLogger.d(tag, msg, tr);
        }
        return -1;
    }

    /**
     * See {@link android.util.Log#i(String tag, String msg)}
     * @param tag Tag Android 标记
     * @param msg msg
     * @return 日志实现的返回值，未设置日志实现时为 -1
     */
    public static int i( String tag,  String msg) {
        if (sInternalLogger != null) {
            return sInternalLogger.i(tag, msg);
        }
        return -1;
    }

    /**
     * See {@link android.util.Log#i(String tag, String msg, Throwable tr)}
     * @param tag Tag Android 标记
     * @param msg msg
     * @param tr 异常信息
     * @return 日志实现的返回值，未设置日志实现时为 -1
     */
    public static int i( String tag, String msg, Throwable tr) {
        if (sInternalLogger != null) {
            return sInternalLogger.i(tag, msg, tr);
        }
        return -1;
    }

    /**
     * See {@link android.util.Log#w(String tag, String msg)}
     * @param tag Tag Android 标记
     * @param msg msg
     * @return 日志实现的返回值，未设置日志实现时为 -1
     */
    public static int w( String tag,  String msg) {
        if (sInternalLogger != null) {
            return sInternalLogger.w(tag, msg);
        }
        return -1;
    }

    /**
     * See {@link android.util.Log#w(String tag, String msg, Throwable tr)}
     * @param tag Tag Android 标记
     * @param msg msg
     * @param tr 异常信息
     * @return 日志实现的返回值，未设置日志实现时为 -1
     */
    public static int w( String tag, String msg, Throwable tr) {
        if (sInternalLogger != null) {
            return sInternalLogger.w(tag, msg, tr);
        }
        return -1;
    }

    /**
     * See {@link android.util.Log#w(String tag, Throwable tr)}
     * @param tag Tag Android 标记
     * @param tr 异常信息
     * @return 日志实现的返回值，未设置日志实现时为 -1
     */
    public static int w( String tag, Throwable tr) {
        if (sInternalLogger != null) {
            return sInternalLogger.w(tag, tr);
        }
        return -1;
    }

    /**
     * See {@link android.util.Log#e(String tag, String msg)}
     * @param tag Tag Android 标记
     * @param msg msg
     * @return 日志实现的返回值，未设置日志实现时为 -1
     */
    public static int e( String tag,  String msg) {
        if (sInternalLogger != null) {
            return sInternalLogger.e(tag, msg);
        }
        return -1;
    }

    /**
     * See {@link android.util.Log#e(String tag, String msg, Throwable tr)}
     * @param tag Tag Android 标记
     * @param msg msg
     * @param tr 异常信息
     * @return 日志实现的返回值，未设置日志实现时为 -1
     */
    public static int e( String tag, String msg, Throwable tr) {
        if (sInternalLogger != null) {
            return sInternalLogger.e(tag, msg, tr);
        }
        return -1;
    }

    /**
     * Replaces the logger for every TaskLogger call in the process, including the TaskQueue and
     * TaskExecutor tags. Passing null silences all logging.
     */
    public static void setLoggerImpl(ILogger sInternalLogger) {
        TaskLogger.sInternalLogger = sInternalLogger;
    }

    /**
     * Mirrors the android.util.Log method set, so a wrapper around Log can be plugged in. Return
     * values pass straight back to callers.
     */
    public interface ILogger {

        int v( String tag,  String msg);

        int v( String tag, String msg, Throwable tr);

        int d( String tag,  String msg);

        int d( String tag, String msg, Throwable tr);

        int i( String tag,  String msg);

        int i( String tag, String msg, Throwable tr);

        int w( String tag,  String msg);

        int w( String tag, String msg, Throwable tr);

        int w( String tag, Throwable tr);

        int e( String tag,  String msg);

        int e( String tag, String msg, Throwable tr);
    }
}
