/*
 * Null-safe equality helpers. equal defers to equals() once a is non-null, and the equalArrays
 * overloads treat two nulls as equal, then compare lengths and then elements. The approxEqual
 * variants test floats against an absolute or a ratio tolerance.
 */
package com.bravotec.util;

public class Equality {
    public static boolean equal(Object a, Object b) {
        if (a == null) return b == null;
        return a.equals(b);
    };

    public static <T> boolean equalArrays(T[] a, T[] b) {
        if (a == null) return b == null;
        if (b == null) return false;
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            // Elements are compared by reference, not with equals().
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    public static boolean equalArrays(int[] a, int[] b) {
        if (a == null) return b == null;
        if (b == null) return false;
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    public static boolean equalArrays(byte[] a, byte[] b) {
        if (a == null) return b == null;
        if (b == null) return false;
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    public static boolean approxEqual2(float a, float b, float tolerance) {
        return Math.abs(a-b) < tolerance;
    }

    // NOTE: Not algebraically symmetric for tolerance.
    public static boolean approxEqual(float a, float b, float tolerance) {
        // Example: a=1.05, b=1 and tolerance 0.1 give ratio 1.05, inside (0.9, 1.1), so the result
        // is true; b=0 yields an infinite or NaN ratio, so the result is false.
        float ratio = a/b;
        return ratio > 1.0f-tolerance && ratio < 1.0f+tolerance;
    }
}
