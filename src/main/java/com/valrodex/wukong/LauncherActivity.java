/*
 * Splash screen that runs first-run and version-upgrade setup before opening GuideActivity or
 * MainActivity. It registers three preference stores on Controller and compares the installed
 * version code with the one saved under system_version. For older versions it migrates data,
 * resets skins and clears the category init flag, then starts skin setup, local file copying and
 * data preparation. Three volatile flags record completion, and a background thread waits for all
 * of them before mHandlerNext saves the new version and opens the next screen. A version change
 * clears system_init, which sends the user through the guide.
 */
package com.valrodex.wukong;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.provider.ThemePreferenceProvider;
import com.valrodex.wukong.utils.AppDataUtils;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.CopyDataByV24;
import com.valrodex.wukong.utils.ShareReferencesUtil;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("HandlerLeak")
public class LauncherActivity extends BaseActivity {

    private final String TAG = LauncherActivity.class.getSimpleName();
    /**
     * A saved version below 30 has its skins deleted, and one below rebuildVersionCode (24) is
     * first migrated by CopyDataByV24. For example, old 20 runs both steps, old 27 only the skin
     * reset, and old 30 neither.
     */
    public static final int updateVersionCode = 30;
    public static final int rebuildVersionCode = 24;

    /**
     * Written from different threads and read by the waiting loop in threadTurnToNext, hence
     * volatile. The launcher moves on only when all three are true.
     */
    private volatile boolean copySqliteData = false, mDoneInitSkin = false, mDoneDefaultData = false;
    private AppDataUtils mInitUtils;
    private int newvcode, oldvcode;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laucher);
        Controller.getInstance().setBrowerSPF(new ShareReferencesUtil(this, "share_browser_setting"));
        Controller.getInstance().setSystemSPF(new ShareReferencesUtil(this, "share_system_setting"));
        Controller.getInstance().setSyncSPF(new ShareReferencesUtil(this, "share_sync"));

        newvcode = CommonUtil.getApplicationVersionCode(LauncherActivity.this);
        // On a first install this is whatever getShareRefInt returns for a missing key, and that
        // value decides which upgrade steps run.
        oldvcode = Controller.getInstance().getSystemSPF().getShareRefInt("system_version");

        mInitUtils = new AppDataUtils(this);

        startWork();
    }

    private void startWork() {
        if (oldvcode < rebuildVersionCode) {
            CopyDataByV24.copyData(this);
        }

        // Set once the optional copy call has returned.
        copySqliteData = true;

        if (oldvcode < updateVersionCode) {
            ThemePreferenceProvider themeProvider = new ThemePreferenceProvider(this);
            themeProvider.deleteSkin(-1);
            themeProvider.close();
            Controller.getInstance().getSystemSPF().saveShareRefBoolean("system_skin_init", false);
        }

        initDefaultSkin();

        // 版本更新后强制重新初始化
        if (newvcode != oldvcode) {
            // Any change of version, upgrade or downgrade, clears system_cate_init.
            Controller.getInstance().getSystemSPF().saveShareRefBoolean("system_cate_init", false);
        }

        mInitUtils.copyLocalFile();

        // Data preparation starts 500 ms later on the main thread and reports back through
        // mHandler with HANDLE_PREPAREDDATA.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mInitUtils.preparedData(mHandler);
            }
        }, 500);

        threadTurnToNext();
    }

    /**
     * 初始化默认皮肤
     */
    private void initDefaultSkin() {
        // Skin setup runs on its own thread and sets mDoneInitSkin when it returns. If it throws,
        // the flag stays false and the launcher does not move on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mInitUtils.initDefaultSkin();
                mDoneInitSkin = true;
            }
        }).start();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Other message codes are ignored.
                case AppDataUtils.HANDLE_PREPAREDDATA:
                    mDoneDefaultData = true;
                    break;

                default:
                    break;
            }
        }
    };

    private Handler mHandlerNext = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The version is saved only here, after all setup is done, so a launch that is cut
            // short runs the upgrade steps again next time.
            if (newvcode != oldvcode) {
                Controller.getInstance().getSystemSPF()
                        .saveShareRefInt("system_version", newvcode);
                Controller.getInstance().getSystemSPF()
                        .saveShareRefBoolean("system_init", false);
            }

            Intent intent = null;
            boolean init = Controller.getInstance().getSystemSPF()
                    .getShareRefBoolean("system_init");
            // false, which includes right after a version change, leads to GuideActivity;
            // otherwise MainActivity opens.
            if (!init) {
                intent = new Intent(LauncherActivity.this, GuideActivity.class);
            } else {
                intent = new Intent(LauncherActivity.this, MainActivity.class);
            }

            startActivity(intent);
            overridePendingTransition(0, 0);
            // finish takes the splash off the back stack.
            finish();
        }
    };

    private void threadTurnToNext() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Polls the three flags without sleeping until all are true, then posts a single
                // message to mHandlerNext on the main thread.
                while (true) {
                    if (mDoneInitSkin && copySqliteData && mDoneDefaultData) {
                        mHandlerNext.sendEmptyMessage(0);
                        break;
                    }
                }
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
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
