/*
 * Converts between Date objects, epoch milliseconds and text in the default locale's date format.
 * A null date and 0 millis both mean "no date". formatDate, formatMillis and parseDate all use
 * DateFormat.getDateInstance, so text formatted on a device parses back under the same locale.
 * Blank or unparsable text gives null.
 */
package com.lormetix.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A null date becomes 0 millis or empty text, and 0 millis becomes empty text or a null date, so
 * zero round-trips as "no date".
 */
public class DateUtils {

    //-------------------------------------------------------------------------------------------------------
    static public Long dateToMillis(Date date) {
    //-------------------------------------------------------------------------------------------------------
        return date != null ? date.getTime() : 0;
    }

    //-------------------------------------------------------------------------------------------------------
    static public Long parseToMillis(String s) {
    //-------------------------------------------------------------------------------------------------------
        return dateToMillis(parseDate(s));
    }

    //-------------------------------------------------------------------------------------------------------
    static public String formatDate(Date date) {
    //-------------------------------------------------------------------------------------------------------
        return date != null ? DateFormat.getDateInstance().format(date) : "";
    }

    //-------------------------------------------------------------------------------------------------------
    static public Date parseDate(String s) {
    //-------------------------------------------------------------------------------------------------------
        if (s.trim().isEmpty())
           return null;

        // A blank string or text that fails to parse gives null, "no date".
        Date date = null;
        try {
            // Parses in the default locale's medium date style. For example, text from formatDate
            // on the same device parses back to midnight of that day, because the time of day was
            // never written.
            date = DateFormat.getDateInstance().parse(s);
        } catch (ParseException e) {
            // The failure is only printed, and date stays null.
            e.printStackTrace();
        }

        return date;
    }

    //-------------------------------------------------------------------------------------------------------
    static public String formatMillis(long millis) {
    //-------------------------------------------------------------------------------------------------------
        if (millis == 0)
            return "";

        Date date;
        try {
            // new Date(long) accepts any long, including negative values before 1970.
            date = new Date(millis);
        } catch (Exception e) {
            return "";
        }

        // A nonzero value is shown as its local calendar date with the time of day dropped.
        return DateFormat.getDateInstance().format(date);
    }

    //-------------------------------------------------------------------------------------------------------
    static public Date millisToDate(long millis) {
    //-------------------------------------------------------------------------------------------------------
        if (millis == 0)
            return null;

        // Zero maps to null above, matching dateToMillis, which turns null back into 0.
        Date date;
        try {
            date = new Date(millis);
        } catch (Exception e) {
            date = new Date();
        }

        return date;
    }

    //-------------------------------------------------------------------------------------------------------
    static public String formatDateWithPattern(Date date, String pattern) {
    //-------------------------------------------------------------------------------------------------------
        return date != null ? new SimpleDateFormat(pattern, Locale.getDefault()).format(date) : "";
    }

}
