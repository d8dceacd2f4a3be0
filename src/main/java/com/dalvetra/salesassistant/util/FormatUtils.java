/*
 * Date helpers built on Calendar and on SimpleDateFormat with Locale.CHINA. They compute month and
 * week bounds and past dates from the current time, parse yyyy-MM-dd text and format millisecond
 * timestamps. Each call builds its own SimpleDateFormat through format, so no formatter is shared
 * between threads. Parsing goes through stringToDate, which substitutes the current moment for
 * text it cannot read, so the methods that take date text return a value instead of failing.
 */
package com.dalvetra.salesassistant.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 功能：日期格式化、日期区间工具类
 * Dates travel as yyyy-MM-dd text unless a pattern is given; a week runs Monday to Sunday.
 */
public class FormatUtils
{
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    /**
     * Indexed by DAY_OF_WEEK - 1, because Calendar numbers Sunday as 1 through Saturday as 7.
     */
    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private static String format(Date date, String pattern)
    {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    //按给定格式返回当前日期，如 getCurrentDate("yyyy-MM-dd")
    public static String getCurrentDate(String pattern)
    {
        return format(new Date(), pattern);
    }

    //本月第一天和最后一天 {开始, 结束}
    public static String[] getCurrentMonthRange()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        String start = format(calendar.getTime(), DATE_PATTERN);
        // getActualMaximum gives the real length of the month, e.g. 29 for February in a leap
        // year.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new String[]{start, format(calendar.getTime(), DATE_PATTERN)};
    }

    //本周周一和周日 {开始, 结束}，不带时间
    public static String[] getCurrentWeekRangeNoTime()
    {
        Calendar calendar = Calendar.getInstance();
        // Days since Monday: Sunday counts as the seventh day of the week.
        int offset = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Monday (2) gives 0, Wednesday (4) gives 2 and Sunday (1) gives 6, so the start is always
        // the Monday on or before today.
        calendar.add(Calendar.DAY_OF_MONTH, -offset);
        String start = format(calendar.getTime(), DATE_PATTERN);
        // Adding 6 to Monday gives Sunday; Calendar rolls over month and year ends.
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        return new String[]{start, format(calendar.getTime(), DATE_PATTERN)};
    }

    //months个月前的今天
    public static String getMonthsRange(int months)
    {
        Calendar calendar = Calendar.getInstance();
        // Month subtraction clamps the day, e.g. the 31st minus one month in a 30-day month lands
        // on the 30th.
        calendar.add(Calendar.MONTH, -months);
        return format(calendar.getTime(), DATE_PATTERN);
    }

    //一周前的今天
    public static String getOneWeekRange()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        return format(calendar.getTime(), DATE_PATTERN);
    }

    //对比日期：上周的同一天（同是星期几）
    public static String getDayOfWeekInOneMonthRange(String date)
    {
        // Going back seven days always lands on the same weekday.
        return getPastDate(7, date, DATE_PATTERN);
    }

    //date往前days天，按pattern格式返回
    public static String getPastDate(int days, String date, String pattern)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(stringToDate(date));
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return format(calendar.getTime(), pattern);
    }

    //日期对应的星期，如 "星期一"
    public static String dateToWeek(String date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(stringToDate(date));
        return WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    //yyyy-MM-dd 转 Date；解析不了时为今天
    public static Date stringToDate(String date)
    {
        try
        {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing, and parse(String) ignores any text after a valid date.
            return new SimpleDateFormat(DATE_PATTERN, Locale.CHINA).parse(date);
        }
        catch (ParseException | NullPointerException e)
        {
            // Null or unreadable text gives the current date and time, not midnight.
            return new Date();
        }
    }

    //第一个日期是否晚于第二个日期（yyyy-MM-dd）
    public static boolean compareDate(String date1, String date2)
    {
        // Strictly later only, so equal dates give false; an unreadable date counts as now.
        return stringToDate(date1).after(stringToDate(date2));
    }

    //毫秒数转 yyyy-MM-dd
    public static String formatMillisecondDate(long millisecond)
    {
        return format(new Date(millisecond), DATE_PATTERN);
    }

    //毫秒数转 yyyy-MM-dd HH:mm:ss
    public static String formatMillisecondDateTime(long millisecond)
    {
        return format(new Date(millisecond), "yyyy-MM-dd HH:mm:ss");
    }

    //毫秒数转 yyyy-MM-dd HH:mm
    public static String formatMillisecondDateTime2(long millisecond)
    {
        return format(new Date(millisecond), "yyyy-MM-dd HH:mm");
    }

    //Date 转 yyyy-MM-dd HH:mm:ss
    public static String getYMDHMSFormat(Date date)
    {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }
}
