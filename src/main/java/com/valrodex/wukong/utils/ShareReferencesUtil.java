/*
 * Wraps one SharedPreferences file, chosen by name at construction, and stores typed values under
 * the key constants declared here. The constants name three preference files and the keys kept in
 * them; callers pick the file through the constructor and pass a key to each save or get method.
 * Every save uses commit, which writes synchronously and blocks the calling thread until the write
 * finishes. Every getter returns a fixed default when the key is absent; the specialised getters
 * are plain reads with defaults other than the generic ones.
 */
package com.valrodex.wukong.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebSettings;

import com.valrodex.wukong.R;

/**
 * SharedPreferences数据存取管理工具类
 */
public class ShareReferencesUtil {

	/**
	 * SharedPreferences 文件名
	 */
	public static final String SPF_BROWER = "share_browser_setting";
	public static final String SPF_SYNC = "share_sync";
	public static final String SPF_SYSTEM = "share_system_setting";

	// 存储存放到SystemShareRef的数据的KEY
	/**
	 * 应用第一次启动 SharedPreferences 标记
	 */
	public static final String SPF_SYSTEM_INIT = "system_init";

	/**
	 * 当前应用版本
	 */
	public static final String SPF_SYSTEM_VERSION = "system_version";
	/**
	 * 应用第一次安装之后，默认的分类数据初始化之后，标记
	 */
	public static final String SPF_SYSTEM_CATE_INIT = "system_cate_init";
	/**
	 * 系统内置皮肤初始化标记
	 * 应用第一次启动，默认的内置皮肤初始化
	 */
	public static final String SPF_SYSTEM_SKIN_INIT = "system_skin_init";
	/**
	 * 系统默认皮肤的本地存储路径
	 */
	public static final String SPF_DEFAULTSKIN_LOCALPATH = "system_default_skin_localpath";
	/**
	 * 应用程序是否第一次设置过夜间模式
	 */
	public static final String SPF_FISRTSET_NIGHTMODE = "firstset_nightmode";
	/**
	 * 应用默认下载保存路径
	 */
	public static final String SPF_SYSTEM_DEFAULT_DOWNLOADPATH = "system_default_downloadpath";
	/**
	 * 系统通知状态
	 */
	public static final String SPF_SYSTEM_NOTIFICATION = "system_notification";

	// 存储存放到ShareRefUtil的数据的KEY
	/**
	 * 夜间模式
	 */
	public static final String SPF_MODE_NIGHT = "mode_night";
	/**
	 * 夜间模式切换的记录
	 */
	public static final String SPF_MODE_RECORD = "mode_record";
	/**
	 * 屏幕亮度调节
	 */
	public static final String SPF_BRIGHTNESS_INIT = "brightness_init";
	public static final String SPF_BRIGHTNESS_DAY = "brightness_day";
	public static final String SPF_BRIGHTNESS_NIGHT = "brightness_night";

	public static final String SPF_TURNSCREEN = "turnscreen";

	public static final String SPF_FULLSCREEN = "app_fullscreen";
	
	//同步信息缓存
	public final static String SYNC_USERNAME = "username";
	public final static String SYNC_PASSWORD = "password";
	public final static String SYNC_UID = "uid";
	public final static String SYNC_NICKNAME = "nickname";
	public final static String SYNC_AVATAR = "avatar";
	public final static String SYNC_AUTOCREATE = "auto_create";
	public final static String SYNC_ONWIFI = "auto_on_wifi";
	public static final String SYNC_HASH = "hash";
	public static final String SYNC_HISTORY = "auto_history";
	public static final String SYNC_BOOKMARK = "auto_bookmark";
	public static final String SYNC_HOMETAB = "auto_hometab";
	/**
	 * 缓存数据
	 */
	public static final String SPF_CLEAR_CACHE = "clear_cache";
	public static final String SPF_CLEAR_FORM = "clear_form";
	public static final String SPF_CLEAR_COOKIES = "clear_cookies";
	
	public static final String SPF_CLEAR_HISTORY = "clear_history";
	public static final String SPF_CLEAR_OFTEN = "clear_often";
	

	/**
	 * 浏览器显示大小，字符集等的存储
	 */
	public static final String SPF_BROWSER_DEFAULT_ZOOM_LEVEL = "browserDefaultZoomLevel";
	public static final String SPF_BROWSER_USER_AGENT = "browserUserAgent";
	public static final String SPF_BROWSER_ENABLE_JAVASCRIPT = "browserEnableJavascript";
	public static final String SPF_BROWSER_ENABLE_PLUGINS = "browserEnablePlugins";
	public static final String SPF_BROWSER_ENABLE_COOKIES = "browserEnableCookies";
	public static final String SPF_BROWSER_ENABLE_PASSWORD = "browserEnablePassword";
	public static final String SPF_BROWSER_ENABLE_FORM_DATA = "browserEnableFormData";
	public static final String SPF_BROWSER_ENABLE_IMAGES = "browserEnableImages";
	
