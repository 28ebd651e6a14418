package cn.aldevia.sdk.common.crash;

/**
 * What the app hands in when it turns crash dumping on (XLinkConfig requires one then).
 */
public interface CrashInfoProviderable {
}
