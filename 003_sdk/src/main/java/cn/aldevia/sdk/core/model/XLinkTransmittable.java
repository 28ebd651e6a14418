/*
 * Sets the contract for models that can be copied from a peer of the same type, cloned, and
 * converted to and from JSON, as implemented by AbsTransmitModel.
 */
package cn.aldevia.sdk.core.model;

import org.json.JSONObject;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XLinkTransmittable<T> extends Serializable, Cloneable {

    boolean update(@Nullable T copyFrom, boolean deep);

    @NotNull
    T clone();

    @NotNull
    String toJson();

    @NotNull
    JSONObject toJsonObj();

    boolean updateFromJson(@NotNull String json);
}
