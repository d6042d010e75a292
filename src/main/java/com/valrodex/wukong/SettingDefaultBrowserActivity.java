/*
 * Shows whether a default browser is set and offers one action for the current state. On each
 * resume, checkDefaultState reads the default package through CommonUtil, and resetUI picks one of
 * three pages and sets mMethod, which the main button dispatches on. When this app is already the
 * default, clearing takes two steps tracked by mAlreadPage: the first click shows instructions and
 * the second opens the system app-details screen, while Back on the instructions page returns to
 * the first page. After that screen returns, onActivityResult checks whether the default was
 * cleared, and onResume rebuilds the page.
 */
package com.valrodex.wukong;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.utils.CommonUtil;
import com.umeng.analytics.MobclickAgent;

public class SettingDefaultBrowserActivity extends BaseActivity {
	private final String TAG = "SettingDefaultBrowserActivity";

	private ImageView mImageView;
	private TextView mTvDes0;
	private TextView mTvDes1;
	private Button mButton;
	/**
	 * Selects what the main button does and holds one of the three METHOD_ constants; resetUI,
	 * onKeyDown and onClickButton assign it.
	 */
	private int mMethod;
	private static final int METHOD_STARTSET = 0;
	private static final int METHOD_CLEARDEFAULT_OTHER = 1;
	private static final int METHOD_CLEARDEFAULT_SELF = 2;
	private static final int REQUEST_CLEAR = 110;
	/**
	 * 0 while the "already default" page shows, 1 once the first click has switched to the
	 * clear-instructions page; onKeyDown and onClickButton branch on it.
	 */
	private int mAlreadPage=0;
	
