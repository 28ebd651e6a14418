package cn.aldevia.sdk.common;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log levels, the log config and the line writer behind XLog. A line reads
 * "time level/tag: text", followed by the stack trace of a throwable; warnings and errors go to
 * standard error, the rest to standard output.
 */
public class BaseLog {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    private static final String LEVEL_CHARS = "??VDIWE";

    /**
     * The config XLog.init takes. Lines below the level are dropped; the default writes all.
     */
    public static class Config {
        private int level = VERBOSE;

        public int getLevel() {
            return level;
        }

        public Config setLevel(int level) {
            this.level = level;
            return this;
        }
    }

    /**
     * Returns the number of characters written, 0 for a dropped line.
     */
    static int println(Config config, int level, String tag, String text, Throwable throwable) {
        if (level < config.getLevel()) {
            return 0;
        }
        StringBuilder line = new StringBuilder()
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
                .append(' ').append(LEVEL_CHARS.charAt(level)).append('/').append(tag).append(": ");
        if (text != null) {
            line.append(text);
        }
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            line.append(System.lineSeparator()).append(trace.toString().trim());
        }
        PrintStream out = level >= WARN ? System.err : System.out;
        out.println(line);
        return line.length();
    }
}
