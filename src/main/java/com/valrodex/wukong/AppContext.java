/*
 * Sets up process-wide services when the app starts: the constructor prepares the default image
 * display options, and onCreate records the singleton, silences LiteHttp logging, builds one
 * shared HTTP client and initializes the global image loader. The image loader setup reads
 * defaultOptions, so it relies on the constructor having run first. Other code reaches these
 * services through getInstance(), which is only populated once onCreate has run.
 */
package com.valrodex.wukong;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;

import com.valrodex.news.db.IDBManager;
import com.valrodex.news.utils.FileUtil;
import com.litesuits.http.HttpConfig;
import com.litesuits.http.LiteHttp;
import com.litesuits.http.concurrent.OverloadPolicy;
import com.litesuits.http.concurrent.SchedulePolicy;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.log.HttpLog;
import com.litesuits.http.request.param.CacheMode;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.request.query.JsonQueryBuilder;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppContext extends Application {

	/**
	 * Assigned in onCreate; getInstance() returns null before the Application has been created.
	 */
	private static AppContext instance;
	private LiteHttp mLiteHttp;
	public DisplayImageOptions defaultOptions;
	private IDBManager idbManager = null;
	public SharedPreferences mSpf;
	public SQLiteDatabase mDatabase;

	/**
	 * Runs before onCreate, so defaultOptions is already built when instanceImageLoader passes it
	 * as the loader's default; RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving
	 * decoded bitmap memory.
	 */
	public AppContext() {
		defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(0).showImageForEmptyUri(0)
				.showImageOnFail(0).cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.resetViewBeforeLoading(true).build();
	}

	public static AppContext getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before any other setup so the rest of the app can reach this Application through
		// getInstance().
		instance = this;
		
		HttpLog.isPrint = false;
		newLiteHttp(instance);
		instanceImageLoader();

	}

	/**
	 * The database manager is not created here; it stays null until some caller injects one, and
	 * getDBManager returns the last value set.
	 */
	public void setDBManager(IDBManager dbm) {
		idbManager = dbm;
	}

	public IDBManager getDBManager() {
		return idbManager;
	}

	public LiteHttp getLiteHttpInstance() {
		return mLiteHttp;
	}

	/**
	 * The null check keeps the first client: later calls, even with another Context, leave
	 * mLiteHttp unchanged.
	 */
	public void newLiteHttp(Context context) {
		if (mLiteHttp == null) {
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new NameValuePair("cookies", "this is cookies"));
			headers.add(new NameValuePair("custom-key", "custom-value"));
			HttpConfig httpConfig = new HttpConfig(context);// 配置
			httpConfig.setContext(context);// 设置上下文
			httpConfig.setDebugged(true);
			httpConfig.setUserAgent("Mozilla/5.0");
			httpConfig
					.setGlobalSchemeHost("http://www.newsfeed.example");
			httpConfig.setCommonHeaders(headers);
			httpConfig
					.setDefaultCacheDir(Environment
							.getExternalStorageDirectory() + "/a-cache");
			// 1000 * 60 * 30 = 1,800,000 ms, so cached responses expire after 30 minutes.
			httpConfig.setDefaultCacheExpireMillis(1000 * 60 * 30);
			httpConfig.setDefaultCacheMode(CacheMode.NetFirst);
			httpConfig.setDefaultCharSet("utf-8");
			httpConfig.setDefaultHttpMethod(HttpMethods.Get);
			httpConfig.setDefaultMaxRedirectTimes(5);
			httpConfig.setDefaultMaxRetryTimes(30);
			httpConfig.setDefaultModelQueryBuilder(new JsonQueryBuilder());
			httpConfig.setDetectNetwork(true);
			httpConfig.setDisableNetworkFlags(0);
			httpConfig.setDoStatistics(true);
			// 15000 ms, giving 15 seconds for each of the two timeouts.
			httpConfig.setTimeOut(15000, 15000);
			httpConfig.setSocketBufferSize(4096);
			httpConfig.setForRetry(3000, false);
			httpConfig.setGlobalHttpListener(null);
			// 300 * 1024 = 307,200 bytes of in-memory response cache.
			httpConfig.setMaxMemCacheBytesSize(300 * 1024);
			// Allows 3 task to be executed simultaneously,the rest of the task
			// into the waiting queue
			httpConfig.setConcurrentSize(3);
			// The waiting queue size 100
			httpConfig.setWaitingQueueSize(100);
			// The old task(**Asynchronous**) will be canceled ,when it do
			// enqueue the waiting queue when it is full(%100)
			httpConfig.setOverloadPolicy(OverloadPolicy.DiscardOldTaskInQueue);
			// The new task(**Synchronous**) will be executed first to when it
			// enter the waiting queue
			httpConfig.setSchedulePolicy(SchedulePolicy.LastInFirstRun);
			mLiteHttp = LiteHttp.newApacheHttpClient(httpConfig);
		}
	}

	/**
	 * Configures the process-wide ImageLoader singleton, so these limits and defaultOptions apply
	 * to every image load in the app.
	 */
	private void instanceImageLoader() {
		// 配置图片加载
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())

				.memoryCacheExtraOptions(480, 800)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new WeakMemoryCache())
				.memoryCacheSize(2 * 1024 * 1024)
				.diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCacheFileCount(100)
				.diskCache(
						new UnlimitedDiskCache(new File(FileUtil
								.getExternalResDirectPath())))
				.defaultDisplayImageOptions(defaultOptions)
				.imageDownloader(
						new BaseImageDownloader(getApplicationContext(), 5000,
								30000)) // connectTimeout (5 s), readTimeout (30 s)
				.build();
		// Initialization must happen before any display call; it runs here once per process from
		// onCreate.
		ImageLoader.getInstance().init(config);

	}
}
