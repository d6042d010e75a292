/*
 * Settings screen for a signed-in sync account, backed by the sync preferences that Controller
 * provides. buildComponents restores four auto-sync flags into checkboxes; tapping a row flips its
 * checkbox, saves the flag and, for bookmarks, history and home tabs, starts an immediate sync of
 * that kind when the flag is now on and CommonUtil.canSync allows. checkEvent enables the one-key
 * sync button only while at least one of those three flags is checked, so the Wi-Fi flag does not
 * count. Logout clears the stored account fields and the three content flags, then switches to the
 * login screen. The avatar is fetched on a worker thread and set through a Handler on the thread
 * that built the screen.
 */
package com.valrodex.wukong;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.runnable.ControllerSyncRunnable;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.valrodex.wukong.utils.ShareReferencesUtil;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("HandlerLeak")
public class SyncControllerActivity extends BaseActivity {

	private final String TAG = "SyncControllerActivity";

	private ImageButton mAvatar;
	private Button mBtnLogout;
	private Button mBtnOnekey;
	private Button mBtnModify;
	private TextView mUsername;
	private Button mSyncBookmark;
	private Button mSyncHistory;
	private Button mSyncHomeTab;
	private Button mSyncOnWifi;
	private CheckBox mSyncBookmarkCbx;
	private CheckBox mSyncHistoryCbx;
	private CheckBox mSyncHomeTabCbx;
	private CheckBox mSyncOnWifiCbx;

