/*
 * Converts loosely typed values to Double with a fallback, and rounds doubles to a given number of
 * decimal places.
 */
package br.com.renrabex.taxifonecliente.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DoubleUtil {
    public static Double toDouble(String value, Double defaultValue) {
        if (StringUtils.isNullOrEmpty(value)) {
            return defaultValue;
        }

        // Unparseable text such as "abc" makes Double.valueOf throw, and the catch turns that into
        // defaultValue.
        try {
            return Double.valueOf(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Double toDouble(Object value, Double defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        // Any Number subtype converts directly, so Integer 3 gives 3.0. Strings go through the
        // parsing overload, and every other type yields defaultValue.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String) {
            return toDouble((String) value, defaultValue);
        }

        return defaultValue;
    }

    public static double round(double value, int places) {
        // Negative places are rejected, since setScale would otherwise round to the left of the
        // decimal point.
        if (places < 0) throw new IllegalArgumentException();

        // BigDecimal.valueOf takes the double's decimal text, so 2.675 rounds up to 2.68.
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
