package br.com.renrabex.taxifonecliente.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * The last millisecond of the month the date falls in, e.g. 2027-02-10 gives
     * 2027-02-28 23:59:59.999.
     */
    public static Date lastMomentOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return lastMomentOfDay(calendar.getTime());
    }

    /**
     * The last millisecond of the date's day.
     */
    public static Date lastMomentOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