	private ImageView mWallPaper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_controller);
		buildComponents();
		refreshDisplay();
	}

	private void buildComponents() {
		((TextView) findViewById(R.id.common_topbar_title))
				.setText(getString(R.string.sync_topbar_title_controller));
		((Button) findViewById(R.id.common_topbar_cancel))
				.setOnClickListener(clickEvent);

		mAvatar = (ImageButton) findViewById(R.id.sync_controller_avatar);
		mBtnLogout = (Button) findViewById(R.id.sync_controller_btn_logout);
		mBtnOnekey = (Button) findViewById(R.id.sync_controller_btn_onekeysync);
		mUsername = (TextView) findViewById(R.id.sync_controller_username);

		mBtnLogout.setOnClickListener(clickEvent);
		mBtnOnekey.setOnClickListener(clickEvent);

		mBtnModify = (Button) findViewById(R.id.sync_controller_bt_modify_userinfo);
		mBtnModify.setOnClickListener(clickEvent);

		mSyncBookmark = (Button) findViewById(R.id.sync_controller_bookmark);
		mSyncHistory = (Button) findViewById(R.id.sync_controller_history);
		mSyncHomeTab = (Button) findViewById(R.id.sync_controller_hometab);
		mSyncOnWifi = (Button) findViewById(R.id.sync_controller_onwifi);

		mSyncBookmarkCbx = (CheckBox) findViewById(R.id.sync_controller_cbx_bookmark);
		mSyncHistoryCbx = (CheckBox) findViewById(R.id.sync_controller_cbx_history);
		mSyncHomeTabCbx = (CheckBox) findViewById(R.id.sync_controller_cbx_hometab);
		mSyncOnWifiCbx = (CheckBox) findViewById(R.id.sync_controller_cbx_onwifi);

		mSyncBookmark.setOnClickListener(clickEvent);
		mSyncHistory.setOnClickListener(clickEvent);
		mSyncHomeTab.setOnClickListener(clickEvent);
		mSyncOnWifi.setOnClickListener(clickEvent);

		// Listeners are attached before the stored flags are restored, so a flag restored as
		// checked fires checkEvent and enables the one-key button; if all three stay unchecked, no
		// change event fires and the button keeps its layout state.
		mSyncBookmarkCbx.setOnCheckedChangeListener(checkEvent);
		mSyncHistoryCbx.setOnCheckedChangeListener(checkEvent);
		mSyncHomeTabCbx.setOnCheckedChangeListener(checkEvent);
		mSyncOnWifiCbx.setOnCheckedChangeListener(checkEvent);

		ShareReferencesUtil spf = Controller.getInstance().getSyncSPF();

		mSyncBookmarkCbx.setChecked(spf.getShareRefBoolean("auto_bookmark"));
		mSyncHistoryCbx.setChecked(spf.getShareRefBoolean("auto_history"));
		mSyncHomeTabCbx.setChecked(spf.getShareRefBoolean("auto_hometab"));
		mSyncOnWifiCbx.setChecked(spf.getShareRefBoolean("auto_on_wifi"));

		resetTheme();
	}

	private void resetTheme() {
		mWallPaper = (ImageView) findViewById(R.id.mWallPaper);

		mWallPaper.setImageBitmap(Controller.getInstance().getDefaultskin());
	}

	private View.OnClickListener clickEvent = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.common_topbar_cancel:
				// Reports cancellation to a caller that started this screen for a result.
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.sync_controller_bt_modify_userinfo:
				Intent intent = new Intent(SyncControllerActivity.this,
						SyncModifyActivity.class);
				startActivity(intent);
				// Finishing here keeps this screen out of the back stack behind the modify screen.
				finish();
				break;
			case R.id.sync_controller_btn_onekeysync:
				CommonUtil.syncByLauncher(SyncControllerActivity.this);
				break;
			case R.id.sync_controller_btn_logout:
				doLogout();
				break;
			case R.id.sync_controller_bookmark:
				// Changing the checkbox here also fires checkEvent, so the one-key button updates
				// before the flag is saved.
				mSyncBookmarkCbx.setChecked(mSyncBookmarkCbx.isChecked() ? false
						: true);

				Controller.getInstance()
						.getSyncSPF()
						.saveShareRefBoolean("auto_bookmark",
								mSyncBookmarkCbx.isChecked());
				if (mSyncBookmarkCbx.isChecked() == true) {
					// Each content row passes its own action and type pair: bookmarks use
					// "favorite" with 1, history uses "history" with 2, home tabs use "home" with
					// 0.
					syncByType("favorite", 1);
				}
				break;
			case R.id.sync_controller_history:
				mSyncHistoryCbx.setChecked(mSyncHistoryCbx.isChecked() ? false
						: true);

				Controller.getInstance()
						.getSyncSPF()
						.saveShareRefBoolean("auto_history",
								mSyncHistoryCbx.isChecked());
				if (mSyncHistoryCbx.isChecked() == true) {
					syncByType("history", 2);
				}
				break;
			case R.id.sync_controller_hometab:
				mSyncHomeTabCbx.setChecked(mSyncHomeTabCbx.isChecked() ? false
						: true);

				Controller.getInstance()
						.getSyncSPF()
						.saveShareRefBoolean("auto_hometab",
								mSyncHomeTabCbx.isChecked());
				if (mSyncHomeTabCbx.isChecked() == true) {
					syncByType("home", 0);
				}
				break;
			case R.id.sync_controller_onwifi:
				// The Wi-Fi row only stores its flag and starts no sync.
				mSyncOnWifiCbx.setChecked(mSyncOnWifiCbx.isChecked() ? false
						: true);

				Controller.getInstance()
						.getSyncSPF()
						.saveShareRefBoolean("auto_on_wifi",
								mSyncOnWifiCbx.isChecked());
				break;
			}
		}
	};

	/**
	 * Does nothing unless CommonUtil.canSync allows a sync; otherwise a ControllerSyncRunnable is
	 * created per call and handles the given type.
	 */
	private void syncByType(String action, int type) {
		if (CommonUtil.canSync(this)) {
			ControllerSyncRunnable runnable = new ControllerSyncRunnable(this);
			runnable.syncRecordByType(action, type);
		}
	}

	/**
	 * Runs on every checkbox change, including programmatic ones, and ignores which box changed by
	 * re-reading all three content boxes.
	 */
	private CompoundButton.OnCheckedChangeListener checkEvent = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if ((mSyncBookmarkCbx.isChecked() == false)
					&& (mSyncHistoryCbx.isChecked() == false)
					&& (mSyncHomeTabCbx.isChecked() == false)) {
				mBtnOnekey.setEnabled(false);
			} else {
				mBtnOnekey.setEnabled(true);
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No request code is handled, so every result is ignored.
		switch (requestCode) {
		default:
			break;
		}
	}

	private void doLogout() {
		ShareReferencesUtil spf = Controller.getInstance().getSyncSPF();

		// Account fields are reset to -1 and empty strings; auto_on_wifi is left as stored.
		spf.saveShareRefInt("uid", -1);
		spf.saveShareRefString("hash", "");
		spf.saveShareRefString("nickname", "");
		spf.saveShareRefString("avatar", "");
		Controller.getInstance()
				.getSyncSPF()
				.saveShareRefBoolean("auto_bookmark", false);
		Controller.getInstance()
				.getSyncSPF()
				.saveShareRefBoolean("auto_history", false);
		Controller.getInstance()
				.getSyncSPF()
				.saveShareRefBoolean("auto_hometab", false);

		Intent intent = new Intent(SyncControllerActivity.this,
				SyncLoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Shows the stored nickname and loads the avatar only when the stored avatar string is
	 * non-blank after trimming.
	 */
	private void refreshDisplay() {
		ShareReferencesUtil spf = Controller.getInstance().getSyncSPF();

		spf.getShareRefInt("auto_create");
		String avatarPrefix = spf.getShareRefString("avatar");
		String nickname = spf.getShareRefString("nickname");

		mUsername.setText(nickname);

		if (avatarPrefix.trim().length() > 0) {
			new loadAvatar(avatarPrefix);
		}

	}

	// 多线程下载头像
	private class loadAvatar implements Runnable {
		/**
		 * Address of the avatar, passed as given to NetAccessUtil.loadDrawable.
		 */
		private String mUrl;
		/**
		 * Written on the worker thread and read in handleMessage after the message is sent; null
		 * leaves the avatar unchanged.
		 */
		private Drawable mDrawable;

		/**
		 * Creating the object is enough to start the download, because the constructor starts its
		 * own thread; field initializers run first, so mHandler already exists when run posts to
		 * it.
		 */
		public loadAvatar(String url) {
			mUrl = url;
			new Thread(this).start();
		}

		@Override
		public void run() {
			// Runs off the main thread, so the network call does not block the UI; the view is
			// touched only later, in handleMessage.
			mDrawable = NetAccessUtil.loadDrawable(SyncControllerActivity.this, mUrl);
			mHandler.sendEmptyMessage(0);
		}

		/**
		 * Created with no explicit Looper, so it binds to the thread that constructs loadAvatar,
		 * here the one running onCreate, and handleMessage runs there where views may be changed.
		 */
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
	public void onResume() {
		super.onResume();
		// 跟踪Activity所在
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
