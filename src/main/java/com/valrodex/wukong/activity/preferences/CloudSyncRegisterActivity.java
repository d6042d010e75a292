/*
 * Registers a new sync account from a five-field form: account, nickname, email and a password
 * entered twice. After validation it builds a signed form body, shows a progress dialog and posts
 * it from a worker thread. A main-thread handler parses the JSON reply and, on success, stores the
 * returned uid, hash and profile in the same "wukong_common_spf" preferences the modify screen
 * reads, then finishes with RESULT_OK. Both top-bar buttons just close the screen.
 */
package com.valrodex.wukong.activity.preferences;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.valrodex.wukong.R;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 注冊
 * 
 */
public class CloudSyncRegisterActivity extends Activity implements
		View.OnClickListener {

	private static final boolean DEBUG = false;
	private SharedPreferences spf; // SharedPreferences
	private InputMethodManager imm;
	private Button backBtn; // 返回按鈕
	private Button loginBtn; // 登錄按鈕
	private EditText accountEdt;
	private EditText nickNameEdt;
	private EditText emailEdt;
	private EditText pwdEdt;
	private EditText pwdAgainEdt;
	private Button registerBtn;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloudsync_layout_register);
		buildComponents();

	}

	/*
	 * build components
	 */
	private void buildComponents() {
		spf = getSharedPreferences("wukong_common_spf",
				Context.MODE_PRIVATE);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// 顶部操作栏
		backBtn = (Button) findViewById(R.id.cloudsync_topbar_leftbtn);
		loginBtn = (Button) findViewById(R.id.cloudsync_topbar_rightbtn);
		backBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);

		// 输入信息
		accountEdt = (EditText) findViewById(R.id.cloudsync_register_account_edt);
		nickNameEdt = (EditText) findViewById(R.id.cloudsync_register_nickname_edt);
		emailEdt = (EditText) findViewById(R.id.cloudsync_register_email_edt);
		pwdEdt = (EditText) findViewById(R.id.cloudsync_register_password_edt);
		pwdAgainEdt = (EditText) findViewById(R.id.cloudsync_register_password1_edt);

		// 激活按鈕
		registerBtn = (Button) findViewById(R.id.cloudsync_register_btn);
		registerBtn.setOnClickListener(this);
	}

	/**
	 * 點擊事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cloudsync_topbar_leftbtn: // 返回按鈕
		// The login button falls through to back; both only finish, with no result set.
		case R.id.cloudsync_topbar_rightbtn: // 登錄按鈕
			finish();
			break;
		case R.id.cloudsync_register_btn: // 激活的
			submitRegist();
			break;
		}
	}

	/**
	 * 提交註冊請求並提交數據的
	 */
	private void submitRegist() {
		String username = accountEdt.getText().toString();
		String nickname = nickNameEdt.getText().toString();
		String email = emailEdt.getText().toString();
		String password = pwdEdt.getText().toString();
		String passwordAgain = pwdAgainEdt.getText().toString();
		// Fields are checked top to bottom. The first blank one (after trimming) gets a toast and
		// focus, and nothing is sent.
		if (username.trim().equals("")) {
			CommonUtil.showToast(this,
					getString(R.string.CloudSync_Account_Input),
					2500);
			accountEdt.requestFocus();
		} else if (nickname.trim().equals("")) {
			CommonUtil.showToast(this,
					getString(R.string.CloudSync_Nickname_Input),
					2500);
			nickNameEdt.requestFocus();
		} else if (email.trim().equals("")) {
			CommonUtil.showToast(this, getString(R.string.CloudSync_Email_Input),
					2500);
			emailEdt.requestFocus();
		} else if (password.trim().equals("")) {
			CommonUtil.showToast(this,
					getString(R.string.CloudSync_Password_Input),
					2500);
			pwdEdt.requestFocus();
		} else if (passwordAgain.trim().equals("")) {
			CommonUtil.showToast(this,
					getString(R.string.CloudSync_Password_Input_Again),
					2500);
			pwdAgainEdt.requestFocus();
		} else if (!password.equals(passwordAgain)) {
			CommonUtil.showToast(this,
					getString(R.string.CloudSync_Toast_Input_Same_Password),
					2500);
			pwdAgainEdt.requestFocus();
		} else {
			imm.hideSoftInputFromWindow(accountEdt.getWindowToken(), 0); // 隱藏鍵盤

			// 開始註冊，提式數據
			String app = "wukong";
			String ac = "register";
			// The signed string joins raw values in parameter-name order (app, email, nickname,
			// password, username). For example, "wukong", "a@b", "Ann", "pw" and "ann" give
			// "wukonga@bAnnpwann" before hashing.
			String signSource = app
					+ email
					+ nickname
					+ password
					+ username;
			String sign = CommonUtil.getMD5Str(signSource);
			StringBuilder params = new StringBuilder();
			// The body sends URL-encoded values in a different order than the signed string; the
			// sign itself is appended unencoded.
			params.append("app=").append(app).append("&ac=").append(ac)
					.append("&username=").append(URLEncoder.encode(username)).append("&nickname=")
					.append(URLEncoder.encode(nickname)).append("&email=").append(URLEncoder.encode(email))
					.append("&password=").append(URLEncoder.encode(password)).append("&sign=")
					.append(sign);
			// The handler dismisses this dialog whatever the reply is.
			mProgressDialog = ProgressDialog
					.show(CloudSyncRegisterActivity.this, getResources()
							.getString(R.string.Commons_PleaseWait),
							getResources().getString(
									R.string.CloudSync_Toast_Submit_Data));
			new doRegisterThread(params.toString());
		}
	}

	/**
	 * 執行提式請求
	 * 
	 */
	private class doRegisterThread implements Runnable {
		private String result;
		private String requestParam;
		/**
		 * Built on the UI thread inside submitRegist, so handleMessage runs on the main looper.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mProgressDialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					int resultCode = jsonObject.getInt("error");
					String resultStr = jsonObject.getString("msg");
					// An error of 0 means success. Each key commits separately, so a missing data
					// field leaves the earlier keys saved before the catch runs.
					if (resultCode == 0) {// 成功
						JSONObject object = jsonObject.getJSONObject("data");
						SharedPreferences.Editor editor = spf.edit();
						editor.putInt("uid", object.getInt("id")).commit();
						editor.putString("hash", object.getString("hash"))
								.commit();
						editor.putString("username",
								object.getString("username")).commit();
						editor.putString("nickname",
								object.getString("nickname")).commit();
						editor.putString("avatar", object.getString("avatar"))
								.commit();
						editor.putInt("auto_create", object.getInt("auto_create")).commit();
						CommonUtil.showToast(CloudSyncRegisterActivity.this,
								resultStr, 2500);
						setResult(RESULT_OK);
						finish();
					} else {
						// 如果有錯誤則對相應錯誤信息作出提示
						CommonUtil.showToast(CloudSyncRegisterActivity.this,
								resultStr, 2500);
					}
				} catch (Exception e) {
					// 如果網絡不可用，則進行如下操作
					NetAccessUtil netAccessUtil = NetAccessUtil
							.getInstance(CloudSyncRegisterActivity.this);
					// A toast is shown only when checkNetworkState returns 4; other parse failures
					// are silent.
					if (netAccessUtil.checkNetworkState() == 4) {
						CommonUtil.showToast(CloudSyncRegisterActivity.this,
								R.string.toast_no_internet,
								2500);
					}
				}
			}
		};

		public doRegisterThread(String params) {
			requestParam = params;
			new Thread(this).start();
		}

		@Override
		public void run() {
			NetAccessUtil netAccessUtil = NetAccessUtil
					.getInstance(CloudSyncRegisterActivity.this);
			// A blocking post on this worker thread; its reply, possibly null, is handed to the
			// handler.
			result = netAccessUtil
					.doHttpPost("http://www.vendor-site.example/plugin/browser/user.php", requestParam);
			Message msg = new Message();
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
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
