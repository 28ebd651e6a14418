/*
 * Stores devices by tag string and accepts only XLinkInnerDevice values; isValidValue returns
 * false for null or any other XDevice type.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.data.AbsManager;
import cn.aldevia.sdk.v5.model.XDevice;

/**
 * internal used device-store
 * <p><b>Class:</b> cn.aldevia.sdk.v5.manager.InnerDeviceStore<p>
 */
class InnerDeviceStore extends AbsManager<String, XDevice> {

    @Override
    protected boolean isValidValue(XDevice value) {
        if (XLinkInnerDevice.class.isInstance(value)) {
            return true;
        }

        return false;
    }
}
