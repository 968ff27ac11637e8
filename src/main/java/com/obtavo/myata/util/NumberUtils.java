/*
 * Null-tolerant arithmetic, comparison and rounding helpers, plus index searches over arrays; all
 * are static and independent of each other. Most boxed overloads treat null as a missing operand:
 * plus, min and max return the other argument, minus negates b, and multiply and divide return
 * null if either side is null. The comparison helpers order null below every non-null value.
 */
package com.obtavo.myata.util;

public class NumberUtils {
    /**
     * Overflow wraps silently in int arithmetic; an empty array gives 0 and a null array throws
     * NullPointerException from the loop.
     */
    public static int sum(int[] ar) {
        int res = 0;

        for (int i : ar)
            res += i;

        return res;
    }

    public static float defaultValue(Float value, float defaultValue) {
        return (value != null ? value.floatValue() : defaultValue);
    }

    public static Object plus(Object a, Object b) {
        return null;
    }

    public static Double plus(Double a, Double b) {
        if (a == null)
            return b;
        return (b != null ? a + b : a);
    }

    public static Double minus(Double a, Double b) {
        // With a missing minuend the result is -b, e.g. minus(null, 3.0) is -3.0; both null gives
        // null.
        if (a == null)
            return (b != null ? -b : null);
        return (b != null ? a - b : a);
    }

    public static Integer minus(Integer a, Integer b) {
        if (a == null)
            return (b != null ? -b : null);
        return (b != null ? a - b : a);
    }

    public static Integer plus(Integer a, Integer b) {
        if (a == null)
            return b;
        return (b != null ? a + b : a);
    }

    public static Double multiply(Integer a, Double b) {
        return (a != null && b != null ? a * b : null);
    }

    public static Double multiply(Double a, Double b) {
        return (a != null && b != null ? a * b : null);
    }

    public static Double divide(Double a, Double b) {
        return (a != null && b != null ? a / b : null);
    }

    public static Double divide(Double a, Integer b) {
        return (a != null && b != null ? a / b : null);
    }

    public static Long plus(Long a, Long b) {
        if (a == null)
            return b;
        return (b != null ? a + b : a);
    }

    public static Float plus(Float a, Float b) {
        if (a == null)
            return b;
        return (b != null ? a + b : a);
    }

    public static Long max(Long a, Long b) {
        if (a == null)
            return b;
        return (b != null ? Math.max(a, b) : a);
    }

    public static Integer max(Integer a, Integer b) {
        if (a == null)
            return b;
        return (b != null ? Math.max(a, b) : a);
    }

    public static Double max(Double a, Double b) {
        if (a == null)
            return b;
        return (b != null ? Math.max(a, b) : a);
    }

    public static Double min(Double a, Double b) {
        if (a == null)
            return b;
        return (b != null ? Math.min(a, b) : a);
    }

    public static Integer min(Integer a, Integer b) {
        if (a == null)
            return b;
        return (b != null ? Math.min(a, b) : a);
    }

    public static Long min(Long a, Long b) {
        if (a == null)
            return b;
        return (b != null ? Math.min(a, b) : a);
    }

    /**
     * The cast keeps only the low 32 bits, so values outside the int range wrap around.
     */
    public static Integer intValue(Long l) {
        return (l == null ? null : (int) l.longValue());
    }

    /**
     * Truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives -2; out-of-range values clamp to the
     * int limits and NaN becomes 0.
     */
    public static Integer intValue(Double l) {
        return (l == null ? null : (int) l.doubleValue());
    }

    public static Double doubleValue(Integer i) {
        return (i == null ? null : (double) i);
    }

    public static Double doubleValue(Long i) {
        return (i == null ? null : (double) i);
    }

    /**
     * Counts trailing zero bits, i.e. the index of the lowest set bit: 12 (binary 1100) halves
     * twice to 3, giving 2. Zero returns -1, since halving it would never end.
     */
    public static int first1(int num) {
        if (num == 0)
            return -1;

        int res = 0;
        while (num % 2 == 0) {
            res++;
            num /= 2;
        }

        return res;
    }

