package cn.aldevia.sdk.core;

/**
 * Marker of the callbacks the core hands to its managers.
 */
public interface CoreCallback {
}
