/*
 * Makes AbsTransmitModel subclasses from JSON strings. It calls the class's no-argument
 * constructor through reflection and then fills the new object with updateFromJson. One method
 * throws on failure, and the other returns null instead.
 */
package cn.aldevia.sdk.core.model;

import java.lang.reflect.Constructor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XLinkModelHelper {

    @NotNull
    public static <K extends AbsTransmitModel> K createModelFromJson(@NotNull Class<K> kClass,
                                                    @NotNull String jsonStr)
            throws ReflectiveOperationException, IllegalArgumentException {
        Constructor<K> kConstructor = kClass.getDeclaredConstructor();
        // Making the constructor accessible lets models with non-public no-arg constructors be
        // created.
        if (!kConstructor.isAccessible()) kConstructor.setAccessible(true);
        K okModel = kConstructor.newInstance();
        if (!okModel.updateFromJson(jsonStr)) {
            // A false return from updateFromJson means the JSON could not be applied, and this is
            // reported as IllegalArgumentException.
            throw new IllegalArgumentException();
        }
        return okModel;
    }

    @Nullable
    public static <K extends AbsTransmitModel> K createModelFromJsonNullDefault(@NotNull Class<K> kClass,
                                                                                 @NotNull String jsonStr) {
        try {
            return createModelFromJson(kClass, jsonStr);
        } catch (ReflectiveOperationException | IllegalArgumentException ignore) {
            return null;
        }
    }

}
