/*
 * Shows the browser's settings screen. When the screen is built, it restores each row's state from
 * shared preferences and the Controller singleton. A single listener handles every row and switch
 * click, and the notification choice is saved while push delivery is started or stopped to match.
 * Checking for updates fetches version JSON on a background thread and hands the raw text to a
 * main-thread Handler, which compares version codes and then either opens the download
 * confirmation dialog or shows a toast. The default-browser switch is refreshed on every resume by
 * comparing the system's default handler package with this app's package.
 */
package com.valrodex.wukong;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.valrodex.wukong.components.SwitchView;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.download.DownloadActivity;
import com.valrodex.wukong.uihelper.DialogEngineSet;
import com.valrodex.wukong.uihelper.DialogUpdateConfirm;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * The lint suppression covers the Handler held in a field as an anonymous inner subclass.
 */
@SuppressLint("HandlerLeak")
public class SettingActivity extends BaseActivity {

    /**
     * Page name reported to the analytics agent in onResume and onPause.
     */
    private final String TAG = "SettingActivity";

    /**
     * Created in prepareOther; shown by the update handler when the server reports a newer version
     * code.
     */
    private DialogUpdateConfirm dialogUpdateConfirm; // Dialog下载确定
    /**
     * Indeterminate progress dialog created in onCreate and dismissed in onDestroy.
     */
    private ProgressDialog dialog; // 弹出对话框

    private Button mBtnShareAccount; // 同步账号
    private Button mBtnCheckUpdate; // 检查更新
    private Button mBtnEngine; // 搜索引擎
    private Button mBtnDownloadPath; // 下载路径
    private Button mBtnNotification; // 通知中心
    private Button mBtnDefaultBrowser; // 默认浏览器
    private Button mBtnClearCache; // 清除缓存
    private Button mBtnAboutUs; // 关于我们
    private ImageView mWallPaper;
    private ScrollView mLayoutParent; // 主布局
    private TextView mTvEngine;
    /**
     * Both switches are registered with clickEvent alongside their row buttons, so tapping either
     * the row or the switch runs the same action.
     */
    private SwitchView mSwitchDefaultBrowser, mSwitchNotification;
    /**
     * Built once in prepareOther and shown again each time the engine row is tapped.
     */
    private DialogEngineSet mEngineChoiceDialog;

