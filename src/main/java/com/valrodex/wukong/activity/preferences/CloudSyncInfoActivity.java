/*
 * Shows the signed-in cloud sync account and its three auto-sync switches (common tabs, bookmarks
 * and history), all kept in the wukong_common_spf preferences file. pageDisplay loads the uid,
 * hash, profile fields and switch states from that file and fetches the avatar on a background
 * thread. It runs again when the modify screen returns RESULT_OK. Toggling a switch asks for
 * confirmation: Yes stores the new state under the switch's tag, and turning a switch on starts a
 * list sync for its data type while a progress dialog waits for finishSync to become true; No
 * flips the switch back. Logging out clears the stored account fields, undoes auto-sync data,
 * clears the token and cookies, and opens the login screen.
 */
package com.valrodex.wukong.activity.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.wukong.components.SwitchView;
import com.valrodex.ui.runnable.DataCloudSyncRunnable;
import com.valrodex.utils.AccessTokenKeeper;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.R;

import java.util.LinkedList;
import java.util.List;

public class CloudSyncInfoActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Request code passed to the modify screen and matched in onActivityResult.
	 */
	private static final int MODIFY_USERINFO = 0;
	
	private Button mBackBtn, mModifyBtn, mLogoutBtn;
	private ImageView mAvatar;
	private SwitchView mAutoCommon, mAutoBookmark, mAutoHistory;
	private TextView mNickname, mUsername, mUsernameText, mSyncTimeLast, mAutoContent;
	
	private ProgressDialog mProgressDialog;
	private SharedPreferences spf;

	/**
	 * Account id and hash read by pageDisplay and passed to each list sync; doLogout stores -1 and
	 * an empty hash.
	 */
	private int mUid;
	private String mHash;
	
	/**
	 * Starts true so the switch states applied during setup open no dialogs; pageDisplay lowers it
	 * at its end, and the No button raises it around its own revert.
	 */
	private boolean undo = true;	// undo switch check action
	/**
	 * Polled by the waiting thread from doAutoCloudSync, and volatile so a write from another
	 * thread is seen there; in this class it is only reset to false.
	 */
	public volatile boolean finishSync = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloudsync_layout_info);
        
        buildComponents();
        pageDisplay();
    }
	
	private void buildComponents() {
		spf = getSharedPreferences("wukong_common_spf", MODE_PRIVATE);
		
		mBackBtn = (Button)findViewById(R.id.cloudsync_topbar_leftbtn);
		mModifyBtn = (Button)findViewById(R.id.cloudsync_topbar_rightbtn);
		mModifyBtn.setText(getString(R.string.CloudSync_Account_Modify));
		
		mBackBtn.setOnClickListener(this);
		mModifyBtn.setOnClickListener(this);
		
		mLogoutBtn = (Button)findViewById(R.id.cloudsync_logout_btn);
		mLogoutBtn.setOnClickListener(this);
		
		mAvatar = (ImageView)findViewById(R.id.cloudsync_info_avatar);
		mNickname = (TextView)findViewById(R.id.cloudsync_info_nickname);
		mUsername = (TextView)findViewById(R.id.cloudsync_info_account);
		mUsernameText = (TextView)findViewById(R.id.cloudsync_info_account_text);
		
		mSyncTimeLast = (TextView)findViewById(R.id.cloudsync_info_lastautotime);
		
		mAutoContent = (TextView)findViewById(R.id.cloudsync_info_autocontent);
		
		mAutoCommon = (SwitchView)findViewById(R.id.cloudsync_info_auto_common);
		mAutoBookmark = (SwitchView)findViewById(R.id.cloudsync_info_auto_bookmark);
		mAutoHistory = (SwitchView)findViewById(R.id.cloudsync_info_auto_history);
		
		// Each tag is the preference key for its switch: the Yes handler writes the new state
		// under the tag, and pageDisplay reads the same keys back.
		mAutoCommon.setTag("auto_common");
		mAutoBookmark.setTag("auto_bookmark");
		mAutoHistory.setTag("auto_history");
		
		mAutoCommon.setOnCheckedChangeListener(this);
		mAutoBookmark.setOnCheckedChangeListener(this);
		mAutoHistory.setOnCheckedChangeListener(this);
	}
	
	@Override
    public void onClick(View v) {
		switch(v.getId()) {
			case R.id.cloudsync_logout_btn:
				doLogout();
				break;
			
			case R.id.cloudsync_topbar_leftbtn:
				finish();
				break;
				
			case R.id.cloudsync_topbar_rightbtn:
				Intent intent = new Intent(this, CloudSyncModifyActivity.class);
				this.startActivityForResult(intent, MODIFY_USERINFO);
				break;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
                case MODIFY_USERINFO:
                	// Reloads the account fields only when the modify screen reports success; a
                	// cancel leaves the page as shown.
                	if (resultCode == RESULT_OK) {
                		pageDisplay();
                	}
                break;
        }
	}
	
	private void pageDisplay() {
		mUid = spf.getInt("uid", -1);
		mHash = spf.getString("hash", "");
		
		int auto_create = spf.getInt("auto_create", 0);
		// An auto_create value of 1 hides the modify button and both account name views; any other
		// value, including the default 0, leaves them as laid out.
		if (auto_create == 1) {
			mModifyBtn.setVisibility(View.GONE);
			mUsername.setVisibility(View.GONE);
			mUsernameText.setVisibility(View.GONE);
		}
		
		String nickname = spf.getString("nickname", "");
		String username = spf.getString("username", "");
		String avatar = spf.getString("avatar", "");
		String lastAuto = spf.getString("synctime", "");
		
		boolean auto_common = spf.getBoolean("auto_common", false);
		boolean auto_bookmark = spf.getBoolean("auto_bookmark", false);
		boolean auto_history = spf.getBoolean("auto_history", false);
		
		mNickname.setText(nickname);
		mUsername.setText(username);
		// The avatar is fetched only when a URL is stored.
		if (!avatar.equals("")) {
			new loadAvatar(avatar);
		}
		if (auto_common) {
			mAutoCommon.setChecked(true);
		}
		if (auto_bookmark) {
			mAutoBookmark.setChecked(true);
		}
		if (auto_history) {
			mAutoHistory.setChecked(true);
		}
		mSyncTimeLast.setText(lastAuto);
		showAutoContent();
		
		// Confirm dialogs are enabled only after the stored states have been applied to the
		// switches.
		undo = false;
	}
	
	/**
	 * Fetches the avatar on its own thread, started by the constructor. The handler, created on
	 * the constructing UI thread, sets the image there; a null drawable leaves the current image.
	 */
	private class loadAvatar implements Runnable {
		private String mUrl;
		private Drawable mDrawable;
		
		public loadAvatar(String url) {
			mUrl = url;
			new Thread(this).start();
		}
		
		@Override
        public void run() {
			mDrawable = NetAccessUtil.loadDrawable(CloudSyncInfoActivity.this, mUrl);
			mHandler.sendEmptyMessage(0);
        }
		
		private Handler mHandler = new Handler() {
			@Override
            public void handleMessage(Message msg) {
				if (mDrawable != null) {
					mAvatar.setImageDrawable(mDrawable);
				}
            }
		};
	}
	
	@Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (!undo) {
			undo = false;
			
			String dialogTitle = getString(R.string.CloudSync_Title);
			// The common tabs messages are the default, and the switch id replaces them for
			// bookmarks or history; the message shown then depends on whether the switch was
			// turned on or off.
			String msgAuto = getString(R.string.CloudSync_Toast_Sync_Common_Yes);
			String msgUndo = getString(R.string.CloudSync_Toast_Sync_Common_No);
			
			switch(buttonView.getId()){
				case R.id.cloudsync_info_auto_bookmark:
					msgAuto = getString(R.string.CloudSync_Toast_Sync_Bookmark_Yes);
					msgUndo = getString(R.string.CloudSync_Toast_Sync_Bookmark_No);
					break;
					
				case R.id.cloudsync_info_auto_history:
					msgAuto = getString(R.string.CloudSync_Toast_Sync_History_Yes);
					msgUndo = getString(R.string.CloudSync_Toast_Sync_History_No);
					break;
			}
			
			String msg = (isChecked)? msgAuto: msgUndo;
			
			View dialogView = LayoutInflater.from(this).inflate(R.layout.common_dialog_warn_yesno, null);
			final Dialog dialog = new Dialog(this, R.style.Common_Dialog_Theme);
			// Not cancellable, so the change is only settled by Yes or No.
			dialog.setCancelable(false);
			dialog.setContentView(dialogView);
			
			((TextView)dialogView.findViewById(R.id.common_yesnodialog_title)).setText(dialogTitle);
			((TextView)dialogView.findViewById(R.id.common_yesnodialog_msg)).setText(msg);

			dialogView.findViewById(R.id.common_yesnodialog_yes).setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {
					// Commits the new state under the switch's tag, then rebuilds the summary line
					// from the switches.
					spf.edit().putBoolean(
							buttonView.getTag().toString(), isChecked).commit();
					showAutoContent();
					undo = false;
					
					// Turning a switch on shows the progress dialog first, then starts a list sync
					// of type home, favorite or history for the matching switch.
					if (isChecked) {
						doAutoCloudSync();
						switch(buttonView.getId()) {
							case R.id.cloudsync_info_auto_common:
								dataNetSycn("home", 0);
								break;
								
							case R.id.cloudsync_info_auto_bookmark:
								dataNetSycn("favorite", 0);
								break;
								
							case R.id.cloudsync_info_auto_history:
								dataNetSycn("history", 0);
								break;
						}
					} else {
						// Turning a switch off passes 1 for bookmarks, 0 for history and -1 for
						// common tabs to undoAutoCloudSync; doLogout passes 2.
						int bookmark = -1;
						switch(buttonView.getId()){
							case R.id.cloudsync_info_auto_bookmark:
								bookmark = 1;
								break;
							case R.id.cloudsync_info_auto_history:
								bookmark = 0;
								break;
						}
						BookmarksProviderWrapper.undoAutoCloudSync(
								getContentResolver(), bookmark);
					}
					dialog.dismiss();
                }
			});
			dialogView.findViewById(R.id.common_yesnodialog_no).setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {
					// undo is raised while reverting, so the programmatic setChecked opens no
					// second dialog, and it is lowered afterwards.
					undo = true;
					buttonView.setChecked(!isChecked);
					undo = false;
					dialog.dismiss();
                }
			});
			dialog.show();
		}
	}
	
	/**
	 * Starts a DataCloudSyncRunnable "list" action for the given type, with the stored uid and
	 * hash.
	 */
	public void dataNetSycn(String type, int page) {
		new DataCloudSyncRunnable(
				this, "list", type, mUid, mHash, 0, 1, true);
	}
	
	/**
	 * Shows a cancellable progress dialog, then starts a thread that spins until finishSync is
	 * true and posts to mHandler, which closes the dialog and shows the stored sync time.
	 */
	private void doAutoCloudSync() {
		finishSync = false; // set again by this sync's last step
		// show progress dialog
		mProgressDialog = ProgressDialog.show(
				this, getResources().getString(R.string.Commons_PleaseWait),
				getResources().getString(R.string.CloudSync_Toast_Sync_AutoSyncing));
		mProgressDialog.setCancelable(true);
		
		new Thread(new Runnable() {
			@Override
            public void run() {
				while (!finishSync) {
					// do nothing
				}
				mHandler.sendEmptyMessage(0);
            }
		}).start();
	}
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there; it rereads
	 * synctime, so the label shows whatever the sync stored.
	 */
	private Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			mSyncTimeLast.setText(spf.getString("synctime", ""));
        }
	};
	
	/**
	 * Joins the titles of the checked switches with the "、" separator. For example, common tabs
	 * and history checked gives the Title0 string, "、", then the Title2 string; with none checked
	 * the none string is shown.
	 */
	private void showAutoContent() {
		List<String> list = new LinkedList<String>();
		if (mAutoCommon.isChecked()) {
			list.add(getString(R.string.CloudSync_Class1_Title0));
		}
		if (mAutoBookmark.isChecked()) {
			list.add(getString(R.string.CloudSync_Class1_Title1));
		}
		if (mAutoHistory.isChecked()) {
			list.add(getString(R.string.CloudSync_Class1_Title2));
		}
		
		StringBuffer buffer = new StringBuffer();
		for (String item: list) {
			buffer.append(item).append("、");
		}
		if (list.size() > 0) {
			// The separator is a single char, so one deleteCharAt drops the trailing one.
			buffer.deleteCharAt(buffer.length() - 1);
			mAutoContent.setText(buffer.toString());
		} else {
			mAutoContent.setText(getString(R.string.CloudSync_Auto_None));
		}
	}
	
	private void doLogout() {
		// Writes the signed-out values pageDisplay reads as empty: uid -1, empty strings and all
		// three auto flags false. Each put is committed at once, and the editor carries earlier
		// puts into each later commit.
		SharedPreferences.Editor editor = spf.edit();
		editor.putInt("uid", -1).commit();
		editor.putString("hash", "").commit();
		editor.putString("nickname", "").commit();
		editor.putString("username", "").commit();
		editor.putString("avatar", "").commit();
		editor.putString("synctime", "").commit();
		editor.putBoolean("auto_common", false).commit();
		editor.putBoolean("auto_bookmark", false).commit();
		editor.putBoolean("auto_history", false).commit();
		
		BookmarksProviderWrapper.undoAutoCloudSync(
				getContentResolver(), 2);
		AccessTokenKeeper.clearToken(this);
		// Removes all WebView cookies along with the stored token.
		CookieManager.getInstance().removeAllCookie();
		
		CommonUtil.showToast(this, getString(R.string.CloudSync_Toast_Logout), 2500);
		// Opens the login screen and finishes this one, so going back does not return to the
		// signed-out account page.
		Intent intent = new Intent(this, CloudSyncLoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
}
