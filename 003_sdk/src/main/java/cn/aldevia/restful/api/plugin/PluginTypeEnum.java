package cn.aldevia.restful.api.plugin;

/**
 * The plugins whose app ids XLinkApiConfig holds.
 */
public enum PluginTypeEnum {
}
