/*
 * Gets the app id and gets or sets the access token of each plugin, keyed by plugin type.
 */
package cn.aldevia.restful;

import cn.aldevia.restful.api.plugin.PluginTypeEnum;

public interface XLinkPluginAuthProvider {

    String getPluginAppId(PluginTypeEnum pluginType);

    String getPluginAccessToken(PluginTypeEnum pluginType);

    void setPluginAccessToken(PluginTypeEnum pluginType, String accessToken);
}
