/*
 * Read access to a device's MAC address, product id and tag, each declared non-null.
 */
package cn.aldevia.sdk.core.model;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public interface XLinkCoreDeviceReader extends Serializable {

    @NotNull
    String getMacAddress();

    @NotNull
    String getProductId();

    @NotNull
    String getDeviceTag();
}
