/*
 * Carries one operation request from a caller to the handler: a device, a task listener, a single
 * object, keyed params, an int tag and an execute flag. Spent instances are kept in a static pool
 * to cut allocation. obtain() pops a pooled instance or allocates a new one, the fluent setters
 * fill it, the handler reads it through the getters, and recycle() clears it and pushes it back.
 * Pool changes run under POOL_LOCK, but no lock guards the instance fields themselves.
 */
package cn.aldevia.sdk.core.bridge;

import cn.aldevia.sdk.common.JsonBuilder;
import org.json.JSONArray;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.task.TaskListener;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * 基本操作的封装，用于进行操作请求的传递
 */
public class OperationRequest {
    /**
     * Caps the number of idle pooled instances; a recycle() beyond 50 leaves the object for the
     * garbage collector.
     */
    private static final int MAX_POOL_SIZE = 50;
    private static final Object POOL_LOCK = new Object();
    /**
     * Head of a singly linked free list threaded through nextInPool, so the pool needs no separate
     * collection; poolSize tracks the list's length.
     */
    private static OperationRequest poolHead;
    private static int poolSize = 0;

    public static OperationRequest obtain() {
        synchronized (POOL_LOCK) {
            // Pops the head: with a pool of A then B, obtain() returns A, leaves B as the head and
            // decrements poolSize.
            if (poolHead != null) {
                OperationRequest request = poolHead;
                poolHead = request.nextInPool;
                request.nextInPool = null;
                request.isRequestRecycle = true;
                poolSize--;
                return request;
            }
        }
        return new OperationRequest();
    }

    private OperationRequest() {
    }

    public void recycle() {
        if (isRequestRecycle) return;   //已经回收，不能进行回收操作，避免当心回收前后引用一致，导致错误问题
        isRequestNotExecute = false;
        device = null;
        taskListener = null;
        singleObject = null;
        isRequestRecycle = true;
        // The map is cleared rather than dropped, so a reused request keeps its HashMap.
        if (params != null) {
            params.clear();
        }
        synchronized (POOL_LOCK) {
            if (poolSize < MAX_POOL_SIZE) {
                // Pushes this instance onto the head of the free list, the reverse of the pop in
                // obtain().
                nextInPool = poolHead;
                poolHead = this;
                poolSize++;
            }
        }
    }

    private boolean isRequestRecycle;       //是否已经被回收
    private OperationRequest nextInPool;    //下一个消息对象

    private XLinkCoreDevice device;     //当前操作所绑定的XLinkDevice对象
    /**
     * Public and settable directly; when true, XLinkOperationHandlerAdapter does not submit the
     * response's task even if one was produced.
     */
    public boolean isRequestNotExecute;     //是否不进行当前的下一次处理到Task执行中

    private TaskListener taskListener;

    /**
     * Holds any single value; getSingleObject casts it to the caller's type, and toString expands
     * it when it is a collection or an array.
     */
    private Object singleObject;

    //参数集合设置处理
    private Map<String, Object> params;

    /**
     * 设置XLinkCoreDevice
     * @param device 待设置的XLinkCoreDevice
     * @return 返回当前的Request对象
     */
    public OperationRequest setXLinkCoreDevice(@NotNull XLinkCoreDevice device) {
        this.device = device;
        return this;
    }

    /**
     * 设置TaskListener对象，如果是子类，则需要进行对应类型的重新转换
     * @param taskListener 待设置的TaskListener对象
     * @return 返回当前的Request对象
     */
    public OperationRequest setTaskListener(@NotNull TaskListener taskListener) {
        this.taskListener = taskListener;
        return this;
    }

    /**
     * 设置SingleObject单一元素对象
     * @param object 待设置的SingleObject
     * @return 返回当前的Request对象
     */
    public OperationRequest setSingleObject(Object object) {
        this.singleObject = object;
        return this;
    }

    /**
     * 设置参数集合的参数项
     * @param key 属性名
     * @param value 属性值
     * @return 返回当前的Request对象
     */
    public OperationRequest putParam(@NotNull String key, Object value) {
        // The map is created on the first putParam call, so a request without params never
        // allocates one; putting a repeated key overwrites the earlier value.
        if (params == null) params = new HashMap<>();
        params.put(key, value);
        return this;
    }

