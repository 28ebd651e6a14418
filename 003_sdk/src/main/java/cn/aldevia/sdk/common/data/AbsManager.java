/*
 * Base for keyed registries held in a ConcurrentHashMap: put, removeByKey, removeAllByValue and
 * clear change the map and then tell the single optional listener, while the filter and traversal
 * methods walk the map's weakly consistent views and return new lists. A subclass decides through
 * isValidValue which values put accepts. Listener calls run on the thread that made the change,
 * after the map already reflects it.
 */
package cn.aldevia.sdk.common.data;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A thread-safe map of managed values, with filters, traversals and a change listener. Null keys
 * and values are not stored.
 */
public abstract class AbsManager<K, V> {
    /**
     * ConcurrentHashMap rejects null keys and values, which is why every entry point screens nulls
     * before touching it.
     */
    private final Map<K, V> map = new ConcurrentHashMap<>();
    /**
     * Each method reads this into a local before use, so clearing it from another thread between
     * the null check and the call cannot cause a NullPointerException.
     */
    private volatile OnDataChangedListener<K, V> listener;

    /**
     * Only valid values are stored; a subclass narrows what is valid.
     */
    protected boolean isValidValue(V value) {
        return true;
    }

    public void setOnDataChangedListener(@Nullable OnDataChangedListener<K, V> listener) {
        this.listener = listener;
    }

    @Nullable
    public V get(K key) {
        // A null key is answered here because the map would throw on it.
        return key == null ? null : map.get(key);
    }

    public boolean containsKey(K key) {
        return key != null && map.containsKey(key);
    }

    public int size() {
        return map.size();
    }

    /**
     * Returns the value the key held before, or null. An invalid value is not stored.
     */
    @Nullable
    public V put(K key, V value) {
        if (key == null || value == null || !isValidValue(value)) {
            return null;
        }
        V old = map.put(key, value);
        OnDataChangedListener<K, V> l = listener;
        if (l != null) {
            // onDataAdd for a new key, onDataChanged when the key already held a value, even one
            // equal to the new value.
            if (old == null) {
                l.onDataAdd(key, value);
            } else {
                l.onDataChanged(key, value);
            }
        }
        return old;
    }

    @Nullable
    public V removeByKey(K key) {
        V old = key == null ? null : map.remove(key);
        OnDataChangedListener<K, V> l = listener;
        // Nothing is reported when the key was absent.
        if (old != null && l != null) {
            l.onDataRemove(key, old);
        }
        return old;
    }

    /**
     * Removes every entry holding the value and returns them.
     */
    @NotNull
    public Collection<Map.Entry<K, V>> removeAllByValue(V value) {
        List<Map.Entry<K, V>> removed = new ArrayList<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // remove(key, value) only removes the entry while it still holds that value, so an
            // entry changed by another thread after it was seen is left in place. A null value
            // never matches, so nothing is removed then.
            if (entry.getValue().equals(value) && map.remove(entry.getKey(), entry.getValue())) {
                // A copied entry keeps the removed key and value fixed in the result and in the
                // batch notice.
                removed.add(new AbstractMap.SimpleImmutableEntry<>(entry));
            }
        }
        notifyBatchRemove(removed);
        return removed;
    }

    public void clear() {
        List<Map.Entry<K, V>> removed = new ArrayList<>();
        // Entries are removed one by one, not through map.clear, so that each removed pair can be
        // reported; keys added while the loop runs may or may not be removed.
        for (K key : map.keySet()) {
            V old = map.remove(key);
            if (old != null) {
                removed.add(new AbstractMap.SimpleImmutableEntry<>(key, old));
            }
        }
        notifyBatchRemove(removed);
    }

    /**
     * A copy of the values.
     */
    @NotNull
    public Collection<V> getValues() {
        return new ArrayList<>(map.values());
    }

    @NotNull
    public Collection<V> filterValues(@NotNull Filterable<V> filter) {
        List<V> values = new ArrayList<>();
        // Iterates the live view, so values added or removed during filtering may or may not be
        // seen.
        for (V value : map.values()) {
            if (filter.isMatch(value)) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * The keys whose values match.
     */
    @NotNull
    public Collection<K> filterKeysByValue(@NotNull Filterable<V> filter) {
        List<K> keys = new ArrayList<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (filter.isMatch(entry.getValue())) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    @Nullable
    public K filterFirstKeyByValue(@NotNull Filterable<V> filter) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (filter.isMatch(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Nullable
    public V filterFirstValueByValue(@NotNull Filterable<V> filter) {
        for (V value : map.values()) {
            if (filter.isMatch(value)) {
                return value;
            }
        }
        return null;
    }

    public void traverseAllMap(@NotNull TraversalAction<K, V> action) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // A true result from the action stops the walk at that entry.
            if (action.doAction(entry.getKey(), entry.getValue())) {
                return;
            }
        }
    }

    /**
     * The action may remove the entry through the iterator; such a removal is not reported to
     * the listener.
     */
    public void traverseIteratorAllMap(@NotNull TraversalIteratorAction<K, V> action) {
        Iterator<Map.Entry<K, V>> entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<K, V> entry = entries.next();
            if (action.doAction(entries, entry.getKey(), entry.getValue())) {
                return;
            }
        }
    }

    private void notifyBatchRemove(List<Map.Entry<K, V>> removed) {
        OnDataChangedListener<K, V> l = listener;
        // One batch call per removal sweep, carrying a read-only list; a sweep that removed
        // nothing reports nothing.
        if (l != null && !removed.isEmpty()) {
            l.onDataBatchRemove(Collections.unmodifiableList(removed));
        }
    }
}
