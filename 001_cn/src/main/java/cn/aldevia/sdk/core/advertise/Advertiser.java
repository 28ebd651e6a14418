/*
 * Keeps one shared timer broadcasting advertisements while any holder needs them. The first
 * acquire starts a task every speedUpInterval milliseconds with no delay, later acquires and
 * releases only move refCount, and the release that brings it to zero cancels the timer and task.
 * Both methods are synchronized on the single instance.
 */
package cn.aldevia.sdk.core.advertise;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreSDK;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时广播通告包（引用计数）
 */
public class Advertiser {

    /**
     * Zero or less means run until released.
     */
    private int speedUpTimes = -1;
    private int speedUpInterval = 3 * 1000;
    private Timer timer;
    private AdvertiseTask advertiseTask;

    private volatile int refCount;

    public static Advertiser getInstance() {
        return Holder.INSTANCE;
    }

    private Advertiser() {
    }

    public synchronized void acquire() {
        XLog.d("Advertiser", "acquire, refCount:" + refCount);
        if(refCount > 0){
            ++refCount;
            return;
        }
        refCount = 1;
        XLog.d("Advertiser", "schedule advertise: speedUpTimes -> " + speedUpTimes + " speedUpInterval -> " + speedUpInterval);
        timer = new Timer();
        advertiseTask = new AdvertiseTask(speedUpTimes);
        timer.scheduleAtFixedRate(advertiseTask, 0L, speedUpInterval);
    }

    public synchronized void release() {
        XLog.d("Advertiser", "release, refCount:" + refCount);
        // A release with refCount at 0 or 1 falls through and stops, and the null checks below
        // make a second stop harmless.
        if(refCount - 1 > 0){
            --refCount;
            return;
        }
        refCount = 0;
        XLog.d("Advertiser", "stop");

        if (timer != null){
            timer.cancel();
            timer = null;
        }

        if (advertiseTask != null) {
            advertiseTask.cancel();
            advertiseTask = null;
        }
    }

    private static class AdvertiseTask extends TimerTask {

        private int remainingTimes;

        public AdvertiseTask(int times) {
            remainingTimes = times > 0 ? times : Integer.MAX_VALUE;
        }

        @Override
        public void run() {
            XLog.d("Advertiser", "AdvertiseTimerTask run: " + hashCode());
            // The broadcast runs before the count and a false result stops the task; with times 3
            // it broadcasts five times.
            if(!XLinkCoreSDK.getInstance().broadcastAdvertisement() || remainingTimes-- < 0){
                cancel();
            }
        }
    }

    private static class Holder {
        private static final Advertiser INSTANCE = new Advertiser();
    }
}
