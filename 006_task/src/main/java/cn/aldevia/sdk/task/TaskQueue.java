/*
 * Holds submitted tasks, hands them to a TaskExecutor once the queue is started, and parks tasks
 * that name a dependence tag until a task carrying that tag starts, stops or sends a notification.
 * The constructor binds itself to the executor and listens for its events. onTaskStopped removes
 * the stopped task from the queue and from every waiting list. Dependence resolution runs only on
 * a single message thread, in the order the events were queued. A parked task resumes when its
 * handler for the event returns true, fails with DependenceTimeoutException after its dependence
 * timeout, or is cancelled by stop or clean.
 */
package cn.aldevia.sdk.task;

import cn.aldevia.sdk.task.exception.DependenceTimeoutException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Task队列。
 * @see #start()
 * @see #stop(boolean)
 */
public class TaskQueue {

    private static final String TAG = "TaskQueue";

    private volatile State mState = State.STOPPED;
    private final Object mQueueLock = new Object();
    private TaskExecutor mTaskExecutor;
    private Queue<Task> mQueue;
    /**
     * Parked tasks keyed by the dependence tag they wait for; the list for a tag is created when
     * its first waiter arrives.
     */
    private Map<String, List<Task>> mDependenceTagMap;
    /**
     * Single thread that runs dependence resolution, keeping it off executor threads and in the
     * order events arrive.
     */
    private ExecutorService mMsgExecutor;
    private Object mDependenceLock;


    /**
     * 构造Task队列，以{@link #start()} state = {@link State#STARTED}状态开始
     * @param taskExecutor Task请求执行线程池
     */
    public TaskQueue(TaskExecutor taskExecutor) {
        this(taskExecutor, true);
    }


    /**
     * 构造Task队列
     * @see #start()
     * @see #stop(boolean)
     * @param taskExecutor Task请求执行线程池
     * @param startImmediately  是否立即开始
     * @throws NullPointerException if {@code taskExecutor} is null
     */
    public TaskQueue(TaskExecutor taskExecutor, boolean startImmediately) {
        mQueue = new ConcurrentLinkedQueue<>();
        mDependenceTagMap = new ConcurrentHashMap<>();
        mMsgExecutor = Executors.newSingleThreadExecutor();
        mDependenceLock = new Object();

        if (taskExecutor == null) {
            throw new NullPointerException("TaskExecutor cannot be null");
        }
        // The executor is bound before start() so that its service and the listener exist when
        // pending tasks are submitted.
        mTaskExecutor = taskExecutor;
        mTaskExecutor.setQueue(this);
        mTaskExecutor.setExecutorListener(mExecutorListener);

        if (startImmediately) {
            start();
        }
    }

    /**
     *
     * 加入到 TaskQueue队列中，队列已开始时立即执行Task请求
     * @param task Task对象
     * @throws NullPointerException if {@code task == null}
     */
    public void submit( Task task) {

        synchronized (mQueueLock) {

            // While the queue is started the task must be new (INIT) and is submitted at once.
            // While it is stopped the task is only queued, and start() submits it later through
            // startPendingTask.
            if (mState == State.STARTED) {

                if( task.getState() != Task.State.INIT) {
                    TaskLogger.e(TAG, task.getTaskName()+" task not in INT state and submit task for execute fail,usually cause by task wasn't a new one");
                    throw new IllegalStateException("task not in INIT state: " + task.toString());
                }

                // The task joins the queue and gets its executor before submission, so a task that
                // finishes quickly is found and removed by the stop event.
                mQueue.add(task);
                task.setExecutor(mTaskExecutor);
                task.onAddedToQueue();
                submitTaskToExecutor(task, true);
            } else {
                mQueue.add(task);
                task.setExecutor(mTaskExecutor);
                task.onAddedToQueue();
            }
        }
    }

