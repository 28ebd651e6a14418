// Stand-in replacement of outside code that no registry serves: hellodaemon, a kept-alive work service.
package com.xdandroid.hellodaemon;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that runs some work and keeps itself alive: each start command asks whether to
 * stop, then starts the work unless it runs; an alarm starts the service again every
 * DaemonEnv interval, and a service that ends without being told to stop is started again.
 */
public abstract class AbsWorkService extends Service {
    public abstract Boolean shouldStopService(Intent intent, int flags, int startId);

    public abstract void startWork(Intent intent, int flags, int startId);

    public abstract void stopWork(Intent intent, int flags, int startId);

    public abstract Boolean isWorkRunning(Intent intent, int flags, int startId);

    public abstract IBinder onBind(Intent intent, Void alwaysNull);

    public abstract void onServiceKilled(Intent rootIntent);

    /**
     * Cancels the wake-up alarm.
     */
    public static void cancelJobAlarmSub() {
        if (DaemonEnv.context == null || DaemonEnv.serviceClass == null) return;
        DaemonEnv.context.getSystemService(AlarmManager.class).cancel(DaemonEnv.wakeUp());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Boolean.TRUE.equals(shouldStopService(intent, flags, startId))) {
            stopWork(intent, flags, startId);
            cancelJobAlarmSub();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!Boolean.TRUE.equals(isWorkRunning(intent, flags, startId))) {
            startWork(intent, flags, startId);
        }
        if (DaemonEnv.context != null && DaemonEnv.serviceClass != null) {
            long interval = DaemonEnv.wakeUpInterval;
            getSystemService(AlarmManager.class).setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + interval, interval, DaemonEnv.wakeUp());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        onStartCommand(intent, 0, 0);
        return onBind(intent, null);
    }

    /**
     * The service ends: the subclass hears it killed, and unless it should stop the service
     * is started again.
     */
    protected void onEnd(Intent rootIntent) {
        onServiceKilled(rootIntent);
        if (DaemonEnv.context != null && DaemonEnv.serviceClass != null
                && !Boolean.TRUE.equals(shouldStopService(null, 0, 0))) {
            DaemonEnv.context.startService(new Intent(DaemonEnv.context, DaemonEnv.serviceClass));
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        onEnd(rootIntent);
    }

    @Override
    public void onDestroy() {
        onEnd(null);
    }
}
