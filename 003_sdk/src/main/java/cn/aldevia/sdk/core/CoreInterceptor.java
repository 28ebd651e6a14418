package cn.aldevia.sdk.core;

/**
 * Marker of the interceptors the core's provider hands out.
 */
public interface CoreInterceptor {
}
