/*
 * Places the news module's cache folders under the app's cache storage, and reads files or raw
 * resources fully into strings. Both folder getters go through getDir, which prefers the external
 * cache directory, falls back to the internal one, and creates the folder before returning its
 * path.
 */
package com.valrodex.news.utils;

import android.content.Context;

import com.valrodex.wukong.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 资讯模块的缓存目录与文件读取
 */
public class FileUtil {

	/**
	 * 接口数据的缓存目录（lite-http 写入，Presenter 读回）
	 */
	public static String getExternalCacheDirectPath() {
		return getDir("news");
	}

	/**
	 * 图片的磁盘缓存目录
	 */
	public static String getExternalResDirectPath() {
		return getDir("res");
	}

	private static String getDir(String name) {
		Context context = AppContext.getInstance();
		File root = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is not available.
		if (root == null) {
			root = context.getCacheDir();
		}
		File dir = new File(root, name);
		// The result of mkdirs is not checked; a folder that already exists is fine.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * 读取 dirPath/fileName 的全部内容（UTF-8），文件不存在或读取失败返回 null
	 */
	public static String readStringFromPathFile(String dirPath, String fileName) {
		File file = new File(dirPath, fileName);
		// Missing paths and directories both give null.
		if (!file.isFile()) {
			return null;
		}
		try {
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 读取 raw 资源的全部内容（UTF-8）
	 */
	public static String readRawFile(Context context, int rawResId) {
		try {
			return readStream(context.getResources().openRawResource(rawResId));
		} catch (IOException e) {
			// Unlike readStringFromPathFile, a failed raw read gives an empty string instead of
			// null.
			return "";
		}
	}

	private static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Decoding happens only after all bytes are read, so a multi-byte character split
			// across two 4096-byte reads stays whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
