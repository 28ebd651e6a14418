/*
 * Creates daemon threads whose names come from formatting namePattern with a counter, so with
 * "worker-%d" the first thread is worker-1, then worker-2.
 */
package app.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePattern;

    public NamedThreadFactory(String namePattern) {
        this.namePattern = namePattern;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, String.format(namePattern, threadNumber.getAndIncrement()));
        // Daemon threads do not keep the JVM running.
        thread.setDaemon(true);
        return thread;
    }
}
