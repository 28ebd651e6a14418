package cn.aldevia.sdk.core.model;

/**
 * Where a device state change came from.
 */
public enum StateSource {
    LOCAL
}
