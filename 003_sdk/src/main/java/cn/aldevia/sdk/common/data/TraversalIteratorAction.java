package cn.aldevia.sdk.common.data;

import java.util.Iterator;
import java.util.Map;

/**
 * Visits one entry with the iterator, through which it may remove the entry; returning true ends
 * the traversal.
 */
public interface TraversalIteratorAction<K, V> {

    boolean doAction(Iterator<Map.Entry<K, V>> iterator, K key, V value);
}
