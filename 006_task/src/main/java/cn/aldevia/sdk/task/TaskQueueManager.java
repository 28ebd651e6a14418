package cn.aldevia.sdk.task;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * 类描述:任务队列管理器;
 * Task queue manager
 */
public class TaskQueueManager {

    private static final String TAG = "TaskQueueMananger";

    /**
     * Class initialization builds the instance once, on the first getInstance call, without extra
     * locking.
     */
    private static class LazyHolder {
        private static final TaskQueueManager INSTANCE = new TaskQueueManager(TaskConfig.defaultConfig());
    }

    /**
     * Get the singleton instance of TaskQueueManager
     *
     * @return The singleton instance
     */
    public static TaskQueueManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    private TaskQueueManager(TaskConfig config) {
        this.mTaskConfig = config;
    }

    private final Object mSyncLock = new Object();
    private ConcurrentHashMap<String, TaskQueue> mQueueHashMap = new ConcurrentHashMap<>();
    private TaskConfig mTaskConfig;

    public TaskQueue createTaskQueueWithDefaultConfig() {
        return new TaskQueue(getTaskConfig().getTaskExecutor(), false);
    }

    /**
     * 启动一个队列,在taskMap中注册tag,便于通过tag进行管理
     * Start the specified queue , put the specified tag into the queue manger
     *
     * @param tag   The name used to manage the queue
     * @param queue The instance of TaskQueue to be manged and started
     */
    public void start(String tag, TaskQueue queue) {
        synchronized (mSyncLock) {
            // An earlier queue under the same tag is replaced in the map but is not stopped.
            mQueueHashMap.put(tag, queue);
            queue.start();
        }
    }

    /**
     * 异步停止指定的任务队列
     * Stop the given task queue and it will not remove the queue instance from the queue manager.
     *
     * @param queue The task queue to be stopped
     */
    public void stop(TaskQueue queue) {
        synchronized (mSyncLock) {
            queue.stop(false);
        }
    }

    /**
     * 停止指定的任务队列,当前任务执行完毕后停止
     * Stop the given task queue and it will not remove the queue instance from the queue manager.
     *
     * @param queue             The task queue to be stopped
     * @param waitTermination   If True, the method will block until the task pool is terminated
     */
    public void stop(TaskQueue queue, boolean waitTermination) {
        synchronized (mSyncLock) {
            queue.stop(waitTermination);
        }
    }

    /**
     * 异步停止指定的任务队列
     * Stop the given task queue, and it will not remove the queue instance from the queue manager.
     *
     * @param tag The name of the queue to be stopped
     */
    public void stop(String tag) {
        synchronized (mSyncLock) {
            // Every map writer takes mSyncLock, so the queue found here is still present for the
            // get.
            if (mQueueHashMap.containsKey(tag)) {
                TaskQueue queue = mQueueHashMap.get(tag);
                queue.stop(false);
            }
        }
    }

    /**
     * 停止指定的任务队列,当前任务执行完毕后停止
     * Stop the given task queue, and it will not remove the queue instance from the queue manager.
     *
     * @param tag               The name of the queue to be stopped
     * @param waitTermination   If True, the method will block until the task pool is terminated
     */
    public void stop(String tag, boolean waitTermination) {
        synchronized (mSyncLock) {
            if (mQueueHashMap.containsKey(tag)) {
                TaskQueue queue = mQueueHashMap.get(tag);
                queue.stop(waitTermination);
            }
        }
    }

    /**
     * 异步停止并清除所有任务队列
     * Stop and remove all task queues from queue manager & Clear the cache.
     */
    public void stopAll() {
        stopAll(false);
    }

    /**
     * 停止并清除所有任务队列,当前执行完毕后停止
     * Stop all TaskQueues and clear the cache.
     *
     * @param waitTermination If True, the method will block until the task pool is terminated
     */
    public void stopAll(boolean waitTermination) {
        synchronized (mSyncLock) {
            // Stopped queues are dropped from the map, so later stop(tag) or submitTask calls with
            // their tags do nothing.
            for (TaskQueue queue : mQueueHashMap.values()) {
                queue.stop(waitTermination);
            }
            mQueueHashMap.clear();
        }
    }

    /**
     * 清空所有的任务队列
     * Clean all the waiting tasks in all the task pool
     */
    public void clean() {
        synchronized (mSyncLock) {
            for (TaskQueue queue : mQueueHashMap.values()) {
                // Only waiting tasks are cleared; the queues stay registered.
                queue.clean();
            }
        }
    }

    /**
     * 移除指定的任务队列
     * Remove the queue instance with the given tag
     *
     * @param tag The tag of the queue
     */
    public void remove(String tag) {
        synchronized (mSyncLock) {
            // The removed queue is not stopped; stop it first if it should end.
            mQueueHashMap.remove(tag);
        }
    }

    /**
     * 获取与指定tag相对应的任务队列
     * Get the task queue instance with the specified tag
     *
     * @param tag The tag of the queue
     */
    public TaskQueue getTaskQueue(String tag) {
        // Read without mSyncLock; a null tag makes ConcurrentHashMap throw NullPointerException.
        return mQueueHashMap.get(tag);
    }

    /**
     * 为指定的任务队列提交一个任务
     * Submit a task to the task queue with given tag
     *
     * @param tag The tag of the queue
     */
    public void submitTask(@NotNull String tag, @NotNull Task task) {
        TaskQueue queue = getTaskQueue(tag);
        // A tag with no registered queue drops the task silently.
        if (queue != null) {
            queue.submit(task);
        }
    }

    /**
     * 获取与指定tag相对应的任务队列的状态
     * Get the state of a task queue
     *
     * @param tag The tag of the queue
     */
    public TaskQueue.State getTaskQueueState(String tag) {
        // An empty tag is rejected with NullPointerException as well, not only null.
        if (tag == null || tag.length() == 0) {
            throw new NullPointerException("tag is null");
        }
        if (mQueueHashMap.containsKey(tag)) {
            TaskQueue q = mQueueHashMap.get(tag);
            return q.getState();
        }
        // Null means no queue is registered under this tag.
        return null;
    }

    public TaskConfig getTaskConfig() {
        return mTaskConfig;
    }

    /**
     * 转字符串返回
     */
    public String dump() {
        return this.toString();
    }
}
