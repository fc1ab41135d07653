/*
 * Converts timestamps and Dates into calendar-day and week differences, day-start and week-start
 * times, and formatted date and time strings. Calendar-based methods work in the device's default
 * time zone and locale. Days are counted two ways: getTimeDistance truncates both times to
 * midnight and divides the millisecond gap by ONE_DAY, giving an absolute count that isSameDay
 * builds on. calcDayOffset subtracts DAY_OF_YEAR values and adds whole year lengths, giving a
 * signed count that getDayInterval and calcWeekOffset build on.
 */
package com.ss.baselib.base.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class TimeUtils {

    /**
     * Durations in milliseconds, each built from the one before.
     */
    public static final long ONE_SEC = 1000;
    public static final long ONE_MIN = 1 * 60 * ONE_SEC;
    public static final long ONE_HOUR = 60 * ONE_MIN;
    public static final long ONE_DAY = 24 * ONE_HOUR;

    /**
     * 计算时间差（天数的绝对值）; 去掉时分秒
     */
    public static long getTimeDistance(final Date beginDate, final Date endDate) {
        long distanceDays;
        Date beginTime; // 定义时间类型
        Date endTime; //定义时间类型

        /**
         * 均设为当日零点
         */
        Calendar beginCalendar = Calendar.getInstance();
        beginCalendar.setTime(beginDate);
        beginCalendar.set(Calendar.HOUR_OF_DAY, beginCalendar.getMinimum(Calendar.HOUR_OF_DAY));
        beginCalendar.set(Calendar.MINUTE, beginCalendar.getMinimum(Calendar.MINUTE));
        beginCalendar.set(Calendar.SECOND, beginCalendar.getMinimum(Calendar.SECOND));
        beginCalendar.set(Calendar.MILLISECOND, beginCalendar.getMinimum(Calendar.MILLISECOND));

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);
        // The end calendar is set to beginCalendar's minimums, which are the same zero values for
        // hour, minute, second and millisecond.
        endCalendar.set(Calendar.HOUR_OF_DAY, beginCalendar.getMinimum(Calendar.HOUR_OF_DAY));
        endCalendar.set(Calendar.MINUTE, beginCalendar.getMinimum(Calendar.MINUTE));
        endCalendar.set(Calendar.SECOND, beginCalendar.getMinimum(Calendar.SECOND));
        endCalendar.set(Calendar.MILLISECOND, beginCalendar.getMinimum(Calendar.MILLISECOND));
        beginTime = beginCalendar.getTime(); //得到开始时间
        endTime = endCalendar.getTime(); // 得到结束时间
        // Midnight-to-midnight gaps are whole days except across a daylight saving change, where
        // they are 23 or 25 hours; the rounding below turns 23/24 ≈ 0.958 into 1.
        long diff = endTime.getTime() - beginTime.getTime(); // 得到两者的毫秒数
        // ONE_DAY is 86,400,000 ms. Example: 23:59 on one day and 00:01 on the next both become
        // midnight, 1 day apart.
        diff = Math.round(diff / (double) ONE_DAY); // 计算出两个时间差的天数
        // The sign is dropped, so argument order does not matter.
        distanceDays = Math.abs(diff);
        return distanceDays;
    }


    /**
     * 判断两个时间是否在同一年的同一周
     */
    public static boolean isSameWeek( long currentTime, long lastTime) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(new Date(currentTime));
        calendar2.setTime(new Date(lastTime));

        boolean isSame = false;

        // Each date moves to the first day of its week (the default locale's), so two dates in one
        // week on either side of 1 January give true, and dates a year apart give false.
        calendar1.set(Calendar.DAY_OF_WEEK, calendar1.getFirstDayOfWeek());
        calendar2.set(Calendar.DAY_OF_WEEK, calendar2.getFirstDayOfWeek());
        isSame = (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR))?true:false;
        int weekStart1 = calendar2.get(Calendar.DAY_OF_YEAR);
        int weekStart2 = calendar1.get(Calendar.DAY_OF_YEAR);
        return isSame && (weekStart1 == weekStart2);
    }


    /**
     * 比较天数，都进行凌晨时间到现在的对比
     */
    public static boolean isSameDay( long dateTime1, long dateTime2) {
        return isSameDay(new Date(dateTime1), new Date(dateTime2));
    }


    /**
     * 比较天数，都进行凌晨时间到现在的对比
     */
    public static boolean isSameDay(Date date1, Date date2) {
        // True when both dates fall on the same calendar date in the default time zone, at any
        // hours.
        return getTimeDistance(date1, date2) == 0;
    }



    public static String getCurrentDay() {
        // Locale.ENGLISH keeps Western digits whatever the device locale; the pattern gives a
        // four-digit year, two-digit month and two-digit day joined by hyphens.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return sdf.format(new Date());
    }

    public static int getDayInterval(long startTimestamp, long endTimestamp){
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(startTimestamp);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(endTimestamp);

        // Signed: negative when endTimestamp falls on an earlier calendar day, unlike
        // getTimeDistance.
        int countDay = calcDayOffset(c1.getTime(), c2.getTime());

        return countDay;
    }

    public static String getTimeString(Context context, int hour, int minute) {
        // Uses today's date with the given hour and minute; with the 12-hour setting, hour 13 and
        // minute 5 give 01:05 plus the locale's PM marker, otherwise 13:05.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(is24Hour(context) ? "HH:mm" : "hh:mm a", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        String timeText = simpleDateFormat.format(calendar.getTime());
        return timeText;
    }

    public static boolean is24Hour(Context context) {
        // The setting may be unset and return null, which, like 12, counts as not 24-hour.
        String dateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        return "24".equals(dateFormat);
    }



    public static String getUsFormatCurrentDate() {
          Date currentTime = Calendar.getInstance().getTime();
     // The month abbreviation is the US one. The dot after it is literal.
     SimpleDateFormat   formatter = new SimpleDateFormat("MMM. d, yyyy", Locale.US);
        return formatter.format(currentTime);
    }

    public static String getCurrentHourAndMin() {
        Date currentTime = Calendar.getInstance().getTime();
        // Always 24-hour form in the default locale, whatever the device's 12/24 setting.
        SimpleDateFormat   formatter = new SimpleDateFormat("HH:mm");
        return formatter.format(currentTime);
    }

    public static long getTodayBeginTime() {
        Calendar m = Calendar.getInstance();
        // Keeps today's date and zeroes the time, giving local midnight at the start of today in
        // milliseconds.
        m.set(Calendar.HOUR_OF_DAY, 0);
        m.set(Calendar.MINUTE, 0);
        m.set(Calendar.SECOND, 0);
        m.set(Calendar.MILLISECOND, 0);
        return m.getTimeInMillis();
    }

    public static long getThisWeekBeginTime() {
        Calendar m = Calendar.getInstance();
        // Forcing Sunday as the first day of the week makes the DAY_OF_WEEK set resolve to the
        // Sunday on or before today, whatever the locale's first day; the time is then cleared to
        // that Sunday's midnight.
        m.setFirstDayOfWeek(Calendar.SUNDAY);
        m.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
        m.set(Calendar.HOUR_OF_DAY,0);
        m.set(Calendar.MINUTE, 0);
        m.set(Calendar.SECOND, 0);
        m.set(Calendar.MILLISECOND,0);

        return m.getTimeInMillis();
    }

    /**
     * 计算两个日期之间相差的周数（按周一至周日为一周）
     */
    public static int calcWeekOffset(Date startTime, Date endTime) {
        int startWeekDay = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);
        // Calendar numbers Sunday 1 to Saturday 7; subtracting 1 and mapping 0 to 7 gives Monday 1
        // to Sunday 7.
        startWeekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if(startWeekDay == 0){
            startWeekDay += 7;
        }

        int offsetDay = calcDayOffset(startTime, endTime);
        // Whole weeks come from integer division, truncated toward zero; the leftover days add or
        // subtract one week when they cross a Monday. Example: Saturday (6) plus 2 days gives 0,
        // and 6 + 2 = 8 > 7, so 1; Monday (1) minus 1 day gives 0, and 1 + (−1) = 0 < 1, so −1. An
        // offset of 0 takes the else branch and stays 0.
        int offsetWeek = offsetDay / 7;
        if(offsetDay > 0){
            int maxDay = startWeekDay + offsetDay % 7;
            if(maxDay  > 7){
                offsetWeek += 1;
            }
        }else {
            int minDay = startWeekDay + offsetDay % 7;
            if(minDay < 1){
                offsetWeek += -1;
            }
        }

        return offsetWeek;
    }


    /**
     * 计算天数
     */
    public static int calcDayOffset(Date startTime, Date endTime) {
        int startDay = 0;
        int endDay = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);
        startDay = calendar.get(Calendar.DAY_OF_YEAR);

        // One calendar is reused, reading DAY_OF_YEAR and YEAR for each date in the default time
        // zone.
        calendar.clear();
        calendar.setTime(endTime);
        endDay = calendar.get(Calendar.DAY_OF_YEAR);

        int startYear = 0;
        int endYear = 0;
        endYear = calendar.get(Calendar.YEAR);

        calendar.clear();
        calendar.setTime(startTime);
        startYear = calendar.get(Calendar.YEAR);

        // DAY_OF_YEAR restarts every year, so full year lengths between the two years are added
        // (subtracted when endYear is earlier) using the Gregorian leap rule. Example: day 360 of a
        // 365-day year to day 5 of the next gives 365 + (5 − 360) = 10.
        if (startYear != endYear) {
            int timeDistance = 0 ;
            int i = 0 ;
            for(i = Math.min(startYear, endYear);i < Math.max(startYear, endYear);i ++) {
                if(i % 4 == 0 && i % 100 != 0 || i % 400 == 0) {
                    // 闰年
                    timeDistance += 366;
                }
                else {
                    // 不是闰年
                    timeDistance += 365;
                }
            }
            return (endYear > startYear ? timeDistance : -timeDistance) + (endDay - startDay);
        }else {
            return endDay - startDay;
        }
    }
}
