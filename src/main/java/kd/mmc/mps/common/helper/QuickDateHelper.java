/*
 * Computes quick date ranges relative to the current date in the default time zone, each returned
 * as a two-element array of start and end. Every range starts from today() truncated to midnight.
 * Ranges measured in calendar units go through range, which adds the unit and then steps back one
 * day to reach the last day.
 */
package kd.mmc.mps.common.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * 业务日期快捷范围：按当前日期算出 [开始日期, 结束日期]，两者均为当天零点，结束日期为范围内的最后一天。
 */
public class QuickDateHelper {

    public static Date[] getToday() {
        Calendar today = today();
        return new Date[]{today.getTime(), today.getTime()};
    }

    /** 本周：周一至周日 */
    public static Date[] getThisWeek() {
        Calendar start = today();
        // Converts DAY_OF_WEEK (Sunday 1 … Saturday 7) to days since Monday: Monday (2) gives 0,
        // Wednesday (4) gives 2 and Sunday (1) gives 6.
        start.add(Calendar.DAY_OF_MONTH, -((start.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return range(start, Calendar.DAY_OF_MONTH, 7);
    }

    public static Date[] getThisMonth() {
        Calendar start = today();
        start.set(Calendar.DAY_OF_MONTH, 1);
        return range(start, Calendar.MONTH, 1);
    }

    public static Date[] getThisYear() {
        Calendar start = today();
        start.set(Calendar.DAY_OF_YEAR, 1);
        return range(start, Calendar.YEAR, 1);
    }

    public static Date[] getLastMonth() {
        Calendar start = today();
        start.set(Calendar.DAY_OF_MONTH, 1);
        // Setting day 1 before going back a month makes the start the first day of the previous
        // month.
        start.add(Calendar.MONTH, -1);
        return range(start, Calendar.MONTH, 1);
    }

    public static Date[] getLastYear() {
        Calendar start = today();
        start.set(Calendar.DAY_OF_YEAR, 1);
        start.add(Calendar.YEAR, -1);
        return range(start, Calendar.YEAR, 1);
    }

    /** 近N个月：N个月前的今天至今天 */
    public static Date[] getNearlyMonth(int months) {
        Calendar start = today();
        // Calendar.add clamps the day to the target month, e.g. 31 May minus 3 months gives 28 or
        // 29 February.
        start.add(Calendar.MONTH, -months);
        return new Date[]{start.getTime(), today().getTime()};
    }

    /**
     * The time of day of the given date is kept; negative days move backwards.
     */
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    private static Calendar today() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }

    /** 从开始日期起若干个时间单位，结束日期为其最后一天 */
    private static Date[] range(Calendar start, int unit, int amount) {
        Calendar end = (Calendar) start.clone();
        end.add(unit, amount);
        // E.g. a start of 1 Feb with MONTH, 1 reaches 1 Mar, and stepping back one day gives 28 or
        // 29 Feb.
        end.add(Calendar.DAY_OF_MONTH, -1);
        return new Date[]{start.getTime(), end.getTime()};
    }
}
