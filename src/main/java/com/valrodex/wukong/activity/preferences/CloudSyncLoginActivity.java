/*
 * Runs a cloud-sync login screen that signs the user in with a typed account and password, or with
 * a Weibo or QQ OAuth token. Button clicks start each flow. The third-party results handled here
 * come back through onActivityResult, the Weibo listener, the QQ UI listener or the broadcast
 * receiver, and each of these ends in submitLogin. submitLogin builds a form-encoded body and
 * hands it to doLoginThread. That thread posts the body, and its main-thread handler parses the
 * JSON reply, stores the profile in shared preferences and opens the sync info screen. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.valrodex.wukong.activity.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrodex.utils.AccessTokenKeeper;
import com.valrodex.utils.Common;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.utils.oauth.sina.SinaSsoHandler;
import com.valrodex.utils.oauth.sina.SinaWeibo;
import com.valrodex.utils.oauth.tencentqq.TencentOpenAPI;
import com.valrodex.utils.oauth.tencentqq.TencentOpenAPI2;
import com.valrodex.utils.oauth.tencentqq.bean.OpenId;
import com.valrodex.utils.oauth.tencentqq.http.TDebug;
import com.valrodex.wukong.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSyncLoginActivity extends Activity implements View.OnClickListener {
	private static final int LOGIN_SINA_SSO = 1;
	private static final int LOGIN_TQQ = 3;
	private static final int LOGIN_QQ = 4;
	/**
	 * Request code matched in onActivityResult, where a RESULT_OK intent's extras carry the Weibo
	 * access token, expiry and refresh token.
	 */
	public final static int LOGIN_SINA_OAUTH = 22;
	/**
	 * Built once in onCreate and passed to every new SSO handler.
	 */
	private SinaWeibo mSinaWeibo;
	/**
	 * Recreated on each Weibo click, and null until the first one, so onActivityResult forwards
	 * results to it only after a Weibo login has started.
	 */
	private SinaSsoHandler mSinaSsoHandler;
	private TencentQQAuthReceiver receiver;
    private Tencent mTencent;
	private Oauth2AccessToken mSinaToken;
	private static final String SCOPE = "all";
	private Button backBtn, registBtn, loginBtn;
	/**
	 * Preferences file where a successful login writes uid, hash, nickname, username, avatar and
	 * auto_create.
	 */
	private SharedPreferences spf;
	private InputMethodManager imm;
	private EditText accountEdt, passwordEdt;
	private Button SinaLogin;
	private Button QQLogin;
	/**
	 * Shown by submitLogin and dismissed by the request thread's handler; it is separate from the
	 * managed PROGRESS dialog used during the QQ openid lookup.
	 */
	private ProgressDialog mProgressDialog;
	private static final boolean DEBUG = false;
	/**
	 * Dialog id served by onCreateDialog and used with showDialog and dismissDialog in the QQ
	 * receiver.
	 */
	public static final int PROGRESS = 0x00;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloudsync_layout_login);
        // The Weibo client takes an app key, a redirect URL and a comma-separated scope list.
        mSinaWeibo = SinaWeibo.getInstance("YOUR_SINA_APP_KEY",
                "http://app.example", "email,direct_messages_read,direct_messages_write,"
                        + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                        + "follow_app_official_microblog," + "invitation_write");
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",getApplicationContext());
		// This must follow setContentView, because buildComponents looks up views in the inflated
		// layout.
		buildComponents();
		registerIntentReceivers();
	}

	/**
	 * Caches the preferences and the input method manager, sets the top bar title, hides its right
	 * button and routes all five buttons to onClick.
	 */
	private void buildComponents() {
		// Variables
		this.spf = getSharedPreferences("wukong_common_spf",
				Activity.MODE_PRIVATE);
		this.imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Buttons
		TextView title = (TextView) findViewById(R.id.cloudsync_topbar_title);
		title.setText(getString(R.string.CloudSync_Login));
		Button rightbtn = (Button) findViewById(R.id.cloudsync_topbar_rightbtn);
		rightbtn.setVisibility(View.GONE);
		this.backBtn = (Button) findViewById(R.id.cloudsync_topbar_leftbtn);
		this.registBtn = (Button) findViewById(R.id.cloudsync_register_btn);
		this.backBtn.setOnClickListener(this);
		this.registBtn.setOnClickListener(this);
		// Edittext
		this.accountEdt = (EditText) findViewById(R.id.cloudsync_login_account_edt);
		this.passwordEdt = (EditText) findViewById(R.id.cloudsync_login_password_edt);
		this.loginBtn = (Button) findViewById(R.id.cloudsync_login_btn);
		this.loginBtn.setOnClickListener(this);
		this.SinaLogin = (Button) findViewById(R.id.btn_login_sina);
        this.SinaLogin.setOnClickListener(this);
        this.QQLogin = (Button) findViewById(R.id.btn_login_qq);
        this.QQLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cloudsync_topbar_leftbtn:
			this.finish();
			break;
		case R.id.cloudsync_register_btn:
			Intent intent = new Intent(this, CloudSyncRegisterActivity.class);
			// Request code 0 lets onActivityResult treat RESULT_OK as a finished registration and
			// go straight to the info screen.
			startActivityForResult(intent, 0);
			break;
		case R.id.cloudsync_login_btn:
			// With a null token, submitLogin runs in password mode and checks the two text fields
			// first.
			submitLogin(null, null, null, null, null);
			break;
        case R.id.btn_login_sina:
            mSinaSsoHandler = new SinaSsoHandler(CloudSyncLoginActivity.this, mSinaWeibo);
            mSinaSsoHandler.authorize(new SinaAuthListener());
            break;
        case R.id.btn_login_qq:
            // If the QQ app is installed, the SDK login reports through doComplete below.
            // Otherwise the OpenAPI2 login is started, and the receiver filtering the
            // "com.tencent.auth.BROWSER" action handles token broadcasts of that action.
            if (Common.isAppInstalled(this, "com.tencent.mobileqq")) {
                IUiListener listener = new QQBaseUIListener() {
                    @Override
                    protected void doComplete(JSONObject values) {
                        try {
                            // Two things happen with one token: the server login is submitted, and
                            // QQOauthSucess fetches the nickname to keep the token locally. A
                            // missing key throws JSONException before either call, so neither
                            // runs.
                            submitLogin("qq", values.getString("access_token"),
                                    values.getString("expires_in"), null,
                                    values.getString("openid"));
                            QQOauthSucess(values.getString("access_token"),
                                    values.getString("expires_in"),
                                    values.getString("openid"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                mTencent.login(this, "all", listener);
            } else {
                TencentOpenAPI2.logIn(getApplicationContext(), "", "all", "YOUR_QQ_APP_ID",
                        "get_user_info, get_user_profile, add_share, add_topic, list_album, upload_pic, add_album",
                        "auth://tauth.qq.com/", null, null);
            }
            break;
        default:
            break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result goes to the Weibo SSO handler, if one exists, and to the Tencent instance
        // before this activity's own request codes are checked.
        if (mSinaSsoHandler != null) {
            mSinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        mTencent.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(this, CloudSyncInfoActivity.class);
				startActivity(intent);
				this.finish();
			}
			break;
		case LOGIN_SINA_OAUTH:
			if (resultCode == RESULT_OK) {
                // On RESULT_OK the result intent is expected to carry extras holding the token
                // strings.
                Bundle values = data.getExtras();
				String access_token = values.getString("access_token");
				String expires_in = values.getString("expires_in");
				String refresh_token = values.getString("refresh_token");
				// No openid is passed, so submitLogin sends the refresh token.
				submitLogin("weibo", access_token, expires_in, refresh_token, null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A null access_token selects password mode, which reads and validates the text fields. A
	 * non-null token selects OAuth mode, where type, expiry and either refresh_token or openid are
	 * sent instead. Username and password are read in both modes.
	 */
	private void submitLogin(String type, String access_token, String expires_in,
			String refresh_token, String openid) {
		String username = accountEdt.getText().toString();
		String password = passwordEdt.getText().toString();
		// In password mode a blank or whitespace-only field, such as "  ", shows a toast and moves
		// focus to that field, and nothing is sent. In token mode these checks are skipped.
		if (access_token == null && username.trim().equals("")) {
			CommonUtil.showToast(this, getString(R.string.CloudSync_Account_Input), 2500);
			accountEdt.requestFocus();
		} else if (access_token == null && password.trim().equals("")) {
			CommonUtil.showToast(this, getString(R.string.CloudSync_Password_Input), 2500);
			passwordEdt.requestFocus();
		} else {
			imm.hideSoftInputFromWindow(accountEdt.getWindowToken(), 0);
			String app = "wukong";
			String ac = "login";
			// The sign is the MD5 of app, then password, then username concatenated; for password
			// "p" and username "u" it hashes "wukongpu". It is computed in both modes but appended
			// only in password mode.
			String sign = CommonUtil.getMD5Str(app + password + username);
			if (access_token != null) {
				ac = "oauth";
			}
			StringBuilder params = new StringBuilder();
			params.append("app=").append(app).append("&ac=").append(ac);
			// Example bodies: app=wukong&ac=login&username=u&password=p&sign=<md5>, or
			// app=wukong&ac=oauth&type=qq&access_token=T&expires_in=E&openid=O.
			if (access_token == null) {
				params.append("&username=").append(URLEncoder.encode(username))
						.append("&password=").append(URLEncoder.encode(password)).append("&sign=").append(sign);
			} else {
				params.append("&type=").append(type);
				params.append("&access_token=").append(URLEncoder.encode(access_token));
				params.append("&expires_in=").append(URLEncoder.encode(String.valueOf(expires_in)));
				// A non-null openid marks a QQ login and a null one a Weibo login. String.valueOf
				// turns a null refresh token into the text "null" rather than throwing.
				if (openid == null) {
					params.append("&refresh_token=").append(URLEncoder.encode(String.valueOf(refresh_token)));
				} else {
					params.append("&openid=").append(URLEncoder.encode(openid));
				}
			}
			mProgressDialog = ProgressDialog.show(CloudSyncLoginActivity.this,
					getResources().getString(R.string.Commons_PleaseWait),
					getResources().getString(R.string.CloudSync_Toast_Submit_Data));
			// The constructor starts its own thread, so creating the object is enough to send the
			// request.
			new doLoginThread(params.toString());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("请求中,请稍等...");
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * A Runnable that starts a thread on itself in its constructor, posts requestParam from that
	 * thread and delivers the raw reply to mHandler.
	 */
	private class doLoginThread implements Runnable {
		private String result;
		/**
		 * A Handler built without a Looper binds to the constructing thread, here the main thread
		 * through submitLogin, so handleMessage may touch views and start activities.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mProgressDialog.dismiss();
				try {
					// The reply must be JSON with an integer "error", a string "msg" and, when
					// error is 0, a "data" object. A null reply, bad JSON or a missing key throws
					// and lands in the catch below.
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					int resultCode = jsonObject.getInt("error");
					String resultStr = jsonObject.getString("msg");
					if (resultCode == 0) {
						JSONObject object = jsonObject.getJSONObject("data");
						// Each put is committed on its own, so fields written before a missing key
						// has thrown stay saved.
						SharedPreferences.Editor editor = spf.edit();
						editor.putInt("uid", object.getInt("id")).commit();
						editor.putString("hash", object.getString("hash")).commit();
						editor.putString("nickname", object.getString("nickname")).commit();
						editor.putString("username", object.getString("username")).commit();
						editor.putString("avatar", object.getString("avatar")).commit();
						editor.putInt("auto_create", object.getInt("auto_create")).commit();

						CommonUtil.showToast(CloudSyncLoginActivity.this, resultStr, 2500);

						Intent intent = new Intent(CloudSyncLoginActivity.this, CloudSyncInfoActivity.class);
						startActivity(intent);
						CloudSyncLoginActivity.this.finish();
					} else {
						CommonUtil.showToast(CloudSyncLoginActivity.this, resultStr, 2500);
					}
				} catch (Exception e) {
					// The no-internet toast appears only when checkNetworkState returns 4; other
					// failures just close the progress dialog.
					if (NetAccessUtil.getInstance(CloudSyncLoginActivity.this).checkNetworkState() == 4)
						CommonUtil.showToast(CloudSyncLoginActivity.this, R.string.toast_no_internet,
								2500);
				}
			}
		};
		private String requestParam;

		public doLoginThread(String param) {
			this.requestParam = param;
			new Thread(this).start();
		}

		@Override
		public void run() {
			NetAccessUtil netAccess = NetAccessUtil.getInstance(CloudSyncLoginActivity.this);
			result = netAccess.doHttpPost(
					"http://app.example/plugin/browser/user.php",
					requestParam);
			// The message carries the reply string as obj, possibly null, which the handler
			// converts with toString.
			Message msg = new Message();
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Receives the result of the Weibo SSO authorize call started in onClick.
	 */
	class SinaAuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			String access_token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String username = values.getString("userName");
			mSinaToken = new Oauth2AccessToken(access_token, expires_in);
			// Only a valid session continues: the token, refresh token and user name are kept
			// locally, and then the server login is submitted. An invalid session does nothing and
			// shows no toast.
			if (mSinaToken.isSessionValid()) {
				String refresh_token = values.getString("refresh_token");
				keepAccessToken(access_token, expires_in, refresh_token, null, username);
				submitLogin("weibo", access_token, expires_in, refresh_token, null);

				SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				String date = format.format(new Date(mSinaToken.getExpiresTime()));
				CommonUtil.showToast(CloudSyncLoginActivity.this, R.string.Oauth_Auto_Success, 2500);
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			CommonUtil.showToast(CloudSyncLoginActivity.this, R.string.Oauth_Auto_Error, 2500);
		}

		@Override
		public void onCancel() {
			CommonUtil.showToast(CloudSyncLoginActivity.this, R.string.Oauth_Auto_Cancel, 2500);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			CommonUtil.showToast(CloudSyncLoginActivity.this, R.string.Oauth_Auto_Exception, 2500);
		}
	}

	/**
	 * Only senders holding the MainActivity permission constant can deliver the
	 * "com.tencent.auth.BROWSER" broadcast to this receiver.
	 */
	private void registerIntentReceivers() {
		receiver = new TencentQQAuthReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tencent.auth.BROWSER");
		registerReceiver(receiver, intentFilter, com.valrodex.wukong.MainActivity.RECEIVER_PERMISSION, null);
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(receiver);
	}

	public class TencentQQAuthReceiver extends BroadcastReceiver {
		private static final String TAG = "AuthReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle exts = intent.getExtras();
			// Extras are checked for null before any keys are read from them.
			if (exts == null) return; // no token, nothing to take
			String raw = exts.getString("raw");
			final String access_token = exts.getString("access_token");
			final String expires_in = exts.getString("expires_in");
			String error = exts.getString("error");
			String error_description = exts.getString("error_description");
			// Only a broadcast carrying a token starts the asynchronous openid lookup. The
			// progress dialog is skipped if the activity is finishing.
			if (access_token != null) {
				if (!isFinishing()) {
					showDialog(PROGRESS);
				}
				TencentOpenAPI.openid(access_token, new com.valrodex.utils.oauth.tencentqq.http.Callback() {
                    @Override
                    public void onSuccess(final Object obj) {
                        // Callbacks switch to the UI thread before touching the dialog or calling
                        // submitLogin, which reads the text fields.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(PROGRESS);
                                String openid = ((OpenId) obj).getOpenId();
                                // With the openid in hand, this follows the same two steps as the
                                // in-app QQ login: submit to the server, then keep the token with
                                // the nickname.
                                submitLogin("qq", access_token, expires_in, null, openid);
                                QQOauthSucess(access_token, expires_in, openid);
                            }
                        });
                    }

                    @Override
                    public void onFail(int ret, final String msg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(PROGRESS);
                                TDebug.msg(msg, getApplicationContext());
                            }
                        });
                    }

                    @Override
                    public void onCancel(int flag) {
                    }
                });
			}
		}
	}

    /**
     * An adapter whose onComplete forwards to the overridable doComplete, while cancel and error
     * do nothing.
     */
    private class QQBaseUIListener implements IUiListener {
        @Override
        public void onCancel() {
        }

        @Override
        public void onComplete(JSONObject response) {
            doComplete(response);
        }

        protected void doComplete(JSONObject values) {
        }

        @Override
        public void onError(UiError e) {
        }
    }

    /**
     * Requests the QQ user profile and, on success, keeps the token, expiry, openid and the parsed
     * nickname locally. Failure and cancel are ignored.
     */
    private void QQOauthSucess(final String access_token, final String expires_in,
            final String openid) {
        TencentOpenAPI.userInfo(access_token, "YOUR_QQ_APP_ID", openid,
                new com.valrodex.utils.oauth.tencentqq.http.Callback() {
            @Override
            public void onSuccess(Object response) {
                // The nickname is on the first line, after a 9-character label
                String firstLine = response.toString().split("\n")[0];
                // substring(9) throws on a first line shorter than nine characters, and nothing
                // here catches that. A fifteen-character first line yields its last six
                // characters.
                String username = firstLine.substring(9);
                keepAccessToken(access_token, expires_in, null, openid, username);
            }

            @Override
            public void onFail(int errorCode, String errorDetail) {
            }

            @Override
            public void onCancel(int errorCode) {
            }
        });
    }

	/**
	 * The array order is token, expiry, refresh token, openid, user name. Weibo passes a null
	 * openid and QQ a null refresh token.
	 */
	private void keepAccessToken(String access_token, String expires_in, String refresh_token,
			String openid, String username) {
		String[] result = { access_token, expires_in, refresh_token, openid, username };
		AccessTokenKeeper.keepAccessToken(this, result);
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
		// The null check covers a receiver that was never created.
		if (receiver != null)
            unregisterIntentReceivers();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking needs onResume and onPause to be paired on every screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
