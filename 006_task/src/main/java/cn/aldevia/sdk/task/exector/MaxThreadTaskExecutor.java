/*
 * Builds a pool of at most the given thread count, and tasks beyond it wait in an unbounded queue.
 */
package cn.aldevia.sdk.task.exector;

import cn.aldevia.sdk.task.TaskExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 类描述:最大线程数任务执行器
 */
public class MaxThreadTaskExecutor extends TaskExecutor {

    private int mMaxThread;

    public MaxThreadTaskExecutor(int max) {
        this.mMaxThread = max;
    }

    @Override
    protected ExecutorService createExecutorService() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(mMaxThread, mMaxThread, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Lets core threads also exit after 60 idle seconds, so an idle pool drops to zero
        // threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
