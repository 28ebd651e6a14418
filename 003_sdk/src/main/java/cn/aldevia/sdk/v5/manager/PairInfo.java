/*
 * Mutable pair of two public fields; the empty constructor leaves both null.
 */
package cn.aldevia.sdk.v5.manager;

public final class PairInfo<F, S> {

    public PairInfo(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public PairInfo() {}

    public F first;

    public S second;
}
