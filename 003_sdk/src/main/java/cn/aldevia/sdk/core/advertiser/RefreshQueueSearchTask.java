/*
 * On each run, copies every product in mPro6SearchProducts into the broadcast queue, locking the
 * products before the queue.
 */
package cn.aldevia.sdk.core.advertiser;

import java.util.TimerTask;

/**
 * 将待搜索的产品加入广播发送队列
 */

class RefreshQueueSearchTask extends TimerTask {
    @Override
    public void run() {
        synchronized (XLinkAdvertiser.getInstance().mPro6SearchProducts) {
            synchronized (XLinkAdvertiser.getInstance().mPro6BroadcastQueue) {
                XLinkAdvertiser.getInstance().mPro6BroadcastQueue.addAll(XLinkAdvertiser.getInstance().mPro6SearchProducts);
            }
        }
    }
}
