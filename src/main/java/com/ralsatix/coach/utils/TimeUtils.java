/*
 * Helpers that convert epoch milliseconds to and from text, describe times relative to now and
 * find day boundaries. They use the device's default time zone and locale. Each call creates its
 * own SimpleDateFormat or Calendar, so no state is shared between calls. Parse failures print a
 * stack trace and give 0, and getStringByFormat gives null when the pattern is invalid.
 */
package com.ralsatix.coach.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 数据转换类
 * 
 * 
 * 
 */
public class TimeUtils {

	/**
	 * 获取当前时间 距离今天几天讲解
	 * 
	 * @param time
	 * @return
	 */
	public static int daysFromToday(long time) {
		long d = 0;
		try {
			// Both values are formatted to a date only and parsed back, which moves each to local
			// midnight, so the difference counts calendar days rather than elapsed hours. For
			// example, 23:00 yesterday seen at 08:00 today gives -1, not 0.
			SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
			Date today = myFormatter.parse(myFormatter.format(new Date()));
			Date timeDate = myFormatter.parse(myFormatter.format(new Date(time)));
			d = (timeDate.getTime() - today.getTime());
			// Future dates give positive counts and past dates give negative ones; integer
			// division drops any remainder.
			d = d / 1000 / 60 / 60 / 24;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return (int) d;
	}


	@SuppressLint("SimpleDateFormat")
    public static String formatDate(long time, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.format(new Date(time));
	}

	public static String formatDescriptionTime(long time) {
		Date today = new Date();
		Date timeDate = new Date(time);

		long d = today.getTime() - timeDate.getTime();
		
		// Anything under an hour old, and any future time (negative d), gives "刚刚" or a minute
		// count; for example, d = 150000 ms gives "2分钟前".
		if(d < 1000 * 3600){
			return d < 1000 * 60 ? "刚刚" : (int) (d / 1000 / 60) + "分钟前";
		}
		// Older times on today's date show "今天" plus HH:mm; for earlier days the negative day
		// count is negated, so -3 gives "3天前".
		return daysFromToday(time) == 0 ? "今天" + formatDate(time, "HH:mm") : 0 - daysFromToday(time) + "天前";
	}

	/**
	 * 将毫秒为单位时间转为指定格式的时间文本字符串
	 * 
	 * @param milliseconds
	 * @param stringFormat
	 * @return 返回指定格式的时间文本字符串
	 */
	public static String getStringByFormat(long milliseconds, String stringFormat) {
		String thisDateTime = null;
		try {
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(stringFormat);
			// The long is passed as a Number to format(Object); an invalid pattern throws, is
			// caught, and leaves the result null.
			thisDateTime = mSimpleDateFormat.format(milliseconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thisDateTime;
	}
	
	/**
	 * 将时间文本转换为毫秒时间戳
	 * @param time yyyy-MM-dd HH:mm:ss
	 * @return
	 */
	public static long getStringTimeToTimestamp(String time){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long d = 0;
		try {
			// Text that does not match the pattern makes this method return 0.
			Date date = simpleDateFormat.parse(time);
			d = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * 根据输入的时间戳返回星期
	 * 
	 * @param timeStamp
	 * @param isWeek
	 *            true:只显示周几，false：显示星期几
	 * @return String 例如：周一 或 星期一
	 */
	public static String getWeek(long timeStamp, boolean isWeek) {
		String week = "";
		String weekStyle = "";
		if (isWeek) {// 周几
			weekStyle = "周";
		} else {// 星期几
			weekStyle = "星期";
		}
		Calendar cd = Calendar.getInstance();
		cd.setTime(new Date(timeStamp));
		int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK);
		if (dayOfWeek == Calendar.SUNDAY) {
			week = weekStyle + "日";
		} else if (dayOfWeek == Calendar.MONDAY) {
			week = weekStyle + "一";
		} else if (dayOfWeek == Calendar.TUESDAY) {
			week = weekStyle + "二";
		} else if (dayOfWeek == Calendar.WEDNESDAY) {
			week = weekStyle + "三";
		} else if (dayOfWeek == Calendar.THURSDAY) {
			week = weekStyle + "四";
		} else if (dayOfWeek == Calendar.FRIDAY) {
			week = weekStyle + "五";
		} else if (dayOfWeek == Calendar.SATURDAY) {
			week = weekStyle + "六";
		}

		return week;
	}

	/**
	 * 获取今日起始时间戳
	 * 
	 * @return
	 */
	public static long getTodayStartTimeMillis() {
		// Setting the hour, minute, second and millisecond fields to zero gives local midnight at
		// the start of today.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}


}
