package com.torlalin.carbeep.objects;

import android.text.format.DateUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time formatter class which formats date time.
 *
 */
public class DateFormatter {
    private static final String tag = "DateFormatter";

    // Date time formats
    public static final String DD_MM_YY = "dd MMM,yy";
    public static final String HH_MM = "h:mma";
    public static final String DD_MM_YY_HH_MM = "dd MMM,yy  h:mma";

    // Time chunks
    public static final long ONE_SECOND = 1000;
    public static final long SECONDS = 60;

    public static final long ONE_MINUTE = ONE_SECOND * 60;
    public static final long MINUTES = 60;

    public static final long ONE_HOUR = ONE_MINUTE * 60;
    public static final long HOURS = 24;

    public static final long ONE_DAY = ONE_HOUR * 24;

    /**
     * Returns the time passed since the given moment in words, e.g.
     * "1 day, 2 hours, 3 minutes and 4 seconds".
     */
    public static String getElapsedTime(long duration) {
        String s;
        Calendar cal = Calendar.getInstance();
        long l = cal.getTimeInMillis() - duration;

        StringBuffer res = new StringBuffer();
        long temp = 0;
        if (l >= ONE_SECOND) {
            temp = l / ONE_DAY;
            if (temp > 0) {
                l -= temp * ONE_DAY;
                res.append(temp).append(" day").append(temp > 1 ? "s" : "").append(l >= ONE_MINUTE ? ", " : "");
            }
            temp = l / ONE_HOUR;
            if (temp > 0) {
                l -= temp * ONE_HOUR;
                res.append(temp).append(" hour").append(temp > 1 ? "s" : "").append(l >= ONE_MINUTE ? ", " : "");
            }
            temp = l / ONE_MINUTE;
            if (temp > 0) {
                l -= temp * ONE_MINUTE;
                res.append(temp).append(" minute").append(temp > 1 ? "s" : "");
            }
            if (!res.toString().equals("") && l >= ONE_SECOND) {
                res.append(" and ");
            }
            temp = l / ONE_SECOND;
            if (temp > 0) {
                res.append(temp).append(" second").append(temp > 1 ? "s" : "");
            }
            s = res.toString();
        } else {
            s = "0 second";
        }
        return s;
    }

    /**
     * Formats the date time according to the given format and returns the
     * formatted date time.
     * 
     * @param dateTime Date time which needs to be formatted.
     * @param formatType Date time format.
     * @return Formatted date time.
     */
    public static String getFormatedDate(long dateTime, String formatType) {
        Date now = new Date(dateTime);
        SimpleDateFormat format = new SimpleDateFormat(formatType, Locale.ENGLISH);
        // Setting AM, PM symbols
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);
        symbols.setAmPmStrings(new String[] {
                "am", "pm"
        });
        format.setDateFormatSymbols(symbols);
        return format.format(now);
    }

    /**
     * Returns the time ("h:mma") if the date is today, otherwise the date
     * ("dd MMM,yy"); an empty string for 0.
     */
    public static String getElapsedDateTime(long dateTime) {
        String elapsedDate = "";
        if (dateTime == 0)
            elapsedDate = "";
        else if (DateUtils.isToday(dateTime))
            elapsedDate = getFormatedDate(dateTime, HH_MM);
        else
            elapsedDate = getFormatedDate(dateTime, DD_MM_YY);
        return elapsedDate;
    }

    /**
     * Returns the time ("h:mma") if the date is today, otherwise the date and
     * time ("dd MMM,yy  h:mma"); an empty string for 0.
     */
    public static String getElapsedDateTimeForChat(long dateTime) {
        String elapsedDate = "";
        if (dateTime == 0)
            elapsedDate = "";
        else if (DateUtils.isToday(dateTime))
            elapsedDate = getFormatedDate(dateTime, HH_MM);
        else
            elapsedDate = getFormatedDate(dateTime, DD_MM_YY_HH_MM);
        return elapsedDate;
    }

}
