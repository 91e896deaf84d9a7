package com.raltenia.wmf.utils;

import android.content.Context;

import com.raltenia.wmf.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期工具。All times are epoch milliseconds read and written in the device's local time zone.
 */
public class DateUtils {

    /**
     * Parses text with the pattern, e.g. "HH:mm" gives that time on 1970-01-01. Bad text throws
     * an IllegalArgumentException.
     */
    public static long parseTime(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String formatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(millis);
    }

    public static String getCurrentDate(String pattern) {
        return formatTime(currentTimeMillis(), pattern);
    }

    /**
     * "yyyy-MM-dd" moved by days, e.g. ("2024-03-01", -1) gives "2024-02-29".
     */
    public static String addDays(String date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(parseTime(date, "yyyy-MM-dd"));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return formatTime(calendar.getTimeInMillis(), "yyyy-MM-dd");
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 今天 (the same string as the first header), 昨天, 明天, otherwise the weekday, e.g. 星期一.
     */
    public static String getRelativeDayLabel(Context context, String date) {
        long today = parseTime(getCurrentDate("yyyy-MM-dd"), "yyyy-MM-dd");
        long days = Math.round((parseTime(date, "yyyy-MM-dd") - today) / 86400000.0);
        if (days == 0) {
            return context.getString(R.string.today);
        } else if (days == -1) {
            return "昨天";
        } else if (days == 1) {
            return "明天";
        }
        return new SimpleDateFormat("EEEE", Locale.CHINA).format(parseTime(date, "yyyy-MM-dd"));
    }

    /**
     * Wheel picker result (month 1-12) as "yyyy-MM-dd HH:mm"; seconds are dropped.
     */
    public static String formatDateTime(int year, int month, int day, int hour, int minute, int second) {
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", year, month, day, hour, minute);
    }

    // AbnormalRecordActivity 使用的别名
    public static long parse(String text, String pattern) {
        return parseTime(text, pattern);
    }

    public static String format(Long millis, String pattern) {
        return formatTime(millis, pattern);
    }

    public static String formatDatime(int year, int month, int day, int hour, int minute, int second) {
        return formatDateTime(year, month, day, hour, minute, second);
    }

    public static String currentTime(String pattern) {
        return getCurrentDate(pattern);
    }
}
