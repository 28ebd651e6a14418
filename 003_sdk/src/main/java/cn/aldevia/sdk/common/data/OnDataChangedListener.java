/*
 * Callbacks AbsManager invokes on the thread that made the change, once the map already holds the
 * new state.
 */
package cn.aldevia.sdk.common.data;

import java.util.Collection;
import java.util.Map;

/**
 * Hears the changes of an AbsManager's map.
 */
public interface OnDataChangedListener<K, V> {

    void onDataAdd(K key, V value);

    void onDataChanged(K key, V value);

    void onDataRemove(K key, V value);

    void onDataBatchAdd(Collection<Map.Entry<K, V>> entries);

    void onDataBatchRemove(Collection<Map.Entry<K, V>> entries);
}
