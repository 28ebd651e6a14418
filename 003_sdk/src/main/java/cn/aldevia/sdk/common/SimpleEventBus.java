/*
 * Process-wide publish and subscribe keyed by event name, held in one eagerly created singleton. A
 * concurrent map links each name to a copy-on-write set of listeners, so subscribe, unsubscribe
 * and post can run on different threads without locks. Each listener receives the name and an
 * untyped data object, which it must cast to whatever the poster sent.
 */
package cn.aldevia.sdk.common;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Named events for the whole process. post calls each listener of the name on the posting
 * thread, in the order they subscribed.
 */
public final class SimpleEventBus {
    private static final SimpleEventBus INSTANCE = new SimpleEventBus();

    /**
     * A name's set is created on its first subscribe and is never removed, even after its last
     * listener leaves. Because ConcurrentHashMap rejects null keys, a null name throws
     * NullPointerException.
     */
    private final Map<String, Set<EventListener>> listeners = new ConcurrentHashMap<>();

    public interface EventListener {
        void onEvent(String event, Object data);
    }

    public static SimpleEventBus getInstance() {
        return INSTANCE;
    }

    private SimpleEventBus() {
    }

    public void subscribeEvent(String event, EventListener listener) {
        // putIfAbsent followed by get makes two threads that subscribe to a new name share one
        // set, instead of one overwriting the other's. A listener already in the set is not added
        // twice.
        listeners.putIfAbsent(event, new CopyOnWriteArraySet<EventListener>());
        listeners.get(event).add(listener);
    }

    public void unsubscribeEvent(String event, EventListener listener) {
        // An unknown name, or a listener that never subscribed, changes nothing.
        Set<EventListener> set = listeners.get(event);
        if (set != null) {
            set.remove(listener);
        }
    }

    public void post(String event, Object data) {
        Set<EventListener> set = listeners.get(event);
        if (set != null) {
            // The loop walks a snapshot, so listeners added or removed during a post do not affect
            // this delivery. An exception from a listener reaches the poster and skips the
            // listeners after it.
            for (EventListener listener : set) {
                listener.onEvent(event, data);
            }
        }
    }
}