    /**
     * Task请求取消，{@link #submit(Task)} 后调用
     * @see #submit(Task)
     * @see Task#cancel()
     * @param task Task对象
     */
    public void cancelTask(Task task) {
       mTaskExecutor.cancelTask(task);
    }

    /**
     *  队列头，检索，但是不删除队列，如果队列为空返回 null
     * @return Task或者null
     */
    public Task peek(){
        return mQueue.peek();
    }

    /**
     * 返回此队列中的元素数目
     * @return 统计值
     */
    public int size(){
        return mQueue.size();
    }

    /**
     * 如果此队列包含指定的元素，则返回 true。更正式地讲，当且仅当此队列包含至少一个满足 o.equals(e) 的元素 e时，返回 true。
     * @param task Task请求
     * @return 检索结果
     */
    public boolean contains(Task task){
        return mQueue.contains(task);
    }

    /**
     * 等待执行的Task请求的统计值
     * @return 统计值
     */
    public int getPendingTaskCount() {
        int count = 0;
        synchronized (mQueueLock) {
            // Counts the executor's submitted tasks that are PENDING, read from a copy of its task
            // set; parked tasks are counted separately by getWaitingDependenceTaskCount.
            for (Task task : mTaskExecutor.getTasksInQueue()) {
                count += task.getState() == Task.State.PENDING ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * 阻塞队列里面的Task请求的统计值
     * @return 统计值
     */
    public int getWaitingDependenceTaskCount() {
        int count = 0;
        synchronized (mQueueLock) {
            for (List<Task> tasks : mDependenceTagMap.values()) {
                count += tasks.size();
            }
        }
        return count;
    }

    /**
     * 执行中的Task请求的统计值
     * @return 统计值
     */
    public int getRunningTaskCount() {
        int count = 0;
        synchronized (mQueueLock) {
            for (Task task : mTaskExecutor.getTasksInQueue()) {
                count += task.getState() == Task.State.RUNNING ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * 队列请求数统计
     * @return 队列总请求数 {@link #getPendingTaskCount()} {@link #getRunningTaskCount()}  {@link #getWaitingDependenceTaskCount()}的和
     */
    public int getTaskCount() {
        // Each part takes the lock separately, so the sum is not read at one single instant.
        return getPendingTaskCount() + getRunningTaskCount() + getWaitingDependenceTaskCount();
    }

    /**
     * 等待队列{@code TaskQueue}里面的请求执{@link Task}行完毕
     * @throws ExecutionException 执行拦截异常,异常类型拦截
     * @throws InterruptedException 请求中断异常
     */
    public void awaitAllFinish() throws ExecutionException, InterruptedException {
        mTaskExecutor.awaitAllFinish();
    }

    /**
     *  开始Task队列执行，{@code TaskQueue} state 状态改变为 {@code TaskQueue.State#STARTED}
     *
     */
    public void start() {
        synchronized (mQueueLock) {
            // Only a STOPPED queue starts, and a second start returns without resubmitting
            // anything. The pending loop runs outside the lock.
            if (mState != State.STOPPED) {
                return;
            }
            mState = State.STARTED;
        }
        startPendingTask();
    }

    /**
     * 停止Task队列执行，{@code TaskQueue} state 状态改变为 {@code TaskQueue.State#STOPPED}
     *
     * @param waitTermination, 如果是 true，这个方法会一直等到里面的所有Task请求，全部执行完毕，
     */
    public void stop(boolean waitTermination) {
        synchronized (mQueueLock) {
            // A queue that was not started only drops its queued tasks. A started one also cancels
            // every parked task, clears both collections and terminates the executor, blocking for
            // it when waitTermination is true.
            if (mState != State.STARTED) {
                mQueue.clear();
                mState = State.STOPPED;
                return;
            }
            mState = State.STOPPED;
        }
        for (List<Task> taskList : mDependenceTagMap.values()) {
            for (Task task : taskList) {
                task.cancel();
            }
        }
        mDependenceTagMap.clear();
        mQueue.clear();
        mTaskExecutor.terminate(waitTermination);
    }

    /**
     * 清理队列中的请求
     * 适用于连接失效queue 等待队列的清空，等待重新连接后重新请求
     *
     */
    public void clean() {
        // Unlike stop, this leaves the state and the executor as they are. Parked tasks, and
        // queued tasks not yet cancelled, are cancelled, then both collections are emptied.
        for (List<Task> taskList : mDependenceTagMap.values()) {
            for (Task task : taskList) {
                task.cancel();
            }
        }
        mDependenceTagMap.clear();
        if (mQueue.size() > 0) {
            for (Task task : mQueue) {
                if (task != null && !task.isCanceled()) {
                    task.cancel();
                }
            }
        }
        mQueue.clear();
    }

    void submitTaskToExecutor( Task task, boolean initTask) {
        // A task with a dependence tag is parked instead of executed; it reaches the executor
        // later through resolveDependenceTask.
        if (!enqueueDependenceTask(task)) {
            mTaskExecutor.submitAndExecute(task, initTask);
        }
    }

    private boolean enqueueDependenceTask( Task task) {
        String notifier = task.provideDependenceTag();
        if (!isEmpty(notifier)) {
            synchronized (mDependenceLock) {
                // The tag is read again inside the lock, while the key captured earlier is used
                // for lookup. A task whose tag became empty in the meantime is executed instead of
                // parked.
                if (!isEmpty(task.provideDependenceTag())) {
                    List<Task> tasks = mDependenceTagMap.get(notifier);
                    if (isEmpty(tasks)) {
                        tasks = new ArrayList<>();
                        mDependenceTagMap.put(notifier, tasks);
                    }
                    tasks.add(task);
                    TaskLogger.d(TAG, "add task " + task + "[" + task.getId() + "]" + " to dependence queue with timeout:" + task.getDependenceTimeout()
                            + " waiting for " + notifier);
                    // The timer fires once, after the dependence timeout. If the task is still in
                    // its tag's list it is removed there, an emptied list drops the tag, and the
                    // task fails with DependenceTimeoutException outside the lock. For example,
                    // with the default 15000 ms, a task whose tag no event resolves within 15 s
                    // fails at that point, while a task already resumed is no longer listed and is
                    // untouched.
                    if (task.getDependenceTimeout() > 0) {
                        mTaskExecutor.getTimerQueue().scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                cancel();
                                boolean timedOut = false;
                                synchronized (mDependenceLock) {
                                    List<Task> tasks = mDependenceTagMap.get(notifier);
                                    if (!isEmpty(tasks) && tasks.remove(task)) {
                                        timedOut = true;
                                        if (tasks.size() == 0) {
                                            TaskLogger.d(TAG, "dependence timeout:" + notifier);
                                            mDependenceTagMap.remove(notifier);
                                        }
                                    }
                                }
                                if (timedOut) {
                                    task.setError(new DependenceTimeoutException(task));
                                }
                            }
                        }, task.getDependenceTimeout(), 1);
                    } else {
                        // With a zero or negative dependence timeout nothing limits the wait, and
                        // the task stays parked until it is resolved or until stop or clean runs.
                        TaskLogger.w(TAG, "task=" + task.getClass() + " provided dependence tag but zero dependence timeout=" + task.getDependenceTimeout());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void startPendingTask() {
        if (mState == State.STARTED) {
            // Submits every queued task that is still INIT and not cancelled, in queue order;
            // dependence-tagged ones are parked by submitTaskToExecutor.
            for( Task task : mQueue) {
                if (task.getState() == Task.State.INIT && !task.isCanceled()) {
                    submitTaskToExecutor(task, true);
                }
            }
        }
    }

    private TaskExecutor.TaskExecutorListener mExecutorListener = new TaskExecutor.TaskExecutorListener() {
        @Override
        public void onDependenceNotify(TaskExecutor executor, final Task task, final Task.Result result) {
            mMsgExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    resolveDependenceTask(task, result, DependenceResolveType.NOTIFY);
                }
            });
        }

        @Override
        public void onTaskStarted(TaskExecutor executor, final Task task, final Task.Result result) {
            mMsgExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    resolveDependenceTask(task, result, DependenceResolveType.STARTED);
                }
            });
        }

        @Override
        public void onTaskStopped(TaskExecutor executor, final Task task, final Task.Result result) {
            // Runs on the thread that reports the stop, so the task leaves the queue and every
            // waiting list before resolution for its tag is queued.
            mQueue.remove(task);

            synchronized (mDependenceLock) {
                for (List<Task> tasks : mDependenceTagMap.values()) {
                    tasks.remove(task);
                }
            }

            mMsgExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    resolveDependenceTask(task, result, DependenceResolveType.STOPPED);
                }
            });
        }
    };

