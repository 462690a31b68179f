/*
 * Formats dates and durations for display. It produces relative labels (seconds or minutes ago,
 * today, yesterday, month-day), fixed patterns, and a count of days between dates. getDisplayTime
 * picks a label by comparing the date with the current time field by field and hands off to the
 * private formatters, while the other methods stand alone. Calendar and SimpleDateFormat work in
 * the default time zone.
 */
package com.daltatro.xiami.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class TimeUtil {


    /**
     * 计算2个日期之间相差的天数
     *
     * @param smdate 较小的时间
     * @param bdate  较大的时间
     * @return 相差天数
     */
    public static int differentDays(Date smdate, Date bdate) {
        if (smdate == null || bdate == null) {
            return 0;
        }
        // Counts calendar-day boundaries, not 24-hour spans. In the same year it is the
        // day-of-year difference; otherwise the length of each year from smdate's year up to the
        // one before bdate's is added. For example, day 365 of a 365-day year to day 1 of the next
        // gives 365 + (1 − 365) = 1. If smdate's year is the later one, the loop adds nothing and
        // only the day-of-year difference remains.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(smdate);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(bdate);
        int time1 = cal1.get(Calendar.DAY_OF_YEAR);
        int time2 = cal2.get(Calendar.DAY_OF_YEAR);
        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        if (year1 != year2) //不同年
        {
            int timeDistance = 0;
            for (int i = year1; i < year2; i++) {
                // Leap year: divisible by 4 but not by 100, or divisible by 400.
                if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0)    //闰年
                {
                    timeDistance += 366;
                } else    //不是闰年
                {
                    timeDistance += 365;
                }
            }
            return timeDistance + (time2 - time1) ;
        } else //同年
        {
            return time2 - time1;
        }
    }

    /**
     * Within the same minute the seconds difference is used. One minute apart, the seconds are
     * counted across the boundary: cal at 50 s and now at 5 s of the next minute gives (60 − 50) +
     * 5 = 15, shown as "10秒前". Otherwise whole minutes are counted, wrapping past the hour when
     * cal's minute is larger.
     */
    private static String getAnHourDisplayTime(Calendar cal, Calendar now) {
        // 1小时之内的
        int nowMinute = now.get(Calendar.MINUTE);
        int calMinute = cal.get(Calendar.MINUTE);

        int nowSecond = now.get(Calendar.SECOND);
        int calSecond = cal.get(Calendar.SECOND);

        if (nowMinute == calMinute) {
            return getSecond(nowSecond - calSecond);
        } else if ((nowMinute - 1) == calMinute) {
            int relSecond = (60 - calSecond) + nowSecond;
            return getSecond(relSecond);
        } else {
            if (calMinute > nowMinute) {
                return (60 - calMinute + nowMinute) + "分钟前";
            } else {
                return (nowMinute - calMinute) + "分钟前";
            }
        }
    }

    /**
     * 获取显示时间格式
     */
    public static String getDisplayTime(Date date) {
        if (date == null) {
            return "刚刚";
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        int nowYear = now.get(Calendar.YEAR);
        int calYear = cal.get(Calendar.YEAR);

        int nowMonth = now.get(Calendar.MONTH);
        int calMonth = cal.get(Calendar.MONTH);

        int nowDay = now.get(Calendar.DAY_OF_MONTH);
        int calDay = cal.get(Calendar.DAY_OF_MONTH);

        int nowHour = now.get(Calendar.HOUR_OF_DAY);
        int calHour = cal.get(Calendar.HOUR_OF_DAY);

        int nowMinute = now.get(Calendar.MINUTE);
        int calMinute = cal.get(Calendar.MINUTE);

        String format = null;

        // The year check comes before the future check, so a date in another year, past or future,
        // shows as year-month-day.
        if (nowYear != calYear) {
            format = getYearMonthDay(cal);
        } else if (now.before(cal)) {
            format = "刚刚";//避免显示未来时间
        } else {
            // Same month and day: within the same hour and under 10 minutes gives a relative
            // label, anything else gives today's HH:mm.
            if ((nowMonth + 1) == (calMonth + 1) && nowDay == calDay) {
                if (nowHour == calHour && (nowMinute - calMinute) < 10) {
                    format = getAnHourDisplayTime(cal, now);
                } else {
                    format = getHourMinute(cal);
                }
            } else {
                // Builds midnight of today and of yesterday; on the 1st, day − 1 is 0, which the
                // lenient Calendar rolls back to the previous month's last day.
                Calendar nowCal = Calendar.getInstance();
                Calendar todayCal = Calendar.getInstance();
                todayCal.set(Calendar.YEAR, nowCal.get(Calendar.YEAR));
                todayCal.set(Calendar.MONTH, nowCal.get(Calendar.MONTH));
                todayCal.set(Calendar.DAY_OF_MONTH, nowCal.get(Calendar.DAY_OF_MONTH));
                todayCal.set(Calendar.HOUR_OF_DAY, 0);
                todayCal.set(Calendar.MINUTE, 0);
                todayCal.set(Calendar.SECOND, 0);
                Calendar yestodayCal = Calendar.getInstance();
                yestodayCal.set(Calendar.YEAR, nowCal.get(Calendar.YEAR));
                yestodayCal.set(Calendar.MONTH, nowCal.get(Calendar.MONTH));
                int day = nowCal.get(Calendar.DAY_OF_MONTH);
                yestodayCal.set(Calendar.DAY_OF_MONTH, day - 1);
                yestodayCal.set(Calendar.HOUR_OF_DAY, 0);
                yestodayCal.set(Calendar.MINUTE, 0);
                yestodayCal.set(Calendar.SECOND, 0);
                nowCal.setTime(date);
                // Only dates strictly between yesterday's midnight and today's midnight get "昨天
                // HH:mm"; every other earlier date this year shows month-day and time.
                if (!nowCal.before(todayCal) || !nowCal.after(yestodayCal)) {
                    format = getMonthDayTime(cal);
                } else {
                    int minute = nowCal.get(Calendar.MINUTE);
                    String sminute = String.valueOf(minute);
                    if (minute < 10) {
                        sminute = "0" + minute;
                    }
                    int hour = nowCal.get(Calendar.HOUR_OF_DAY);
                    String shour = String.valueOf(hour);
                    if (hour < 10) {
                        shour = "0" + hour;
                    }
                    format = "昨天 " + shour + ":" + sminute;
                }
            }
        }
        return format;
    }

    /**
     * 获取显示时间格式
     */
    public static String getDisplayTime2(Date date) {
        // Gives the same unpadded y-M-d output as getYearMonthDay, so month 3 day 5 ends in
        // "-3-5".
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return year + "-" + month + "-" + day;
    }

    /**
     * 返回格式化的时间
     */
    public static String getFormatTime(long time) {
        // Formats epoch milliseconds as a 15-digit stamp from two-digit year down to milliseconds;
        // SimpleDateFormat accepts the long as a Number.
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.CHINESE);
        return format.format(time);
    }

    /**
     * 返回时分秒
     */
    public static String getFormatTime2(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.CHINESE);
        return format.format(date);
    }

    /**
     * Pads hour and minute to two digits; two spaces follow 今天.
     */
    private static String getHourMinute(Calendar cal) {
        int minute = cal.get(Calendar.MINUTE);
        String sminute = String.valueOf(minute);
        if (minute < 10) {
            sminute = "0" + minute;
        }

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        String shour = String.valueOf(hour);
        if (hour < 10) {
            shour = "0" + hour;
        }
        return "今天  " + shour + ":" + sminute;
    }

    private static String getMonthDayTime(Calendar cal) {
        int minute = cal.get(Calendar.MINUTE);
        String sminute = String.valueOf(minute);
        if (minute < 10) {
            sminute = "0" + minute;
        }
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        String shour = String.valueOf(hour);
        if (hour < 10) {
            shour = "0" + hour;
        }
        // Month and day stay unpadded while the time is padded.
        return (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + "  " + shour + ":" + sminute;
    }

    /**
     *
     * @param second 过了几秒
     */
    private static String getSecond(int second) {
        // Maps elapsed seconds to a label. Over 50 gives one minute, 2 to 10 gives exact seconds,
        // and 11 to 50 is rounded down to tens (37 → 37 − 7 = 30, "30秒前"). Below 2, negatives
        // included, gives just now.
        if (second > 50) {
            return "1分钟前";
        }
        if (second <= 10 && second >= 2) {
            return second + "秒前";
        }
        if (second <= 50 && second > 10) {
            int sh = second % 10;

            return (second - sh) + "秒前";
        } else {
            return "刚刚";
        }
    }

    public static String getVideoTime(int time) {
        // time is in milliseconds; zero, negative, or a full day or more gives "00:00". For
        // example, 3,725,000 ms is 3725 s, shown as "1:02:05", and 65,000 ms is "01:05"; hours
        // appear only when non-zero.
        if (time <= 0 || time >= 24 * 60 * 60 * 1000) {
            return "00:00";
        } else {
            int totalSeconds = time / 1000;
            int seconds = totalSeconds % 60;
            int minutes = (totalSeconds / 60) % 60;
            int hours = totalSeconds / 3600;
            Formatter mFormatter = new Formatter(new StringBuilder(), Locale.getDefault());
            return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    public static String getYearMonthDay(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return year + "-" + month + "-" + day;
    }

    /*
     * 获取昨天时间和今天时间比较
     * return 0:昨天  -1:今天  1:更早
     * */
    public static int isYeaterday(Date date,Date serviceDate) throws ParseException {
        // Truncates the current time, or serviceDate, to midnight by a format-and-parse round
        // trip, then compares. Up to 24 h before midnight returns 0 (yesterday), at or after
        // midnight returns -1 (today, future dates included), and anything earlier returns 1.
        Date currentDate = (serviceDate == null)?new Date():serviceDate;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String ad = sdf.format(currentDate);
        Date c=sdf.parse(ad);
        if(c.getTime()-date.getTime()>0&&c.getTime()-date.getTime()<=3600*24*1000)
        {
            //昨天
            return 0;
        }else if(c.getTime()-date.getTime()<=0){
            //今天
            return  -1;
        }
        //更早
        return 1;
    }
}
