/*
 * The test AbsManager's filter methods apply to each stored value.
 */
package cn.aldevia.sdk.common.data;

public interface Filterable<T> {

    boolean isMatch(T value);
}
