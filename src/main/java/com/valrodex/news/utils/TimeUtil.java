/*
 * Turns a server post time into relative text by whole minutes elapsed: under 1, under 60, under a
 * day, under 30 days, and otherwise the plain date.
 */
package com.valrodex.news.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 发布时间转为“几分钟前”之类的相对时间
 */
public class TimeUtil {

	/**
	 * @param postTime 服务器的发布时间，格式 yyyy-MM-dd HH:mm:ss
	 */
	public static String distanceTimeWithBeforeTime(String postTime) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Date date = format.parse(postTime);
		// Integer division floors the results: 119 minutes gives 1 hour and 2879 minutes gives 1
		// day.
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 60 * 24) {
			return minutes / 60 + "小时前";
		} else if (minutes < 60 * 24 * 30) {
			return minutes / (60 * 24) + "天前";
		}
		// The first ten characters are the yyyy-MM-dd part.
		return postTime.substring(0, 10);
	}
}
