/*
 * Date and time helpers built on Calendar and SimpleDateFormat in the device's default time zone.
 * They compute day and week offsets between dates, start-of-day and start-of-week timestamps,
 * formatted current times, and same-day and same-week checks. calcDayOffset is the base for
 * calcWeekOffset and getDayInterval. isSameDay goes through getTimeDistance, which compares the
 * dates cut to midnight. Each method builds new Calendar and formatter objects on each call, so
 * calls share no state.
 */
package com.ez.commerce.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeUtils {
    /**
     * Durations in milliseconds.
     */
    const val ONE_MIN = 60 * 1000L
    const val ONE_HOUR = 60 * ONE_MIN
    const val ONE_DAY = 24 * ONE_HOUR
    const val ONE_SEC = 1000L

    /**
     * 计算时间差
     */
    fun calcDayOffset(date1: Date, date2: Date): Int {
        // Gives the signed count of calendar days from date1 to date2, ignoring the time of day.
        // It adds the length of each whole year between the two years by Gregorian leap rules,
        // then the day-of-year difference. Dec 31, 2023 (day 365) to Jan 1, 2024 (day 1) gives 365
        // + (1 - 365) = 1, and swapping the dates gives -365 + (365 - 1) = -1.
        val calST = Calendar.getInstance()
        calST.time = date1
        val calED = Calendar.getInstance()
        calED.time = date2
        val morning = calST[Calendar.DAY_OF_YEAR]
        val night = calED[Calendar.DAY_OF_YEAR]
        val earlyYear = calST[Calendar.YEAR]
        val lateYear = calED[Calendar.YEAR]
        return if (earlyYear != lateYear) {
            var timeDistance = 0
            for (i in minOf(earlyYear, lateYear) until maxOf(earlyYear, lateYear)) {
                timeDistance += if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0) {
                    366
                } else {
                    365
                }
            }
            if (earlyYear > lateYear) {
                timeDistance = -timeDistance
            }
            timeDistance + (night - morning)
        } else {
            night - morning
        }
    }

    fun calcWeekOffset(startTime: Date, endTime: Date): Int {
        val calST = Calendar.getInstance()
        calST.time = startTime
        // Sunday (1) is mapped to 7 and Monday to 1, so weeks here start on Monday.
        var firstWeek = calST[Calendar.DAY_OF_WEEK] - 1
        if (firstWeek == 0) {
            firstWeek = 7
        }
        val offsetByDay = calcDayOffset(startTime, endTime)
        val weekCount = offsetByDay / 7
        val diff: Int
        // Whole weeks plus one more when the leftover days cross a Sunday. Start Saturday (6) with
        // an offset of 2 gives 0 + 1, since 6 + 2 > 7. For negative offsets, % keeps the sign:
        // start Monday with an offset of -1 gives 1 - 1 = 0, so the result is -1. An offset of 0
        // takes the else branch and gives 0.
        if (offsetByDay > 0) {
            val calByDay = offsetByDay % 7
            diff = if (firstWeek + calByDay > 7) {
                1
            } else {
                0
            }
        } else {
            val calByDay = offsetByDay % 7
            diff = if (firstWeek + calByDay >= 1) {
                0
            } else {
                -1
            }
        }
        return weekCount + diff
    }

    @SuppressLint("SimpleDateFormat")
    fun getCurrentDay() = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())

    /**
     * 获取给定的时间戳的差距天数
     * @param currentTime Long
     * @param saveTime Long
     * @return Int
     */
    fun getDayInterval(currentTime: Long, saveTime: Long): Int {
        // Same as calcDayOffset with saveTime as the start, so a saveTime earlier than currentTime
        // gives a positive count.
        val saveCalendar = Calendar.getInstance()
        saveCalendar.timeInMillis = saveTime
        val currentCalendar = Calendar.getInstance()
        currentCalendar.timeInMillis = currentTime
        return calcDayOffset(saveCalendar.time, currentCalendar.time)
    }

    fun getCurrentHourAndMin(): String {
        val currentTime = Calendar.getInstance().time
        // HH is the 24-hour clock, and no locale is passed, so the default locale formats the
        // digits.
        val formatter = SimpleDateFormat("HH:mm")
        return formatter.format(currentTime)
    }

    /**
     * 获取本周的开始时间
     */
    fun getThisWeekBeginTime(): Long {
        // Sunday is set as the first day, then DAY_OF_WEEK is set to it, which moves to this
        // week's Sunday, and then its time fields are zeroed to midnight. This Sunday-start week
        // differs from the Monday-start week in calcWeekOffset.
        val calendar = Calendar.getInstance()
        calendar.firstDayOfWeek = Calendar.SUNDAY
        calendar[Calendar.DAY_OF_WEEK] = calendar.firstDayOfWeek
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }

    fun getTimeDistance(beginDate: Date, endDate: Date): Long {
        // Both dates are cut to their local midnight, since each field's minimum is 0, before
        // subtracting. The result is a whole-day distance with no sign and no time of day.
        val beginCalendar = Calendar.getInstance()
        beginCalendar.time = beginDate
        beginCalendar[Calendar.HOUR_OF_DAY] =
            beginCalendar.getMinimum(Calendar.HOUR_OF_DAY)
        beginCalendar[Calendar.MINUTE] = beginCalendar.getMinimum(Calendar.MINUTE)
        beginCalendar[Calendar.SECOND] = beginCalendar.getMinimum(Calendar.SECOND)
        beginCalendar[Calendar.MILLISECOND] = beginCalendar.getMinimum(Calendar.MILLISECOND)
        val endCalendar = Calendar.getInstance()
        endCalendar.time = endDate
        endCalendar[Calendar.HOUR_OF_DAY] = beginCalendar.getMinimum(Calendar.HOUR_OF_DAY)
        endCalendar[Calendar.MINUTE] = beginCalendar.getMinimum(Calendar.MINUTE)
        endCalendar[Calendar.SECOND] = beginCalendar.getMinimum(Calendar.SECOND)
        endCalendar[Calendar.MILLISECOND] = beginCalendar.getMinimum(Calendar.MILLISECOND)
        // Rounded so that days shortened or lengthened by daylight saving still count as whole days
        return Math.abs(Math.round((endCalendar.time.time - beginCalendar.time.time) / (1000.0 * 60 * 60 * 24)))
    }

    fun getTimeString(context: Context, hour: Int, minute: Int): String {
        // The pattern follows the system 12/24-hour setting, and hour is given on the 24-hour
        // scale. Hour 13 and minute 5 give 13:05 in 24-hour mode, and otherwise 01:05 with the
        // locale's PM marker.
        val pattern = if (is24Hour(context)) "HH:mm" else "hh:mm a"
        val sdf: DateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = hour
        calendar[Calendar.MINUTE] = minute
        return sdf.format(calendar.time)
    }

    fun getTodayBeginTime(): Long {
        // Midnight at the start of today in the default time zone, as epoch milliseconds.
        val todayStart = Calendar.getInstance()
        todayStart[Calendar.HOUR_OF_DAY] = 0
        todayStart[Calendar.MINUTE] = 0
        todayStart[Calendar.SECOND] = 0
        todayStart[Calendar.MILLISECOND] = 0
        return todayStart.timeInMillis
    }

    /**
     * 获取美国格式的当前日期（示例：Jun. 18, 2023）
     */
    fun getUsFormatCurrentDate(): String {
        val currentTime = Calendar.getInstance().time
        val formatter = SimpleDateFormat("MMM. d, yyyy", Locale.US)
        return formatter.format(currentTime)
    }

    fun is24Hour(context: Context): Boolean {
        // Only an explicit 24 value counts. An unset (null) setting is treated as 12-hour here.
        return "24" == Settings.System.getString(context.contentResolver, Settings.System.TIME_12_24)
    }

    /**
     * 是否为同一天
     * @param currentTime Long
     * @param saveTime Long
     * @return Boolean
     */
    fun isSameDay(currentTime: Long, saveTime: Long): Boolean {
        // True when both timestamps fall on the same local calendar day, since getTimeDistance
        // compares their midnights.
        val beginTime = Date(currentTime)
        val endTime = Date(saveTime)
        return getTimeDistance(beginTime, endTime) == 0L
    }

    /**
     * 是否为同一天
     */
    fun isSameDay(date1: Date, date2: Date): Boolean {
        return getTimeDistance(date1, date2) == 0L
    }


    /**
     * 是否为同一周
     * @param currentTime Long
     * @param saveTime Long
     * @return Boolean
     */
    fun isSameWeek(currentTime: Long, saveTime: Long): Boolean {
        val beginCalendar = Calendar.getInstance()
        val endCalendar = Calendar.getInstance()
        beginCalendar.time = Date(currentTime)
        endCalendar.time = Date(saveTime)
        // Each calendar is moved to the first day of its week, by the default locale's
        // firstDayOfWeek. The two share a week when those days match in year and day of year. With
        // a Sunday start, a Wednesday and the following Saturday both move to the same Sunday.
        beginCalendar[Calendar.DAY_OF_WEEK] = beginCalendar.firstDayOfWeek
        endCalendar[Calendar.DAY_OF_WEEK] = endCalendar.firstDayOfWeek
        return beginCalendar[Calendar.YEAR] == endCalendar[Calendar.YEAR] && endCalendar[Calendar.DAY_OF_YEAR] == beginCalendar[Calendar.DAY_OF_YEAR]
    }
}