	private ImageView mWallPaper;
	//默认页面
	public static final String DEFAULT_WEBSITE = "http://www.home.example";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_default_browser);
		buildComponents();
	}

	private void buildComponents() {
		((TextView) findViewById(R.id.common_topbar_title))
				.setText(getString(R.string.preference_itemtitle_setdefault_browser));
		((Button) findViewById(R.id.common_topbar_cancel))
				.setOnClickListener(clickEvent);

		mWallPaper = (ImageView) findViewById(R.id.mWallPaper);
		
		mImageView = (ImageView) findViewById(R.id.preference_defaultbrowser_img);
		mButton = (Button) findViewById(R.id.preference_defaultbrowser_button);
		mTvDes0 = (TextView) findViewById(R.id.preference_defaultbrowser_des0);
		mTvDes1 = (TextView) findViewById(R.id.preference_defaultbrowser_des1);
		mButton.setOnClickListener(clickEvent);
		
		mWallPaper.setImageBitmap(Controller.getInstance().getDefaultskin());
	}

	private View.OnClickListener clickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.preference_defaultbrowser_button:
				onClickButton();
				break;
			case R.id.common_topbar_cancel:
				finish();
				break;
			}
		}
	};
	/**
	 * Back is consumed only on the instructions page (mAlreadPage 1) and restores the same page
	 * resetUI builds for the self-default case; any other key, or Back on another page, goes to
	 * default handling, which closes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;
		if (keyCode == KeyEvent.KEYCODE_BACK&&mAlreadPage==1) {
			//返回
			mImageView.setImageResource(R.drawable.ic_icon);
		    mTvDes1.setText(getString(R.string.preference_defaultbrowser_already_self));
		    mTvDes0.setText("");
			mButton.setText(getString(R.string.preference_defaultbrowser_cleardefaultset));
			mMethod = METHOD_CLEARDEFAULT_SELF;
			mAlreadPage=0;
		}
		else
		returnValue = super.onKeyDown(keyCode, event);
		return returnValue;
	}
	private void onClickButton() {
		switch (mMethod) {
		case METHOD_STARTSET:
			startDefaultSetting();
			break;
		case METHOD_CLEARDEFAULT_OTHER:
			//由于设置中没有直接的清除入口，所以跳转到当前默认浏览器的设置，便按钮直接跳转过去
			clearDefaultSetting();
			break;
		case METHOD_CLEARDEFAULT_SELF:
			// The first click only swaps the page; mMethod stays METHOD_CLEARDEFAULT_SELF, so the
			// next click reaches the else branch and opens settings.
			if (mAlreadPage==0) 
			{
				mImageView.setImageResource(R.drawable.defaultbrowser_startclear);
			    mTvDes0.setText(getString(R.string.preference_defaultbrowser_cleardefaultsetstart_des));
			    mTvDes1.setText("");
				mButton.setText(getString(R.string.preference_defaultbrowser_cleardefaultsetstart));
				mMethod=METHOD_CLEARDEFAULT_SELF;
				mAlreadPage=1;
			}
			else {
				// 当前如果是默认浏览器是自己，跳转到系统自身设置，手动清除
				clearDefaultSetting();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Package currently set as the default browser, or null when there is none; checkDefaultState
	 * reloads it on every resume.
	 */
	private String mDefaultPackageName = null;

	/**
	 * Opens the system details screen for the default package, where defaults are cleared by hand,
	 * and does nothing while no default is known; the result comes back under REQUEST_CLEAR.
	 */
	private void clearDefaultSetting() {
		if (mDefaultPackageName != null) {
			Intent localIntent = new Intent();
			localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			Uri packageURI = Uri.fromParts("package", mDefaultPackageName, null);
			localIntent.setData(packageURI);
			startActivityForResult(localIntent, REQUEST_CLEAR);
		}
	}

	private void startDefaultSetting() {
		// mMethod is METHOD_STARTSET only when resetUI saw a null package, so this call passes
		// null.
		Controller.getInstance().setDefaultbrowser(mDefaultPackageName);

		// open the system resolver for a browsable link so the user can pick a default
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(DEFAULT_WEBSITE));
		// Naming the platform resolver component makes the chooser open even when another app
		// would otherwise handle the link directly.
		ComponentName cn = new ComponentName("android",
				"com.android.internal.app.ResolverActivity");
		intent.setComponent(cn);
		startActivityForResult(intent, 11);
	}

	private void checkDefaultState() {
		mDefaultPackageName = null;
		mDefaultPackageName = CommonUtil.getDefaultPackageName(this);
		resetUI();
	}

	/**
	 * For example, no default gives the "start set" page, this app's own package gives the "clear
	 * self" page with mAlreadPage reset to 0, and any other package gives the "clear other" page.
	 */
	private void resetUI() {
		if (mDefaultPackageName == null) {
			mImageView.setImageResource(R.drawable.defaultbrowser_startset);
			mTvDes0.setText(getString(R.string.preference_defaultbrowser_setstart_des0));
			mTvDes1.setText(getString(R.string.preference_defaultbrowser_setstart_des1));
			mButton.setText(getString(R.string.preference_defaultbrowser_setstart));
			mMethod = METHOD_STARTSET;
		} else if (mDefaultPackageName.equals(getPackageName())) {
			mImageView.setImageResource(R.drawable.ic_icon);
		    mTvDes1.setText(getString(R.string.preference_defaultbrowser_already_self));
		    mTvDes0.setText("");
			mButton.setText(getString(R.string.preference_defaultbrowser_cleardefaultset));
			mMethod = METHOD_CLEARDEFAULT_SELF;
			mAlreadPage=0;
		} else {
			mImageView.setImageResource(R.drawable.defaultbrowser_startclear);
			mTvDes0.setText(getString(R.string.preference_defaultbrowser_alreadyset_other));
			mTvDes1.setText("");
			mButton.setText(getString(R.string.preference_defaultbrowser_cleardefaultsetstart));
			mMethod = METHOD_CLEARDEFAULT_OTHER;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CLEAR:
			//检测清除是否成功
			if (CommonUtil.getDefaultPackageName(this)==null) 
			{
				CommonUtil.showToast(this, R.string.preference_defaultbrowser_cleardefaultset_success, 2000);
				mAlreadPage=0;
			}
			
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//由于清除操作会跳转回到此界面，所以需要重新检测一遍
		checkDefaultState();
		//跟踪Activity所在
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		//跟踪Activity所离开
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
}
