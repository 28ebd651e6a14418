/*
 * Runs tasks on a subclass-supplied ExecutorService, keeps each submitted task's Future and
 * one-shot timeout timer, and turns task state changes into start and stop events for the owning
 * queue. The queue calls setQueue first, which builds the service and both maps. submitAndExecute
 * then marks the task PENDING, attaches the state listener, submits it and arms its timeout. When
 * a task goes from RUNNING to STOPPED the listener drops its Future and timer and informs the
 * TaskExecutorListener. A retry cancels the timer and resubmits through the queue without
 * resetting state.
 */
package cn.aldevia.sdk.task;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Tasks请求执行线程池，负责Task阻塞{@link TaskQueue},执行{@link Task},UI层Listener{@link TaskListener}回调线程切换
 */
public abstract class TaskExecutor {
    private static final String TAG = "TaskExector";

    private TaskQueue mQueue;
    private ExecutorService mExecutorService;
    /**
     * Future of each submitted task; entries leave when the task reaches STOPPED, so the key set
     * stands for the live tasks.
     */
    private Map<Task, Future> mTaskMap;
    private Map<Task, TimeoutTask> mTimeoutMap;
    /**
     * A single timer thread is shared by every executor instance and also runs the queue's
     * dependence-wait timers.
     */
    private static Timer sTimeoutTimerQueue = new Timer();
    private TaskExecutorListener mExecutorListener;
    private final Object mLock = new Object();

    public TaskExecutor() {

    }

    /**
     * 创建Task请求分发{@link ExecutorService}线程池,{@link Task} 请求的执行在这里线程池里进行
     * {@link Task#setExecutor(TaskExecutor)}
     * @return 自定义 {@link ExecutorService}
     */
    protected abstract ExecutorService createExecutorService();

    /**
     * Must run before any submission, since submitAndExecute throws NullPointerException while the
     * service is unset. Each call builds a new service and empties both maps.
     */
    public void setQueue(TaskQueue queue) {
        this.mQueue = queue;
        this.mExecutorService = createExecutorService();
        // 如果自定义的ExecutorService返回null,则在提交Task时抛出 NullPointerException
        this.mTaskMap = new ConcurrentHashMap<>();
        this.mTimeoutMap = new ConcurrentHashMap<>();
    }

    void submitAndExecute(Task<?> task, boolean initTask) {
        assertExecutorServiceHasSet();

        if (task == null) {
            TaskLogger.e(TAG, "submit null task");
            return;
        }

        if(initTask){
            TaskLogger.d(TAG, "submit task = [" + task + "]");
        }

        // Submitting, storing the Future and arming the timer happen under one lock, so
        // cancelTask, which reads under the same lock, never sees a submitted task without its
        // Future.
        synchronized (mLock) {
            // Only a first submission resets the state and attaches the listener; a retry keeps
            // the task's current state.
            if(initTask){
                task.setState(Task.State.PENDING);
                task.setTaskStateListener(mTaskStateListener);
            }
            Future<?> future = mExecutorService.submit(task);   // do in task thread
            mTaskMap.put(task, future);
            setupTimerWithTask(task);
        }

    }


