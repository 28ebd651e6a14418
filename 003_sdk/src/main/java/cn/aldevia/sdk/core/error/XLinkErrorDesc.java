/*
 * Immutable pair holding an error's name and its description. The constructor is package-private,
 * so instances are created only within this package, and toString renders both fields as a
 * JSON-style object.
 */
package cn.aldevia.sdk.core.error;

import org.jetbrains.annotations.NotNull;

public final class XLinkErrorDesc {
    public final String mErrorName;
    public final String mErrorDesc;

    XLinkErrorDesc(@NotNull String name, @NotNull String desc) {
        mErrorName = name;
        mErrorDesc = desc;
    }

    @Override
    public String toString() {
        return "{\"errorName\":\"" + mErrorName + "\",\"errorDesc\":\"" + mErrorDesc + "\"}";
    }
}
