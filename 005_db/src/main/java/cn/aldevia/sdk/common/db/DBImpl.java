/*
 * Declares the operations a key-value storage backend supplies, set up through init with a KVDB:
 * storing, reading with optional defaults and type, removing, clearing and listing keys.
 */
package cn.aldevia.sdk.common.db;

import java.util.Collection;

public interface DBImpl {
    void init(KVDB db);
    void set(String key, Object value);
    Object get(String key);
    Object get(String key, Object defValue);
    Object get(String key, Object defValue, Class cls);
    void remove(String key);
    void clear();
    Collection allKeys();
    boolean contains(String key);
}
