/*
 * Registers a new sync account from five input fields. doRegister checks the fields in a fixed
 * order and stops at the first failure, focusing that field. When all checks pass it builds a form
 * body signed with an MD5 digest and hands it to doRegisterThread. That thread posts the body off
 * the main thread, and its Handler parses the JSON reply on the main thread. On success the
 * returned profile is saved to the sync preferences and the sync controller screen opens; the
 * cancel button and the back key both return to the login screen.
 */
package com.valrodex.wukong;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.valrodex.wukong.utils.ShareReferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SyncRegisterActivity extends BaseActivity {
	
	// final String
	private final String TAG = "SyncRegisterActivity";
	
	// Components
	private EditText mEdtAccount, mEdtNickName, mEdtEmail, mEdtPassword, mEdtPasswordAgain;
	/**
	 * Label that toggles the checkbox below it, so tapping the text works like tapping the box.
	 */
	private TextView mTvVisible;
	private CheckBox mCbxVisible;
	private Button mBtnRegister;
	
	// background image
	private ImageView mWallPaper;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_register);
		buildComponents();
	}
	
	
	
	// build components
	private void buildComponents(){
		((TextView)findViewById(R.id.common_topbar_title)).setText(getString(R.string.sync_topbar_title_register));
		((Button)findViewById(R.id.common_topbar_cancel)).setOnClickListener(clickEvent);
		
		mEdtAccount = (EditText)findViewById(R.id.sync_register_edt_account);
		mEdtNickName = (EditText)findViewById(R.id.sync_register_edt_nickname);
		mEdtEmail = (EditText)findViewById(R.id.sync_register_edt_email);
		mEdtPassword = (EditText)findViewById(R.id.sync_register_edt_password);
		mEdtPasswordAgain = (EditText)findViewById(R.id.sync_register_edt_passwordagain);
		mBtnRegister = (Button)findViewById(R.id.sync_register_btn_register);
		mBtnRegister.setOnClickListener(clickEvent);
		
		mTvVisible = (TextView)findViewById(R.id.sync_register_tv_password_visible);
		mTvVisible.setOnClickListener(clickEvent);
		mCbxVisible = (CheckBox)findViewById(R.id.sync_register_cbx_password_visible);
		mCbxVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switches both password fields together so they always share the same visibility
				// state.
				mEdtPassword.setInputType((isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
				mEdtPasswordAgain.setInputType((isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
			}
		});
		
		mWallPaper = (ImageView)findViewById(R.id.mWallPaper);
		// The background shows the shared default skin bitmap held by Controller, so this screen
		// matches the skin chosen in ThemeActivity.
		mWallPaper.setImageBitmap(Controller.getInstance().getDefaultskin());
	}
	
	// onClickEvent
	private View.OnClickListener clickEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.common_topbar_cancel:
				// Hides the keyboard before leaving so it does not stay open over the login
				// screen.
				CommonUtil.hideSystemKeyBoard(SyncRegisterActivity.this, mEdtAccount);
				
				Intent intent = new Intent(SyncRegisterActivity.this, SyncLoginActivity.class);
				startActivity(intent);
				finish();
				break;
				
			case R.id.sync_register_tv_password_visible:
				// Flipping the checkbox fires its change listener, which updates both password
				// fields' input types.
				mCbxVisible.setChecked(!mCbxVisible.isChecked());
				break;
			
			case R.id.sync_register_btn_register:
				doRegister();
				break;
			}
		}};
		
		
		// doRegister Logic.
		private void doRegister(){
			String account = mEdtAccount.getText().toString();
			String nickname = mEdtNickName.getText().toString();
			String email = mEdtEmail.getText().toString();
			String password = mEdtPassword.getText().toString();
			String passwordAgain = mEdtPasswordAgain.getText().toString();
			
			// Checks run in this order: account, nickname, email, password, password length,
			// repeat password, then equality; only the first failing check shows a toast. Each
			// emptiness check uses trimmed text, so an all-space entry counts as empty.
			if(account.trim().equals("")){
				CommonUtil.showToast(this, R.string.sync_login_hint_account, 2500);
				mEdtAccount.requestFocus();
			}else if(nickname.trim().equals("")){
				CommonUtil.showToast(this, R.string.sync_login_hint_nickname, 2500);
				mEdtNickName.requestFocus();
			}else if(email.trim().equals("")){
				CommonUtil.showToast(this, R.string.sync_login_hint_email, 2500);
				mEdtEmail.requestFocus();
			}else if(password.trim().equals("")){
				CommonUtil.showToast(this, R.string.sync_login_hint_password, 2500);
				mEdtPassword.requestFocus();
			}else if(password.trim().length() < 6){
				CommonUtil.showToast(this, R.string.sync_toast_errorlength_password, 3000);
				mEdtPassword.requestFocus();
			}else if(passwordAgain.trim().equals("")){
				CommonUtil.showToast(this, R.string.sync_login_hint_password_again, 2500);
				mEdtPasswordAgain.requestFocus();
			}else{
				// Compares the raw untrimmed strings, so "secret1" and "secret1 " count as
				// different.
				if(password.equals(passwordAgain)){
					CommonUtil.hideSystemKeyBoard(SyncRegisterActivity.this, mEdtAccount);
					
					String app = "wukong";
					String ac = "register";
					// The digest covers the unencoded values concatenated in the order app, email,
					// nickname, password, account; reordering them changes the sign.
					String sign = CommonUtil.getMD5Str(app+email+nickname+password+account);
					StringBuilder builder = new StringBuilder();
					// User-entered values are URL-encoded so characters such as & or = cannot
					// break the form body.
					builder.append("app=").append(app).append("&ac=").append(ac).append("&username=").append(URLEncoder.encode(account))
					.append("&nickname=").append(URLEncoder.encode(nickname)).append("&email=").append(URLEncoder.encode(email))
					.append("&password=").append(URLEncoder.encode(password)).append("&sign=").append(sign);
					
					// The constructor starts its own thread, so creating the object is enough to
					// send the request.
					new doRegisterThread(builder.toString());
				}else{
					CommonUtil.showToast(this, R.string.sync_toast_not_same_password, 2500);
					mEdtPasswordAgain.requestFocus();
				}
			}
		}
		
		
		/**
		 * Runs the POST on a worker thread and returns the reply to the UI through mHandler.
		 */
		private class doRegisterThread implements Runnable{
			private String requestParam;
			private String result;
			
			/**
			 * Field initializers, including mHandler, run before this body, so the Handler exists
			 * and is bound to the calling (main) thread's looper before the worker starts.
			 */
			public doRegisterThread(String param){
				this.requestParam = param;
				new Thread(this).start();
			}
			
			
			@Override
			public void run() {
				NetAccessUtil netAccess = NetAccessUtil.getInstance(SyncRegisterActivity.this);
				// Blocking network call; this is why run executes on a separate thread.
				result = netAccess.doHttpPost("http://www.sync-server.example/plugin/browser/user.php", requestParam);
				Message msg = new Message();
				msg.obj = result;
				// Posting to mHandler moves result handling back to the main thread where views
				// and toasts may be touched.
				mHandler.sendMessage(msg);
			}
			
			
			private Handler mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					try{
						JSONObject json = new JSONObject(msg.obj.toString());
						// Expects a JSON object with integer "error" (0 means success) and string
						// "msg", shown to the user in both outcomes.
						int resultCode = json.getInt("error");
						String resultStr = json.getString("msg");
						
						if(resultCode == 0){
							// On success, "data" must hold id, hash, nickname, username, avatar
							// and auto_create; a missing key throws and falls to the catch block,
							// so nothing after it is saved and no screen change happens.
							JSONObject responseData = json.getJSONObject("data");
							ShareReferencesUtil syncProvider = Controller.getInstance().getSyncSPF();
							syncProvider.saveShareRefInt("uid", responseData.getInt("id"));
							syncProvider.saveShareRefString("hash", responseData.getString("hash"));
							syncProvider.saveShareRefString("nickname", responseData.getString("nickname"));
							syncProvider.saveShareRefString("username", responseData.getString("username"));
							syncProvider.saveShareRefString("avatar", responseData.getString("avatar"));
							syncProvider.saveShareRefInt("auto_create", responseData.getInt("auto_create"));
							// Stores an empty password after registration; the returned hash is
							// what is kept for the account.
							syncProvider.saveShareRefString("password", "");
							
							CommonUtil.showToast(SyncRegisterActivity.this, resultStr, 2500);
							Intent intent = new Intent(SyncRegisterActivity.this, SyncControllerActivity.class);
							SyncRegisterActivity.this.startActivity(intent);
							SyncRegisterActivity.this.finish();
						}else{
							CommonUtil.showToast(SyncRegisterActivity.this, resultStr, 2500);
						}
					}catch(Exception e){
						// network state 4: no connection
						if(NetAccessUtil.getInstance(SyncRegisterActivity.this).checkNetworkState() == 4){
							CommonUtil.showToast(SyncRegisterActivity.this, R.string.sync_toast_no_internet, 2500);
						}
					}
				}};
			}
	
	
	
	
	
			
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back always returns to the login screen instead of default back handling, and consumes
		// the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent(SyncRegisterActivity.this, SyncLoginActivity.class);
			startActivity(intent);
			finish();
			
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Page-level analytics: the page start/end calls are paired with the session resume/pause
		// calls in onResume and onPause.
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
