/*
 * Runs the share screen for the page shown in the current web view: it takes a screenshot of that
 * web view, writes it to a JPEG file, and prefills an editable message from the passed title and
 * URL. The user can then post to Sina Weibo, upload to QQ, or hand the text and image to an email
 * app. Stored OAuth tokens in AccessTokenKeeper are shared by every path. If a token exists, a
 * bottom dialog offers the saved account or a fresh login. Otherwise authorization runs first, and
 * a successful login calls startShare. Upload results come back through mHandler, which shows a
 * toast and closes the screen.
 */
package com.valrodex.wukong.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.components.CustomWebView;
import com.valrodex.utils.AccessTokenKeeper;
import com.valrodex.utils.Common;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.utils.oauth.sina.SinaSsoHandler;
import com.valrodex.utils.oauth.sina.SinaWeibo;
import com.valrodex.utils.oauth.sina.SinaWeiboAPI;
import com.valrodex.utils.oauth.tencentqq.TencentOpenAPI;
import com.valrodex.utils.oauth.tencentqq.TencentOpenAPI2;
import com.valrodex.utils.oauth.tencentqq.bean.OpenId;
import com.valrodex.utils.oauth.tencentqq.http.Callback;
import com.valrodex.utils.oauth.tencentqq.http.TDebug;
import com.valrodex.wukong.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the page buttons and also for the three buttons inside the account dialog, so
 * all of them go through the one onClick switch.
 */
public class ShareActivity extends Activity implements View.OnClickListener {

    private InputMethodManager imm;
    private EditText contentEdt;
    private TextView numTv, urlTv;
    private ImageView imgIv, imgScanIv;
    private Button sinaShareBtn, qqShareBtn, emailShareBtn;
    private Button oauthAccount, otherAccount, cancelBtn;

    /**
     * Built once by initSelectDialog and reused, so prepareShare only has to relabel and show it.
     */
    private Dialog selectDialog = null;
    private View selectDialogView = null;

    /**
     * Screenshot file shared by all three targets: the email intent attaches it, Sina gets its
     * path, and QQ reads its bytes.
     */
    private File sharePictureFile;

    private Tencent mTencent;
    private SinaWeibo mSinaWeibo;
    private Oauth2AccessToken mSinaToken;
    private SinaSsoHandler mSinaSsoHandler;
    private TencentQQAuthReceiver receiver;

