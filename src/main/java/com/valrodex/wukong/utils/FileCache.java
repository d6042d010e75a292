/*
 * Maps keys to files in an imagecache folder created at construction.
 */
package com.valrodex.wukong.utils;

import android.content.Context;

import java.io.File;

/**
 * 以网址(或伪网址)为键的图片文件缓存。isExternal 为 false 时位于应用私有文件目录，
 * 所以清除缓存(getCacheDir)不会删掉皮肤和首页图标。
 */
public class FileCache {

	private File mCacheDir;

	public FileCache(Context context, boolean isExternal) {
		mCacheDir = new File(isExternal ? context.getExternalFilesDir(null) : context.getFilesDir(),
				"imagecache");
		mCacheDir.mkdirs();
	}

	/**
	 * 键对应的文件(可能尚不存在)
	 */
	public File getFile(String key) {
		// Names are the key's 32-hex-digit MD5, so long urls give fixed-length names; a null key
		// hashes as "null".
		return new File(mCacheDir, CommonUtil.getMD5Str(String.valueOf(key)));
	}
}
