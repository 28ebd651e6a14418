package cn.aldevia.sdk.task.exector;

import cn.aldevia.sdk.task.TaskExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 类描述:串行任务执行器
 * Runs one task at a time, in submission order; the next starts when the previous has its outcome.
 */
public class SerialTaskExecutor extends TaskExecutor {

    @Override
    protected ExecutorService createExecutorService() {
        return Executors.newSingleThreadExecutor();
    }
}
