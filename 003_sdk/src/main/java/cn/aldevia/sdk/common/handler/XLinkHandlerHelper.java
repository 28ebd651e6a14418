/*
 * A singleton builds the plain-Java loops, handlers and messages that the rest of the SDK uses in
 * place of Android's. A Handler puts its messages on its Looper's priority queue; the loop thread
 * waits in next until the head is due, then calls dispatch, which runs the message's callback or
 * else the handler's action. Loops, handlers and messages work only with each other's concrete
 * types, so everything passed back in must come from this helper. All queue state of a loop is
 * guarded by that loop's own monitor.
 */
package cn.aldevia.sdk.common.handler;

import cn.aldevia.sdk.common.XLog;

import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Message loops in plain Java. Each loop is a daemon thread that handles its messages in the
 * order of their due time, and of sending for the same time. The main loop, on which task
 * results and SDK events are delivered, starts on first use; an independent loop starts when it
 * is prepared.
 */
public final class XLinkHandlerHelper {
    private static final String TAG = "XLinkHandlerHelper";
    private static final XLinkHandlerHelper INSTANCE = new XLinkHandlerHelper();
    /**
     * Set by each loop thread as it starts, so getCurrentThreadLooper is non-null only on a loop
     * thread.
     */
    private static final ThreadLocal<Looper> CURRENT = new ThreadLocal<>();

    /**
     * Numbers independent loop threads so their names differ.
     */
    private final AtomicInteger looperCount = new AtomicInteger();
    private volatile Looper mainLooper;

    public static XLinkHandlerHelper getInstance() {
        return INSTANCE;
    }

    private XLinkHandlerHelper() {
    }

    @NotNull
    public synchronized XLooperable getMainLooperable() {
        // Synchronized so that concurrent first calls create and start a single main loop.
        if (mainLooper == null) {
            mainLooper = new Looper("xlink-main");
            mainLooper.prepare();
        }
        return mainLooper;
    }

    @NotNull
    public XLooperable newIndependentLooperable() {
        // The new loop does not run until prepareLooperable starts it; messages sent before then
        // wait in its queue.
        return new Looper("xlink-looper-" + looperCount.incrementAndGet());
    }

    /**
     * The loop of the calling thread, or null when the thread runs none.
     */
    @Nullable
    public XLooperable getCurrentThreadLooper() {
        return CURRENT.get();
    }

    @NotNull
    public XHandlerable getHandlerable(@NotNull XLooperable looperable) {
        // The handler is bound to the loop but does not start it. The unchecked casts here and in
        // prepareLooperable throw ClassCastException for a loop or handler not made by this
        // helper.
        return new Handler((Looper) looperable);
    }

    /**
     * Puts the handler on the loop and starts the loop if it does not run yet.
     */
    public void prepareLooperable(@NotNull XHandlerable handlerable, @NotNull XLooperable looperable) {
        ((Handler) handlerable).looper = (Looper) looperable;
        ((Looper) looperable).prepare();
    }

    @NotNull
    public XMessageable getMessageable(int msgId) {
        return new Message(msgId, null, null);
    }

    @NotNull
    public XMessageable getMessageable(int msgId, @Nullable Object obj) {
        return new Message(msgId, obj, null);
    }

    /**
     * A message with a callback runs the callback when due, instead of the handler's action. No
     * caller passes data, and the message does not keep it.
     */
    @NotNull
    public XMessageable getMessageable(int msgId, @Nullable Object obj, @Nullable Runnable callback, @Nullable Object data) {
        return new Message(msgId, obj, callback);
    }

    private static long uptimeMillis() {
        // Taken from System.nanoTime, so due times do not jump when the wall clock is changed.
        return System.nanoTime() / 1_000_000L;
    }

    private static final class Message implements XMessageable {
        final int msgId;
        final Object obj;
        final Runnable callback;

        Message(int msgId, Object obj, Runnable callback) {
            this.msgId = msgId;
            this.obj = obj;
            this.callback = callback;
        }

        @Override
        public int getMsgId() {
            return msgId;
        }

        @Override
        public Object getObj() {
            return obj;
        }
    }

    /**
     * Ordered by due time, then by sending.
     */
    private static final class Entry implements Comparable<Entry> {
        final Handler handler;
        final Message message;
        final long when;
        /**
         * Sending order within the loop, which breaks ties between equal due times.
         */
        final long seq;

        Entry(Handler handler, Message message, long when, long seq) {
            this.handler = handler;
            this.message = message;
            this.when = when;
            this.seq = seq;
        }

