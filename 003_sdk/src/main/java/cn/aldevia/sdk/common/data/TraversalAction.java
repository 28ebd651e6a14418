package cn.aldevia.sdk.common.data;

/**
 * Visits one entry; returning true ends the traversal.
 */
public interface TraversalAction<K, V> {

    boolean doAction(K key, V value);
}