    void cancelTask( Task task) {
        if (task == null) {
            return;
        }
        synchronized (mLock) {
            Future<?> future = mTaskMap.get(task);
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    public Collection<Task> getTasksInQueue() {
        return new HashSet<>(mTaskMap.keySet());
    }

    public void terminate(boolean waitTermination) {
        // Tasks are cancelled first, then the service stops taking work. With waitTermination the
        // call blocks until the service's threads finish, and an interrupt ends that wait
        // silently.
        for (Task task : mTaskMap.keySet()) {
            task.cancel();
        }
        mExecutorService.shutdown();
        if (waitTermination) {
            try {
                mExecutorService.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
        }
    }

    public void awaitAllFinish() throws ExecutionException, InterruptedException {
        for (Task task : mTaskMap.keySet()) {
            // Loops per task until it reports STOPPED, re-reading the Future on each pass because
            // a retry stores a new one. CancellationException from a cancelled task is ignored,
            // while other failures surface as ExecutionException.
            while (task.getState() != Task.State.STOPPED) {
                Future<?> future = mTaskMap.get(task);
                if (future != null) {
                    try {
                        future.get();
                    } catch (CancellationException ignore) {
                    }
                }
            }
        }
    }

    public TaskExecutorListener getExecutorListener() {
        return mExecutorListener;
    }

    public void setExecutorListener(TaskExecutorListener executorListener) {
        this.mExecutorListener = executorListener;
    }

    public void notifyDependence(Task task, Task.Result result) {
        if (mExecutorListener != null) {
            mExecutorListener.onDependenceNotify(this, task, result);
        }
    }

    public ExecutorService getExecutorService() {
        return mExecutorService;
    }

    Timer getTimerQueue() {
        return sTimeoutTimerQueue;
    }


    private Task.TaskStateListener mTaskStateListener = new Task.TaskStateListener() {
        @Override
        public void onTaskStateChanged( Task task, Task.State fromState, Task.State toState) {
            TaskLogger.v(TAG, "onTaskStateChanged: task = [" + task + "], fromState = [" + fromState + "], toState = [" + toState + "]");
            // PENDING to RUNNING is reported as started. RUNNING to STOPPED is reported only when
            // the task was still in the map, so a second stop notification for the same task is
            // not forwarded.
            if (fromState == Task.State.PENDING && toState == Task.State.RUNNING) {
                if (mExecutorListener != null) {
                    mExecutorListener.onTaskStarted(TaskExecutor.this, task, task.getResult());
                }
            } else if (fromState == Task.State.RUNNING && toState == Task.State.STOPPED) {
                if (mTaskMap.remove(task) != null) {
                    TimeoutTask timeoutTask = mTimeoutMap.remove(task);
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                    }
                    if (mExecutorListener != null) {
                        mExecutorListener.onTaskStopped(TaskExecutor.this, task, task.getResult());
                    }
                }
            }
        }
    };

    /**
     * Cancels the pending timeout and sends the task back through the queue with initTask false.
     * This means it can be parked again on its dependence tag, and it gets a fresh timer when it
     * reaches the executor.
     */
    void submitRetry(Task task) {
        TimeoutTask timeoutTask = mTimeoutMap.remove(task);
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        if (mQueue != null) {
            mQueue.submitTaskToExecutor(task, false);
        }
    }

    private void setupTimerWithTask(Task task) {
        // A timeout of zero or less means no timer. The 1 ms period has no effect because
        // TimeoutTask cancels itself on its first run. Timer throws IllegalStateException when it
        // or the task is already cancelled, and the map entry is then undone.
        if (task.getTimeout() > 0) {
            TimeoutTask timeoutTask = new TimeoutTask(this, task);
            mTimeoutMap.put(task, timeoutTask);
            try{
                sTimeoutTimerQueue.scheduleAtFixedRate(timeoutTask, task.getTimeout(), 1);
            }catch (IllegalStateException ignore){
                mTimeoutMap.remove(task);
            }
        }
    }

    private void removeTimer(Task task){
        mTimeoutMap.remove(task);
    }

    private void assertExecutorServiceHasSet() {
        if (mExecutorService == null) {
            throw new NullPointerException("ExecutorService has not been initialized");
        }
    }

    private static class TimeoutTask extends TimerTask {
        private final TaskExecutor mTaskExecutor;
        private final Task mTask;

        public TimeoutTask(TaskExecutor taskExecutor, Task task) {
            this.mTaskExecutor = taskExecutor;
            this.mTask = task;
        }

        @Override
        public void run() {
            // Cancelling first makes the fixed-rate schedule fire only once. Only a task still
            // RUNNING is marked as timed out, so a task that stopped in the meantime is left
            // alone.
            cancel();
            if (mTask.getState() == Task.State.RUNNING) {
                TaskLogger.d(TAG, "task timeout: [" + mTask + "]");
                mTaskExecutor.removeTimer(mTask);
                mTask.markTimeout();
            }
        }
    }

    Future getFutureOfTask(Task task){
        return mTaskMap.get(task);
    }

    public TaskQueue getTaskQueue() {
        return mQueue;
    }

    /**
     * Task请求执行情况监听
     */
    interface TaskExecutorListener {
        void onDependenceNotify(TaskExecutor executor, Task src, Task.Result result);

        void onTaskStarted(TaskExecutor executor, Task task, Task.Result result);

        void onTaskStopped(TaskExecutor executor, Task task, Task.Result result);
    }
}
