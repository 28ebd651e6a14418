package cn.aldevia.sdk.task;

import cn.aldevia.sdk.task.exception.CancellationException;
import cn.aldevia.sdk.task.exception.TimeoutException;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务基类。A task runs in a {@link TaskQueue}: {@link #execute()} starts the work, and the work
 * ends it with {@link #setResult(Object)} or {@link #setError(Throwable)}, possibly later from
 * another thread. The worker thread stays with the task until the attempt has an outcome, so an
 * executor's thread count bounds how many tasks run at once.
 * <p>
 * Every outcome but a forced one is offered to {@link #onRetry(Result)}; true runs a task that has
 * run again through {@link TaskExecutor#submitRetry(Task)}, otherwise the task stops:
 * {@link #onStop(Task, Result)}, then the listener's onComplete or onError. The first outcome of an
 * attempt wins; a forced one replaces it and never retries.
 *
 * @param <T> result type
 */
public abstract class Task<T> implements Runnable {

    private static final AtomicInteger sIdGenerator = new AtomicInteger();
    /**
     * Whether the error that Task itself hands to {@link #setError(Throwable)} on this thread is
     * forced.
     */
    private static final ThreadLocal<Boolean> sForceOwnError = new ThreadLocal<>();

    private final int mId = sIdGenerator.incrementAndGet();
    private final Builder mBuilder;
    private final int mTimeout;
    private final int mDependenceTimeout;
    private final TaskListener<T> mListener;
    private final Object mLock = new Object();

    private volatile State mState = State.INIT;
    private volatile Result<T> mResult;
    private volatile boolean mCanceled;
    private volatile TaskExecutor mExecutor;
    private volatile TaskStateListener mStateListener;
    private volatile String mTag;
    private volatile String mTaskName;
    private boolean mStarted;
    /**
     * Counts the attempts; a worker whose attempt was overtaken by a retry leaves at once.
     */
    private int mAttempt;
    private TimerTask mRetryWait;

    protected Task(Builder builder) {
        mBuilder = builder;
        mTimeout = builder.mTimeout;
        mDependenceTimeout = builder.mDependenceTimeout;
        mListener = builder.mListener;
    }

    /**
     * 任务执行体: starts the work; its outcome is set with setResult or setError, now or later.
     * A thrown exception becomes the attempt's error.
     */
    public abstract void execute() throws Exception;

    @Override
    public void run() {
        int attempt;
        boolean first;
        synchronized (mLock) {
            // A task cancelled or ended while it waited in the executor does not run.
            if (mState == State.STOPPED) {
                return;
            }
            attempt = mAttempt;
            first = !mStarted;
            mStarted = true;
        }
        setState(State.RUNNING);
        if (first) {
            if (mListener != null) {
                mListener.onStart(this);
            }
            onStart(this);
        }
        // onStart may already have ended this attempt.
        if (isOpenAttempt(attempt)) {
            try {
                execute();
            } catch (Throwable th) {
                setError(th);
            }
        }
        synchronized (mLock) {
            while (isOpenAttempt(attempt)) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    // The executor cancelled this run; the outcome may still come later.
                    return;
                }
            }
        }
    }

    private boolean isOpenAttempt(int attempt) {
        synchronized (mLock) {
            return attempt == mAttempt && mResult == null && mState != State.STOPPED;
        }
    }

    public void setResult(T result) {
        setResult(result, false);
    }

    public void setResult(T result, boolean force) {
        onOutcome(new Result<>(result), force);
    }

    public void setError(Throwable error) {
        Boolean force = sForceOwnError.get();
        sForceOwnError.remove();
        setError(error, force != null && force);
    }

    public void setError(Throwable error, boolean force) {
        Result<T> result = new Result<>();
        result.error = error;
        onOutcome(result, force);
    }

    /**
     * The errors Task makes itself (timeout, cancel, a refused retry) go through
     * {@link #setError(Throwable)}, which subclasses override to wrap them.
     */
    private void setOwnError(Throwable error, boolean force) {
        sForceOwnError.set(force);
        try {
            setError(error);
        } finally {
            sForceOwnError.remove();
        }
    }

    /**
     * Called by the executor when the timeout of an attempt passes; ends the attempt with a
     * {@link TimeoutException}, which onRetry may retry.
     */
    public void markTimeout() {
        markTimeout(false);
    }

    public void markTimeout(boolean force) {
        setOwnError(new TimeoutException(this), force);
    }

    /**
     * Stops the task with a {@link CancellationException}, whether it waits on a dependence, in
     * the executor or for a retry, or runs (its worker is interrupted).
     */
    public void cancel() {
        mCanceled = true;
        TaskExecutor executor = mExecutor;
        if (executor != null) {
            executor.cancelTask(this);
        }
        setOwnError(new CancellationException(this), true);
    }

    private void onOutcome(Result<T> result, boolean force) {
        synchronized (mLock) {
            if (mState == State.STOPPED || (mResult != null && !force)) {
                return;
            }
            mResult = result;
            mLock.notifyAll();
        }
        // onRetry hears every outcome that is not forced, but only a task that has run is
        // retried; one failed while waiting on a dependence stops.
        if (!force && onRetry(result) && mState == State.RUNNING) {
            int interval = nextRetryInterval();
            if (interval >= 0 && retry(result, interval)) {
                return;
            }
        }
        stop(result);
    }

    /**
     * The listener hears of the retry before the next attempt can start.
     */
    private boolean retry(Result<T> result, int interval) {
        boolean wait = interval > 0 && mExecutor != null;
        synchronized (mLock) {
            // onRetry may itself have stopped the task, e.g. with a forced result.
            if (mState == State.STOPPED) {
                return false;
            }
            if (wait) {
                mRetryWait = new TimerTask() {
                    @Override
                    public void run() {
                        retryNow();
                    }
                };
                mExecutor.getTimerQueue().schedule(mRetryWait, interval);
            }
        }
        if (mListener != null) {
            mListener.onRetry(this, result.result);
        }
        if (!wait) {
            retryNow();
        }
        return true;
    }

    /**
     * Starts the retry now; a pending retry wait ends early.
     */
    void retryNow() {
        synchronized (mLock) {
            if (mState == State.STOPPED) {
                return;
            }
            if (mRetryWait != null) {
                mRetryWait.cancel();
                mRetryWait = null;
            }
            mAttempt++;
            mResult = null;
            mLock.notifyAll();
        }
        try {
            mExecutor.submitRetry(this);
        } catch (RuntimeException e) {
            // The executor was shut down; this often runs on the shared timer thread.
            setOwnError(e, true);
        }
    }

    boolean isWaitingRetry() {
        synchronized (mLock) {
            return mRetryWait != null;
        }
    }

    /**
     * Wait in ms before the retry onRetry asked for; negative gives up and stops with the outcome.
     */
    int nextRetryInterval() {
        return 0;
    }

    private void stop(Result<T> result) {
        State from;
        synchronized (mLock) {
            from = mState;
            if (from == State.STOPPED) {
                return;
            }
            mState = State.STOPPED;
            mResult = result;
            if (mRetryWait != null) {
                mRetryWait.cancel();
                mRetryWait = null;
            }
            mLock.notifyAll();
        }
        TaskStateListener stateListener = mStateListener;
        if (stateListener != null) {
            stateListener.onTaskStateChanged(this, from, State.STOPPED);
        }
        onStop(this, result);
        if (mListener != null) {
            if (result.error != null) {
                mListener.onError(this, result.error);
            } else {
                mListener.onComplete(this, result.result);
            }
        }
    }

    void setState(State state) {
        State from;
        synchronized (mLock) {
            from = mState;
            // STOPPED is final.
            if (from == state || from == State.STOPPED) {
                return;
            }
            mState = state;
        }
        TaskStateListener listener = mStateListener;
        if (listener != null) {
            listener.onTaskStateChanged(this, from, state);
        }
    }

    /**
     * Hook: the task starts its first attempt (after the listener's onStart).
     */
    public void onStart(Task<T> task) {
    }

    /**
     * Hook: the task stopped with this result (before the listener hears of it).
     */
    public void onStop(Task<T> task, Result<T> result) {
    }

    /**
     * Hook: whether to run again after this outcome. The task itself never retries.
     */
    public boolean onRetry(Result<T> result) {
        return false;
    }

    /**
     * Hook: {@link TaskQueue#submit(Task)} accepted the task.
     */
    public void onAddedToQueue() {
    }

    /**
     * 依赖标签: while non-empty, the queue holds the task until a task whose {@link #getTag()}
     * equals it starts, stops or notifies and the matching handler below accepts, or until
     * {@link #getDependenceTimeout()} ends it with a DependenceTimeoutException.
     */
    public String provideDependenceTag() {
        return null;
    }

    public boolean handleDependenceTaskStarted(String tag, Result<?> result) {
        return false;
    }

    /**
     * By default a task waits until the task it depends on has stopped.
     */
    public boolean handleDependenceTaskStopped(String tag, Result<?> result) {
        return true;
    }

    public boolean handleDependenceTaskNotify(String tag, Result<?> result) {
        return false;
    }

    /**
     * Tells the tasks waiting on this task's tag, through their handleDependenceTaskNotify.
     */
    protected void notifyDependence(Result<?> result) {
        TaskExecutor executor = mExecutor;
        if (executor != null) {
            executor.notifyDependence(this, result);
        }
    }

    public int getId() {
        return mId;
    }

    public State getState() {
        return mState;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * The outcome of the current attempt, or the final one; null while an attempt runs.
     */
    public Result<T> getResult() {
        return mResult;
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    public TaskListener<T> getTaskListener() {
        return mListener;
    }

    /**
     * Per-attempt timeout in ms; 0 never times out.
     */
    public int getTimeout() {
        return mTimeout;
    }

    public int getDependenceTimeout() {
        return mDependenceTimeout;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getTaskName() {
        return mTaskName != null ? mTaskName : getClass().getSimpleName();
    }

    public void setTaskName(String taskName) {
        mTaskName = taskName;
    }

    public TaskExecutor getExecutor() {
        return mExecutor;
    }

    void setExecutor(TaskExecutor executor) {
        mExecutor = executor;
    }

    void setTaskStateListener(TaskStateListener listener) {
        mStateListener = listener;
    }

    public enum State {
        INIT,
        PENDING,
        RUNNING,
        STOPPED
    }

    interface TaskStateListener {
        void onTaskStateChanged(Task task, State fromState, State toState);
    }

    /**
     * 任务结果: a result, or an error; data carries anything else a notifier hands on.
     */
    public static class Result<T> {
        public T result;
        public Throwable error;
        public Object data;

        public Result() {
        }

        public Result(T result) {
            this.result = result;
        }

        @Override
        public String toString() {
            return "Result{result=" + result + ", error=" + error + "}";
        }
    }

    /**
     * Setters return the concrete builder; timeouts default to {@link TaskConfig}'s.
     */
    public abstract static class Builder<T extends Task<V>, B extends Builder, V> {
        private int mTimeout = TaskConfig.defaultConfig().getTaskTimeout();
        private int mDependenceTimeout = TaskConfig.defaultConfig().getTaskDependenceTimeout();
        private TaskListener<V> mListener;

        protected Builder() {
        }

        /**
         * Concrete builders return their own task type.
         */
        public abstract Task<V> build();

        @SuppressWarnings("unchecked")
        public B setTimeout(int timeout) {
            mTimeout = timeout;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B setDependenceTimeout(int dependenceTimeout) {
            mDependenceTimeout = dependenceTimeout;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B setListener(TaskListener<V> listener) {
            mListener = listener;
            return (B) this;
        }
    }
}
