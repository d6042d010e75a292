/*
 * Shows the assist settings screen: an ad-block switch, a link to the ad-block white list, a reset
 * of the common tabs and a check for a newer app version. The ad-block switch reads and writes the
 * AdBlockerEnable flag in the default shared preferences. A listener registered in onCreate and
 * removed in onDestroy asks the main activity, when one exists, to reapply preferences after any
 * change there. Resetting common tabs and checking for updates each do their database or network
 * work on a new thread. Each then posts to a Handler on the UI thread, which closes progress and
 * shows a toast or a dialog.
 */
package com.valrodex.wukong.activity.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.wukong.components.SwitchView;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.download.utils.DownloadUtils;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.valrodex.wukong.R;
import com.valrodex.wukong.MainActivity;

import org.json.JSONObject;

public class AssistPreference extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final boolean DEBUG = false;
	
	private Button adWhiteListBtn, resetBtn, checkUpdateBtn;
	private TextView versionName;
	private SwitchView adBlockBtn;
	
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;
	/**
	 * Named preferences file, the same file name the cloud sync screen uses; here it is only read
	 * for the auto_common flag that blocks a reset.
	 */
	private SharedPreferences mPreferences;
	
	/**
	 * Opened by doResetCommonTabs and dismissed by the reset thread's handler once the records
	 * have been rebuilt.
	 */
	private ProgressDialog mProgressDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout_assist);
        
        buildComponents();
        refreshUI();
        
        // Fires for any key in the default preferences, including AdBlockerEnable committed by
        // onCheckedChanged, so the main activity reapplies settings at once; nothing happens if no
        // main activity instance exists.
        mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            	if (MainActivity.INSTANCE != null) MainActivity.INSTANCE.applyPreferences();
            }
        };
        PreferenceManager.getDefaultSharedPreferences(this).
        	registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        mPreferences = getSharedPreferences("wukong_common_spf", MODE_PRIVATE);
    }
	
	private void buildComponents() {
		((TextView)findViewById(R.id.setting_title)).setText(getString(R.string.Setting_Item_Assist));
		findViewById(R.id.setting_back).setOnClickListener(this);
		
		versionName = (TextView)findViewById(R.id.setting_assist_versionname);
		
		adBlockBtn = (SwitchView)findViewById(R.id.setting_assist_adblock);
		adBlockBtn.setOnCheckedChangeListener(this);
		
		adWhiteListBtn = (Button)findViewById(R.id.setting_assist_adwhitelist);
		resetBtn = (Button)findViewById(R.id.setting_assist_reset_commontabs);
		checkUpdateBtn = (Button)findViewById(R.id.setting_assist_checkupdate);
		
		adWhiteListBtn.setOnClickListener(this);
		resetBtn.setOnClickListener(this);
		checkUpdateBtn.setOnClickListener(this);
		
		// Shows the version name stored under LastVersionName, or "--" when none has been stored.
		String vName = PreferenceManager.getDefaultSharedPreferences(this).
				getString("LastVersionName", "--");
		versionName.setText(vName);
	}
	
	private void refreshUI() {
		adBlockBtn.setChecked(false);
		// Ad blocking counts as on when the key is absent, because the default here is true.
		boolean adBlockEnabled = PreferenceManager.getDefaultSharedPreferences(this).
				getBoolean("AdBlockerEnable", true);
		if (adBlockEnabled) {
			adBlockBtn.setChecked(true);
		}
	}
	
	@Override
    public void onClick(View v) {
		switch(v.getId()) {
			case R.id.setting_assist_adwhitelist:
				Intent i = new Intent(this, AdBlockerWhiteListPreference.class);
				startActivity(i);
				break;
				
			case R.id.setting_assist_reset_commontabs:
				// While auto sync of common tabs is on, a reset is refused with a warning dialog,
				// so the confirm dialog is never shown.
				if (mPreferences.getBoolean("auto_common", false)) {
					CommonUtil.showWarnDialog(
							this, R.string.Commons_Reset_CommonTabs, R.string.Commons_Reset_CommonTabs_FailWarn);
				} else {
					resetCommonTabs();
				}
				break;
			
			case R.id.setting_assist_checkupdate:
				checkUpdate();
				break;
				
			case R.id.setting_back:
				finish();
				break;
		}
	}
	
	/**
	 * Asks for confirmation in a cancellable yes/no dialog; only Yes dismisses it and goes on to
	 * doResetCommonTabs, while No or back just closes it.
	 */
	private void resetCommonTabs() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.common_dialog_warn_yesno, null);
		final Dialog dialog = new Dialog(this, R.style.Common_Dialog_Theme);
		dialog.setCancelable(true);
		dialog.setContentView(dialogView);
		
		((TextView)dialogView.findViewById(R.id.common_yesnodialog_title)).
				setText(getString(R.string.Commons_Reset_CommonTabs));
		((TextView)dialogView.findViewById(R.id.common_yesnodialog_msg)).
				setText(getString(R.string.Commons_NoUndoMessage));

		dialogView.findViewById(R.id.common_yesnodialog_yes).setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				dialog.dismiss();
				doResetCommonTabs();
            }
		});
		dialogView.findViewById(R.id.common_yesnodialog_no).setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				dialog.dismiss();
            }
		});
		dialog.show();
	}
	
	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()) {
			case R.id.setting_assist_adblock:
				// commit writes synchronously, so the change listener registered in onCreate runs
				// before this returns.
				PreferenceManager.getDefaultSharedPreferences(this).edit().
					putBoolean("AdBlockerEnable", isChecked).commit();
				break;
		}
	}
	
	/**
	 * Puts up the progress dialog before the work starts; constructing CommonTabsReset is enough
	 * to start it, because its constructor starts its own thread.
	 */
	private void doResetCommonTabs() {
		mProgressDialog = ProgressDialog.show(
				this, getResources().getString(R.string.Commons_PleaseWait),
				getResources().getString(R.string.Commons_Resetting_CommonTabs));
		new CommonTabsReset();
	}
	
	/**
	 * Runnable that starts itself on a new thread in its constructor; run does the database work
	 * off the UI thread and then signals its handler.
	 */
	private class CommonTabsReset implements Runnable {
		public CommonTabsReset() {
			new Thread(this).start();
		}
		
		@Override
        public void run() {
			// The delete must come before initCommonTabsData, so that the freshly built common
			// tabs are not removed again.
			BookmarksProviderWrapper.deleteRecord(AssistPreference.this, -1, -1L);
			BookmarksProviderWrapper.initCommonTabsData(AssistPreference.this);
			
			handler.sendEmptyMessage(0);
        }
		
		/**
		 * Built while CommonTabsReset is constructed on the UI thread, so it is bound to the UI
		 * looper and may touch the dialog and show a toast.
		 */
		private Handler handler = new Handler() {
			@Override
            public void handleMessage(Message msg) {
				mProgressDialog.dismiss();
				CommonUtil.showToast(AssistPreference.this, R.string.Commons_Reseted_CommonTabs, 2500);
				if (MainActivity.INSTANCE != null) MainActivity.INSTANCE.applyPreferences();
            }
		};
	}
	
	private void checkUpdate() {
		new doCheckUpdate();
	}
	
	/**
	 * Posts the app and device parameters from a background thread, then hands the raw response
	 * string to mHandler on the UI thread.
	 */
	private class doCheckUpdate implements Runnable {
		
		public doCheckUpdate() {
			new Thread(this).start();
		}
		
		@Override
        public void run() {
			StringBuilder params = new StringBuilder();
			// The request body becomes "app=wukong_browser&device=android".
			params.append("app=").append("wukong_browser");
			params.append("&device=").append("android");
			NetAccessUtil netAccessUtil = NetAccessUtil.getInstance(AssistPreference.this);
			String result = netAccessUtil.doHttpPost("http://www.appvendor.example/plugin/app-version-check.php",
					params.toString());
			Message msg = new Message();
			msg.obj = result;
			mHandler.sendMessage(msg);
        }
	}

	/**
	 * Expects JSON with an int version, down_url and desc. Example: installed code 12 and server
	 * version 13 opens the update dialog, while a server version of 12 shows the no-new-version
	 * toast. A null response or bad JSON throws inside the try, and then nothing is shown.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			try {
				JSONObject jsonObject = new JSONObject(msg.obj.toString());
				int versionCode = jsonObject.getInt("version");
				final String downloadUrl = jsonObject.getString("down_url");
				// The dialog message is the server description, a blank line, then the update-now
				// prompt.
				final String updateDes = jsonObject.getString("desc") +
						"\n\n" + getString(R.string.toast_update_rightnow);
				
				int currentVCode = CommonUtil.getApplicationVersionCode(AssistPreference.this);
				if (currentVCode < versionCode) {
					checkUpdateNext(downloadUrl, updateDes);
				} else {
					CommonUtil.showToast(AssistPreference.this, R.string.toast_nofound_newversion, 2500);
				}
			} catch (Exception e) {
			}
		};
	};
	
	/**
	 * Yes broadcasts an update-app request to the main activity, carrying the download link and a
	 * file name taken from that URL; the download itself is left to the receiver.
	 */
	private void checkUpdateNext(final String downloadUrl, String msg){
		View dialogView = LayoutInflater.from(this).inflate(R.layout.common_dialog_warn_yesno, null);
		final Dialog dialog = new Dialog(this, R.style.Common_Dialog_Theme);
		dialog.setCancelable(true);
		dialog.setContentView(dialogView);
		
		((TextView)dialogView.findViewById(R.id.common_yesnodialog_title)).
				setText(getString(R.string.toast_found_newversion));
		((TextView)dialogView.findViewById(R.id.common_yesnodialog_msg)).setText(msg);

		dialogView.findViewById(R.id.common_yesnodialog_yes).setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				dialog.dismiss();
				sendBroadcast(new Intent(MainActivity.RECEIVER_OTHERACTIVITY).putExtra(MainActivity.RECEIVER_EXTRA, MainActivity.RECEIVER_EXTRA_UPDATE_APP)
						.putExtra(MainActivity.RECEIVER_KEY_DOWNLOADLINK, downloadUrl).putExtra(MainActivity.RECEIVER_KEY_DOWNLOADNAME, DownloadUtils.getFileName(downloadUrl)));
            }
		});
		dialogView.findViewById(R.id.common_yesnodialog_no).setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				dialog.dismiss();
            }
		});
		dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports this screen's resume and pause to the analytics agent so its visits are counted.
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
        // Pairs with the registration in onCreate, so the main activity is no longer told about
        // changes once this screen is gone.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }
	
}
