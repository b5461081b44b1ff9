/*
 * Converts between Date and two fixed text patterns: a compact yyyyMMddHHmm form that is both
 * parsed and produced, and a dd/MM/yyyy HH:mm form for display. Both use shared static formatters
 * with the US locale.
 */
package br.com.renrabex.taxifonecliente.remote.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {

    private final static DateFormat df = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
    private final static DateFormat dfHuman = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

    /**
     * Returns null instead of throwing when the text does not fit the compact pattern, for example
     * text in the display pattern.
     */
    public static Date strToDate(String dataStr) {
        try {
            return df.parse(dataStr);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToStr(Date date) {
        return df.format(date);
    }

    public static String dateToStrHuman(Date date) {
        return dfHuman.format(date);
    }
}
