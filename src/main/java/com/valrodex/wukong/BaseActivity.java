/*
 * Base activity that loads shared settings into the Controller singleton when an activity is
 * created. The first activity to find the browser or system preferences missing creates all three
 * preference stores, handles version-upgrade resets, and loads the default skin. Every activity
 * then applies fullscreen, orientation, brightness and download-path settings, and publishes its
 * orientation and window size to the Controller. onConfigurationChanged keeps those values current
 * and calls the overridable turn hooks.
 */
package com.valrodex.wukong;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.provider.ThemePreferenceProvider;
import com.valrodex.wukong.utils.AppDataUtils;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.FileUtils;
import com.valrodex.wukong.utils.ScreenBrightnessUtil;
import com.valrodex.wukong.utils.ShareReferencesUtil;

/**
 * 
 * @description 基类activity。
 * 
 * 
 */
public class BaseActivity extends FragmentActivity {
	/**
	 * Mirrored into Controller in onCreate and onConfigurationChanged so code without an activity
	 * reference can read it.
	 */
	public boolean isLandscape = false;// 是否为横屏
	public int windowW;// 窗口宽度
	public int windowH;// 窗口高度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * SharedPreferences文件加载 1.share_browser_setting 2.share_system_setting
		 * 3.share_sync
		 */
		if (Controller.getInstance().getBrowerSPF() == null
				|| Controller.getInstance().getSystemSPF() == null) {
			// Reached only when the browser or system preferences are absent from the Controller;
			// all three stores are recreated, even if one already existed.
			Controller.getInstance().setBrowerSPF(
					new ShareReferencesUtil(this, "share_browser_setting"));
			Controller.getInstance().setSystemSPF(
					new ShareReferencesUtil(this, "share_system_setting"));
			Controller.getInstance().setSyncSPF(
					new ShareReferencesUtil(this, "share_sync"));

			AppDataUtils appDataUtils = new AppDataUtils(this);
			// The stored version is read here but not written in this method; the two checks below
			// are independent, so one launch can both reset skins and recopy local files.
			int oldVCode = Controller.getInstance().getSystemSPF()
					.getShareRefInt("system_version");

			int newVCode = CommonUtil.getApplicationVersionCode(this);
			// Any stored code below LauncherActivity.updateVersionCode deletes stored skins and
			// clears the skin-init flag so skins are set up again.
			if (oldVCode < LauncherActivity.updateVersionCode) {
				ThemePreferenceProvider tPreferenceProvider = new ThemePreferenceProvider(
						this);
				tPreferenceProvider.deleteSkin(-1);
				tPreferenceProvider.close();
				Controller.getInstance().getSystemSPF()
						.saveShareRefBoolean("system_skin_init", false);
			}
			// Any difference from the installed version code, older or newer, clears the
			// category-init flag and copies the local files again.
			if (oldVCode != newVCode) {
				Controller.getInstance().getSystemSPF()
						.saveShareRefBoolean("system_cate_init", false);
				appDataUtils.copyLocalFile();
			}
			// 初始化默认皮肤的资源到全局
			if (Controller.getInstance().getDefaultskin() == null) {
				appDataUtils.initDefaultSkin();
			}
		}
		// 全屏
		if (Controller.getInstance().getSystemSPF()
				.getShareRefBoolean("app_fullscreen")) {
			// Fullscreen is applied to each activity individually, based on the stored
			// app_fullscreen flag.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// 获取当前屏幕方向
		isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? true
				: false);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		windowW = dm.widthPixels;
		windowH = dm.heightPixels;
		// Sync is triggered by whichever activity is created first while the flag is set; clearing
		// it prevents a second sync.
		if (Controller.getInstance().isFirstSync()) {
			CommonUtil.syncByLauncher(this);
			Controller.getInstance().setFirstSync(false);
		}

		Controller.getInstance().setLandscape(isLandscape);
		Controller.getInstance().setWindowW(windowW);
		Controller.getInstance().setWindowH(windowH);
		initBrightnessPreference();
		readSystemSetting();
		// 获取当前系统旋转屏幕信息
		int turnState = Controller.getInstance().getSystemSPF()
				.getScreenTurn("turnscreen");
		// The stored value is passed straight to setRequestedOrientation, so it must hold one of
		// the platform's screen-orientation constants.
		setRequestedOrientation(turnState);
		Controller.getInstance().setScreenTurn(turnState);
		// 下载地址初始化设置
		String localpath = Controller.getInstance().getSystemSPF()
				.getShareRefString("system_default_downloadpath");
		// An empty or whitespace-only stored path is replaced with the default cache directory.
		if (localpath.trim().length() <= 0) {
			String cachePath = FileUtils.getCachePath("BrowserWukong/DOWNLOAD");
			Controller
					.getInstance()
					.getSystemSPF()
					.saveShareRefString("system_default_downloadpath", cachePath);
		}
		// 获取notifaction
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Controller.getInstance().setNotificationManager(notificationManager);
	}

	/**
	 * 选择屏幕横竖执行重写方法 ，记得刷新窗口宽度和高度属性值
	 */
	public void onTurnScreenLandscape() {
	}

	public void onTurnScreenPortrait() {
	}

	/**
	 * 获取亮度值参数
	 */
	public void initBrightnessPreference() {
		// Runs once per install: the brightness_init flag blocks later calls from overwriting
		// user-adjusted values.
		if (!Controller.getInstance().getSystemSPF()
				.getShareRefBoolean("brightness_init")) {
			Controller.getInstance().getSystemSPF()
					.saveShareRefInt("brightness_night", 30);
			try {
				int brightness = Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS);
				// Scales the system range 0–255 to 0–90; for example 128 * 90 / 255 = 11520 / 255
				// = 45 after integer division.
				Controller.getInstance().getSystemSPF()
						.saveShareRefInt("brightness_day", brightness * 90 / 255);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			// The flag is set even when the system setting is missing, so in that case
			// brightness_day is never filled in by this method.
			Controller.getInstance().getSystemSPF()
					.saveShareRefBoolean("brightness_init", true);
		}
	}

	/**
	 * 读取系统常用设置值
	 */
	public void readSystemSetting() {
		boolean modeNight = Controller.getInstance().getSystemSPF()
				.getShareRefBoolean("mode_night");
		int mNightBrightness = Controller.getInstance().getSystemSPF()
				.getShareRefInt("brightness_night");
		int mDayBrightness = Controller.getInstance().getSystemSPF()
				.getShareRefInt("brightness_day");
		Controller.getInstance().setModeNight(modeNight);
		boolean modePicture = Controller.getInstance().getBrowerSPF()
				.getBrowserPreference("browserEnableImages");
		Controller.getInstance().setModePicture(modePicture);
		boolean modeRecord = Controller.getInstance().getBrowerSPF()
				.getBrowserPreference("mode_record");
		Controller.getInstance().setModeRecord(modeRecord);
		// Night mode uses brightness_night (initially 30); otherwise the day value derived in
		// initBrightnessPreference is used.
		int brightness = (modeNight ? mNightBrightness : mDayBrightness);
		ScreenBrightnessUtil.brightnessPreview(this, modeNight, brightness);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Window size is refreshed before the hooks run, but isLandscape is set after them, so an
		// overriding hook still sees the previous orientation.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		windowW = dm.widthPixels;
		windowH = dm.heightPixels;
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.onTurnScreenPortrait();
			isLandscape = false;
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.onTurnScreenLandscape();
			isLandscape = true;
		}
		Controller.getInstance().setLandscape(isLandscape);
		Controller.getInstance().setWindowW(windowW);
		Controller.getInstance().setWindowH(windowH);

	}

}
