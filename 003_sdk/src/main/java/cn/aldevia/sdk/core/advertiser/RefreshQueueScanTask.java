/*
 * Timer task that, on each run, adds a fixed list of broadcast entries to the advertiser's
 * broadcast queue, one entry per non-null product id and each with a null MAC. createForPids
 * builds the task with protocol version 2 from the given ids, and createForV5 builds it with
 * version 1 from XLinkAdvertiser.PIDS_FOR_V5. equals and hashCode compare tasks by version and
 * interval, and for version 2 also by the id list in iteration order, so two tasks built from the
 * same settings count as equal.
 */
package cn.aldevia.sdk.core.advertiser;

import cn.aldevia.sdk.common.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RefreshQueueScanTask extends TimerTask {

    static RefreshQueueScanTask createForPids(int interval, @NotNull Collection<String> pids) {
        return new RefreshQueueScanTask(interval, 2, pids);
    }

    static RefreshQueueScanTask createForV5(int interval) {
        return new RefreshQueueScanTask(interval);
    }

    private RefreshQueueScanTask(int interval) {
        this(interval, 1, XLinkAdvertiser.PIDS_FOR_V5);
    }

    private RefreshQueueScanTask(int interval, int protocolVersion, @NotNull Collection<String> pids) {
        this.interval = interval;
        this.pids = pids;
        this.protocolVersion = protocolVersion;
        // Null ids stay in pids, which equals compares, but they get no entry and add nothing to
        // pidHashSum.
        this.broadcastEntries = new ArrayList<>(pids.size());
        for (String pid : pids) {
            if (pid != null) {//忽略为null的pid
                // The sum wraps on int overflow and does not depend on order. equals does depend
                // on order, which keeps hashCode consistent because equal lists always have equal
                // sums.
                pidHashSum += pid.hashCode();
                BroadcastEntry entry = new BroadcastEntry(null, pid);
                broadcastEntries.add(entry);
            }
        }
    }

    @Override
    public void run() {
        synchronized (XLinkAdvertiser.getInstance().mPro6BroadcastQueue) {
            XLinkAdvertiser.getInstance().mPro6BroadcastQueue.addAll(broadcastEntries);
        }
    }

    /**
     * For version 2, a null pids argument matches any list. Otherwise the sizes must match and the
     * ids must be equal position by position, so ["a","b"] against ["b","a"] at the same interval
     * gives false.
     */
    public boolean equals(int interval, @Nullable Collection<String> pids) {
        if (this.protocolVersion == 1) {//忽略pids参数,只比较interval值
            return interval == this.interval;
        } else {
            if (interval == this.interval) {
                if (pids == null)
                    return true;
                if (pids.size() == this.pids.size()) {
                    Iterator<String> it1 = pids.iterator();
                    Iterator<String> it2 = this.pids.iterator();
                    while (it1.hasNext()) {
                        String s1 = it1.next();
                        String s2 = it2.next();
                        if (!StringUtil.equals(s1, s2)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        if (this.protocolVersion == 1) {//忽略pids参数,只用interval值作为hashcode
            return interval;
        } else {
            return pidHashSum + interval;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (RefreshQueueScanTask.class.isInstance(obj)) {
            RefreshQueueScanTask task = (RefreshQueueScanTask) obj;
            return task.protocolVersion == this.protocolVersion && equals(task.interval, task.pids);
        } else {
            return false;
        }
    }

    private Collection<String> pids;
    private Collection<BroadcastEntry> broadcastEntries;
    private int interval;
    private int protocolVersion = 0;
    private int pidHashSum = 0;
}