    private void resolveDependenceTask( Task srcTask, Task.Result result, DependenceResolveType type) {
        // The source task's own tag is matched against the waiters' dependence tags; a source
        // without a tag resolves nothing.
        String tag = srcTask.getTag();
        if (isEmpty(tag)) {
            return;
        }

        synchronized (mDependenceLock) {
            if (mDependenceTagMap.keySet().contains(tag)) {
                // The list is taken out of the map while it is walked and is put back only if
                // waiters remain. All of this happens under mDependenceLock, so timeout timers and
                // parking see a consistent map. A copy is iterated because matched and stopped
                // tasks are removed from the original.
                List<Task> tasks = mDependenceTagMap.remove(tag);
                TaskLogger.d(TAG, "resolving tag[" + tag + "]" + " with dependence list size:" + (tasks == null ? 0 : tasks.size()) + " in dependence callback:" + type);
                if (isEmpty(tasks)) {
                    return;
                }
                List<Task> tmpTasks = new ArrayList<>(tasks);
                for (Task<?> task : tmpTasks) {
                    // A task cancelled while it waited leaves the list and is not submitted.
                    if (task.getState() == Task.State.STOPPED) {
                        tasks.remove(task);
                        continue;
                    }
                    // Only the handler for this event type is asked. A true result resumes the
                    // task by submitting it straight to the executor as a new task, which bypasses
                    // parking. Example: waiters A and B wait on tag T and T starts; A's
                    // handleDependenceTaskStarted returns true and B's returns false, so A runs
                    // and B stays listed under T for T's stop or notify event.
                    if ((type == DependenceResolveType.STARTED && task.handleDependenceTaskStarted(tag, result))
                            || (type == DependenceResolveType.STOPPED && task.handleDependenceTaskStopped(tag, result))
                            || (type == DependenceResolveType.NOTIFY && task.handleDependenceTaskNotify(tag, result))) {
                        TaskLogger.d(TAG, "resolve dependence success: " + task + " in dependence callback:" + type);
                        tasks.remove(task);
                        mTaskExecutor.submitAndExecute(task, true);
                    }
                }
                if (!isEmpty(tasks)) {
                    mDependenceTagMap.put(tag, tasks);
                }
            }
        }
    }

    /**
     * Null and empty collections, like null and empty strings below, are treated alike.
     */
    private boolean isEmpty( Collection collection) {
        return collection == null || collection.size() == 0;
    }

    private boolean isEmpty( String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 返回队列当前状态{@link State#STARTED} 或 {@link State#STOPPED}
     * @return 队列状态
     */
    public State getState() {
        return mState;
    }

    /**
     * STOPPED is the initial state; submit executes tasks only while the queue is STARTED.
     */
    public enum State {
        STARTED,
        STOPPED,
    }

    /**
     * Which executor event triggered a resolution, and so which of the waiter's handlers is asked.
     */
    private enum DependenceResolveType {
        STARTED,
        STOPPED,
        NOTIFY
    }

}
