/*
 * Checks how many tasks each TaskExecutor runs at once and in what order it starts them. A Hold
 * task returns from execute without an outcome, so it keeps its slot until the test calls release;
 * Run counts live tasks, keeps the peak and records start order. runFour holds four tasks to
 * measure the limit, and a separate test checks that a one-slot PriorityTaskExecutor picks the
 * waiting task of highest priority first.
 */
package cn.aldevia.sdk.task.exector;

import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskExecutor;
import cn.aldevia.sdk.task.TaskQueue;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class ExecutorsTest {

    /** Starts and holds its outcome until the test sets it, as a task waiting on a device does. */
    static class Hold extends Task<Integer> implements PriorityProvider {
        /**
         * Serves both as the task's id in start order and as its priority.
         */
        final int n;
        final Run run;

        Hold(Run run, int n) {
            // Hold is constructed directly, so this builder only satisfies the Task constructor.
            super(new Task.Builder<Hold, Task.Builder, Integer>() {
                @Override public Task<Integer> build() { return null; }
            });
            this.run = run;
            this.n = n;
        }

        @Override public void execute() {
            // Each start raises the live count and keeps the largest count seen.
            run.peak.accumulateAndGet(run.running.incrementAndGet(), Math::max);
            run.started.add(n);
        }

        @Override public int getPriority() { return n; }

        void release() {
            // The count drops before setResult frees the slot, so a task started in its place
            // cannot push the peak above the limit.
            run.running.decrementAndGet();
            setResult(n);
        }
    }

    static class Run {
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger peak = new AtomicInteger();
        final List<Integer> started = new CopyOnWriteArrayList<>();

        /**
         * Polls up to 500 times 10 ms, 5 s, until count tasks have started; fails if they have
         * not.
         */
        void awaitStarted(int count) throws InterruptedException {
            for (int i = 0; i < 500 && started.size() < count; i++) {
                Thread.sleep(10);
            }
            assertTrue(started.size() >= count, "started: " + started);
        }
    }

    /** Runs four holding tasks; returns the order they started in. */
    private static List<Integer> runFour(TaskExecutor executor, int limit) throws InterruptedException {
        Run run = new Run();
        TaskQueue queue = new TaskQueue(executor);
        List<Hold> tasks = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            tasks.add(new Hold(run, i));
            queue.submit(tasks.get(i));
        }
        // The extra 50 ms gives a task past the limit time to start, so the count check shows the
        // limit holds.
        run.awaitStarted(limit);
        Thread.sleep(50);
        assertEquals(limit, run.started.size(), executor.getClass().getSimpleName());
        for (int i = 0; i < 4; i++) {
            // Releases tasks in start order; started holds each task's n, which is also its index
            // in tasks.
            run.awaitStarted(i + 1);
            tasks.get(run.started.get(i)).release();
        }
        assertEquals(limit, run.peak.get(), executor.getClass().getSimpleName());
        // stop(true) shuts down the queue's executor once the run is over.
        queue.stop(true);
        return run.started;
    }

    @Test
    void executorsBoundHowManyTasksRunAtOnce() throws Exception {
        // Fixed, max-thread and priority executors allow two at once, the per-task executor all
        // four, the serial one a single task in submission order.
        runFour(new FixedThreadTaskExecutor(2), 2);
        runFour(new MaxThreadTaskExecutor(2), 2);
        runFour(new ThreadPerTaskExecutor(), 4);
        runFour(new PriorityTaskExecutor(2), 2);
        assertEquals(List.of(0, 1, 2, 3), runFour(new SerialTaskExecutor(), 1));
    }

    @Test
    void priorityExecutorRunsTheHighestPriorityFirst() throws Exception {
        Run run = new Run();
        TaskQueue queue = new TaskQueue(new PriorityTaskExecutor(1));
        // Priority 9 takes the single slot, so the next three wait and are picked by priority when
        // it is released.
        Hold first = new Hold(run, 9);
        queue.submit(first);
        run.awaitStarted(1);
        List<Hold> waiting = List.of(new Hold(run, PriorityProvider.PRIORITY_LOW),
                new Hold(run, PriorityProvider.PRIORITY_HIGH), new Hold(run, PriorityProvider.PRIORITY_NORMAL));
        waiting.forEach(queue::submit);
        first.release();
        for (int i = 0; i < 3; i++) {
            run.awaitStarted(i + 2);
            // Releases the task that started last, found by its n.
            waiting.stream().filter(t -> t.n == run.started.get(run.started.size() - 1)).findFirst().get().release();
        }
        // The order shows PRIORITY_HIGH is 2, NORMAL 1 and LOW 0, each run after the task before
        // it was released.
        assertEquals(List.of(9, 2, 1, 0), run.started);
        queue.stop(true);
    }
}
