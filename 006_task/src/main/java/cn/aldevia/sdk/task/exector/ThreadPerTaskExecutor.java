package cn.aldevia.sdk.task.exector;

import cn.aldevia.sdk.task.TaskExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 类描述:每个任务一个线程的任务执行器
 * No task waits for another: each gets a thread of its own, idle threads are reused.
 */
public class ThreadPerTaskExecutor extends TaskExecutor {

    @Override
    protected ExecutorService createExecutorService() {
        return Executors.newCachedThreadPool();
    }
}
