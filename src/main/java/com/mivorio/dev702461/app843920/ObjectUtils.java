/*
 * Compares two references, treating two nulls as equal and null against non-null as unequal.
 */
package com.mivorio.dev702461.app843920;

/**
 * Null-safe comparisons.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
