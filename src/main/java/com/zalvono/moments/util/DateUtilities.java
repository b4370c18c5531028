/*
 * Date helpers for the app's screens. TimeOfDay and its constants hold hour and minute presets.
 * The getBrief methods compare a date with getToday and getThisYear, then pick one of the
 * locale-aware format methods. The Calendar methods shift or merge dates in the JVM default time
 * zone. Display formatters are built on each call with the default locale and a GMT zone. The
 * three static patterns are shared instances that the getters return as they are, so a caller's
 * changes to them also affect getToday.
 */
package com.zalvono.moments.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtilities {
    /**
     * Plain hour and minute pair with no range check; modifiedTime applies it through a lenient
     * Calendar, so a value such as hour 24 rolls into the next day.
     */
    public static class TimeOfDay {
        int mHour;
        int mMinute;

        public TimeOfDay(int hour, int minute) {
            mHour = hour;
            mMinute = minute;
        }

        public int getHour() {
            return mHour;
        }

        public int getMinute() {
            return mMinute;
        }
    }

    public static final TimeOfDay DEFAULT_START_TIME = new TimeOfDay(8, 0);
    public static final TimeOfDay DEFAULT_END_TIME = new TimeOfDay(9, 0);
    public static final TimeOfDay ALL_DAY_START_TIME = new TimeOfDay(0, 0);
    public static final TimeOfDay ALL_DAY_END_TIME = new TimeOfDay(23, 59);

    /**
     * Fixed US-locale patterns with no time zone set, so they parse and format in the JVM default
     * zone.
     */
    private static final DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final DateFormat sTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private static final DateFormat sDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",
            Locale.US);

    public static Date convertTimestampToDate(long timestamp) {
        // Treats the input as whole seconds, so 1500 becomes 1,500,000 ms; the GMT zone does not
        // change the instant getTime returns, and inputs above about 9.2e15 seconds overflow the
        // multiplication.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(timestamp * 1000);
        return calendar.getTime();
    }

    /**
     * Get curent time.
     *
     * @return Current time.
     */
    public static Date getNow() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.getTime();
    }

    /**
     * Get the day (0:00:00) today
     *
     * @return Date of today
     */
    public static Date getToday() {
        // Drops the time of day by formatting the date-only string and parsing it back; both steps
        // use sDateFormat's default zone, so the result is local midnight whatever the calendar
        // zone. If parsing fails, the untruncated current time is returned.
        DateFormat df = sDateFormat;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(System.currentTimeMillis());

        Date today = calendar.getTime();

        try {
            today = df.parse(df.format(today));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return today;
    }

    /**
     * Get the time (0:00:00 of 1/1) of this year
     *
     * @return Date of this year
     */
    public static Date getThisYear() {
        // Same round trip as getToday with a year-only pattern: parsing fills the missing fields
        // with defaults, giving January 1 at 0:00 in the default zone, or the current time on a
        // parse error.
        DateFormat df = new SimpleDateFormat("yyyy");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(System.currentTimeMillis());

        Date date = calendar.getTime();

        try {
            date = df.parse(df.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static String getWeekDayString(Date date) {
        // getBestDateTimePattern turns the skeleton into the locale's preferred field order and
        // separators; the formatter then renders the fields as seen in GMT, not in the device
        // zone.
        String bestDateTimePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE");
        SimpleDateFormat sdf = new SimpleDateFormat(bestDateTimePattern, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        return sdf.format(date);
    }

    public static String getTimeString(Date date) {
        // Skeleton "HHmm" asks for a 24-hour hour and minute in the locale's layout, read in GMT.
        String bestDateTimePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "HHmm");
        SimpleDateFormat sdf = new SimpleDateFormat(bestDateTimePattern, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        return sdf.format(date);
    }

    public static String getMonthString(Date date, boolean shiftStringLength) {
        // True picks the abbreviated month-name skeleton, false the numeric month.
        String postfix = shiftStringLength ? "MMM" : "MM";

        String bestDateTimePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), postfix);

        SimpleDateFormat sdf = new SimpleDateFormat(bestDateTimePattern, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        return sdf.format(date);
    }

    public static String getMonthStringWithYear(Date date, boolean shiftStringLength) {
        String postfix = shiftStringLength ? "yyyyMMM" : "yyyyMM";

        String bestDateTimePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), postfix);

        SimpleDateFormat sdf = new SimpleDateFormat(bestDateTimePattern, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        return sdf.format(date);
    }


    public static String getDateString(Date date, boolean shiftStringLength) {
        String postfix = shiftStringLength ? "MMMdd" : "MMdd";

        String bestDateTimePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), postfix);

        SimpleDateFormat sdf = new SimpleDateFormat(bestDateTimePattern, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        return sdf.format(date);
    }

    public static String getDateStringWithYear(Date date, boolean shiftStringLength) {
        String postfix = shiftStringLength ? "yyyyMMMdd" : "yyyyMMdd";

        String bestDateTimePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), postfix);

        SimpleDateFormat sdf = new SimpleDateFormat(bestDateTimePattern, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        return sdf.format(date);
    }

    public static String getDetailedDateTimeString(
            final Context context, Date date, boolean shiftStringLength) {
        boolean is24Hr = android.text.format.DateFormat.is24HourFormat(context);

        String prefix = shiftStringLength ? "yyyyMMMdd" : "yyyyMMdd";
        // Only is24Hr changes the time skeleton: "HH" for a 24-hour system setting, "hh" for a
        // 12-hour one.
        String postfix = shiftStringLength ? (is24Hr ? "HHmmss" : "hhmmss") : (is24Hr ? "HHmmss" : "hhmmss");
        String string = prefix + postfix;
        String bestDateTimePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), string);

        SimpleDateFormat sdf = new SimpleDateFormat(bestDateTimePattern, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        return sdf.format(date);
    }

    public static String getBriefMonthText(Date date) {
        return getBriefMonthText(date, false);
    }

    public static String getBriefMonthText(Date date, boolean shiftStringLength) {
        // A date strictly after January 1 0:00 of the current year omits the year; a date at that
        // exact instant or earlier gets the format with the year.
        Date thisYear = getThisYear();

        if (date.after(thisYear)) {
            return getMonthString(date, shiftStringLength);
        } else {
            return getMonthStringWithYear(date, shiftStringLength);
        }
    }

    public static String getBriefDateText (Date date) {
        return getBriefDateText(date, false);
    }

    public static String getBriefDateText (Date date, boolean shiftStringLength) {
        Date thisYear = getThisYear();

        if (date.after(thisYear)) {
            return getDateString(date, shiftStringLength);
        } else {
            return getDateStringWithYear(date, shiftStringLength);
        }
    }

    public static String getBriefDateTimeText(Date date) {
        return getBriefDateTimeText(date, false);
    }

    public static String getBriefDateTimeText(Date date, boolean shiftStringLength) {
        // Tiers are checked newest first: after today's midnight shows only the time, after the
        // year start shows month and day, and anything older adds the year. For example, a date
        // from earlier today lands in the first tier and one from last month in the second.
        Date today = getToday();
        Date thisYear = getThisYear();

        if (date.after(today)) {
            return getTimeString(date);
        } else if (date.after(thisYear)) {
            return getDateString(date, shiftStringLength);
        } else {
            return getDateStringWithYear(date, shiftStringLength);
        }
    }

    public static String getGeneralDateString(Context context, Date date) {
        return getBriefDateTimeText(date);
    }

    /**
     * Returns the shared instance, not a copy, so any setting a caller changes persists for every
     * later user and for getToday.
     */
    public static DateFormat getDateFormat() {
        return sDateFormat;
    }

    public static DateFormat getTimeFormat() {
        return sTimeFormat;
    }

    public static DateFormat getDateTimeFormat() {
        return sDateTimeFormat;
    }

    public static String getNowTimestampString() {
        // Uses the default zone and English digits, giving eight date digits, an underscore and
        // six time digits.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        return formatter.format(new Date());
    }

    public static Date getEarliestTimeInDate(Date date) {
        // Zeroes hour, minute, second and millisecond in the default zone, giving that day's local
        // midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getLatestTimeInDate(Date date) {
        // Adds one calendar day and keeps the time of day, so a date at 10:30 yields the next day
        // at 10:30; month and year ends roll over.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTime();
    }

    public static Date getDateShiftByHour(Date date, int hours) {
        // Moves by whole hours; negative values shift backwards, and day boundaries roll over.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR, hours);
        return cal.getTime();
    }

    public static Date modifiedDate(Date dateOrigin, Date dateNew) {
        // Takes year, month and day from dateNew and keeps the hour, minute, second and
        // millisecond of dateOrigin, all read in the default zone; an origin at 14:05 and a new
        // date on the 3rd give the 3rd at 14:05.
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateNew);
        int newYear = cal.get(Calendar.YEAR);
        int newMonth = cal.get(Calendar.MONTH);
        int newDay = cal.get(Calendar.DATE);

        Calendar calOrigin = Calendar.getInstance();
        calOrigin.setTime(dateOrigin);
        calOrigin.set(newYear, newMonth, newDay);

        return calOrigin.getTime();
    }

    public static Date modifiedTime(Date dateOrigin, TimeOfDay time) {
        // Replaces only hour and minute; seconds and milliseconds stay as they were in dateOrigin.
        Calendar calOrigin = Calendar.getInstance();
        calOrigin.setTime(dateOrigin);
        calOrigin.set(Calendar.HOUR_OF_DAY, time.getHour());
        calOrigin.set(Calendar.MINUTE, time.getMinute());

        return calOrigin.getTime();
    }

    public static long convertToLocalTimestamp(long timestampGMT) {
        // Adds the zone offset in effect now, not the one at the timestamp's instant, so a
        // timestamp from the other side of a daylight-saving change still gets today's offset; at
        // UTC+8 this adds 28,800 seconds.
        OffsetDateTime offsetDateTime = OffsetDateTime.now();
        ZoneOffset offset = offsetDateTime.getOffset();
        long offsetSec = offset.getTotalSeconds();
        long localTS = timestampGMT + offsetSec;
        return localTS;
    }

}