    /**
     * Package name of the app the system reports as the default browser, re-read on every
     * onResume; a null value counts as not default.
     */
    private String mDefaultPackageName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // The progress dialog must exist before onDestroy, which dismisses it without a null
        // check.
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        // Views are bound and filled first; the dialogs are created afterwards in prepareOther,
        // which works because they are only used from click handlers that cannot fire before
        // onCreate returns.
        buildComponents(); // 实始化组件
        prepareOther();
    }

    @Override
    protected void onDestroy() {
        dialog.dismiss();
        super.onDestroy();
    }

    private void prepareOther() {
        mEngineChoiceDialog = new DialogEngineSet(this, R.style.StyleCommonDialogTheme);
        dialogUpdateConfirm = new DialogUpdateConfirm(this, R.style.StyleCommonDialogTheme);
    }

    /**
     * 实始化组件
     */
    private void buildComponents() {
        ((TextView) findViewById(R.id.common_topbar_title)).setText(getText(R.string.preference_topbar_title));
        ((Button) findViewById(R.id.common_topbar_cancel)).setOnClickListener(clickEvent);
        // mWallPaper and mLayoutParent must be bound here because resetTheme at the end of this
        // method writes into them.
        mWallPaper = (ImageView) findViewById(R.id.mWallPaper);
        mLayoutParent = (ScrollView) findViewById(R.id.preference_layout_parent);
        mBtnEngine = (Button) findViewById(R.id.preference_item_bt_engine);
        mBtnDownloadPath = (Button) findViewById(R.id.preference_item_bt_downloadpath);
        mBtnShareAccount = (Button) findViewById(R.id.preference_item_bt_shareaccount);
        mBtnNotification = (Button) findViewById(R.id.preference_item_bt_receive);
        mBtnDefaultBrowser = (Button) findViewById(R.id.preference_item_bt_defaultbrowser);
        mBtnClearCache = (Button) findViewById(R.id.preference_item_bt_clearcache);
        mBtnAboutUs = (Button) findViewById(R.id.preference_item_bt_aboutapp);
        mBtnCheckUpdate = (Button) findViewById(R.id.preference_item_bt_checkupdate);
        // clickEvent is a field initializer, so it already exists when this method runs from
        // onCreate.
        mBtnEngine.setOnClickListener(clickEvent);
        mBtnDownloadPath.setOnClickListener(clickEvent);
        mBtnShareAccount.setOnClickListener(clickEvent);
        mBtnNotification.setOnClickListener(clickEvent);
        mBtnClearCache.setOnClickListener(clickEvent);
        mBtnDefaultBrowser.setOnClickListener(clickEvent);
        mBtnAboutUs.setOnClickListener(clickEvent);
        mBtnCheckUpdate.setOnClickListener(clickEvent);
        mTvEngine = (TextView) findViewById(R.id.preference_engine_des);
        mSwitchNotification = (SwitchView) findViewById(R.id.preference_receive_switch);
        mSwitchDefaultBrowser = (SwitchView) findViewById(R.id.preference_defaultbrowser_switch);
        mSwitchNotification.setOnClickListener(clickEvent);
        mSwitchDefaultBrowser.setOnClickListener(clickEvent);

        // State is restored only after all views are bound, because each of these helpers writes
        // into the fields assigned above.
        showEngineChoice();
        showNotification();
        showDefaultBrowser();
        resetTheme();
    }

    /**
     * 事件
     */
    private View.OnClickListener clickEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves every view on the screen; dispatch is by view id, and any id not
            // listed is ignored.
            switch (v.getId()) {
                case R.id.common_topbar_cancel: // 取消
                    finish();
                    break;
                case R.id.preference_item_bt_engine: // 搜索引擎
                    setEngine();
                    break;
                case R.id.preference_item_bt_downloadpath: // 下载路径
                    setDownloadPath();
                    break;
                // Row and switch share one case so both flip the same setting.
                case R.id.preference_item_bt_receive: // 通知
                case R.id.preference_receive_switch:
                    setNotification();
                    break;
                // The default-browser row and switch change nothing here; they open a separate
                // screen, and the switch is re-synced in onResume when the user returns.
                case R.id.preference_item_bt_defaultbrowser:
                case R.id.preference_defaultbrowser_switch: {
                    Intent intent = new Intent(SettingActivity.this, SettingDefaultBrowserActivity.class);
                    startActivity(intent);
                }
                    break;
                case R.id.preference_item_bt_clearcache: { // 清除缓存
                    Intent intent = new Intent(SettingActivity.this, SettingCacheActivity.class);
                    startActivity(intent);
                }
                    break;
                case R.id.preference_item_bt_aboutapp: // 关于
                    aboutBrowser();
                    break;
                case R.id.preference_item_bt_checkupdate: // 检测更新
                    checkUpdate();
                    break;
            }
        }
    };

    private void setEngine() {
        mEngineChoiceDialog.prepareUIAndShow();
    }

    private void setDownloadPath() {}

    /**
     * Toggles notifications by inverting the switch's current state (checked becomes unchecked and
     * the reverse), then saves the new value and resumes or stops push delivery to match.
     */
    private void setNotification() {
        boolean check = false;

        if (mSwitchNotification.isChecked()) {
            check = false;
        } else {
            check = true;
        }
        mSwitchNotification.setChecked(check);
        // The same key is read back by showNotification the next time the screen is built.
        Controller.getInstance().getSystemSPF().saveShareRefBoolean("system_notification", check);
        if (check) {
            // Uses the main activity's application context, so Controller must already hold the
            // main activity when this runs.
            JPushInterface.resumePush(Controller.getInstance().getMainActivity().getApplicationContext());
        } else {
            JPushInterface.stopPush(Controller.getInstance().getMainActivity().getApplicationContext());
        }
    }

    private void aboutBrowser() {
        Intent intent = new Intent(SettingActivity.this, AboutUsActivity.class);
        startActivity(intent);
    }

    private void checkUpdate() {
        // The checking toast appears before the network test, so with no network it is followed by
        // the offline toast.
        CommonUtil.showToast(this, getString(R.string.appupdate_checking), 2000);
        if(NetAccessUtil.isNetAccessEnable(this)){
           // Constructing doCheckUpdate starts its worker thread; the instance itself is not kept.
           new doCheckUpdate();
        }else{
           CommonUtil.showToast(this, R.string.toast_msg_network_unwork, 2000);
        }
    }

    /**
     * Sets the switch only when the stored value is true; otherwise the switch keeps the state it
     * had from the layout.
     */
    private void showNotification() {
        if (Controller.getInstance().getSystemSPF().getSystemNotification("system_notification")) {
            mSwitchNotification.setChecked(true);
        }
    }

    private void showDefaultBrowser() {};

    /**
     * Maps the stored search URL to a display label by case-insensitive comparison with four fixed
     * prefixes; if none matches, mTvEngine keeps its layout text.
     */
    private void showEngineChoice() {
        String engine = Controller.getInstance().getBrowerSPF().getDefaultEngine("browserEngine");
        if (engine.equalsIgnoreCase("http://m.baidu.com/s?word=")) {
            onResponseEngineChoice(getString(R.string.preference_searchengine_baidu));
        } else if (engine.equalsIgnoreCase("https://www.google.com.hk/search?q=")) {
            onResponseEngineChoice(getString(R.string.preference_searchengine_google));
        } else if (engine.equalsIgnoreCase("http://m.sogou.com/web/searchList.jsp?keyword=")) {
            onResponseEngineChoice(getString(R.string.preference_searchengine_sogou));
        } else if (engine.equalsIgnoreCase("http://wap.soso.com/sweb/search.jsp?key=")) {
            onResponseEngineChoice(getString(R.string.preference_searchengine_soso));
        }
    }

    /**
     * Public so callers outside this class can set the label text; used here by showEngineChoice.
     */
    public void onResponseEngineChoice(String engine) {
        mTvEngine.setText(engine);
    }

    private void resetTheme() {
        boolean night = Controller.getInstance().getModeNight();
        // Both tints use alpha 30 of 255, about 12% opacity; night mode uses the blue tint
        // (51,107,158) and day mode the grey (51,51,51).
        mLayoutParent.setBackgroundColor(night ? Color.argb(30, 51, 107, 158) : Color.argb(30, 51, 51, 51));
        mWallPaper.setImageBitmap(Controller.getInstance().getDefaultskin());
    }

    /**
     * Runs the update request off the main thread; the constructor starts the thread itself, so
     * creating an instance is enough to run it.
     */
    private class doCheckUpdate implements Runnable {
        
        public doCheckUpdate() {
            new Thread(this).start();
        }

        @Override
        public void run() {
            // Blocking HTTP GET; whatever it returns is passed on unparsed for the Handler to
            // interpret.
            String value = NetAccessUtil.getInstance(SettingActivity.this).HttpGet("http://update.example/check_version.php");
            // Only obj is filled in; handleMessage never looks at what or arg fields.
            Message msg = new Message();
            msg.obj = value;
            mHandlerUpdate.sendMessage(msg);
        }

    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs it, and this field
     * is initialized while the activity is constructed on the main thread, so handleMessage can
     * parse and touch views there.
     */
    private Handler mHandlerUpdate = new Handler() {

        @SuppressWarnings("unused")
        @Override
        public void handleMessage(Message msg) {

            try {
                // Any failure in this block, including a null body, malformed JSON or a missing
                // key, ends in the catch below and shows the network toast.
                JSONObject jObject = new JSONObject(msg.obj.toString());
                int error = jObject.getInt("error");
                // A non-zero error value ends handling silently, with no toast.
                if (error == 0) {
                    // 版本号
                    int currentVCode = CommonUtil.getApplicationVersionCode(SettingActivity.this);
                    JSONObject data = jObject.getJSONObject("data");
                    JSONObject android = data.getJSONObject("android");
                    int versionCode = android.getInt("versionCode");
                    String versionName = android.getString("versionName");
                    String url = android.getString("url");
                    // Only a strictly greater server code offers an update: with an installed code
                    // of 5, a server code of 6 opens the dialog, while 5 or 4 shows the
                    // already-latest toast.
                    if (currentVCode < versionCode) {
                        boolean isExist = false;
                        if (isExist) {
                            Intent intent = new Intent(SettingActivity.this, DownloadActivity.class);
                            startActivity(intent);
                            CommonUtil.showToast(SettingActivity.this, SettingActivity.this.getString(R.string.appupdate_already_created_task), 2000);
                        } else {
                            dialogUpdateConfirm.prepareUIAndShow(versionName, url, false);
                        }
                    } else {
                        CommonUtil.showToast(SettingActivity.this, SettingActivity.this.getString(R.string.appupdate_already_last), 2000);
                    }
                }
            } catch (Exception e) {
                CommonUtil.showToast(SettingActivity.this, R.string.toast_msg_network_unwork, 2000);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Page and session tracking here are paired with the end and pause calls in onPause.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
        // 判断是否为默认浏览器
        mDefaultPackageName = null;
        // Re-read on every resume so the switch reflects any change made on the default-browser
        // screen.
        mDefaultPackageName = CommonUtil.getDefaultPackageName(this);
        // Checked only when the default package equals this app's own package; a null result
        // leaves the switch unchecked.
        if (mDefaultPackageName != null && mDefaultPackageName.equals(getPackageName()))
            mSwitchDefaultBrowser.setChecked(true);
        else
            mSwitchDefaultBrowser.setChecked(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

}
