package cn.aldevia.sdk.task.exector;

/**
 * 类描述:优先执行的类型;
 * 这里只声明了高中低三种类型，具体的可依据需求自行添加;
 */
public interface PriorityProvider {
    // The low priority
    int PRIORITY_LOW = 0;
    // The normal priority
    int PRIORITY_NORMAL = 1;
    // The high priority
    int PRIORITY_HIGH = 2;

    /**
     * PriorityTaskExecutor takes higher values first; tasks without this interface get 0.
     */
    int getPriority();
}
