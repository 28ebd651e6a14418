/*
 * Keeps the SDK running in the background through the hellodaemon work-service base class. The
 * static stopRequested flag is set only by startService and stopService, and shouldStopService
 * reports it. While the flag is false, startWork starts the SDK and isWorkRunning reports whether
 * it is started. stopService sets the flag, cancels the job alarm and stops the service. onEnd
 * then sees the flag, stops the SDK and sets up the daemon environment again with no service
 * class.
 */
package cn.aldevia.sdk.v5.module.main;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.aldevia.sdk.common.XLog;

import com.xdandroid.hellodaemon.AbsWorkService;
import com.xdandroid.hellodaemon.DaemonEnv;

public class KeepAliveService extends AbsWorkService {

    /**
     * Static, so it is shared by every instance and the static helpers for the whole process.
     */
    private static boolean stopRequested = false;

    @Override
    public Boolean shouldStopService(Intent intent, int flags, int startId) {
        return isShouldStopService();
    }

    @Override
    public void startWork(Intent intent, int flags, int startId) {
        XLog.d("KeepAliveService", "startWork");
        // A start is skipped once a stop was asked for. Errors are only logged, so the daemon
        // callback still returns normally.
        if (!stopRequested) {
            try {
                XLinkSDK.start();
            } catch (Exception e) {
                XLog.e("KeepAliveService", "try restart service error");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stopWork(Intent intent, int flags, int startId) {
        XLog.d("KeepAliveService", "stopWork");
        try {
            XLinkSDK.stop();
        } catch (Exception e) {
            XLog.e("KeepAliveService", "try stop service error");
            e.printStackTrace();
        }
    }

    @Override
    public Boolean isWorkRunning(Intent intent, int flags, int startId) {
        XLog.d("KeepAliveService", "isWorkRunning():" + XLinkSDK.isStarted());
        return XLinkSDK.isStarted();
    }

    @Override
    public IBinder onBind(Intent intent, Void alwaysNull) {
        return null;
    }

    @Override
    public void onServiceKilled(Intent rootIntent) {
        XLog.d("KeepAliveService", "onServiceKilled() called with: intent = [" + rootIntent + "]");
    }

    @Override
    protected void onEnd(Intent rootIntent) {
        XLog.d("KeepAliveService", "onEnd() called");
        if (isShouldStopService()) {
            // stopWork does not read its arguments, so null and zeros are enough here.
            stopWork(null, 0, 0);
            //清除守护的服务类
            DaemonEnv.initialize(getApplicationContext(), null, 360000);
        } else {
            // If no stop was asked for, the base class handles the end, keeping the daemon
            // behaviour.
            super.onEnd(rootIntent);
        }
    }

    public static boolean isShouldStopService() {
        XLog.d("KeepAliveService", "isShouldStopService():" + stopRequested);
        return stopRequested;
    }

    public static void startService(Context context) {
        XLog.d("KeepAliveService", "startService() called");
        // Cleared before the daemon starts, so shouldStopService returns false when work begins.
        stopRequested = false;
        //开启守护
        DaemonEnv.initialize(context, KeepAliveService.class, 360000);
        try {
            // A failure to start is swallowed; only the log line above shows the call was made.
            context.startService(new Intent(context, KeepAliveService.class));
        } catch (Exception e) {
            //ignore
        }
    }

    public static void stopService(Context context) {
        XLog.d("KeepAliveService", "stopService() called");
        //关闭守护
        stopRequested = true;
        XLog.d("KeepAliveService", "cancel keep alive service");
        // The flag is set first, so onEnd takes the stopping branch when the service goes down.
        cancelJobAlarmSub();
        context.stopService(new Intent(context, KeepAliveService.class));
    }
}
