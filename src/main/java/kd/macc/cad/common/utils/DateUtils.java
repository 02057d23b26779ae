package kd.macc.cad.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private static final String SHORT_PATTERN = "yyyy-MM-dd";

    /** Start (00:00:00.000) of the day the given number of days before the date. */
    public static Date getPreSeveralBeginDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, -days);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** Formats the date with the pattern, yyyy-MM-dd when the pattern is null; null date gives null. */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern == null ? SHORT_PATTERN : pattern).format(date);
    }

    /** Parses a yyyy-MM-dd string; null or blank gives null. */
    public static Date parseShortDate(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(SHORT_PATTERN).parse(dateStr.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(dateStr, e);
        }
    }
}
