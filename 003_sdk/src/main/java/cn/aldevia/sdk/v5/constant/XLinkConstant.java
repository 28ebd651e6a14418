/*
 * Holds SDK-wide constants on top of CoreConstant: string keys for the internal task queues and
 * for stored pairing and ticket info, numeric mode values, and timeouts and intervals in
 * milliseconds for local and cloud connections, sessions, retries, heartbeats, tasks and pairing.
 */
package cn.aldevia.sdk.v5.constant;

import cn.aldevia.sdk.core.constant.CoreConstant;

public class XLinkConstant extends CoreConstant {
    public static final String INNER_TASK_QUEUE = "QUEUE_INNER_TASK_QUEUE";
    public static final String INNER_SERIAL_TASK_QUEUE = "QUEUE_INNER_SERIAL_TASK_QUEUE";
    public static final String PAIRING_INFO = "PAIRING_INFO";
    public static final String TICKET_INFO = "TICKET_INFO";

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_THREE = 3;
    public static final int MODE_ONE = 1;
    public static final int MODE_FOUR = 4;
    public static final int MODE_TWO = 2;
    public static final int MODE_EIGHT = 8;

    /**
     * 15 * 3 * 1000 gives 45000 ms for local connects and requests, longer than the 30000 ms cloud
     * values below.
     */
    public static final int LOCAL_CONNECT_TIMEOUT = 15 * 3 * 1000;
    public static final int LOCAL_REQUEST_TIMEOUT = 15 * 3 * 1000;

    public static final int CLOUD_CONNECT_TIMEOUT = 15 * 2 * 1000;
    public static final int CLOUD_REQUEST_TIMEOUT = 15 * 2 * 1000;

    public static final int SESSION_TIMEOUT = 15 * 2 * 1000;

    /**
     * Both retry values work out to 10000 ms, the same as the heartbeat interval.
     */
    public static final int RETRY_DELAY = 10 * 1000;
    public static final int RETRY_INTERVAL = 10 * 1000;

    public static final int HEARTBEAT_INTERVAL = 10 * 1000;

    public static final int TASK_TIMEOUT = 15 * 2 * 1000;
    public static final int PAIRING_TIMEOUT = 30 * 1000;
}
