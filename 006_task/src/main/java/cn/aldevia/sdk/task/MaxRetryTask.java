package cn.aldevia.sdk.task;

/**
 * 最大重试次数任务: a failed attempt runs again, after {@link #onNextRetryInterval(int)} ms, until
 * the retry count reaches the builder's max retry count (default 3; 0 never retries).
 */
public abstract class MaxRetryTask<T> extends Task<T> {

    /**
     * The interval handed to onNextRetryInterval, in ms.
     */
    static final int DEFAULT_RETRY_INTERVAL = 1000;

    private final int mMaxRetryCount;
    private volatile int mRetryCount;

    protected MaxRetryTask(Builder builder) {
        super(builder);
        mMaxRetryCount = builder.mMaxRetryCount;
    }

    /**
     * A result never retries; an error retries while retries remain.
     */
    @Override
    public boolean onRetry(Result<T> result) {
        return result.error != null && mRetryCount < mMaxRetryCount;
    }

    /**
     * Wait before the next retry, in ms; a negative value gives up. The count is that of the
     * retries before this one.
     */
    protected int onNextRetryInterval(int currentInterval) {
        return currentInterval;
    }

    @Override
    int nextRetryInterval() {
        int interval = onNextRetryInterval(DEFAULT_RETRY_INTERVAL);
        if (interval >= 0) {
            mRetryCount++;
        }
        return interval;
    }

    public int getCurrentRetryCount() {
        return mRetryCount;
    }

    public void resetRetryCount() {
        mRetryCount = 0;
    }

    /**
     * Ends a pending retry wait, so the retry runs now.
     */
    protected void cancelWaiting() {
        if (isWaitingRetry()) {
            retryNow();
        }
    }

    public void cancelRetryWaiting() {
        cancelWaiting();
    }

    public abstract static class Builder<T extends MaxRetryTask<V>, B extends Builder, V> extends Task.Builder<T, B, V> {
        private int mMaxRetryCount = 3;

        @SuppressWarnings("unchecked")
        public B setMaxRetryCount(int maxRetryCount) {
            mMaxRetryCount = maxRetryCount;
            return (B) this;
        }
    }
}
