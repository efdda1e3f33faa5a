package com.torlelor.SnoreSounds;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    static boolean equal(Object a, Object b) {
        // When a is non-null, a's equals decides, so the order of the arguments follows a's
        // equals.
        return a == b || (a != null && a.equals(b));
    }
}
