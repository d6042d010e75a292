/*
 * DisplayImage sets the view directly and must run on the main thread. Loading runs on a
 * three-thread pool, and results return through a main-looper handler. The memory cache and pool
 * are static and shared by every loader, while each loader tracks the url each view last asked
 * for.
 */
package com.valrodex.wukong.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步图片加载：内存缓存 -> FileCache 文件 -> 网络(下载后存入 FileCache)。
 * 加载中或失败时显示默认图片。
 */
public class ImageLoader {

	/**
	 * Sized in bytes: one eighth of the heap limit, with each bitmap counted as row bytes times
	 * height, so a 100x100 ARGB_8888 bitmap counts as 40000.
	 */
	private static final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	private static final ExecutorService mExecutor = Executors.newFixedThreadPool(3);

	private FileCache mFileCache;
	private int mDefaultRes;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak keys let discarded views drop out without unregistering; each value is the view's
	 * latest request.
	 */
	private Map<ImageView, String> mImageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context, int defaultRes) {
		mFileCache = new FileCache(context, false);
		mDefaultRes = defaultRes;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded before any early return, so a later request supersedes one still loading; a
		// null url is stored as "null".
		mImageViews.put(imageView, String.valueOf(url));
		Bitmap bitmap = url == null ? null : mMemoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(mDefaultRes);
		if (url == null || url.length() <= 0) {
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = loadBitmap(url);
				if (loaded == null) {
					return;
				}
				// Cached by url before posting, so the next request hits memory even if this view
				// moved on.
				mMemoryCache.put(url, loaded);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been recycled for another url meanwhile.
						if (url.equals(mImageViews.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap loadBitmap(String url) {
		File file = mFileCache.getFile(url);
		// Only keys starting with http are downloaded. Other keys load only from a file seeded
		// earlier, for example by FileUtils.copyResourceToCache.
		if (!file.exists() && url.startsWith("http")) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
				conn.disconnect();
			} catch (Exception e) {
				// A failed download removes the partial file, so the next request retries instead
				// of decoding it.
				file.delete();
				return null;
			}
		}
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}
}
