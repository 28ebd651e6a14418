package cn.aldevia.sdk.common.db;

/**
 * The key-value store that {@link DBImpl#init(KVDB)} receives; supplied by the caller.
 */
public interface KVDB {
}
