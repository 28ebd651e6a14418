/*
 * Supplies the base executor with a fixed-size pool whose waiting tasks are ordered by priority.
 * Work passed to submit is wrapped by newTaskFor in a PriorityTask that carries a priority taken
 * from a PriorityProvider, or 0 otherwise. The comparator then ranks queued wrappers so that
 * higher priorities leave the queue first.
 */
package cn.aldevia.sdk.task.exector;

import cn.aldevia.sdk.task.TaskExecutor;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *
 *
 * 类描述: 优先任务执行器
 *
 */
public class PriorityTaskExecutor extends TaskExecutor {

    private int mThreadNum = 5;

    public PriorityTaskExecutor(int num) {
        this.mThreadNum = num;
    }

    @Override
    protected ExecutorService createExecutorService() {
        return new PriorityExecutor(mThreadNum);
    }

    private static class PriorityExecutor extends ThreadPoolExecutor {

        public PriorityExecutor(int threadNum) {
            // Core and maximum sizes are equal, so the pool never grows past threadNum and the
            // zero keep-alive does not retire idle core threads. Extra tasks wait in the priority
            // queue, whose starting capacity of 11 grows as needed.
            super(threadNum, threadNum,
                    0L, TimeUnit.SECONDS,
                    new PriorityBlockingQueue<Runnable>(11, new PriorityTaskComparator()));
        }

        public PriorityExecutor(int threadNum, ThreadFactory threadFactory) {
            super(threadNum, threadNum,
                    0L, TimeUnit.SECONDS,
                    new PriorityBlockingQueue<Runnable>(11, new PriorityTaskComparator()), threadFactory);
        }

        public PriorityExecutor(int threadNum, RejectedExecutionHandler handler) {
            super(threadNum, threadNum,
                    0L, TimeUnit.SECONDS,
                    new PriorityBlockingQueue<Runnable>(11, new PriorityTaskComparator()), handler);
        }

        public PriorityExecutor(int threadNum, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
            super(threadNum, threadNum,
                    0L, TimeUnit.SECONDS,
                    new PriorityBlockingQueue<Runnable>(11, new PriorityTaskComparator()), threadFactory, handler);
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
            // A callable that implements PriorityProvider keeps its own priority. Any other
            // callable gets 0, the same value as PRIORITY_LOW.
            if (callable instanceof PriorityProvider) {
                return new PriorityTask<T>(((PriorityProvider) callable).getPriority(), callable);
            }
            return new PriorityTask<T>(0, callable);
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
            // Runnables follow the same rule as callables, and value becomes the future's result
            // once the runnable completes.
            if (runnable instanceof PriorityProvider) {
                return new PriorityTask<>(((PriorityProvider) runnable).getPriority(), runnable, value);
            }
            return new PriorityTask<>(0, runnable, value);
        }

        private static final class PriorityTask<T> extends FutureTask<T> implements Comparable<PriorityTask<T>> {
            private final int priority;

            public PriorityTask(int priority, Callable<T> tCallable) {
                super(tCallable);
                this.priority = priority;
            }

            public PriorityTask(int priority, Runnable runnable, T result) {
                super(runnable, result);
                this.priority = priority;
            }

            @Override
            public int compareTo(PriorityTask<T> tPriorityTask) {
                // Subtracts this priority from the other's, so higher priorities sort first. For
                // example, this 2 against other 0 gives -2, returned as -1, and the queue hands
                // out the smallest element first.
                long result = tPriorityTask.priority - this.priority;

                return 0L == result ? 0 : 0L > result ? -1 : 1;
            }
        }

        private static class PriorityTaskComparator implements Comparator<Runnable> {
            @Override
            public int compare(Runnable left, Runnable right) {
                // Both elements are cast to PriorityTask, the type newTaskFor creates. Equal
                // priorities compare as 0, and the queue does not fix their order.
                PriorityTask task1 = (PriorityTask) left;
                PriorityTask task2 = (PriorityTask) right;

                return task1.compareTo(task2);
            }
        }
    }
}
