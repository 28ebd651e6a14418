/*
 * Read-only map view that adds lookups by predicate. The find methods return one match, or null
 * when nothing matches, and the filter methods return every match as a collection that is never
 * null. The filter's type decides what it tests: findValue tests keys, findKey tests values, and
 * filterKeys returns the values whose keys pass. No methods that change the map are declared.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.common.data.Filterable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <pre>
 * Map相关的增强接口，包括容错处理，过滤筛选
</pre> *
 */
public interface FilterableMap<K, V> {
    @Nullable
    V get(K key);

    int size();

    boolean containsKey(K key);

    boolean containsValue(V value);

    @NotNull
    Collection<V> values();

    /**
     * <pre>
     * 返回null说明在当前map里面没有找到符合要求的value
     *
     *  @param filter 筛选器
    </pre> *
     */
    @Nullable
    V findValue(@NotNull Filterable<K> filter);

    @NotNull
    Set<K> keySet();

    @Nullable
    K findKey(@NotNull Filterable<V> filter);

    /**
     * <pre>
     * 返回null说明在当前map里面没有找到符合要求的Entry
     *
     *  @param filter 筛选器
    </pre> *
     */
    @Nullable
    Map.Entry<K, V> findEntry(@NotNull Filterable<Map.Entry<K, V>> filter);

    @NotNull
    Collection<V> filterKeys(@NotNull Filterable<K> filter);

    @NotNull
    Collection<V> filterValues(@NotNull Filterable<V> filter);

    @NotNull
    Collection<Map.Entry<K, V>> filterEntries(@NotNull Filterable<Map.Entry<K, V>> filter);
}
