/*
 * Static helpers for three places: the picture folder PICTURE_DIR on external storage, FileCache
 * files chosen by key, and the app's private files. Bitmaps reach disk only through writeBitmap,
 * and input is drained by readAll, which closes the stream it reads. Most failures come back as
 * null, false or an empty JSON object; inputStream2File is the only one declaring IOException.
 */
package com.valrodex.wukong.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * 文件工具：SD卡目录、位图读写、私有文件及缓存文件。
 * Pictures the app writes itself go to getCachePath(PICTURE_DIR).
 */
public class FileUtils {

	/**
	 * Relative to the external storage root, not an app-specific directory.
	 */
	private static final String PICTURE_DIR = "BrowserWukong/PATH";

	public static boolean isSDCardMounting() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * SD卡上的目录(不存在时创建)的绝对路径
	 */
	public static String getCachePath(String subDir) {
		File dir = new File(Environment.getExternalStorageDirectory(), subDir);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static Bitmap file2Bitmap(Context context, File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public static Bitmap getBitmapFromAsset(Context context, String assetName) {
		try {
			InputStream in = context.getAssets().open(assetName);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 位图存入 key 对应的 FileCache 文件
	 */
	public static boolean saveBitmap2file(Context context, Bitmap bitmap, String key, boolean isExternal) {
		if (bitmap == null) {
			return false;
		}
		// PNG keeps transparency for bitmaps with alpha, and opaque ones go to JPEG. The cache
		// name has no extension either way, so readers decode by content.
		return writeBitmap(bitmap, new FileCache(context, isExternal).getFile(key),
				bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
	}

	/**
	 * 读取私有文件目录中的 json 文件，失败时返回空对象
	 */
	public static JSONObject getJsonObjectByCacheFile(Context context, String fileName) {
		try {
			InputStream in = context.openFileInput(fileName);
			String text = new String(readAll(in), "UTF-8");
			return new JSONObject(text);
		} catch (Exception e) {
			// A missing file and malformed JSON both yield an empty object, so callers cannot tell
			// them apart.
			return new JSONObject();
		}
	}

	/**
	 * res/raw 文件复制到私有文件目录
	 */
	public static void copyRawToCacheFile(Context context, int rawResId, String fileName) {
		try {
			InputStream in = context.getResources().openRawResource(rawResId);
			// MODE_PRIVATE replaces any existing file of that name.
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(readAll(in));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 内置图片存入 key 对应的 FileCache 文件，使图片加载不需网络；resId 无效时不做
	 */
	public static void copyResourceToCache(Context context, String key, int resId, boolean isExternal) {
		if (resId <= 0 || key == null) {
			return;
		}
		// The key should be the same string later passed to ImageLoader, since both hash it
		// through FileCache to find the file.
		saveBitmap2file(context, readBitmap(context, resId), key, isExternal);
	}

	/**
	 * 位图以 JPEG 写入图片目录，返回文件(失败为 null)
	 */
	public static File bitmap2Byte2File(String fileName, Bitmap bitmap) {
		File file = new File(getCachePath(PICTURE_DIR), fileName);
		return writeBitmap(bitmap, file, Bitmap.CompressFormat.JPEG) ? file : null;
	}

	/**
	 * 按不超过 maxW x maxH 采样读取图片；相对文件名在图片目录下
	 */
	public static Bitmap readBitmapAutoSize(String fileName, int maxW, int maxH) {
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			file = new File(getCachePath(PICTURE_DIR), fileName);
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		int sample = 1;
		// Doubles the power-of-two sample while a further halving still leaves both sides at or
		// above the limits. Example: 4000x3000 with limits 1000x1000 stops at sample 2, giving
		// 2000x1500, because another halving would leave only 750 rows.
		while (opts.outWidth / (sample * 2) >= maxW && opts.outHeight / (sample * 2) >= maxH) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
	}

	/**
	 * 删除目录下的全部文件和子目录(保留目录本身)
	 */
	public static void deleteFilesByDirectory(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Subdirectories are emptied first because File.delete fails on a non-empty
				// directory; the top directory itself stays.
				deleteFilesByDirectory(file);
			}
			file.delete();
		}
	}

	/**
	 * 输入流写入图片目录下的文件并关闭流
	 */
	public static File inputStream2File(InputStream in, String name) throws IOException {
		File file = new File(getCachePath(PICTURE_DIR), name);
		OutputStream out = new FileOutputStream(file);
		out.write(readAll(in));
		out.close();
		return file;
	}

	/**
	 * 视图画成图片存入图片目录，format 为 0 时 JPEG，否则 PNG；返回路径
	 */
	public static String savePicture(View view, String name, int format) {
		// Sizes are raised to at least 1 because createBitmap throws on a zero width or height, as
		// for a view not yet laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1),
				Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(getCachePath(PICTURE_DIR), name + (format == 0 ? ".jpg" : ".png"));
		writeBitmap(bitmap, file, format == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
		bitmap.recycle();
		return file.getAbsolutePath();
	}

	/**
	 * 读取图片资源(位图或形状)为位图
	 */
	public static Bitmap readBitmap(Context context, int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		if (drawable instanceof BitmapDrawable) {
			// The drawable's own bitmap is returned, not a copy, so callers should not recycle it.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size, such as shapes and colors, are rendered at 96 x 96.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 96;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 96;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	private static boolean writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
		try {
			OutputStream out = new FileOutputStream(file);
			bitmap.compress(format, 90, out);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		// The input stream is closed here, so callers hand over ownership.
		in.close();
		return out.toByteArray();
	}
}
