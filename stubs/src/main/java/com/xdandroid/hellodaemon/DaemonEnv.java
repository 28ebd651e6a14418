// Stand-in replacement of outside code that no registry serves: hellodaemon, its settings.
package com.xdandroid.hellodaemon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Which service to keep alive, and how often an alarm wakes it. A null service class keeps
 * nothing alive.
 */
public final class DaemonEnv {
    static Context context;
    static Class<? extends AbsWorkService> serviceClass;
    static int wakeUpInterval = 360000;

    private DaemonEnv() {
    }

    /**
     * @param wakeUpInterval milliseconds between wake-ups; null keeps the one set before
     */
    public static void initialize(Context context, Class<? extends AbsWorkService> serviceClass, Integer wakeUpInterval) {
        DaemonEnv.context = context;
        DaemonEnv.serviceClass = serviceClass;
        if (wakeUpInterval != null) DaemonEnv.wakeUpInterval = wakeUpInterval;
    }

    /**
     * What the wake-up alarm starts: the service.
     */
    static PendingIntent wakeUp() {
        return PendingIntent.getService(context, 1, new Intent(context, serviceClass),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
