package cn.aldevia.sdk.task;

/**
 * 退避重试任务: a failed attempt runs again after a wait that doubles with each retry (1 s, 2 s,
 * 4 s, ... up to 32 s), up to the max retry count (default 3).
 */
public abstract class BackoffRetryTask<T> extends MaxRetryTask<T> {

    protected BackoffRetryTask(Builder builder) {
        super(builder);
    }

    @Override
    protected int onNextRetryInterval(int currentInterval) {
        return currentInterval << Math.min(getCurrentRetryCount(), 5);
    }

    public abstract static class Builder<T extends BackoffRetryTask<V>, B extends Builder, V> extends MaxRetryTask.Builder<T, B, V> {
    }
}
