/*
 * Static guards for bad input: checkNotNull returns its object or throws NullPointerException with
 * " cannot be null" appended, and checkArgument throws UnsupportedOperationException when false.
 */
package app.util;

public final class Preconditions {

    public static <T> T checkNotNull(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message + " cannot be null");
        }
        return object;
    }

    public static void checkArgument(boolean b, String message) {
        if (!b) {
            throw new UnsupportedOperationException(message);
        }
    }
}
