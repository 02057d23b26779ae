package kd.macc.cad.algox.function;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /** Default start of an effective-date range: 1900-01-01. */
    public static Date getDefaultEffectDate() {
        return dayOf(1900, Calendar.JANUARY, 1);
    }

    /** Default end of an effective-date range: 2999-12-31. */
    public static Date getDefaultExpDate() {
        return dayOf(2999, Calendar.DECEMBER, 31);
    }

    /** Whole seconds from start to end. */
    public static long getSecond(Date start, Date end) {
        return (end.getTime() - start.getTime()) / 1000L;
    }

    private static Date dayOf(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day);
        return cal.getTime();
    }
}