	public static final String SPF_BROWSER_LOAD_WITH_OVERVIEW = "browserLoadWithOverview";
	public static final String SPF_BROWSER_USE_WIDE_VIEWPORT = "browserUseWideViewport";

	public static final String SPF_BROWSER_FONT_SIZE = "browserFontSize";
	
	/**
	 * 分类导航URL
	 */
	public static final String SPF_ENGINE_WEBPAGE = "engine_webpage";
	public static final String SPF_ENGINE_ICON = "engine_icon";
	public static final String SPF_ENGINE_NEWS = "engine_news";
	public static final String SPF_ENGINE_MUSIC = "engine_music";
	public static final String SPF_ENGINE_VIDEO = "engine_video";
	public static final String SPF_ENGINE_SHOPPING = "engine_shopping";
	public static final String SPF_ENGINE_FICTION = "engine_fiction";
	/**
	 * 分类导航选择内容
	 */
	public static final String SPF_CHOICE_CLASSINDEX = "choice_classindex";
	public final static String SPF_CHOICE_ENGINE = "choice_engine";
	/**
	 * 默认搜索引擎
	 */
	public final static String SPF_BROWSER_ENGINE = "browserEngine";
	/**
	 * Each value ends with its query parameter name and '=', as a prefix for a search term.
	 */
	public final static String BROWSER_ENGINE_BAIDU = "http://m.baidu.com/s?word=";
	public final static String BROWSER_ENGINE_GOOGLE = "https://www.google.com.hk/search?q=";
	public final static String BROWSER_ENGINE_SOSO = "http://wap.soso.com/sweb/search.jsp?key=";
	public final static String BROWSER_ENGINE_SOGOU = "http://m.sogou.com/web/searchList.jsp?keyword=";

	// 添加桌面快捷方式
	/**
	 * 添加书签到桌面快捷方式
	 */
	public static final String SPF_ADD_SHORTCUTS = "add_shortcuts";
	
	
	/**
	 * 自动更新检查时间间隔
	 */
	public static final String SPF_CHECKUPDATE_STAMP = "update_checkdate_interval";
	/**
	 * One week in milliseconds: 7*24*60*60*1000 = 604,800,000. This fits in an int, so the int
	 * multiplication done before widening to long does not overflow.
	 */
	public static final long SPF_CHECKUPDATE_STAMP_VALUE = 7 * 24 * 60 * 60 * 1000;

	public static final String SPF_UPDATE_DOWNLOADPATH = "update_local_downloadpath";
	
	/**
	 * 字体大小常量值
	 */
	public static final int FONTSIZE_SMALLER = 0;
	/**
	 * Font sizes run from 0 to 3; getFontSize returns FONTSIZE_NORMAL (1) when its key is absent.
	 */
	public static final int FONTSIZE_NORMAL = 1;
	public static final int FONTSIZE_LARGER = 2;
	public static final int FONTSIZE_LARGEST = 3;

	/**
	 * Context
	 */
	private Context mContext;
	/**
	 * Opened once in the constructor with MODE_PRIVATE; every read and write of this instance goes
	 * to that one file.
	 */
	private SharedPreferences mSPF;
	

	/**
	 * 初始化SharedPreferences对象用于读取,写入数据
	 * @param context
	 * @param sp_name 需要操作的 SharedPreferences 名称
	 */
	public ShareReferencesUtil(Context context, String sp_name) {
		// Kept for getClassEngine, which reads its default from the app resources.
		this.mContext = context;
		this.mSPF = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
	}

	/**
	 * 将String类型的数值存入shareRef
	 * @param key
	 * @param value
	 */
	public void saveShareRefString(String key, String value) {
		// edit() creates a new editor on each call, so every save is a separate commit of one key.
		mSPF.edit().putString(key, value).commit();
	}

	/**
	 * 获取存入shareRef中对应key的数据
	 * @param key
	 */
	public String getShareRefString(String key) {
		// An absent key gives "", so a stored empty string cannot be told apart from a missing
		// key.
		return mSPF.getString(key, "");
	}

	/**
	 * 将int类型的数值存入shareRef
	 * @param key
	 * @param value
	 */
	public void saveShareRefInt(String key, int value) {
		mSPF.edit().putInt(key, value).commit();
	}

	/**
	 * 获取存入shareRef中对应key的数据
	 * @param key
	 */
	public int getShareRefInt(String key) {
		// An absent key gives 0, the same as a stored 0.
		return mSPF.getInt(key, 0);
	}

	/**
	 * 将long类型的数值存入shareRef
	 * @param key
	 * @param value
	 */
	public void saveShareRefLong(String key, long value) {
		mSPF.edit().putLong(key, value).commit();
	}

	/**
	 * 获取存入shareRef中对应key的数据
	 * @param key
	 */
	public long getShareRefLong(String key) {
		// An absent key gives 0L; SPF_CHECKUPDATE_STAMP_VALUE is a separate constant and is not
		// applied as a default here.
		return mSPF.getLong(key, 0);
	}

