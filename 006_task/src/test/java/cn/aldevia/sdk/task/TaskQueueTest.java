/*
 * Drives the task queue through small Task subclasses whose hooks read flags from their builder,
 * with an Events listener that logs each callback and counts down latches the test thread waits
 * on. Each test starts a queue under its own name in the shared TaskQueueManager, submits tasks
 * and checks callback order, error type and final state. Outcomes are often set after execute
 * returns or from another thread, so tests block on five-second latches instead of sleeping, and a
 * missing outcome fails the test rather than hanging it.
 */
package cn.aldevia.sdk.task;

import cn.aldevia.sdk.task.exception.CancellationException;
import cn.aldevia.sdk.task.exception.DependenceTimeoutException;
import cn.aldevia.sdk.task.exception.TimeoutException;
import cn.aldevia.sdk.task.exector.SerialTaskExecutor;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class TaskQueueTest {

    /** What a task's listener hears; done counts down when the task stops. */
    static class Events<T> extends TaskListenerAdapter<T> {
        /**
         * Callbacks arrive on executor threads while the test thread reads the log, so the list
         * must tolerate concurrent use.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Counted down by onStart; lets a test wait until a task holds its worker before
         * cancelling or notifying.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Counted down by the first onRetry, so a test can act while the task waits between
         * attempts.
         */
        final CountDownLatch retried = new CountDownLatch(1);
        /**
         * Both onComplete and onError count it down, so await returns on either outcome.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on a worker thread and read by the test thread after await.
         */
        volatile T result;
        volatile Throwable error;

        @Override public void onStart(Task<T> task) { log.add("start"); started.countDown(); }
        @Override public void onRetry(Task<T> task, T r) { log.add("retry"); retried.countDown(); }
        /**
         * The result is stored before the latch opens, so a reader that got past await sees it.
         */
        @Override public void onComplete(Task<T> task, T r) { result = r; log.add("complete"); done.countDown(); }
        @Override public void onError(Task<T> task, Throwable e) { error = e; log.add("error"); done.countDown(); }

        /**
         * Fails the test if neither terminal callback arrives within 5 s; returning this lets a
         * call chain straight to result or error.
         */
        Events<T> await() throws InterruptedException {
            assertTrue(done.await(5, TimeUnit.SECONDS), "task did not stop");
            return this;
        }
    }

    /**
     * Lets each test supply the work of execute; the task is passed in so the body can set its
     * outcome.
     */
    interface Body { void run(Task<String> task) throws Exception; }

    /** A task whose execute runs a body; it may wait on a tag and be released by a notify. */
    static class Job extends Task<String> {
        /**
         * Kept so the overridden hooks can read the builder's flags after construction.
         */
        final JobBuilder b;
        /**
         * Counts execute calls; a count of 0 shows a task never ran.
         */
        final AtomicInteger attempts = new AtomicInteger();
        /**
         * Records the error of every outcome offered to onRetry, null for a success.
         */
        final List<Throwable> retryAsked = new CopyOnWriteArrayList<>();
        /**
         * Set by onStop; tests read it to see that the stop hook fired.
         */
        volatile boolean stopped;

        Job(JobBuilder b) { super(b); this.b = b; }
        /** Wraps every error, as the SDK's request tasks do. */
        @Override public void setError(Throwable error) { super.setError(b.wrap ? new IOException("wrapped", error) : error); }
        /**
         * Returning false means no outcome of a Job is ever retried.
         */
        @Override public boolean onRetry(Result<String> r) { retryAsked.add(r.error); return false; }
        /**
         * The attempt is counted before the body runs, so a body that throws still counts.
         */
        @Override public void execute() throws Exception { attempts.incrementAndGet(); b.body.run(this); }
        /**
         * With failOnStart the task fails from onStart; the test expects execute to be skipped
         * then.
         */
        @Override public void onStart(Task<String> t) { if (b.failOnStart) setError(new IOException("start")); }
        @Override public void onStop(Task<String> t, Result<String> r) { stopped = true; }
        /**
         * The tag this task waits for; it stays null unless a test sets dependsOn.
         */
        @Override public String provideDependenceTag() { return b.dependsOn; }
        /**
         * Released only by a notified result equal to releasedBy; with releasedBy null no notify
         * releases it, and the dependence test shows such a task runs once the tag task stops.
         */
        @Override public boolean handleDependenceTaskNotify(String tag, Result<?> r) { return b.releasedBy != null && b.releasedBy.equals(r.result); }
    }

    /**
     * Type parameters are the built task, the builder itself and the result type.
     */
    static class JobBuilder extends Task.Builder<Job, JobBuilder, String> {
        /**
         * The default body sets no outcome, so such a task ends only by timeout, cancel or a later
         * setResult.
         */
        Body body = t -> { };
        String dependsOn;
        String releasedBy;
        boolean failOnStart;
        boolean wrap;
        @Override public Job build() { return new Job(this); }
    }

    static JobBuilder job(Body body) {
        JobBuilder b = new JobBuilder();
        b.body = body;
        return b;
    }

    /**
     * The manager is a singleton shared by all tests, so each test registers its queue under a
     * distinct name.
     */
    static TaskQueue queue(String name, TaskQueue queue) {
        TaskQueueManager.getInstance().start(name, queue);
        return queue;
    }

    @Test
    void namedQueueRunsTaskAndHandsResultToListener() throws Exception {
        // The default-config queue is reached below by name through submitTask, not through q.
        TaskQueue q = queue("named", TaskQueueManager.getInstance().createTaskQueueWithDefaultConfig());
        Events<String> ev = new Events<>();
        // the result comes later from another thread, as from a network callback
        Job job = job(t -> new Thread(() -> t.setResult("done")).start()).setListener(ev).build();
        // Routed to the queue registered as "named".
        TaskQueueManager.getInstance().submitTask("named", job);

        assertEquals("done", ev.await().result);
        assertEquals(List.of("start", "complete"), ev.log);
        assertEquals(Task.State.STOPPED, job.getState());
        assertTrue(job.stopped);
        // the first outcome wins, and a used task is refused
        job.setError(new IOException("late"));
        assertEquals("done", job.getResult().result);
        assertEquals(List.of("start", "complete"), ev.log);
        // A stopped task cannot be submitted again.
        assertThrows(IllegalStateException.class, () -> q.submit(job));
    }

    @Test
    void errorsFromExecuteOrOnStartEndTheTask() throws Exception {
        Events<String> thrown = new Events<>();
        Events<String> onStart = new Events<>();
        // Created unstarted and started at once by queue(); the serial executor runs the two tasks
        // one after the other.
        TaskQueue q = queue("errors", new TaskQueue(new SerialTaskExecutor(), false));
        // An exception thrown from execute becomes the task's error.
        q.submit(job(t -> { throw new IOException("boom"); }).setListener(thrown).build());
        JobBuilder failing = job(t -> { });
        failing.failOnStart = true;
        Job notRun = failing.setListener(onStart).build();
        q.submit(notRun);

        assertEquals("boom", thrown.await().error.getMessage());
        assertEquals("start", onStart.await().error.getMessage());
        // onStart set an error, so the task stopped before execute.
        assertEquals(0, notRun.attempts.get());
    }

    @Test
    void taskPastItsTimeoutStopsWithTimeoutException() throws Exception {
        Events<String> ev = new Events<>();
        // The empty body never sets an outcome, so only the 100 ms timeout ends the task.
        queue("timeout", new TaskQueue(new SerialTaskExecutor())).submit(job(t -> { }).setTimeout(100).setListener(ev).build());

        assertInstanceOf(TimeoutException.class, ev.await().error);
        // No retry entry: a Job refuses every retry in onRetry.
        assertEquals(List.of("start", "error"), ev.log);
    }

    @Test
    void timeoutAndCancelPassThroughTheSubclassSetError() throws Exception {
        TaskQueue q = queue("wrapped-errors", new TaskQueue(new SerialTaskExecutor()));
        Events<String> timedOut = new Events<>();
        Events<String> cancelled = new Events<>();
        JobBuilder b = new JobBuilder();
        // With wrap each error reaching setError comes back as the cause of an IOException.
        b.wrap = true;
        q.submit(b.setTimeout(100).setListener(timedOut).build());
        JobBuilder b2 = new JobBuilder();
        b2.wrap = true;
        // Queued behind the first task, which holds the serial worker until its 100 ms timeout, so
        // the cancel hits a task that has not started.
        Job pending = b2.setListener(cancelled).build();
        q.submit(pending);
        pending.cancel();

        // getCause shows the cancellation passed through the overridden setError.
        assertInstanceOf(CancellationException.class, cancelled.await().error.getCause());
        assertInstanceOf(TimeoutException.class, timedOut.await().error.getCause());
        // a forced outcome is not offered to onRetry
        assertTrue(pending.retryAsked.isEmpty());
    }

    static class Until extends RetryUntilTimeoutTask<String> {
        final AtomicInteger attempts = new AtomicInteger();
        Until(B b) { super(b); }
        /**
         * No outcome is set, so every attempt ends by its own timeout.
         */
        @Override public void execute() { attempts.incrementAndGet(); }
        /**
         * No wait between attempts; the next one starts at once.
         */
        @Override protected int onNextRetryInterval(int interval) { return 0; }
        static class B extends RetryUntilTimeoutTask.Builder<Until, B, String> {
            @Override public Until build() { return new Until(this); }
        }
    }

    @Test
    void retryUntilTimeoutRetriesTimedOutAttemptsUntilTheTotalTimeout() throws Exception {
        Events<String> ev = new Events<>();
        // Each attempt may last 50 ms; the whole task gives up after 300 ms.
        Until task = new Until.B().setTimeout(50).setTotalTimeout(300).setListener(ev).build();
        long start = System.currentTimeMillis();
        queue("retry-until-timeout", new TaskQueue(new SerialTaskExecutor())).submit(task);

        assertInstanceOf(TimeoutException.class, ev.await().error);
        // Only the total timeout ends the task, so at least 300 ms must have passed.
        assertTrue(System.currentTimeMillis() - start >= 300);
        // At most six 50 ms attempts fit in 300 ms; the test requires three to allow for
        // scheduling delay.
        assertTrue(task.attempts.get() >= 3, "attempts: " + task.attempts);
        assertTrue(ev.log.contains("retry"));
    }

    static class Backoff extends BackoffRetryTask<String> {
        final List<Integer> intervals = new CopyOnWriteArrayList<>();
        final AtomicInteger attempts = new AtomicInteger();
        Backoff(B b) { super(b); }
        /**
         * Every attempt fails, so the task retries until its retry limit.
         */
        @Override public void execute() { attempts.incrementAndGet(); setError(new IOException("down")); }
        // records the backoff, but retries at once
        @Override protected int onNextRetryInterval(int interval) { intervals.add(super.onNextRetryInterval(interval)); return 0; }
        static class B extends BackoffRetryTask.Builder<Backoff, B, String> {
            @Override public Backoff build() { return new Backoff(this); }
        }
    }

    @Test
    void backoffRetryDoublesItsWaitUpToTheMaxRetryCount() throws Exception {
        Events<String> ev = new Events<>();
        // Default builder settings; the assertions show three retries are allowed.
        Backoff task = new Backoff.B().setListener(ev).build();
        queue("backoff-retry", new TaskQueue(new SerialTaskExecutor())).submit(task);

        assertEquals("down", ev.await().error.getMessage());
        // Each wait doubles the one before: 1000, 2000, 4000 ms, 7 s in all if it had been waited.
        assertEquals(List.of(1000, 2000, 4000), task.intervals);
        // Four attempts: the first run plus three retries.
        assertEquals(4, task.attempts.get());
        assertEquals(List.of("start", "retry", "retry", "retry", "error"), ev.log);
    }

    static class Max extends MaxRetryTask<String> {
        final AtomicInteger attempts = new AtomicInteger();
        Max(B b) { super(b); }
        @Override public void execute() {
            // The first attempt fails and the second succeeds, so exactly one retry is needed.
            if (attempts.incrementAndGet() == 1) { setError(new IOException("first")); } else { setResult("second"); }
        }
        /**
         * A 60 s wait, longer than the test's 5 s latch, so the test passes only if
         * cancelRetryWaiting ends the wait.
         */
        @Override protected int onNextRetryInterval(int interval) { return 60_000; }
        static class B extends MaxRetryTask.Builder<Max, B, String> {
            @Override public Max build() { return new Max(this); }
        }
    }

    @Test
    void maxRetryRunsAgainAfterItsWaitAndCancelRetryWaitingEndsTheWait() throws Exception {
        Events<String> ev = new Events<>();
        // One retry allowed, which is all the second attempt needs.
        Max task = new Max.B().setMaxRetryCount(1).setListener(ev).build();
        // held by a stopped queue until it starts
        TaskQueue q = new TaskQueue(new SerialTaskExecutor(), false);
        q.submit(task);
        // Starting the queue runs the task that was held.
        queue("max-retry", q);
        assertTrue(ev.retried.await(5, TimeUnit.SECONDS));
        // While it waits between attempts the task still counts as running.
        assertEquals(Task.State.RUNNING, task.getState());
        // Ends the 60 s wait so the second attempt runs now.
        task.cancelRetryWaiting();

        assertEquals("second", ev.await().result);
        // One retry was made.
        assertEquals(1, task.getCurrentRetryCount());
        assertEquals(List.of("start", "retry", "complete"), ev.log);
    }

    @Test
    void cancelStopsPendingAndRunningTasksAndFreesTheWorker() throws Exception {
        TaskQueue q = queue("cancel", new TaskQueue(new SerialTaskExecutor()));
        Events<String> running = new Events<>();
        Events<String> pending = new Events<>();
        Events<String> next = new Events<>();
        Job runningJob = job(t -> { }).setListener(running).build();
        Job pendingJob = job(t -> { }).setListener(pending).build();
        q.submit(runningJob);
        q.submit(pendingJob);
        // Once runningJob has started it holds the serial worker, so pendingJob is still queued.
        assertTrue(running.started.await(5, TimeUnit.SECONDS));

        pendingJob.cancel();
        assertInstanceOf(CancellationException.class, pending.await().error);
        // No start entry: the pending task never reached a worker.
        assertEquals(List.of("error"), pending.log);
        runningJob.cancel();
        assertInstanceOf(CancellationException.class, running.await().error);
        // The cancelled running task also went through onStop.
        assertTrue(runningJob.isCanceled() && runningJob.stopped);
        // the serial worker is free again
        q.submit(job(t -> t.setResult("next")).setListener(next).build());
        assertEquals("next", next.await().result);
        // The cancelled pending task was never executed.
        assertEquals(0, pendingJob.attempts.get());
    }

    @Test
    void dependentTaskWaitsForItsTagUntilNotifiedOrStoppedOrTimedOut() throws Exception {
        TaskQueue q = queue("dependence", TaskQueueManager.getInstance().createTaskQueueWithDefaultConfig());
        Events<String> link = new Events<>();
        Events<String> onNotify = new Events<>();
        Events<String> onStop = new Events<>();
        Events<String> never = new Events<>();
        // Its body sets no outcome, so the link task keeps running while it sends notifies.
        Job linkJob = job(t -> { }).setListener(link).build();
        linkJob.setTag("link");
        JobBuilder b = job(t -> t.setResult("ran"));
        b.dependsOn = "link";
        b.releasedBy = "up";
        q.submit(b.setListener(onNotify).build());
        JobBuilder b2 = job(t -> t.setResult("ran"));
        b2.dependsOn = "link";
        q.submit(b2.setListener(onStop).build());
        // Both tasks waiting on "link" are held aside; none has gone to the executor yet.
        assertEquals(2, q.getWaitingDependenceTaskCount());
        JobBuilder b3 = job(t -> t.setResult("ran"));
        b3.dependsOn = "never";
        // No task is ever tagged "never", so only the 50 ms dependence timeout ends this one.
        Job neverJob = b3.setListener(never).setDependenceTimeout(50).build();
        q.submit(neverJob);
        JobBuilder b4 = new JobBuilder();
        b4.dependsOn = "link";
        b4.releasedBy = "up";
        Job cancelled = b4.build();
        q.submit(cancelled);
        // Cancelled while it waits for its tag.
        cancelled.cancel();
        q.submit(linkJob);
        // The link task is submitted last, after its waiters.
        assertTrue(link.started.await(5, TimeUnit.SECONDS));

        assertInstanceOf(DependenceTimeoutException.class, never.await().error);
        // Only an error entry: the task failed before it started.
        assertEquals(List.of("error"), never.log);
        // onRetry hears the dependence timeout, though the task never ran
        assertInstanceOf(DependenceTimeoutException.class, neverJob.retryAsked.get(0));
        // "connecting" differs from releasedBy "up", so nothing is released; the "up" notify
        // releases onNotify's task.
        linkJob.notifyDependence(new Task.Result<>("connecting"));
        linkJob.notifyDependence(new Task.Result<>("up"));
        assertEquals("ran", onNotify.await().result);
        // Still waiting: its releasedBy is null, so a notify does not release it.
        assertEquals(1, onStop.done.getCount());
        // Giving the link task an outcome stops it, and the remaining waiter then runs.
        linkJob.setResult("closed");
        assertEquals("ran", onStop.await().result);
        // the task cancelled while it waited never reached the executor
        assertFalse(linkJob.getExecutor().getTasksInQueue().contains(cancelled));
    }

    @Test
    void releasedTaskIsNotFailedByItsDependenceTimer() throws Exception {
        TaskQueue q = queue("dependence-released", TaskQueueManager.getInstance().createTaskQueueWithDefaultConfig());
        Events<String> released = new Events<>();
        // The body takes 300 ms, longer than the 100 ms dependence timeout, so the timer fires
        // after the task was released.
        JobBuilder slow = job(t -> new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException ignore) { }
            t.setResult("ran");
        }).start());
        slow.dependsOn = "link";
        slow.releasedBy = "up";
        q.submit(slow.setDependenceTimeout(100).setListener(released).build());
        // a second waiter keeps the tag's list in place after the first is released
        JobBuilder other = job(t -> { });
        other.dependsOn = "link";
        q.submit(other.setDependenceTimeout(5000).build());
        Job link = job(t -> { }).build();
        link.setTag("link");
        q.submit(link);
        // "up" equals releasedBy, releasing the slow task before its timer fires.
        link.notifyDependence(new Task.Result<>("up"));
        assertEquals("ran", released.await().result);
        // The late dependence timer did not replace the result with an error.
        assertNull(released.error);
    }

    @Test
    void taskLoggerWritesThroughTheLoggerSetWithSetLoggerImpl() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        // The proxy records each logger call as the method name and its first two arguments; the
        // ternary only turns the add into a value for the handler to return.
        TaskLogger.setLoggerImpl((TaskLogger.ILogger) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TaskLogger.ILogger.class}, (p, m, a) -> lines.add(m.getName() + " " + a[0] + " " + a[1]) ? 0 : 0));
        try {
            Events<String> ev = new Events<>();
            Job job = job(t -> t.setResult("ok")).setListener(ev).build();
            queue("logger", new TaskQueue(new SerialTaskExecutor())).submit(job);
            ev.await();
            // Expects a call to d with the tag TaskExector and the submit message.
            assertTrue(lines.contains("d TaskExector submit task = [" + job + "]"), lines.toString());
        } finally {
            // Resets the logger in finally so later tests do not write to this list.
            TaskLogger.setLoggerImpl(null);
        }
    }
}
