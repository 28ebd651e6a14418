/*
 * Holds process-wide defaults for tasks (the executor, the run timeout and the dependence-wait
 * timeout) plus shared generators for random numbers and cyclic message ids. One instance is
 * reached through getInstance or defaultConfig, and the setters change what later calls to the
 * getters return.
 */
package cn.aldevia.sdk.task;

import cn.aldevia.sdk.task.exector.ThreadPerTaskExecutor;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task的全局配置信息
 */
public class TaskConfig {

	public static final int DEFAULT_TASK_TIMEOUT = 15 * 1000;
	public static final int DEFAULT_TASK_DEPENDENCE_TIMEOUT = 15 * 1000;
	public static final int MAX_MESSAGE_ID = 0xFFFF;

	private Random mRandom = new Random();
	private AtomicInteger  mAtomicInteger = new AtomicInteger(1);

	/**
	 * Task默认的执行器
	 */
	private TaskExecutor mTaskExecutor = new ThreadPerTaskExecutor();
	/**
	 * Task默认超时时间，单位ms;=0则永远不超时
	 * {@link #DEFAULT_TASK_TIMEOUT}
	 */
	private int mTaskTimeout = DEFAULT_TASK_TIMEOUT;
	/**
	 * Task默认的加入阻塞队列时间，单位ms
	 * @see #DEFAULT_TASK_DEPENDENCE_TIMEOUT
	 */
	private int mTaskDependenceTimeout = DEFAULT_TASK_DEPENDENCE_TIMEOUT;

	/**
	 * Initialization-on-demand holder: the JVM creates INSTANCE once, on the first getInstance
	 * call, without explicit locking.
	 */
	private static class LazyHolder {
		private static final TaskConfig INSTANCE = new TaskConfig();
	}

	public static TaskConfig getInstance() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * 获取默认的Task配置
	 * @return 默认配置
	 */
	public static TaskConfig defaultConfig() {
		return getInstance();
	}

	public TaskExecutor getTaskExecutor() {
		return mTaskExecutor;
	}

	public int getTaskTimeout() {
		return mTaskTimeout;
	}

	public int getTaskDependenceTimeout() {
		return mTaskDependenceTimeout;
	}


	/**
	 * Returns a value in [0, range); Random.nextInt throws IllegalArgumentException when range is
	 * zero or negative.
	 */
	public int getRandomInteger(int range) {
		return mRandom.nextInt(range);
	}

	public int getMessageId() {
		// The check and the update must happen as one step, so the counter is also used as the
		// monitor. Ids cycle through 1..MAX_MESSAGE_ID: at 65534 the call returns 65534 and leaves
		// 65535, and the next call returns 65535 and resets the counter to 1.
		synchronized (mAtomicInteger) {
			if (mAtomicInteger.get() == MAX_MESSAGE_ID) {
				return mAtomicInteger.getAndSet(1);
			} else {
				return mAtomicInteger.getAndIncrement();
			}
		}
	}

	/**
	 * 设置单个Task请求默认超时时间
	 * @see Task#markTimeout()
	 * @param taskTimeout 毫秒为单位 ms
	 */
	public void setTaskTimeout(int taskTimeout) {
		this.mTaskTimeout = taskTimeout;
	}

	/**
	 * 设置默认阻塞时间{@link Task#getDependenceTimeout()}时间内默认进入阻塞Task的超时时间
	 * @see Task#setDependenceTimeout(int)
	 * @param taskDependenceTimeout
	 */
	public void setTaskDependenceTimeout(int taskDependenceTimeout) {
		this.mTaskDependenceTimeout = taskDependenceTimeout;
	}

	/**
	 * 设置默认Task请求执行线程池
	 * @see Task#setExecutor(TaskExecutor)
	 * @param taskExecutor
	 */
	public void setTaskExecutor(TaskExecutor taskExecutor) {
		mTaskExecutor = taskExecutor;
	}
}
