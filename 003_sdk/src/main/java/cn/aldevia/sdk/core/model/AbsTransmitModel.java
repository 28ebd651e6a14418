/*
 * Provides a base for models that turn into JSON, clone and compare. Subclasses supply five hooks:
 * copy, generateInstance, putJson, isFieldEquals and generateHashCode. The base class turns these
 * into update, clone, JSON output, JSON input, equals, hashCode and toString. Parsing JSON builds
 * a temporary instance from the JSONObject and copies it into this with isCloning false. Cloning
 * builds an empty instance and copies this into it with isCloning true.
 */
package cn.aldevia.sdk.core.model;

import cn.aldevia.sdk.common.JsonBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbsTransmitModel<T extends XLinkTransmittable> implements XLinkTransmittable<T> {

    /**
     * 拷贝同类对象的字段
     * @param isCloning 是否是用作生成实例的子方法，否则用作更新实例
     */
    protected abstract void copy(@NotNull T dest,
                                 @NotNull T src,
                                 boolean isCloning);

    /**
     * 生成一个实例
     */
    @NotNull
    protected abstract T generateInstance(@Nullable JSONObject jsonObj);

    protected abstract void putJson(@NotNull JsonBuilder jsonBuilder);

    protected abstract boolean isFieldEquals(@NotNull T other);

    /**
     * 生成 hashcode
     * @param super_hashcode 父类生成的 hashcode
     */
    protected abstract int generateHashCode(int super_hashcode);

    /**
     * This is the throwing form of updateFromJson, for callers that treat bad JSON as an error.
     */
    protected void updateModel(@NotNull String json) throws IllegalArgumentException {
        if (!updateFromJson(json)) {
            throw new IllegalArgumentException("error occurs when parsing json to be a " + getClass().getSimpleName());
        }
    }

    @Override
    public boolean update(@Nullable T copyFrom, boolean deep) {
        // The check rejects null as well as objects of another runtime class. The deep argument is
        // passed on as copy's isCloning flag.
        if (! (getClass().isInstance(copyFrom))) return false;
        copy((T) this, copyFrom, deep);
        return true;
    }

    @NotNull
    @Override
    public T clone() {
        // generateInstance gets null here, so subclasses must accept a null JSON object and return
        // a blank instance.
        T instance = generateInstance(null);
        copy(instance, (T) this, true);
        return instance;
    }

    @NotNull
    @Override
    public String toJson() {
        return toJsonObj().toString();
    }

    @NotNull
    @Override
    public JSONObject toJsonObj() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        putJson(jsonBuilder);
        return jsonBuilder.toJsonObj();
    }

    @Override
    public boolean updateFromJson(@NotNull String json) {
        try {
            // Bad JSON, a subclass rejecting the content, or a wrong type inside all come back as
            // false. When any of these is thrown, the copy into this has not run.
            T instance = generateInstance(new JSONObject(json));
            copy((T) this, instance, false);
        } catch (IllegalArgumentException | JSONException | ClassCastException e) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The inherited hashCode is passed to the subclass hook as its starting value.
        return generateHashCode(super.hashCode());
    }

    @Override
    public boolean equals(Object other) {
        // 如果对象不是这个子类的实例，就直接视为不等
        if (!(getClass().isInstance(other))) return false;

        return isFieldEquals((T) other);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
