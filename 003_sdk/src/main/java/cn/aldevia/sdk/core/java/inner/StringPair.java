/*
 * Mutable pair of public strings; the no-argument constructor leaves both null.
 */
package cn.aldevia.sdk.core.java.inner;

public final class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public StringPair() {

    }
}