    /**
     * Subtracts the remainder of d by r, which moves toward zero: floor(7.5, 2.0) is 7.5 - 1.5 =
     * 6.0 and floor(-7.5, 2.0) is -6.0. Null arguments throw on unboxing.
     */
    public static Double floor(Double d, Double r) {
        return d - d % r;
    }

    /**
     * Rounds to the nearest multiple of r: round(7.3, 0.5) is Math.round(14.6) = 15, times 0.5 =
     * 7.5; halves round up.
     */
    public static Double round(Double d, Double r) {
        return (double) Math.round(d / r) * r;
    }

    /**
     * Same nearest-multiple rule on ints: round(17, 5) divides to 3.4, rounds to 3, and multiplies
     * back to 15.
     */
    public static Integer round(Integer i, Integer r) {
        return (int) Math.round(((double) i) / r) * r;
    }

    /**
     * Like floor, drops the remainder toward zero instead of rounding to nearest: round(17L, 5L)
     * and round(19L, 5L) both give 15.
     */
    public static Long round(Long d, Long r) {
        return d - d % r;
    }

    /**
     * Returns the first index of the largest value, since only a strictly greater value moves the
     * result; an empty array also returns 0, so callers must check the length.
     */
    public static int maxIndex(int[] ar) {
        if (ar.length == 0)
            return 0;

        int result = 0;

        for (int i = 1; i < ar.length; i++)
            if (ar[i] > ar[result])
                result = i;

        return result;
    }

    public static int minIndex(int[] ar) {
        if (ar.length == 0)
            return 0;

        int result = 0;

        for (int i = 1; i < ar.length; i++)
            if (ar[i] < ar[result])
                result = i;

        return result;
    }

    /**
     * Comparisons with NaN are false, so a NaN is picked only when it sits at index 0.
     */
    public static int maxIndex(double[] ar) {
        if (ar.length == 0)
            return 0;

        int result = 0;

        for (int i = 1; i < ar.length; i++)
            if (ar[i] > ar[result])
                result = i;

        return result;
    }

    public static int minIndex(double[] ar) {
        if (ar.length == 0)
            return 0;

        int result = 0;

        for (int i = 1; i < ar.length; i++)
            if (ar[i] < ar[result])
                result = i;

        return result;
    }
    
    /*
    * null < all
    */
    public static boolean lt(Float a, Float b) {
        // Both null gives false, null against a value gives true, and a value against null gives
        // false, e.g. lt(null, 1f) is true and lt(1f, null) is false.
        return (a == null && b == null ? false : (a == null ? true : (b == null ? false : a < b)));
    }
    
    /*
    * null <= all
    */
    public static boolean lte(Float a, Float b) {
        // Differs from lt only in that two nulls compare as true.
        return (a == null && b == null ? true : (a == null ? true : (b == null ? false : a <= b)));
    }

    /*
    * null < all
    */
    public static boolean lt(Integer a, Integer b) {
        return (a == null && b == null ? false : (a == null ? true : (b == null ? false : a < b)));
    }

    /*
    * null <= all
    */
    public static boolean lte(Integer a, Integer b) {
        return (a == null && b == null ? true : (a == null ? true : (b == null ? false : a <= b)));
    }

    /*
    * all > null
    */
    public static boolean gt(Integer a, Integer b) {
        // A null a is never greater, not even than a null b; any non-null a beats a null b.
        return (a == null ? false : (b == null ? true : a > b));
    }

    /*
    * all > null
    */
    public static boolean gt(Long a, Long b) {
        return (a == null ? false : (b == null ? true : a > b));
    }

    /*
    * all > null
    */
    public static boolean gte(Integer a, Integer b) {
        // Unlike lte, two nulls give false here, because a null a returns false before b is
        // checked.
        return (a == null ? false : (b == null ? true : a >= b));
    }

    /**
     * Null counts as false.
     */
    public static boolean isTrue(Boolean val) {
        return val != null && val;
    }
}
