/*
 * Drains the advertiser's broadcast queue on each timer run and sends one scan broadcast per
 * distinct entry, sleeping 58 ms between sends, so ten entries hold the timer thread for at least
 * 580 ms.
 */
package cn.aldevia.sdk.core.advertiser;

import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

/**
 * 发送扫描广播任务
 */

class SendBroadcastTask extends TimerTask {

    private Set<BroadcastEntry> pendingEntries = new HashSet<>();

    @Override
    public void run() {
        if (XLinkAdvertiser.getInstance().mPro6BroadcastQueue.size() > 0) {
            synchronized (XLinkAdvertiser.getInstance().mPro6BroadcastQueue) {
                // Entries are copied under the queue lock and sent after the lock is released, so
                // other tasks can keep adding while broadcasts go out. The HashSet drops any
                // entries that BroadcastEntry's equals and hashCode treat as the same.
                pendingEntries.addAll(XLinkAdvertiser.getInstance().mPro6BroadcastQueue);
                XLinkAdvertiser.getInstance().mPro6BroadcastQueue.clear();
            }
            if (pendingEntries.size() > 0) {
                for (BroadcastEntry entry : pendingEntries) {
                    //触发广播
                    XLinkAdvertiser.getInstance().broadcastScan(entry.mac, entry.pid);
                    try {
                        Thread.sleep(58);//每次广播间隔58ms
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                pendingEntries.clear();
            }
        }
    }
}
