package com.drarovik.melim;

// Small object helpers.
public final class ObjectUtils {

    private ObjectUtils() {
    }

    // Null-safe equals.
    public static boolean equal(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
