/*
 * Splash screen that fades its layout in, runs first-launch or upgrade setup of preferences and
 * bookmark data, and then opens the next screen. onCreate starts a worker thread, then the fade,
 * then the setup, in that order. The worker polls two volatile flags: one is set when the fade
 * ends and one when the setup returns. Once both are true, the worker picks the guide or the main
 * screen from a flag in the system preferences and finishes this activity. The setup runs on the
 * UI thread inside onCreate, so its flag is normally set before the two-second fade can end.
 */
package com.valrodex.wukong;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.ShareReferencesUtil;
import com.valrodex.wukong.GuideActivity;
import com.valrodex.wukong.MainActivity;

/**
 * Startpage : startpage_layout
 */
public class StartPage extends Activity {
    private View mView;
    /**
     * Written on the UI thread and read by the polling thread; volatile makes each write visible
     * to that loop.
     */
    private volatile boolean isAnimFinish = false;// 动画是否执行完毕
    private volatile boolean isInitFinish = false;// 初始化是否完毕

    public static final String WUKONG_COMMON_SPF = "wukong_common_spf";// 通用Preference
    public static final String INIT_COMMONTABS = "init_commontabs";// 初始化完成
    public static final String FIRST_LAUNCHER = "first_start";// 第一次运行

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.startpage_layout, null);
        setContentView(mView);
        start();
    }

    /**
     * 启动页面
     */
    private void start() {
        startThread();// 创建线程
        alphaAnim();// 开始动画
        initCommonTabs();// 初始化常用标签
    }

    /**
     * 创建线程
     */
    private void startThread() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Empty loop that spins until both flags are true, so the next page waits for both
                // the fade and the setup.
                while (!isAnimFinish || !isInitFinish) {
                }
                // Runs on the worker thread, not the UI thread.
                nextPage();
            }
        }).start();
    }

    /**
     * 开始动画
     */
    private void alphaAnim() {
        // Fades from 30% to full opacity over 2000 ms; the end of this fade is what releases the
        // worker.
        AlphaAnimation mAnim = new AlphaAnimation(0.3f, 1.0f);
        mAnim.setDuration(2000);
        mView.startAnimation(mAnim);
        mAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimFinish = true;
            }
        });
    }

    /**
     * 初始化常用标签
     */
    private void initCommonTabs() {
        SharedPreferences mSpf = getSharedPreferences(WUKONG_COMMON_SPF, 0);
        // The key defaults to true, so a fresh install or cleared data takes the seeding branch.
        boolean first = mSpf.getBoolean(FIRST_LAUNCHER, true);
        if (first) {
            BookmarksProviderWrapper.initCommonTabsData(this);// 初始默认常用标签
            // Cleared right after seeding so the default common tabs are inserted only on that
            // first run.
            mSpf.edit().putBoolean(FIRST_LAUNCHER, false).commit();
            String currentVersionName = CommonUtil.getApplicationVersionName(this);
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("LastVersionName", currentVersionName)
                    .putInt("LastVersionCode", CommonUtil.getApplicationVersionCode(this)).commit();
        } else {
            // Not the first time WuKong has been opened
            int currentVersionCode = CommonUtil.getApplicationVersionCode(this);
            // A missing code reads as -1, which takes the wipe-and-reseed path below whenever it
            // differs from the current code.
            int savedVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                    "LastVersionCode", -1);
            if (currentVersionCode != savedVersionCode) {
                // Updated to a new version of WuKong, update the DB
                // depending on what the previous version was
                String currentVersionName = CommonUtil.getApplicationVersionName(this);
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString("LastVersionName", currentVersionName)
                        .putInt("LastVersionCode", currentVersionCode).commit();

                // Example: a stored code of 12 or below calls deleteRecord with -1 arguments and
                // reseeds; 13 only runs updateVersion; 15 to 18 reset the account keys and reseed;
                // 14 and anything above 18 get no step besides the new version record.
                if (savedVersionCode <= 12) {
                    // Wipe all previous data
                    BookmarksProviderWrapper.deleteRecord(this, -1, -1L);
                    BookmarksProviderWrapper.initCommonTabsData(this);// 初始默认常用标签
                } else {
                    // Upgrade the database
                    if (savedVersionCode == 13) {
                        BookmarksProviderWrapper.updateVersion(getContentResolver());
                    }
                    // 对于版本15至18之间的处理方式
                    if (savedVersionCode > 14 && savedVersionCode <= 18) {
                        // Resets the stored sync account; uid -1 is the value AddCommonTabActivity
                        // reads as not logged in, and the three auto flags are switched off.
                        SharedPreferences.Editor editor = getSharedPreferences(StartPage.WUKONG_COMMON_SPF, 0).edit();
                        // The same editor is committed after every put, so each commit writes all
                        // changes made so far.
                        editor.putInt("uid", -1).commit();
                        editor.putString("hash", "").commit();
                        editor.putString("nickname", "").commit();
                        editor.putString("username", "").commit();
                        editor.putString("avatar", "").commit();
                        editor.putString("synctime", "").commit();
                        editor.putBoolean("auto_common", false).commit();
                        editor.putBoolean("auto_bookmark", false).commit();
                        editor.putBoolean("auto_history", false).commit();
                        BookmarksProviderWrapper.deleteRecord(this, -1, -1L);
                        BookmarksProviderWrapper.initCommonTabsData(this);// 初始默认常用标签
                    }
                }
            }
        }
        // Reached on every path, including a launch whose version code is unchanged.
        isInitFinish = true;// 初始化动作完成
    }

    /**
     * 跳转至下一页
     */
    private void nextPage() {
        Intent intent;
        // The guide (GuideActivity) records itself as done under system_init in the system
        // settings; it is shown while that key is absent or false.
        boolean initCommonTabs = getSharedPreferences(ShareReferencesUtil.SPF_SYSTEM, 0)
                .getBoolean(ShareReferencesUtil.SPF_SYSTEM_INIT, false);
        // 是否已经初始化常用标签
        if (!initCommonTabs) {
            intent = new Intent(this, GuideActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // finish removes the splash from the back stack, so Back does not return to it.
        startActivity(intent);
        finish();
    }
}
