package cn.aldevia.restful;

import cn.aldevia.restful.api.plugin.PluginTypeEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the REST API lives, and the app id of each plugin.
 */
public class XLinkApiConfig {

    private static final XLinkApiConfig DEFAULT = new XLinkApiConfig();

    private String mServerUrl;
    private int mServerPort;
    private Map<PluginTypeEnum, String> mPluginIds = new HashMap<>();

    public static XLinkApiConfig defaultConfig() {
        return DEFAULT;
    }

    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    public void setServerPort(int serverPort) {
        mServerPort = serverPort;
    }

    /**
     * The map is kept by reference, so later changes to it are seen here.
     */
    public void setPluginIds(Map<PluginTypeEnum, String> pluginIds) {
        mPluginIds = pluginIds;
    }

    public String getPluginId(PluginTypeEnum pluginType) {
        return mPluginIds.get(pluginType);
    }

    /**
     * Scheme, host and port without a trailing slash: "http://127.0.0.1" and 8080 give
     * "http://127.0.0.1:8080".
     */
    public String getServerHost() {
        return mServerUrl + ":" + mServerPort;
    }
}
