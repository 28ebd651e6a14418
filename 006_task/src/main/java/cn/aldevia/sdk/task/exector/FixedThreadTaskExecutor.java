package cn.aldevia.sdk.task.exector;

import cn.aldevia.sdk.task.TaskExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 类描述:定长线程的任务执行器
 * Creates a thread pool that reuses a fixed number of threads
 */
public class FixedThreadTaskExecutor extends TaskExecutor {

    private int mThreadNum;

    public FixedThreadTaskExecutor(int threadNum) {
        this.mThreadNum = threadNum;
    }

    @Override
    protected ExecutorService createExecutorService() {
        // The thread count is checked only here: zero or less throws IllegalArgumentException. The
        // queue is unbounded.
        return Executors.newFixedThreadPool(mThreadNum);
    }
}