    /**
     * Characters still allowed, out of 120. It goes negative once the message is too long.
     */
    private int num;
    private String shareTitle, shareUrl;
    private static final boolean DEBUG = false;
    public static final int PROGRESS = 0x00;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity_layout);
        // Title and URL come from the launching intent's extras. They are read before
        // buildComponents, which puts them into the message field.
        shareTitle = getIntent().getStringExtra("title");
        shareUrl = getIntent().getStringExtra("url");
        // --新浪初始化------------------------------
        mSinaWeibo = SinaWeibo.getInstance("YOUR_SINA_APP_KEY",
                "http://www.share.example",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        // --qq初始化---------------------------------
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        // Must run before initSelectDialog and before any click. It creates the views that
        // prepareShare and startShare read from.
        buildComponents();

        initSelectDialog();

        registerIntentReceivers();
    }

    /**
     * Listens for the broadcast that carries the result of the browser-based QQ login started in
     * prepareShare.
     */
    private void registerIntentReceivers() {
        receiver = new TencentQQAuthReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.auth.BROWSER");
        // With a broadcast permission given, only senders holding MainActivity.RECEIVER_PERMISSION
        // are delivered to this receiver.
        this.registerReceiver(receiver, filter, MainActivity.RECEIVER_PERMISSION, null);
    }

    private void unregisterIntentReceivers() {
        this.unregisterReceiver(receiver);
    }

    // 构建界面组件
    private void buildComponents() {
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        ((TextView) findViewById(R.id.setting_title)).setText(getString(R.string.Share_Title));
        findViewById(R.id.setting_back).setOnClickListener(this);

        contentEdt = (EditText) findViewById(R.id.share_content);
        numTv = (TextView) findViewById(R.id.share_num);
        urlTv = (TextView) findViewById(R.id.share_url);
        sinaShareBtn = (Button) findViewById(R.id.share_sina);
        qqShareBtn = (Button) findViewById(R.id.share_qq);
        emailShareBtn = (Button) findViewById(R.id.share_email);

        imgIv = (ImageView) findViewById(R.id.share_img);
        imgScanIv = (ImageView) findViewById(R.id.share_img_scan);

        sinaShareBtn.setOnClickListener(this);
        qqShareBtn.setOnClickListener(this);
        emailShareBtn.setOnClickListener(this);
        imgIv.setOnClickListener(this);
        imgScanIv.setOnClickListener(this);

        // Added before the message text is prefilled further down, so that prefill already
        // triggers the counter and button state.
        contentEdt.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: a text that Common.wordCount rates at 130 gives num = -10. That
                // disables the Sina and QQ buttons and turns the counter red. At exactly 120, num
                // is 0 and both stay enabled. Email is never disabled here.
                num = 120 - Common.wordCount(contentEdt.getText().toString());
                numTv.setText(num + "");

                if (num > -1) {
                    sinaShareBtn.setEnabled(true);
                    qqShareBtn.setEnabled(true);

                    numTv.setTextColor(getResources().getColor(R.color.color_darkgray));

                } else {
                    sinaShareBtn.setEnabled(false);
                    qqShareBtn.setEnabled(false);

                    numTv.setTextColor(getResources().getColor(R.color.color_red));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        // 取得当前页面的截屏
        CustomWebView customWebView = Controller.getInstance().getCurrentWebView();
        // The same bitmap fills the small preview and the enlarged one, and is then written to
        // external storage as the share image.
        Bitmap bitmap = Common.takeScreenShot(customWebView);
        imgIv.setImageBitmap(bitmap);
        imgScanIv.setImageBitmap(bitmap);
        // 将截屏转换为文件
        sharePictureFile = Common.bitmap2Byte2File(new File(Environment.getExternalStorageDirectory(),
                "wukong_share" + ".jpg"), bitmap);

        // Setting this text fires onTextChanged above, which initialises num, the counter colour
        // and the button states.
        contentEdt.setText(shareTitle + getString(R.string.Share_By_Wukong));
        urlTv.setText(shareUrl);
    }

    @Override
    public void onClick(View v) {
        // Codes passed to prepareShare: 0 is Sina Weibo, 1 is QQ, 2 is email.
        switch (v.getId()) {
            case R.id.setting_back:
                finish();
                break;

            case R.id.share_sina:
                prepareShare(0);
                break;

            case R.id.share_qq:
                prepareShare(1);
                break;

            case R.id.share_email:
                prepareShare(2);
                break;

            case R.id.share_img:
                // The keyboard is hidden first. The 500 ms delay then lets it close before the
                // enlarged preview animates in.
                imm.hideSoftInputFromWindow(contentEdt.getWindowToken(), 0);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        imgScanIv.setAnimation(AnimationUtils.loadAnimation(ShareActivity.this,
                                R.anim.share_img_scan_appear));
                        imgScanIv.setVisibility(View.VISIBLE);
                    }
                }, 500);
                break;

            case R.id.share_img_scan:
                imgScanIv.setAnimation(AnimationUtils.loadAnimation(this, R.anim.share_img_scan_disappear));
                imgScanIv.setVisibility(View.GONE);
                break;

            // Reuses the stored account: startShare picks QQ or Sina from whether an openid is
            // saved.
            case R.id.select_share_oauth_account:
                selectDialog.dismiss();
                startShare();
                break;

            case R.id.select_share_other_account:
                selectDialog.dismiss();
                // 清除已保存的授权和cookie
                String openid = AccessTokenKeeper.readAccessToken(this)[3];
                // The openid was read just above, before clearing. It decides which service to log
                // in again. An empty or null openid means the saved account was Sina (0), anything
                // else means QQ (1). Clearing the token and web cookies makes prepareShare find no
                // token and start a fresh authorization.
                AccessTokenKeeper.clearToken(this);
                CookieManager.getInstance().removeAllCookie();
                if (openid == null || openid.equals("")) {
                    prepareShare(0);
                } else {
                    prepareShare(1);
                }

                break;

            case R.id.select_share_cancel:
                selectDialog.dismiss();
                break;
        }
    }

    /**
     * Shows the account dialog when a matching token is already saved; otherwise it starts that
     * service's login. Email needs no login and launches a chooser straight away.
     */
    private void prepareShare(int shareType) {
        // Index 0 is read as the access token and index 3 as the openid, matching the order
        // keepAccessToken stores them. Index 4 is the account name shown on the dialog button.
        String[] tokens = AccessTokenKeeper.readAccessToken(this);
        String access_token = tokens[0];
        String openid = tokens[3];

        // A saved token counts as Sina only when the openid is empty, because Sina logins are
        // stored with a null openid. A token with an openid belongs to QQ.
        switch (shareType) {
            // 新浪微博
            case 0:
                // 如果授权成功且没有用qq登录
                if (access_token != null && !access_token.equals("") && openid.equals("")) {
                    oauthAccount.setText(AccessTokenKeeper.readAccessToken(this)[4]);
                    selectDialog.show();
                } else {
                    // 新浪单点登录授权
                    mSinaSsoHandler = new SinaSsoHandler(this, mSinaWeibo);
                    // The handler is kept in a field so onActivityResult can pass the single
                    // sign-on result back to it. SinaAuthListener then saves the token and
                    // uploads.
                    mSinaSsoHandler.authorize(new SinaAuthListener());
                }
                break;

            case 1:
                // Any non-empty openid means a QQ login is saved, so the dialog is offered instead
                // of a new login.
                if (openid != null && !openid.equals("")) {
                    oauthAccount.setText(AccessTokenKeeper.readAccessToken(this)[4]);
                    selectDialog.show();
                } else {
                    // With the QQ app installed, login goes through the Tencent SDK and its
                    // listener. Otherwise a browser login is started, and its token comes back as
                    // the broadcast handled by TencentQQAuthReceiver.
                    if (Common.isAppInstalled(ShareActivity.this,
                            "com.tencent.mobileqq")) {
                        // doComplete hands the returned token and openid to QQOauthSucess, which
                        // fetches the user name and stores everything.
                        IUiListener listener = new QQBaseUIListener() {
                            protected void doComplete(JSONObject values) {
                                try {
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
                        TencentOpenAPI2.logIn(getApplicationContext(),
                                "", "all", "YOUR_QQ_APP_ID",
                                "get_user_info, get_user_profile, add_share, add_topic, "
                                        + "list_album, upload_pic, add_album", "auth://tauth.qq.com/",
                                null, null);
                    }
                }
                break;
            case 2:
                try {
                    // Sends the message text plus link as the body and attaches the screenshot as
                    // a JPEG stream. Any exception, such as the file URI failing, shows the
                    // read-failure toast instead.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("image/jpeg");
                    String emailSubject = getString(R.string.Share_By_Wukong);
                    String emailBody = contentEdt.getText() + " -link: " + urlTv.getText();
                    Uri outputFileUri = Uri.fromFile(sharePictureFile);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
                    // Request code 2 makes onActivityResult close this screen when the chooser
                    // returns.
                    this.startActivityForResult(Intent.createChooser(sendIntent, ""), 2);
                } catch (Exception e) {
                    CommonUtil.showToast(ShareActivity.this,
                            R.string.Share_ReadFile_failed,
                            3000);
                }
                break;
        }
    }

    /**
     * Posts using whatever tokens are stored when it runs. A saved openid routes to the QQ upload,
     * otherwise the stored Sina token is rebuilt and used.
     */
    private void startShare() {
        String[] tokens = AccessTokenKeeper.readAccessToken(this);
        String access_token = tokens[0];
        String expires_in = tokens[1];
        String openid = tokens[3];
        if (openid != null && !openid.equals("")) {
            qqWeiboShare(access_token, openid);
        } else {
            try {
                // Sina receives the message and URL on separate lines, and empty strings for
                // latitude and longitude.
                mSinaToken = new Oauth2AccessToken(access_token, expires_in);
                sinaWeiboShare(contentEdt.getText().toString() + "\n" + urlTv.getText().toString(),
                        sharePictureFile.getAbsolutePath(),
                        "",
                        "");
            } catch (Exception e) {
                CommonUtil.showToast(ShareActivity.this,
                        R.string.Share_ReadFile_failed,
                        3000);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // The SSO handler exists only after a Sina login was started, hence the null check. The
        // Tencent SDK gets every result regardless of request code.
        if (mSinaSsoHandler != null) {
            mSinaSsoHandler.authorizeCallBack(requestCode, resultCode, intent);
        }
        mTencent.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 22:
                // Only a successful result for request code 22 continues. Sharing waits 1000 ms
                // before starting.
                if (resultCode == Activity.RESULT_OK) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            startShare();
                        }
                    }, 1000);
                }
                break;

            // Return from the email chooser, whatever its result, ends the screen.
            case 2:
                finish();
                break;
        }
    }

    /**
     * 获取QQ用户名并保存授权信息
     */
    private void QQOauthSucess(final String access_token, final String expires_in, final String openid) {
        // Asynchronous. The token, expiry and openid are stored only once the user info arrives,
        // with no refresh token. Failure and cancel store nothing.
        TencentOpenAPI.userInfo(access_token, "YOUR_QQ_APP_ID",
                openid,
                new Callback() {
                    public void onSuccess(Object response) {
                        String responseText = response.toString();
                        String[] userinfos = responseText.split("\n");
                        // Takes the first line of the response text and drops its first nine
                        // characters as the display name. A first line of 15 characters yields a
                        // 6-character name.
                        String openName = userinfos[0].substring(9);
                        keepAccessToken(access_token, expires_in, null, openid, openName);
                    }

                    public void onFail(int errorCode, String errorDetail) {

                    }

                    public void onCancel(int errorCode) {

                    }
                });
    }

    /**
     * The null check keeps a second call from building another dialog.
     */
    private void initSelectDialog() {
        if (selectDialog == null) {
            selectDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
            selectDialogView = getLayoutInflater().inflate(R.layout.select_share_account_bottom_menu, null);

            oauthAccount = (Button) selectDialogView.findViewById(R.id.select_share_oauth_account);
            otherAccount = (Button) selectDialogView.findViewById(R.id.select_share_other_account);
            cancelBtn = (Button) selectDialogView.findViewById(R.id.select_share_cancel);

            oauthAccount.setOnClickListener(this);
            otherAccount.setOnClickListener(this);
            cancelBtn.setOnClickListener(this);

            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the menu.
            selectDialog.setContentView(selectDialogView, new LinearLayout.LayoutParams(-1, -2));

            Window window = selectDialog.getWindow();
            window.setWindowAnimations(R.style.main_menu_animstyle);

            WindowManager.LayoutParams wl = window.getAttributes();
            wl.x = 0;
            // Offsetting y by the full display height places the window at the bottom edge, as a
            // bottom menu.
            wl.y = getWindowManager().getDefaultDisplay().getHeight();
            selectDialog.onWindowAttributesChanged(wl);
            selectDialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * The start toast lasts 10000 ms to cover the upload. Every result goes through mHandler as 0
     * (success) or -1 (failure), and that always ends the screen.
     */
    public void sinaWeiboShare(String content, String pic, String lat, String lon) {
        CommonUtil.showToast(ShareActivity.this,
                R.string.Share_Toast_BySinaWeibo,
                10000);

        SinaWeiboAPI api = new SinaWeiboAPI(mSinaToken);
        api.upload(content,
                pic, lat, lon, new RequestListener() {
                    @Override
                    public void onIOException(IOException e) {
                        // I/O errors and Weibo errors are both reported as failure.
                        mHandler.sendEmptyMessage(-1);
                    }

                    @Override
                    public void onError(WeiboException e) {
                        if (e.getStatusCode() == 400) {
                        }
                        mHandler.sendEmptyMessage(-1);
                    }

                    @Override
                    public void onComplete4binary(ByteArrayOutputStream responseOS) {

                    }

                    @Override
                    public void onComplete(String response) {
                        mHandler.sendEmptyMessage(0);
                    }
                });
    }

    /**
     * Reads the whole screenshot into memory and uploads it to QQ with the message and link as the
     * description. Success, failure and cancel map to mHandler codes 0, -1 and 1.
     */
    public void qqWeiboShare(String access_token, String openid) {
        CommonUtil.showToast(ShareActivity.this,
                R.string.Share_Toast_ByQQZone,
                10000);

        Bundle bundle = new Bundle();
        byte[] buff = null;
        InputStream is;
        try {
            is = new FileInputStream(sharePictureFile);
            ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of file. If an IOException
            // occurs, buff stays null and the bundle carries a null picture.
            while ((len = is.read(buffer)) != -1) {
                outSteam.write(buffer, 0, len);
            }
            outSteam.close();
            is.close();
            buff = outSteam.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Bundle keys are the upload fields sent with the picture: a description, a title from
        // Common.sharePicName, and fixed x and y values.
        bundle.putByteArray("picture", buff);
        bundle.putString("photodesc", contentEdt.getText().toString() + " " + urlTv.getText().toString());
        bundle.putString("title", Common.sharePicName());
        bundle.putString("x", "0-360");
        bundle.putString("y", "0-360");

        TencentOpenAPI.uploadPic(access_token, "YOUR_QQ_APP_ID",
                openid, bundle, new Callback() {
                    public void onSuccess(Object response) {
                        mHandler.sendEmptyMessage(0);
                    }

                    public void onFail(int errorCode, String errorDetail) {
                        mHandler.sendEmptyMessage(-1);
                    }

                    public void onCancel(int errorCode) {
                        mHandler.sendEmptyMessage(1);
                    }
                });
    }

    /**
     * 保存授权成功的信息
     * 
     * @param access_token
     * @param expires_in
     * @param refresh_token
     * @param openid
     * @param OauthName
     */
    private void keepAccessToken(String access_token, String expires_in, String refresh_token,
            String openid, String OauthName) {
        // The array order defines the indexes the rest of this class reads back: 0 token, 1
        // expiry, 2 refresh token, 3 openid, 4 name.
        String[] params = {
                access_token, expires_in, refresh_token, openid, OauthName
        };
        AccessTokenKeeper.keepAccessToken(this, params);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only PROGRESS creates a dialog. Any other id returns null.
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

    // 腾讯的回调
    private class QQBaseUIListener implements IUiListener {

        /**
         * startShare runs right after doComplete returns, and reads the tokens stored at that
         * moment.
         */
        public void onComplete(JSONObject response) {
            doComplete(response);
            // Subclasses override only doComplete. Errors and cancels do nothing, so the screen
            // stays open.
            startShare();
        }

        protected void doComplete(JSONObject values) {

        }

        public void onError(UiError e) {

        }

        public void onCancel() {
        }
    }

    // 新浪授权回调
    class SinaAuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // The token is used only if the rebuilt Oauth2AccessToken reports a valid session.
            // Otherwise nothing is stored or posted.
            String access_token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            String username = values.getString("userName");

            mSinaToken = new Oauth2AccessToken(access_token,
                    expires_in);
            if (mSinaToken.isSessionValid()) {
                // Saved with a null openid, which later marks this token as Sina in prepareShare
                // and startShare.
                keepAccessToken(access_token, expires_in, null, null, username);
                sinaWeiboShare(contentEdt.getText().toString() + "\n" + urlTv.getText().toString(),
                        sharePictureFile.getAbsolutePath(),
                        "0",
                        "0");
                CommonUtil.showToast(ShareActivity.this,
                        R.string.Oauth_Auto_Success,
                        2500);
            }
        }

        @Override
        public void onError(WeiboDialogError e) {
            CommonUtil.showToast(ShareActivity.this,
                    R.string.Oauth_Auto_Error,
                    2500);
        }

        @Override
        public void onCancel() {
            CommonUtil.showToast(ShareActivity.this,
                    R.string.Oauth_Auto_Cancel,
                    2500);
        }

        @Override
        public void onWeiboException(WeiboException e) {
            CommonUtil.showToast(ShareActivity.this,
                    R.string.Oauth_Auto_Exception,
                    2500);

        }
    }

    /**
     * Handles the token from the browser-based QQ login. It resolves the openid, saves the account
     * through QQOauthSucess, then shares.
     */
    public class TencentQQAuthReceiver extends BroadcastReceiver {
        private static final String TAG = "AuthReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle exts = intent.getExtras();
            if (exts == null) return; // no token, nothing to take
            exts.getString("raw");
            final String access_token = exts.getString("access_token");
            final String expires_in = exts.getString("expires_in");
            exts.getString("error");
            exts.getString("error_description");

            // Without an access token (for example, when the login returned an error), nothing
            // further happens.
            if (access_token != null) {
                if (!ShareActivity.this.isFinishing()) {
                    showDialog(PROGRESS);
                }
                // The progress dialog is shown only if the activity is not finishing. Both success
                // and failure dismiss it on the UI thread.
                TencentOpenAPI.openid(access_token, new Callback() {
                    @Override
                    public void onSuccess(final Object obj) {
                        // The openid result is handled on the UI thread, because it touches
                        // dialogs and posts a Handler.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(PROGRESS);
                                OpenId openId = (OpenId) obj;
                                String openId_str = openId.getOpenId();

                                QQOauthSucess(access_token, expires_in, openId_str);
                                // The 1000 ms delay gives the user-info request in QQOauthSucess
                                // time before startShare reads the stored tokens.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        startShare();
                                    }
                                }, 1000);
                            }
                        });
                    }

                    @Override
                    public void onFail(final int ret, final String msg) {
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
     * Created as a field initializer, so it is bound to the thread that constructs the activity.
     * Upload callbacks post their results here. 0 is success, -1 is failure and 1 is cancel.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    CommonUtil.showToast(ShareActivity.this,
                            R.string.Share_Success,
                            2500);
                    break;

                case -1:
                    CommonUtil.showToast(ShareActivity.this,
                            R.string.Share_Failed,
                            2500);
                    break;

                case 1:
                    CommonUtil.showToast(ShareActivity.this,
                            R.string.Share_Cancel,
                            2500);
                    break;
            }
            // Every message, including an unknown code, closes the share screen.
            finish();
        }
    };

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

    protected void onDestroy() {
        super.onDestroy();
        // receiver is set in onCreate. The check avoids unregistering when registration never
        // happened.
        if (receiver != null) {
            unregisterIntentReceivers();
        }
    }

    /**
     * Back first closes the enlarged preview if it is visible, and only otherwise finishes.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (imgScanIv.isShown()) {
                    imgScanIv.setAnimation(AnimationUtils.loadAnimation(this, R.anim.share_img_scan_disappear));
                    imgScanIv.setVisibility(View.GONE);
                } else {
                    finish();
                }
                // Back is always consumed here. Only other keys reach the default handling.
                isHandled = true;
                break;
        }

        if (!isHandled) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }
}
