/*
 * Null-tolerant helpers for equality, hashing, emptiness tests and default values.
 */
package br.com.renrabex.taxifonecliente.util;

import java.util.Arrays;
import java.util.Collection;

public class LangUtil {

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal, while a null and a non-null are not.
        return (a == b) || (a != null && a.equals(b));
    }

    public static int hash(Object... objects) {
        // Order-sensitive: hash(a, b) and hash(b, a) generally differ.
        return Arrays.hashCode(objects);
    }

    public static boolean isNullOrEmpty(Object value) {
        if (value == null) {
            return true;
        }

        // Whitespace-only Strings count as empty, but other CharSequences only when their length
        // is zero. Values of any other type, such as arrays, are never empty.
        if (value instanceof String && ((String) value).trim().length() == 0) {
            return true;
        } else if (value instanceof CharSequence && ((CharSequence) value).length() == 0) {
            return true;
        } else if (value instanceof Collection && ((Collection)value).isEmpty()) {
            return true;
        }

        return false;
    }

    public static <T> T valueOrElse(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

}
