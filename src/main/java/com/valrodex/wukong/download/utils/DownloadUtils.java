/*
 * Static helpers for download records: they build a timestamp string, draw a random task id,
 * format a byte count in readable units, and take a file name from a URL.
 */
package com.valrodex.wukong.download.utils;

import android.annotation.SuppressLint;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

@SuppressLint ("SimpleDateFormat")
public class DownloadUtils {

	/**
	 * 获取日期
	 * 格式为yyyy/MM/dd hh:mm
	 */
	public static String getDownloadTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm");
		return sdf.format(new Date());
	}

	/**
	 * 获取随机 TaskId
	 * 范围 1-9999999
	 */
	public static int getTaskId() {
		int max = 9999999;
		int min = 1;
		Random random = new Random();
		// nextInt(9999999) gives 0 to 9999998, the modulo by 9999999 leaves that unchanged, and
		// adding 1 shifts the range to 1 to 9999999.
		return random.nextInt(max) % (max - min + 1) + min;
	}

	/**
	 * 字节转换为适当单位
	 * 
	 * @param bytes
	 * @return String
	 */
	public static String bytes2kb(long bytes) {
		String returnValue = null;
		BigDecimal filesize = new BigDecimal(bytes);
		BigDecimal megabyte = new BigDecimal(1024 * 1024);
		// Rounding mode 0 is BigDecimal.ROUND_UP. Exactly 1048576 bytes gives 1.0, which is not
		// above 1, so the result is "1024.0KB", while 1572864 bytes gives "1.5MB".
		float returnValueFloat = filesize.divide(megabyte, 2, 0).floatValue();
		if (returnValueFloat > 1) {
			returnValue = returnValueFloat + "MB";
		} else {
			BigDecimal kilobyte = new BigDecimal(1024);
			returnValueFloat = filesize.divide(kilobyte, 2, 0).floatValue();
			returnValue = returnValueFloat + "KB";
		}
		return returnValue;
	}

	/**
	 * 从下载连接中解析出文件名
	 */
	public static String getFileName(String mUrl) {
		String mFileName = null;
		int indexTemp = mUrl.lastIndexOf('?');
		if (indexTemp > 1) {
			if (indexTemp > mUrl.lastIndexOf('/') + 1) {
				mFileName = mUrl.substring(mUrl.lastIndexOf('/') + 1, indexTemp);
			}
		} else {
			mFileName = mUrl.substring(mUrl.lastIndexOf('/') + 1);
		}

		// 有些文件下载时没有文件名称，以时间为名
		if (mFileName == null || "".equals(mFileName.trim())) {// 如果获取不到文件名称
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			Date curDate = new Date(System.currentTimeMillis());
			mFileName = formatter.format(curDate) + ".apk";
		}

		return mFileName;
	}

}
