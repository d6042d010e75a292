/*
 * Signs the user in to the sync service, either with an account and password typed into the form
 * or with a token from a QQ, Sina Weibo or Tencent Weibo authorization run through ShareSDK. Both
 * paths end in doLogin, which builds a form-encoded parameter string and hands it to
 * doLoginThread. doLoginThread posts the string on a background thread and gives the JSON reply to
 * a Handler; on success that Handler stores the profile in the sync preferences and opens
 * SyncControllerActivity. prepareUI reads those same preferences at start-up, so a remembered
 * password refills the form the next time. Every ShareSDK callback is routed to handleMessage,
 * which goes on to doLogin only when the platform holds a non-empty token.
 */
package com.valrodex.wukong;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.valrodex.wukong.utils.ShareReferencesUtil;
import com.mob.tools.utils.UIHandler;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SyncLoginActivity extends BaseActivity implements
        PlatformActionListener, Handler.Callback {
    /**
     * Request code for the register screen; onActivityResult matches on it to decide whether a
     * successful registration should open the controller screen.
     */
    public static final int REQUEST_LOGIN_REGISTER = 0x0;

    /**
     * Page name passed to MobclickAgent in onResume and onPause, so both calls must use this same
     * string to pair page start and end.
     */
    private final String TAG = "SyncLoginActivity";

    private EditText mEdtAccount;
    private EditText mEdtPassword;
    private CheckBox mCbxRemember;
    private TextView mTvRemember;
    private Button mBtnRegister;
    private Button mBtnLogin;
    private Button mBtnQQ;
    private Button mBtnSina;
    private Button mBtnTQQ;
    private Button mBtnForget;
    private ImageView mWallPaper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sync_login);

        buildComponents();
    }

    /**
     * Must run after setContentView, since every lookup below searches the inflated layout. All
     * buttons share the one clickEvent listener, which dispatches on view id, and only the three
     * platform buttons get the TouchDark press effect.
     */
    private void buildComponents() {
        Button btnCancel = (Button) findViewById(R.id.common_topbar_cancel);

        btnCancel.setOnClickListener(clickEvent);

        mEdtAccount = (EditText) findViewById(R.id.sync_login_edt_account);
        mEdtPassword = (EditText) findViewById(R.id.sync_login_edt_password);
        mBtnRegister = (Button) findViewById(R.id.sync_login_btn_register);
        mBtnLogin = (Button) findViewById(R.id.sync_login_btn_login);
        mBtnQQ = (Button) findViewById(R.id.sync_login_btn_qq);
        mBtnSina = (Button) findViewById(R.id.sync_login_btn_sina);
        mBtnTQQ = (Button) findViewById(R.id.sync_login_btn_tqq);
        mBtnForget = (Button) findViewById(R.id.sync_login_btn_forget);
        mBtnRegister.setOnClickListener(clickEvent);
        mBtnLogin.setOnClickListener(clickEvent);
        mBtnQQ.setOnClickListener(clickEvent);
        mBtnSina.setOnClickListener(clickEvent);
        mBtnTQQ.setOnClickListener(clickEvent);
        mBtnForget.setOnClickListener(clickEvent);
        mBtnQQ.setOnTouchListener(TouchDark);
        mBtnSina.setOnTouchListener(TouchDark);
        mBtnTQQ.setOnTouchListener(TouchDark);

        mCbxRemember = (CheckBox) findViewById(R.id.sync_login_cbx_remember);
        mTvRemember = (TextView) findViewById(R.id.sync_login_tv_remember);
        mTvRemember.setOnClickListener(clickEvent);

        mWallPaper = (ImageView) findViewById(R.id.mWallPaper);
        // The background image comes from the shared Controller singleton rather than from the
        // layout.
        mWallPaper.setImageBitmap(Controller.getInstance().getDefaultskin());

        prepareUI();
    }

    /**
     * Restores the form from the sync preferences that the login Handler writes after a successful
     * login.
     */
    private void prepareUI() {
        ShareReferencesUtil spf = Controller.getInstance().getSyncSPF();
        String username = spf.getShareRefString("username");
        String password = spf.getShareRefString("password");
        // A stored password counts as "remembered" only if it still has text after trimming. For
        // example, "  " leaves the box unchecked and the fields empty, because the Handler stores
        // "" when remember was off.
        if (password.trim().length() > 0) {
            mCbxRemember.setChecked(true);
            mEdtAccount.setText(username);
            mEdtPassword.setText(password);
        } else {
            mCbxRemember.setChecked(false);
        }
    }

    /**
     * A single listener for all clickable views; each case is selected by the id of the view that
     * was tapped.
     */
    private View.OnClickListener clickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
            case R.id.sync_login_tv_remember:
                // The label beside the checkbox toggles it too, so tapping either the box or its
                // text has the same effect.
                mCbxRemember.setChecked(!mCbxRemember.isChecked());
                break;
            case R.id.common_topbar_cancel:
                // The keyboard is hidden before finishing so it does not stay open over the
                // previous screen.
                CommonUtil.hideSystemKeyBoard(SyncLoginActivity.this,
                        mEdtAccount);
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.sync_login_btn_register:
                Intent intent = new Intent(SyncLoginActivity.this,
                        SyncRegisterActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN_REGISTER);
                finish();
                break;
            case R.id.sync_login_btn_login:
                // Passing a null type selects the account/password path in doLogin; the token
                // arguments are unused on that path.
                doLogin(null, null, null, null, null);
                break;
            case R.id.sync_login_btn_qq:
                onHelpOauth(QQ.NAME);
                break;
            case R.id.sync_login_btn_sina:
                onHelpOauth(SinaWeibo.NAME);
                break;
            case R.id.sync_login_btn_tqq:
                onHelpOauth(TencentWeibo.NAME);
                break;
            }
        }
    };

    /**
     * Starts ShareSDK authorization for the named platform with this activity as the listener. The
     * result comes back through onComplete, onCancel or onError.
     */
    private void onHelpOauth(String platformName) {
        Platform platform = ShareSDK.getPlatform(this, platformName);
        // 设置授权监听，跟踪授权过程和返回结果
        platform.setPlatformActionListener(this);
        // 进行授权
        platform.authorize();
    }

    /**
     * Reads the session that ShareSDK stored for the platform and forwards it to doLogin, with the
     * platform name as the type. The value sent as refresh_token is the stored expiry time, turned
     * into a string.
     */
    private void loginByOtherPlatform(Platform platform) {
        if (platform != null) {
            String access_token = platform.getDb().getToken();
            String expires_in = platform.getDb().getExpiresIn() + "";
            String refresh_token = platform.getDb().getExpiresTime() + "";
            String openid = platform.getDb().getUserId();

            doLogin(platform.getName(), access_token, expires_in,
                    refresh_token, openid);
        }
    }

    /**
     * Builds the request for both login kinds. A null type means the account/password form; any
     * other value is a ShareSDK platform name whose token fields are sent instead.
     */
    private void doLogin(String type, String access_token, String expires_in,
                         String refresh_token, String openid) {
        String username = mEdtAccount.getText().toString();
        String password = mEdtPassword.getText().toString();

        // Empty-field checks apply only to the form login; on the OAuth path the text fields may
        // be blank.
        if (type == null) {
            if (username.trim().length() <= 0) {
                CommonUtil.showToast(SyncLoginActivity.this,
                        R.string.sync_login_hint_account, 2000);
                mEdtAccount.requestFocus();
                return;
            }
            if (password.trim().length() <= 0) {
                CommonUtil.showToast(SyncLoginActivity.this,
                        R.string.sync_login_hint_password, 2000);
                mEdtPassword.requestFocus();
                return;
            }
        }
        CommonUtil.hideSystemKeyBoard(SyncLoginActivity.this, mEdtAccount);

        String app = "wukong";
        String ac = "login";
        // The sign is the MD5 of "wukong" + password + username. For example, username "bob" and
        // password "pw" give MD5("wukongpwbob"). It is computed for both paths but appended only
        // for the form login.
        String sign = CommonUtil.getMD5Str(app + password + username);
        if (type != null)
            ac = "oauth";

        StringBuilder params = new StringBuilder();
        // Produces "app=wukong&ac=login" or "app=wukong&ac=oauth", and each following field is
        // appended with a leading "&".
        params.append("app=").append(app).append("&ac=").append(ac);
        if (type == null) {
            params.append("&username=").append(URLEncoder.encode(username));
            params.append("&password=").append(URLEncoder.encode(password));
            params.append("&sign=").append(sign);
        } else {
            // String.valueOf turns a null token into the text "null", so the encoder always
            // receives a non-null string.
            params.append("&access_token=").append(URLEncoder.encode(String.valueOf(access_token)));
            params.append("&expires_in=").append(URLEncoder.encode(expires_in));
            // Each platform maps to its own type value and extra fields. QQ sends openid, Sina
            // Weibo sends refresh_token, and Tencent Weibo sends both. A name matching none of the
            // three adds no type field at all.
            if (type.equalsIgnoreCase(QQ.NAME)) {
                params.append("&type=").append("qq");
                params.append("&openid=").append(URLEncoder.encode(String.valueOf(openid)));
            } else if (type.equalsIgnoreCase(SinaWeibo.NAME)) {
                params.append("&type=").append("weibo");
                params.append("&refresh_token=").append(URLEncoder.encode(refresh_token));
            } else if (type.equalsIgnoreCase(TencentWeibo.NAME)) {
                params.append("&type=").append("tqq");
                params.append("&openid=").append(URLEncoder.encode(String.valueOf(openid)));
                params.append("&refresh_token=").append(URLEncoder.encode(refresh_token));
            }
        }

        // The request starts as a side effect of the constructor, so creating the object is all
        // that is needed.
        new doLoginThread(params.toString());
    }

    /**
     * Runs one HTTP post off the calling thread and returns the reply through its own Handler,
     * which applies the result to the activity's views.
     */
    private class doLoginThread implements Runnable {
        private String requestParams;

        /**
         * Java runs field initializers before the constructor body, so mHandler exists before the
         * thread starts. mHandler binds to the constructing thread's looper; from a click, that is
         * the main thread.
         */
        public doLoginThread(String params) {
            this.requestParams = params;
            new Thread(this).start();
        }

        @Override
        public void run() {
            NetAccessUtil netAccessUtil = NetAccessUtil
                    .getInstance(SyncLoginActivity.this);
            String result = netAccessUtil.doHttpPost(
                    "http://www.sync-service.example/plugin/browser/user.php", requestParams);

            // The raw reply string travels in msg.obj, and handleMessage parses it as JSON.
            Message msg = new Message();
            msg.obj = result;

            mHandler.sendMessage(msg);
        }

        @SuppressLint("HandlerLeak")
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    int resultCode = jsonObject.getInt("error");
                    String resultStr = jsonObject.getString("msg");

                    if (resultCode == 0) {
                        JSONObject object = jsonObject.getJSONObject("data");
                        // Save person data
                        ShareReferencesUtil spf = Controller.getInstance()
                                .getSyncSPF();
                        spf.saveShareRefInt("uid", object.getInt("id"));
                        spf.saveShareRefString("hash", object.getString("hash"));
                        spf.saveShareRefString("nickname",
                                object.getString("nickname"));
                        spf.saveShareRefString("username",
                                object.getString("username"));
                        spf.saveShareRefString("avatar",
                                object.getString("avatar"));
                        spf.saveShareRefInt("auto_create",
                                object.getInt("auto_create"));
                        // The password is kept only when the remember box is checked at the moment
                        // the reply arrives. Otherwise an empty string is stored, which is what
                        // makes prepareUI leave the box unchecked.
                        if (mCbxRemember.isChecked()) {
                            spf.saveShareRefString("password", mEdtPassword
                                    .getText().toString());
                        } else {
                            spf.saveShareRefString("password", "");
                        }
                        // Jump to sync controller activity
                        Intent intent = new Intent(SyncLoginActivity.this,
                                SyncControllerActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // A non-zero error code keeps the user on this screen and shows the
                        // server's own message for three seconds.
                        CommonUtil.showToast(SyncLoginActivity.this, resultStr,
                                3000);
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_LOGIN_REGISTER:
            // Only a RESULT_OK from the register screen moves on; any other result leaves this
            // screen unchanged.
            if (resultCode == Activity.RESULT_OK) {
                // Jump to sync controller activity
                Intent intent = new Intent(SyncLoginActivity.this,
                        SyncControllerActivity.class);
                startActivity(intent);
                finish();
            }
            break;
        }
    }

    /**
     * A shared, stateless touch listener that darkens a view's background while it is pressed and
     * restores it on release or cancel.
     */
    public static final View.OnTouchListener TouchDark = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.getBackground().setColorFilter(
                        new ColorMatrixColorFilter(BT_SELECTED));
                // Re-setting the same drawable makes the view show the color filter just applied.
                v.setBackgroundDrawable(v.getBackground());

            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.getBackground().setColorFilter(
                        new ColorMatrixColorFilter(BT_NOT_SELECTED));
                v.setBackgroundDrawable(v.getBackground());
            }

            // Returning false leaves the event unconsumed, so the button's click listener still
            // fires.
            return false;
        }

        // An Android ColorMatrix is 4×5 in row order. This one keeps each channel and adds -50 to
        // red, green and blue, which darkens them, while alpha is left unchanged.
        public final float[] BT_SELECTED = new float[]{1, 0, 0, 0, -50, 0, 1,
                0, 0, -50, 0, 0, 1, 0, -50, 0, 0, 0, 1, 0};

        // The identity ColorMatrix with no offsets, which leaves the background's colors as they
        // were.
        public final float[] BT_NOT_SELECTED = new float[]{1, 0, 0, 0, 0, 0,
                1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};
    };

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(SyncLoginActivity.this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(SyncLoginActivity.this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        Platform plat = (Platform) msg.obj;
        switch (msg.arg1) {
        case 1:
            // Login goes ahead only if the platform holds a non-empty token, so a cancel or error
            // without one ends here quietly.
            if (plat.getDb().getToken() != null
                    && plat.getDb().getToken().trim().length() > 0) {
                loginByOtherPlatform(plat);
            }
            break;
        }
        return false;
    }

    @Override
    public void onCancel(Platform plat, int action) {
        Message msg = new Message();
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = plat;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
        Message msg = new Message();
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = plat;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onError(Platform plat, int action, Throwable t) {
        Message msg = new Message();
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = plat;
        UIHandler.sendMessage(msg, this);
    }
}
