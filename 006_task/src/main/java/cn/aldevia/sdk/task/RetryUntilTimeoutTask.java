package cn.aldevia.sdk.task;

import java.util.TimerTask;

/**
 * 重试直到总超时的任务: failed attempts run again until the total timeout, counted from the
 * first start, has passed; then the task stops with a TimeoutException. A total timeout of 0
 * retries without end. The retry count has no limit unless the builder sets one.
 */
public abstract class RetryUntilTimeoutTask<T> extends MaxRetryTask<T> {

    private final int mTotalTimeout;
    private volatile long mStartTime;
    private volatile TimerTask mTotalTimer;

    protected RetryUntilTimeoutTask(Builder builder) {
        super(builder);
        mTotalTimeout = builder.mTotalTimeout;
    }

    @Override
    public void onStart(Task<T> task) {
        super.onStart(task);
        mStartTime = System.currentTimeMillis();
        if (mTotalTimeout > 0 && getExecutor() != null) {
            mTotalTimer = new TimerTask() {
                @Override
                public void run() {
                    markTimeout(true);
                }
            };
            getExecutor().getTimerQueue().schedule(mTotalTimer, mTotalTimeout);
        }
    }

    @Override
    public void onStop(Task<T> task, Result<T> result) {
        super.onStop(task, result);
        if (mTotalTimer != null) {
            mTotalTimer.cancel();
        }
    }

    @Override
    public boolean onRetry(Result<T> result) {
        return !isTotalTimeout() && super.onRetry(result);
    }

    public int getTotalTimeout() {
        return mTotalTimeout;
    }

    public boolean isTotalTimeout() {
        return mTotalTimeout > 0 && mStartTime > 0
                && System.currentTimeMillis() - mStartTime >= mTotalTimeout;
    }

    /**
     * Whether the current attempt already has its outcome.
     */
    public boolean resultHasSet() {
        return getResult() != null;
    }

    public abstract static class Builder<T extends RetryUntilTimeoutTask<V>, B extends Builder, V> extends MaxRetryTask.Builder<T, B, V> {
        private int mTotalTimeout = TaskConfig.defaultConfig().getTaskTimeout();

        protected Builder() {
            setMaxRetryCount(Integer.MAX_VALUE);
        }

        @SuppressWarnings("unchecked")
        public B setTotalTimeout(int totalTimeout) {
            mTotalTimeout = totalTimeout;
            return (B) this;
        }
    }
}
