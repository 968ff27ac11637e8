package com.obtavo.myata.util;

import java.lang.reflect.Array;

/**
 * Arrays.copyOfRange for Android versions before 9, which lack it. The copy has to - from
 * elements; those past the end of the original are null or 0.
 */
public class ArraysCompat {

    @SuppressWarnings("unchecked")
    public static <T> T[] copyOfRange(T[] original, int from, int to) {
        T[] result = (T[]) Array.newInstance(original.getClass().getComponentType(), checkedLength(from, to));
        System.arraycopy(original, from, result, 0, Math.min(original.length - from, result.length));
        return result;
    }

    public static int[] copyOfRange(int[] original, int from, int to) {
        int[] result = new int[checkedLength(from, to)];
        System.arraycopy(original, from, result, 0, Math.min(original.length - from, result.length));
        return result;
    }

    private static int checkedLength(int from, int to) {
        if (from > to) {
            throw new IllegalArgumentException(from + " > " + to);
        }
        return to - from;
    }
}
