/*
 * Shows the about screen: wallpaper, version name, an introduction dialog and a check-for-update
 * button. A check first tests network access, then a doCheckUpdate instance starts its own thread,
 * fetches a JSON reply by HTTP GET and posts it to mHandlerUpdate on the main thread. The handler
 * compares the reply's Android versionCode with the installed one and either opens the update
 * confirmation dialog or shows an already-latest toast. onResume and onPause report page start and
 * end to the analytics agent.
 */
package com.valrodex.wukong;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.download.DownloadActivity;
import com.valrodex.wukong.uihelper.DialogAboutApp;
import com.valrodex.wukong.uihelper.DialogUpdateConfirm;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 关于我们页面
 * 
 * 
 */
@SuppressLint("HandlerLeak")
public class AboutUsActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	/**
	 * Page name passed to MobclickAgent in onResume and onPause.
	 */
	private final String TAG = "AboutUsActivity";

	private ProgressDialog dialog;

	private ImageView mWallPaper;

	private Button mBtnIntroduction, mBtnCheckUpdate;
	private TextView mTvVersionN;

	private DialogAboutApp mAboutAppDialog;
	private DialogUpdateConfirm dialogUpdateConfirm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);

		buildComponents();
	}

	@SuppressWarnings("deprecation")
	private void buildComponents() {
		((TextView) findViewById(R.id.common_topbar_title))
				.setText(getText(R.string.menutitle_aboutus));
		((Button) findViewById(R.id.common_topbar_cancel))
				.setOnClickListener(this);

		mWallPaper = (ImageView) findViewById(R.id.mWallPaper);

		// The wallpaper comes from the shared Controller singleton's default skin bitmap.
		mWallPaper.setImageBitmap(Controller.getInstance().getDefaultskin());

		mBtnIntroduction = (Button) findViewById(R.id.aboutus_introduction_btn);
		mBtnCheckUpdate = (Button) findViewById(R.id.aboutus_checkupdate_btn);

		mTvVersionN = (TextView) findViewById(R.id.aboutus_versionname);

		mBtnIntroduction.setOnClickListener(this);
		mBtnCheckUpdate.setOnClickListener(this);

		mTvVersionN.setText(CommonUtil.getApplicationVersionName(this));

		// Both dialogs are built once here and reused on every click, so mHandlerUpdate can rely
		// on dialogUpdateConfirm already existing.
		mAboutAppDialog = new DialogAboutApp(this, R.style.StyleAboutusDialog);
		
		dialogUpdateConfirm = new DialogUpdateConfirm(this,
				R.style.StyleCommonDialogTheme);
		
		((ImageView) findViewById(R.id.aboutus_introduction_arrow))
				.setImageResource(R.drawable.arrower_white_right);
		((ImageView) findViewById(R.id.aboutus_checkupdate_arrow))
				.setImageResource(R.drawable.arrower_white_right);
	}

	@Override
	public void onClick(View v) {
		// The activity listens to the introduction, check-update and top-bar cancel buttons; any
		// other id falls to default and does nothing.
		switch (v.getId()) {
		case R.id.aboutus_introduction_btn:
			mAboutAppDialog.prepareUIAndShow();
			break;
		case R.id.aboutus_checkupdate_btn:
			checkUpdate();
			break;
		case R.id.common_topbar_cancel:
			finish();
			break;

		default:
			break;
		}
	}

	private void checkUpdate() {
		// The checking toast appears before the network test, so it shows even when offline.
		CommonUtil.showToast(this, getString(R.string.appupdate_checking), 2000);
		if (NetAccessUtil.isNetAccessEnable(this)) {
			// Constructing doCheckUpdate is enough, because its constructor starts the background
			// thread.
			new doCheckUpdate();
		} else {
			CommonUtil.showToast(this, R.string.toast_msg_network_unwork, 2000);
		}
	}

	private Handler mHandlerUpdate = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// msg.obj holds the raw response string; a null or non-JSON body throws here and
				// lands in the catch, which shows the network-unavailable toast.
				JSONObject jsonObject = new JSONObject(msg.obj.toString());
				int resultCode = jsonObject.getInt("error");

				// Expected shape is
				// {"error":0,"data":{"android":{"versionCode":..,"versionName":..,"url":..}}}; a
				// nonzero error code ends with no toast at all.
				if (resultCode == 0) {
					int currentVCode = CommonUtil
							.getApplicationVersionCode(AboutUsActivity.this);
					JSONObject objectUpdate = jsonObject.getJSONObject("data")
							.getJSONObject("android");
					int versionCode = objectUpdate.getInt("versionCode");
					String versionName = objectUpdate.getString("versionName");
					String updateLink = objectUpdate.getString("url");

					// For example, installed code 12 and server code 13 lead to the update dialog,
					// while an installed code of 13 or higher shows the already-latest toast.
					if (currentVCode < versionCode) {

						boolean exist = false;
						if (exist) {
							Intent intent = new Intent(AboutUsActivity.this,
									DownloadActivity.class);
							startActivity(intent);
							CommonUtil
									.showToast(
											AboutUsActivity.this,
											getString(R.string.appupdate_already_created_task),
											2000);
						} else {
							dialogUpdateConfirm.prepareUIAndShow(versionName,
									updateLink, false);
						}

					} else {
						CommonUtil
								.showToast(
										AboutUsActivity.this,
										getString(R.string.appupdate_already_last),
										2000);
					}
				}
			} catch (Exception e) {
				CommonUtil.showToast(AboutUsActivity.this, R.string.toast_msg_network_unwork, 2000);
			}
		}
	};

	/**
	 * A Runnable that starts itself: each new instance spawns one thread, so every tap on
	 * check-update issues a separate request.
	 */
	private class doCheckUpdate implements Runnable {

		public doCheckUpdate() {
			new Thread(this).start();
		}

		public void run() {
			// Runs off the main thread; the blocking GET result is handed to the handler instead
			// of touching views here.
			String result = NetAccessUtil.getInstance(AboutUsActivity.this)
					.HttpGet("http://update.example/check_version.php");
			Message msg = new Message();
			msg.obj = result;
			// The handler was created on the main thread, so handleMessage runs there and may show
			// dialogs and toasts.
			mHandlerUpdate.sendMessage(msg);
		}
	}

	/**
	 * 页面统计
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reports this page and the activity resume to MobclickAgent analytics; onPause ends both.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

}
