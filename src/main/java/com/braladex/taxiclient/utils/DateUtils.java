/*
 * Date helpers that build Russian-language text for order times. formatTime passes the current
 * time to formatTimeInZone. That method moves a timestamp into the wall-clock time of a zone given
 * by a millisecond offset, adds an МСК-relative label and prefixes a day text from formatDay.
 * formatDay picks "Сегодня", a weekday date or a day-and-month text using daysUntil, which
 * compares local midnights built by startOfDay.
 */
package com.braladex.taxiclient.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static Calendar toCalendar(long mSeconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mSeconds);
        return cal;
    }

    public static String formatDateTime(long dateTime) {
        Date date = new Date(dateTime);
        SimpleDateFormat formatDateTime = new SimpleDateFormat(
                "HH:mm  dd MMM yyyy ", new Locale("ru", "RU"));
        return formatDateTime.format(date);
    }

    public static Calendar calendarAfterDays(int days) {
        // Local midnight today plus days: 1 gives tomorrow at 00:00.
        Calendar cal = startOfDay(Calendar.getInstance());
        cal.add(Calendar.DATE, days);
        return cal;
    }

    public static int daysUntil(long mSeconds) {
        return daysFromToday(toCalendar(mSeconds));
    }

    public static int daysFromToday(Calendar cal) {
        Calendar calNow = Calendar.getInstance();
        // startOfDay returns a new Calendar, so the caller's cal is left unchanged.
        cal = startOfDay(cal);
        calNow = startOfDay(calNow);
        // Rounded, since a day with a clock change lasts 23 or 25 hours.
        return (int)Math.round((cal.getTimeInMillis() - calNow.getTimeInMillis()) / 86400000d);
    }

    public static Calendar startOfDay(Calendar cal) {
        Calendar nd = Calendar.getInstance();
        nd.setTimeInMillis(cal.getTimeInMillis());
        nd.set(Calendar.HOUR_OF_DAY, 0);
        nd.set(Calendar.MINUTE, 0);
        nd.set(Calendar.SECOND, 0);
        nd.set(Calendar.MILLISECOND, 0);
        return nd;
    }

    public static String formatWeekdayDate(long mSeconds) {
        return formatWeekdayDate(toCalendar(mSeconds));
    }

    public static String formatWeekdayDate(Calendar cal) {
        String[] names_day = { "вс", "пн", "вт", "ср", "чт", "пт", "сб" };
        String[] names_mounth = { "янв", "фев", "мар", "апр", "май", "июн",
                "июл", "авг", "сен", "окт", "ноя", "дек" };

        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 lines up with names_day starting at вс.
        int nDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
        String weekDateDay = "";
        if (nDay >= 0 && nDay < names_day.length)
            weekDateDay += names_day[nDay];
        weekDateDay += " " + cal.get(Calendar.DAY_OF_MONTH);
        // MONTH is zero-based, so March gives 2 and the output becomes, for example, "пн 5 мар".
        nDay = cal.get(Calendar.MONTH);
        if (nDay >= 0 && nDay < names_mounth.length) {
            weekDateDay += " " + names_mounth[nDay];
        }
        return weekDateDay;
    }

    public static String formatTime(long mSeconds, long timeZoneOffset) {
        Calendar currCal = Calendar.getInstance();
        return formatTimeInZone(mSeconds, currCal.getTimeInMillis(), timeZoneOffset);
    }

    public static String formatTimeInZone(long mSeconds, long currentMseconds, long timeZoneOffset) {
        // A time near now, or a zero time, is shown as "Ближайшее" with no day or zone.
        if (isNow(mSeconds, currentMseconds))
            return "Ближайшее";
        String sZone = "";
        // The zone label is added only when the given offset differs from the device's own offset
        // at that instant.
        if (timeZoneOffset != TimeZone.getDefault().getOffset(mSeconds)) {
            // The offset is turned into whole hours and 3 is subtracted. 18000000 ms gives 5 h,
            // then 2, so "(МСК+2)". 10800000 ms gives 0, so "(МСК)". 0 ms gives "(МСК-3)".
            int ndifTimeZone = Math.round(timeZoneOffset / 3600f / 1000f) - 3;
            if (ndifTimeZone != 0)
                sZone += "(МСК"
                        + String.format("%s%d", ndifTimeZone > 0 ? "+" : "-",
                        Math.abs(ndifTimeZone));
            else
                sZone = "(МСК";
            sZone += ")";
        }
        // The shift makes the device-local Calendar show the target zone's clock. With the device
        // at +3 h and the target at +5 h, timeShift is -2 h, so msec = mSeconds + 2 h.
        long timeShift = TimeZone.getDefault().getOffset(mSeconds) - timeZoneOffset;
        long msec = mSeconds - timeShift;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(msec);
        String s = String.format("%s в %02d:%02d%s",
                formatDay(msec, true), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), sZone);
        return s;
    }

    public static boolean isNow(long serverTime, long currentMseconds) {
        // 3 * 60 * 5 * 1000 = 900000 ms, so anything within 15 minutes either side of the current
        // time counts as now.
        return Math.abs(currentMseconds - serverTime) < 3 * 60 * 5 * 1000 || serverTime == 0;
    }

    public static String formatDay(long mSeconds, boolean shortFormat) {
        // Whole calendar days from today, so any time today gives 0 regardless of the hour.
        int ndays = DateUtils.daysUntil(mSeconds);
        if (ndays == 0)
            return "Сегодня";
        if (shortFormat)
            return DateUtils.formatWeekdayDate(mSeconds);
        return DateUtils.formatDayMonth(mSeconds);
    }

    public static String formatDayMonth(long mSeconds) {
        return formatDayMonth(toCalendar(mSeconds));
    }

    public static String formatDayMonth(Calendar cal) {
        String[] names_mounth = { "Января", "Февраля", "Марта", "Апреля", "Мая", "Июня",
                "Июля", "Августа", "Сентября", "Октября", "Ноября", "Декабря" };
        String weekDateDay = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
        int nDay = cal.get(Calendar.MONTH);
        if (nDay >= 0 && nDay < names_mounth.length)
            weekDateDay += " " + names_mounth[nDay].toLowerCase();
        return weekDateDay;
    }

}
