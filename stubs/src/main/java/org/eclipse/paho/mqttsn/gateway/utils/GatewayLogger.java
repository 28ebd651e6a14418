// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway logging.
package org.eclipse.paho.mqttsn.gateway.utils;

/**
 * Hands the gateway's messages to the set LogImpl, none when unset. Level 1 or 2 lets info
 * through, 3 (the default) warnings and errors, 4 errors only.
 */
public final class GatewayLogger {
    public interface LogImpl {
        void info(String msg);

        void warn(String msg);

        void error(String msg);
    }

    private static volatile LogImpl impl;
    private static volatile int level = 3;

    private GatewayLogger() {
    }

    public static void setLogImpl(LogImpl logImpl) {
        impl = logImpl;
    }

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void info(String msg) {
        LogImpl log = impl;
        if (log != null && level <= 2) log.info(msg);
    }

    public static void warn(String msg) {
        LogImpl log = impl;
        if (log != null && level <= 3) log.warn(msg);
    }

    public static void error(String msg) {
        LogImpl log = impl;
        if (log != null && level <= 4) log.error(msg);
    }
}
