package cn.aldevia.sdk.v5.listener;

import cn.aldevia.sdk.v5.manager.CloudConnectionState;
import cn.aldevia.sdk.v5.model.EventNotify;

/**
 * Cloud connection state changes and the event notifications the cloud pushes.
 */
public interface XLinkCloudListener {
    void onCloudStateChanged(CloudConnectionState state);

    void onEventNotify(EventNotify eventNotify);
}
