/*
 * Joins collections and arrays into one string, and splits a string into parts. Every join treats
 * a null separator as empty and a null input as "", and a null Object element adds nothing between
 * its separators.
 */
package com.obtavo.myata.util;

import java.util.Collection;

public class StringUtils {
    private static final String EMPTY = "";

    /**
     * Copies the collection to an array and delegates to the array join.
     */
    public static String join(Collection c, String separator) {
        separator = (separator == null ? EMPTY : separator);

        return (c == null ? EMPTY : join(c.toArray(), separator));
    }

    /**
     * The prefix goes before every element, even a null one, so [1, null, 3] with "," and "#"
     * gives "#1,#,#3"; a null prefix appends the text "null".
     */
    public static String joinWithPrefix(Collection c, String separator, String prefix) {
        separator = (separator == null ? EMPTY : separator);
        String s;

        if (c == null)
            s = EMPTY;

        else {
            StringBuilder sb = new StringBuilder();
            int i = 0;

            for (Object obj : c) {
                if (i++ > 0)
                    sb.append(separator);

                sb.append(prefix);

                if (obj != null)
                    sb.append(obj);
            }

            s = sb.toString();
        }

        return s;
    }

    /**
     * Nulls keep their slot, so [a, null, b] with "-" gives "a--b".
     */
    public static String join(Object[] c, String separator) {
        separator = (separator == null ? EMPTY : separator);
        String s;

        if (c == null)
            s = EMPTY;

        else {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < c.length; i++) {
                if (i > 0)
                    sb.append(separator);

                if (c[i] != null)
                    sb.append(c[i]);
            }

            s = sb.toString();
        }

        return s;
    }

    public static String join(long[] c, String separator) {
        separator = (separator == null ? EMPTY : separator);
        String s;

        if (c == null)
            s = EMPTY;

        else {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < c.length; i++) {
                if (i > 0)
                    sb.append(separator);

                sb.append(c[i]);
            }

            s = sb.toString();
        }

        return s;
    }

    /**
     * Each number gets the prefix, e.g. [1, 2] with "," and "id" gives "id1,id2".
     */
    public static String joinWithPrefix(long[] c, String separator, String prefix) {
        separator = (separator == null ? EMPTY : separator);
        String s;

        if (c == null)
            s = EMPTY;

        else {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < c.length; i++) {
                if (i > 0)
                    sb.append(separator);

                sb.append(prefix).append(c[i]);
            }

            s = sb.toString();
        }

        return s;
    }

    public static String join(int[] c, String separator) {
        separator = (separator == null ? EMPTY : separator);
        String s;

        if (c == null)
            s = EMPTY;

        else {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < c.length; i++) {
                if (i > 0)
                    sb.append(separator);

                sb.append(c[i]);
            }

            s = sb.toString();
        }

        return s;
    }

    /**
     * Splits on a regular expression and turns empty parts into null, e.g. "a,,b" on "," gives [a,
     * null, b]. String.split drops trailing empty parts, so "a,," gives only [a]. A null input
     * returns null, not an empty array.
     */
    public static String[] splitWithNulls(String s, String regularExpression) {
        String[] result = null;

        if (s != null) {
            int i = 0;
            String[] split = s.split(regularExpression);
            result = new String[split.length];

            for (String str : split)
                result[i++] = (str.length() == 0 ? null : str);
        }

        return result;
    }
}
