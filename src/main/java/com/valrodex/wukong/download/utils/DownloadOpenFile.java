/*
 * Builds an ACTION_VIEW intent for a downloaded file, picks the MIME type from the file's
 * extension, and starts it.
 */
package com.valrodex.wukong.download.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 用系统中对应的应用打开下载好的文件(apk 即安装)
 */
public class DownloadOpenFile {

	/**
	 * 文件不存在时抛出 IllegalArgumentException
	 */
	public static void openFile(Context context, String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			throw new IllegalArgumentException("no such file: " + filePath);
		}
		String name = file.getName().toLowerCase();
		// With no dot, lastIndexOf returns -1 and the whole name is used, so "readme" is looked up
		// as an extension. "Game.APK" lowercases to "apk".
		String ext = name.substring(name.lastIndexOf('.') + 1);
		String type = ext.equals("apk") ? "application/vnd.android.package-archive"
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed when the context is not an Activity. If no app handles the type, the exception
		// from startActivity reaches the caller.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		context.startActivity(intent);
	}
}