    /**
     * 设置是否Request不进行执行
     * @param requestNotExecute 是否不进行执行
     * @return 返回当前的Request对象
     */
    public OperationRequest setRequestNotExecute(boolean requestNotExecute) {
        isRequestNotExecute = requestNotExecute;
        return this;
    }

    /**
     * 设置是否请求后直接回收
     * @param isRequestRecycle 是否请求后直接回收
     * @return 返回当前的Request对象
     */
    public OperationRequest setRequestRecycle(boolean isRequestRecycle) {
        // Writes the flag that recycle() checks; while it is true, recycle() returns at once
        // without clearing or pooling.
        this.isRequestRecycle = isRequestRecycle;
        return this;
    }

    /**
     * 设置一个自定义Int未来用于，请求结果的特定标识，方便进行处理
     */
    public int arg;
    public OperationRequest setArg(int arg) {
        this.arg = arg;
        return this;
    }

    /**
     * 获取XLinkCoreDevice
     * @return 返回XLinkCoreDevice
     */
    @NotNull
    public XLinkCoreDevice getXLinkCoreDevice() {
        return device;
    }

    /**
     * 获取TaskListener
     * @return 返回TaskListener
     */
    public TaskListener getTaskListener() {
        return taskListener;
    }

    /**
     * 获取SingleTypeTaskListener监听器
     * @param clazz 操作结果的类型ResultType
     * @param <R> 操作结果的类型ResultType泛型
     * @return 返回对应结果类型的操作结果监听器
     */
    @SuppressWarnings("unchecked")
    public <R> TaskListener<R> getSingleTypeTaskListener(Class<R> clazz) {
        // clazz is never read and only fixes R for the caller. The raw listener is returned
        // through an unchecked conversion, so a wrong type shows up only when the listener is
        // used.
        return getTaskListener();
    }

    /**
     * 获取ListTypeTaskListener监听器
     * @param clazz 操作结果的类型ResultType
     * @param <LR> 操作结果的类型ResultType泛型
     * @return 返回对应结果类型的操作结果监听器
     */
    @SuppressWarnings("unchecked")
    public <LR> TaskListener<List<LR>> getListTypeTaskListener(Class<LR> clazz) {
        return getTaskListener();
    }

    /**
     * 获取SingleObject对象
     * @param <T> SingleObject单一元素对象泛型
     * @return 返回SingleObject单一元素对象泛型
     */
    public <T> T getSingleObject() {
        // This is an unchecked cast, so a type mismatch surfaces as a ClassCastException where the
        // caller assigns the result, not here.
        return (T) singleObject;
    }

    /**
     * 获取属性参数
     * @param key 属性项字段
     * @param <V> 返回对应的类型
     * @return 返回属性值
     */
    public <V> V getParam(@NotNull String key) {
        // Returns null when no param was ever put or the key is absent, which looks the same as a
        // stored null value.
        return params == null ? null : (V) params.get(key);
    }

    /**
     * 对于请求进行描述识别
     * @return 返回消息对象的描述
     */
    @Override
    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        if (device != null) {
            jsonBuilder.put("device", device.getDeviceTag());
        }
        if (taskListener != null) {
            jsonBuilder.put("listener", taskListener.getClass().getSimpleName());
        }
        jsonBuilder.put("isRequestNotExecute", isRequestNotExecute)
                .put("isRequestRecycle", isRequestRecycle)
                .put("params", params);
        if (singleObject != null) {
            // Collections and arrays are written element by element as strings; for example, an
            // int array {1, 2} becomes ["1","2"] under "object".
            if (singleObject instanceof Collection) {
                Collection objList = (Collection) singleObject;
                JSONArray jsonArray = new JSONArray();
                for (Object obj : objList) {
                    jsonArray.put(String.valueOf(obj));
                }
                jsonBuilder.put("object", jsonArray);
            } else if (singleObject.getClass().isArray()) {
                JSONArray jsonArray = new JSONArray();
                final int length = Array.getLength(singleObject);
                for (int i = 0; i < length; i++) {
                    jsonArray.put(String.valueOf(Array.get(singleObject, i)));
                }
                jsonBuilder.put("object", jsonArray);
            } else {
                jsonBuilder.put("object", String.valueOf(singleObject));
            }

        }
        return jsonBuilder.toString();
    }

    /**
     * Key names used with putParam and getParam.
     */
    public static final String KEY_TICKET = "KEY_TICKET";
    public static final String KEY_PINCODE = "KEY_PINCODE";

}
