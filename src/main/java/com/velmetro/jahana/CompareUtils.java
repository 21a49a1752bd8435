package com.velmetro.jahana;

public final class CompareUtils {

    private CompareUtils() {
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