	/**
	 * 将boolean类型的数值存入shareRef
	 * @param key
	 * @param value
	 */
	public void saveShareRefBoolean(String key, Boolean value) {
		// putBoolean takes a primitive, so the Boolean is unboxed and a null value throws
		// NullPointerException.
		mSPF.edit().putBoolean(key, value).commit();
	}

	/**
	 * 获取存入shareRef中对应key的数据
	 * @param key
	 */
	public boolean getShareRefBoolean(String key) {
		// An absent key gives false, unlike the browser and notification getters below, which
		// default to true.
		return mSPF.getBoolean(key, false);
	}
	
	/**
	 * 将float类型的数值存入shareRef
	 * @param key
	 * @param value
	 */
	public void saveShareRefFloat(String key, float value) {
		mSPF.edit().putFloat(key, value).commit();
	}

	/**
	 * 获取存入shareRef中对应key的数据
	 * @param key
	 */
	public float getShareRefFloat(String key) {
		// An absent key gives 0f.
		return mSPF.getFloat(key, 0f);
	}
	
	/**
	 * 获取屏幕当前的方向，默认值为4
	 * @param key
	 */
	public int getScreenTurn(String key) {
		// Returns 4 when the key is absent, unlike getShareRefInt's 0.
		return mSPF.getInt(key, 4);
	}
	
	/**
	 * 获取当前的系统声音通知状态
	 * @param key
	 */
	public boolean getSystemNotification(String key) {
		// An absent key gives true, so notifications count as on until false is saved.
		return mSPF.getBoolean(key, true);
	}
	
	/**
	 * 获取当前状态
	 * @param key
	 */
	public boolean getBrowserPreference(String key) {
		// An absent key gives true, so any browser switch read here counts as on until it is saved
		// as false.
		return mSPF.getBoolean(key, true);
	}
	
	/**
	 * 获取当前默认的字体页面大小参数
	 * @param key
	 * @return
	 */
	public WebSettings.ZoomDensity getDefaultZoom(String key){
		// The default is MEDIUM.toString(). valueOf accepts only a constant's exact name, so any
		// other stored string throws IllegalArgumentException.
		return WebSettings.ZoomDensity.valueOf(mSPF.getString(key, WebSettings.ZoomDensity.MEDIUM.toString()));
	}
	
	/**
	 * 获取前用户代理
	 * @param key
	 * @return
	 */
	public String getUserAgent(String key){
		// An absent key falls back to Constant.USER_AGENT_DEFAULT.
		return mSPF.getString(key, Constant.USER_AGENT_DEFAULT);
	}
	
	/**
	 * 获取当前网页是否加载插件
	 * @param key
	 * @return
	 */
	public WebSettings.PluginState getPluginState(String key){
		// Same rule as getDefaultZoom: the stored string must be an exact PluginState name, and
		// the default is ON_DEMAND.
		return WebSettings.PluginState.valueOf(mSPF.getString(key, WebSettings.PluginState.ON_DEMAND.toString()));
	}
	
	/**
	 * 获取当前是否自动调节亮度
	 * @param key
	 * @return
	 */
	public boolean getShareBrightnessAuto(String key) {
		// An absent key gives true.
		return mSPF.getBoolean(key, true);
	}
	
	/**
	 * 获取当前字体大小
	 * @param key
	 * @return
	 */
	public int getFontSize(String key) {
		return mSPF.getInt(key, FONTSIZE_NORMAL);
	}
	
	/**
	 * 获取选择的分类导航
	 * @param key
	 * @return
	 */
	public String getClassEngine(String key) {
		// The default comes from a string resource, resolved through mContext on each call.
		return mSPF.getString(key, mContext.getResources().getString(R.string.enginelink_webpage_0));
	}
	/**
	 * 获取默认的搜索引擎
	 * @param key
	 * @return
	 */
	public String getDefaultEngine(String key) {
		// An absent key falls back to a fixed search-URL prefix, not to any of the
		// BROWSER_ENGINE_* constants.
		return mSPF.getString(key, "http://www.doo.me/?q=");
	}
	
	/**
	 * 获取Sync同步用户的UID
	 * @param key
	 * @return
	 */
	public int getSyncUid(String key) {
		// An absent key gives -1 rather than the generic getter's 0.
		return mSPF.getInt(key, -1);
	}
	
	/**
	 * 获取是否在桌面创建快捷方式
	 * @param key
	 * @return
	 */
	public boolean getAddShortcuts(String key) {
		// An absent key gives true.
		return mSPF.getBoolean(key, true);
	}
	
	/**
	 * 获取默认系统皮肤路径
	 * @param key
	 * @return
	 */
	public String getDefaultSkinLocalPath(String key) {
		// The key argument is not used; the value is always read from SPF_DEFAULTSKIN_LOCALPATH,
		// with a fixed string as its default.
		return mSPF.getString(SPF_DEFAULTSKIN_LOCALPATH, "http://default_skin_day_show");
	}

}
