package com.jalvilix.androidsdk.util;

/**
 * An immutable pair of two values.
 */
public class Duple<A, B> {
    public final A f1;
    public final B f2;

    public Duple(A f1, B f2) {
        this.f1 = f1;
        this.f2 = f2;
    }
}
