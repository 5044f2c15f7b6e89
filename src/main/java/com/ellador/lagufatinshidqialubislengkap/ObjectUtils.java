package com.ellador.lagufatinshidqialubislengkap;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equal(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
