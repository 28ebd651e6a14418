package cn.aldevia.sdk.v5.model;

import cn.aldevia.sdk.core.model.XLinkCoreEventNotify;

/**
 * The event notification handed to the app's cloud listeners.
 */
public class EventNotify extends XLinkCoreEventNotify {
}