        @Override
        public int compareTo(Entry other) {
            // Example: two messages both due at 500 with seq 7 and 8 run in that order, and one
            // due at 499 runs before both.
            int byTime = Long.compare(when, other.when);
            return byTime != 0 ? byTime : Long.compare(seq, other.seq);
        }
    }

    private static final class Looper implements XLooperable, Runnable {
        private final String name;
        private final PriorityQueue<Entry> queue = new PriorityQueue<>();
        private long seq;
        private Thread thread;
        /**
         * Once set, the loop never restarts: prepare and enqueue check it and do nothing.
         */
        private boolean quit;

        Looper(String name) {
            this.name = name;
        }

        synchronized void prepare() {
            // Starts the thread at most once; it is a daemon so a running loop does not keep the
            // JVM alive.
            if (thread == null && !quit) {
                thread = new Thread(this, name);
                thread.setDaemon(true);
                thread.start();
            }
        }

        synchronized void enqueue(Handler handler, Message message, long delayMillis) {
            if (!quit) {
                // A negative delay counts as zero. notifyAll wakes a waiting next so it recomputes
                // its wait for a possibly earlier head.
                queue.add(new Entry(handler, message, uptimeMillis() + Math.max(0, delayMillis), seq++));
                notifyAll();
            }
        }

        synchronized boolean contains(Handler handler, int msgId) {
            for (Entry e : queue) {
                // Matches by handler identity, so handlers sharing a loop only see their own
                // messages.
                if (e.handler == handler && e.message.msgId == msgId) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A null msgId removes all of the handler's messages.
         */
        synchronized void remove(Handler handler, Integer msgId) {
            Iterator<Entry> it = queue.iterator();
            while (it.hasNext()) {
                Entry e = it.next();
                if (e.handler == handler && (msgId == null || e.message.msgId == msgId)) {
                    it.remove();
                }
            }
        }

        @Override
        public boolean isSameXLooperable(XLooperable looperable) {
            return looperable == this;
        }

        @Override
        public synchronized void quitXLooper() {
            // Clearing the queue and waking next makes it return null, which ends run and with it
            // the thread.
            quit = true;
            queue.clear();
            notifyAll();
        }

        @Override
        public void run() {
            CURRENT.set(this);
            Entry entry;
            while ((entry = next()) != null) {
                try {
                    // A RuntimeException from one message is logged and the loop moves on to the
                    // next message.
                    entry.handler.dispatch(entry.message);
                } catch (RuntimeException e) {
                    XLog.e(TAG, "message " + entry.message.msgId + " failed on " + name, e);
                }
            }
        }

        /**
         * Waits for the next due message; null once the loop has quit.
         */
        private synchronized Entry next() {
            while (!quit) {
                Entry head = queue.peek();
                // With an empty queue the wait is 0, which Object.wait treats as waiting until
                // notified; otherwise it sleeps until the head is due or a new message arrives. An
                // interrupt ends the loop.
                long wait = head == null ? 0 : head.when - uptimeMillis();
                if (head != null && wait <= 0) {
                    return queue.poll();
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return null;
        }
    }

    private final class Handler implements XHandlerable {
        /**
         * Volatile because prepareLooperable may move the handler to another loop from any thread.
         */
        volatile Looper looper;
        volatile XMsgHandleAction action;

        Handler(Looper looper) {
            this.looper = looper;
        }

        @Override
        public XLooperable getXLooper() {
            return looper;
        }

        @Override
        public void setXHandleMsgAction(XMsgHandleAction action) {
            this.action = action;
        }

        @Override
        public void sendXMessage(XMessageable msg) {
            sendXMessageDelayed(msg, 0);
        }

        @Override
        public void sendXMessageDelayed(XMessageable msg, long delayMillis) {
            looper.enqueue(this, (Message) msg, delayMillis);
        }

        @Override
        public boolean hasXMessage(int msgId) {
            return looper.contains(this, msgId);
        }

        @Override
        public void removeXMessages(int msgId) {
            looper.remove(this, msgId);
        }

        @Override
        public void releaseXHandler() {
            looper.remove(this, null);
            action = null;
            // The main loop is shared by every main-loop handler, so releasing one of them only
            // drops its own messages there.
            if (looper != mainLooper) {
                looper.quitXLooper();
            }
        }

        void dispatch(Message message) {
            // A callback takes precedence; a message with neither callback nor action is dropped,
            // and the action's boolean result is not used.
            XMsgHandleAction current = action;
            if (message.callback != null) {
                message.callback.run();
            } else if (current != null) {
                current.handleMessage(this, message);
            }
        }
    }
}
