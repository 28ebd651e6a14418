package cn.aldevia.sdk.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Round-trip times: resetTimer(id) starts a measurement, markCurrentTime(id) ends it, and getRTT
 * gives the smoothed time in ms (each sample weighs 1/8, the first one counts whole).
 */
public class SmoothedRTTs {
    private final Map<Integer, Long> startTimes = new ConcurrentHashMap<>();
    private volatile int rtt = 0;
    private volatile boolean hasSample = false;

    public void resetTimer(int sessionId) {
        startTimes.put(sessionId, System.currentTimeMillis());
    }

    /**
     * Returns the measured time in ms, or -1 when no measurement was started for the id.
     */
    public synchronized int markCurrentTime(int sessionId) {
        Long start = startTimes.remove(sessionId);
        if (start == null) {
            return -1;
        }
        int sample = (int) (System.currentTimeMillis() - start);
        rtt = hasSample ? rtt + (sample - rtt) / 8 : sample;
        hasSample = true;
        return sample;
    }

    /**
     * 0 until a measurement has ended.
     */
    public int getRTT() {
        return rtt;
    }
}
