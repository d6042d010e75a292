/*
 * Shows the common browser settings screen: four switches for image loading and exit behaviour, a
 * button to another settings screen, and a zoom picker in a bottom dialog. onCreate finds the
 * views, fills the switches from stored values and builds the zoom dialog once, then listens to
 * the browser preference file so the main activity reapplies its settings. Image and zoom values
 * live in the browser preference file, while the three exit options live in the default preference
 * file. Each toggle and zoom choice is written back at once with commit, and onDestroy removes the
 * listener added in onCreate.
 */
package com.valrodex.wukong.activity.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrodex.wukong.components.SwitchView;
import com.valrodex.wukong.R;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.SettingActivity;
import com.valrodex.wukong.utils.ShareReferencesUtil;

/**
 * <b>功能描述：</b>普通设置
 */
public class CommonPreference extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

	/**
	 * Opens the separate SettingActivity screen when tapped.
	 */
	private Button searchUrl;
	/**
	 * Opens the zoom dialog built in initBottomMenu.
	 */
	private Button zoom;

	private SwitchView loadPic;
	/**
	 * Checked means the exit warning is off, because the stored flag is the inverse of this
	 * switch.
	 */
	private SwitchView exitWarn;
	private SwitchView exitAndClearCache;
	private SwitchView exitAndClearHistory;

	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;

	/**
	 * Built once in initBottomMenu; taps on its radio buttons store a zoom level and close it.
	 */
	private Dialog bottomMenu = null;
	private View bottomMenuView = null;

	private Button cancelBtn;

	private RadioButton smallBtn;
	private RadioButton normalBtn;
	private RadioButton bigBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout_common);
		// Fields must be bound before refreshUI reads them, and the dialog must exist before the
		// zoom button is tapped, since onClick calls show on it.
		buildComponents();
		refreshUI();
		initBottomMenu();

		// Every change to the browser settings is pushed to the main activity, so a toggle here
		// takes effect without a restart. The field keeps the listener reachable, because
		// SharedPreferences holds registered listeners only weakly.
		mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences SharedPreferences,String key) {
				if (MainActivity.INSTANCE != null) MainActivity.INSTANCE.applyPreferences();
			}
		};
		getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0)
				.registerOnSharedPreferenceChangeListener(
						mPreferenceChangeListener);
	}

	/**
	 * 创建组件
	 */
	private void buildComponents() {
		((TextView) findViewById(R.id.setting_title))
				.setText(getString(R.string.Setting_Item_Common));
		findViewById(R.id.setting_back).setOnClickListener(this);
		searchUrl = (Button) findViewById(R.id.setting_common_searchurl);
		zoom = (Button) findViewById(R.id.setting_common_zoom);

		loadPic = (SwitchView) findViewById(R.id.setting_common_loadpic);
		exitWarn = (SwitchView) findViewById(R.id.setting_common_exitwarn);
		exitAndClearCache = (SwitchView) findViewById(R.id.setting_common_exitandclearcache);
		exitAndClearHistory = (SwitchView) findViewById(R.id.setting_common_exitandclearhistory);
		searchUrl.setOnClickListener(this);
		zoom.setOnClickListener(this);
		loadPic.setOnCheckedChangeListener(this);
		exitWarn.setOnCheckedChangeListener(this);
		exitAndClearCache.setOnCheckedChangeListener(this);
		exitAndClearHistory.setOnCheckedChangeListener(this);
	}

	/**
	 * 将UI中的所有组件（开关等等）设置为关闭状态，然后配置相应状态
	 */
	private void refreshUI() {
		// Clears every switch first, so only the states read below end up checked.
		loadPic.setChecked(false);
		exitWarn.setChecked(false);
		exitAndClearCache.setChecked(false);
		exitAndClearHistory.setChecked(false);

		SharedPreferences defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Defaults when nothing is stored are images on, exit warning on (switch unchecked), and
		// both clearing options off.
		boolean loadImages = getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0)
				.getBoolean(ShareReferencesUtil.SPF_BROWSER_ENABLE_IMAGES, true);
		boolean warnOnExit = defaultPrefs.getBoolean("PrivacyWarnOnExit", true);
		boolean clearCacheOnExit = defaultPrefs.getBoolean("PrivacyClearCacheOnExit", false);
		boolean clearHistoryOnExit = defaultPrefs.getBoolean("PrivacyClearHistoryOnExit", false);

		if (loadImages) {
			loadPic.setChecked(true);
		}
		// Inverted check: a fresh install reads warnOnExit as true and leaves the switch
		// unchecked, while a stored false checks it.
		if (!warnOnExit) {
			exitWarn.setChecked(true);
		}
		if (clearCacheOnExit) {
			exitAndClearCache.setChecked(true);
		}
		if (clearHistoryOnExit) {
			exitAndClearHistory.setChecked(true);
		}

	}

	/**
	 * Handles taps from both this screen and the zoom dialog by view id; the three zoom ids store
	 * "CLOSE", "MEDIUM" or "FAR".
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_common_searchurl:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_common_zoom_small:
			// These strings match the WebSettings.ZoomDensity constant names, the same form as the
			// default read in initBottomMenu.
			setZoom("CLOSE");
			break;
		case R.id.setting_common_zoom:
			bottomMenu.show();
			break;
		case R.id.setting_common_zoom_normal:
			setZoom("MEDIUM");
			break;
		case R.id.setting_common_zoom_big:
			setZoom("FAR");
			break;
		case R.id.setting_common_zoom_cancel:
			bottomMenu.dismiss();
			break;
		case R.id.setting_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stores the level as a string in the browser file, which fires the listener from onCreate so
	 * the main activity reapplies its settings.
	 */
	private void setZoom(String zoom){
		getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0).edit()
			.putString(ShareReferencesUtil.SPF_BROWSER_DEFAULT_ZOOM_LEVEL, zoom).commit();
		bottomMenu.dismiss();
	}

	/**
	 * Writes each switch change straight to its preference; only the image switch writes to the
	 * browser file, so only it triggers applyPreferences through the listener.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.setting_common_loadpic:
			getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0).edit()
					.putBoolean(ShareReferencesUtil.SPF_BROWSER_ENABLE_IMAGES, isChecked).commit();
			break;

		case R.id.setting_common_exitwarn:
			// Stores the negation, keeping the switch meaning "no warning on exit".
			PreferenceManager
					.getDefaultSharedPreferences(CommonPreference.this).edit()
					.putBoolean("PrivacyWarnOnExit", !isChecked).commit();
			break;

		case R.id.setting_common_exitandclearcache:
			PreferenceManager
					.getDefaultSharedPreferences(CommonPreference.this).edit()
					.putBoolean("PrivacyClearCacheOnExit", isChecked).commit();
			break;

		case R.id.setting_common_exitandclearhistory:
			PreferenceManager
					.getDefaultSharedPreferences(CommonPreference.this).edit()
					.putBoolean("PrivacyClearHistoryOnExit", isChecked).commit();
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the dialog only while bottomMenu is null: inflates its layout, sends the radio and
	 * cancel buttons to onClick, and checks the radio that matches the stored level.
	 */
	private void initBottomMenu() {
		
		if (bottomMenu == null) {

			bottomMenu = new Dialog(this, R.style.transparentFrameWindowStyle);
			bottomMenuView = getLayoutInflater().inflate(
					R.layout.setting_common_bottom_menu, null);
			smallBtn = (RadioButton) bottomMenuView
					.findViewById(R.id.setting_common_zoom_small);
			normalBtn = (RadioButton) bottomMenuView
			        .findViewById(R.id.setting_common_zoom_normal);
			bigBtn = (RadioButton) bottomMenuView
			        .findViewById(R.id.setting_common_zoom_big);
			cancelBtn = (Button) bottomMenuView
					.findViewById(R.id.setting_common_zoom_cancel);

			// setOnClickEvent
			smallBtn.setOnClickListener(this);
			normalBtn.setOnClickListener(this);
			cancelBtn.setOnClickListener(this);
            bigBtn.setOnClickListener(this);
			
			bottomMenu.setContentView(bottomMenuView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// Sets the menu animation and offsets of x 0 and y equal to the display height, then
			// passes the changed attributes to the dialog to position it.
			Window window = bottomMenu.getWindow();
			window.setWindowAnimations(R.style.main_menu_animstyle);
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.x = 0;
			wl.y = getWindowManager().getDefaultDisplay().getHeight();
			bottomMenu.onWindowAttributesChanged(wl);
			// Tapping outside closes the dialog without changing the stored zoom.
			bottomMenu.setCanceledOnTouchOutside(true);
			
			// With no stored value the default is the MEDIUM enum's name, "MEDIUM", so the normal
			// button is checked.
			String zoom = getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0)
			         .getString(
			          ShareReferencesUtil.SPF_BROWSER_DEFAULT_ZOOM_LEVEL,
			           WebSettings.ZoomDensity.MEDIUM.toString());
			
			if(zoom.equals("CLOSE")){
				smallBtn.setChecked(true);
			}else if(zoom.equals("MEDIUM")){
				normalBtn.setChecked(true);
			}else{
			    bigBtn.setChecked(true);	
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the page resume to the analytics agent; onPause sends the matching pause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the listener added in onCreate, so later changes to the browser file no longer
		// call into the main activity from here.
		getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0).unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
	}
}
