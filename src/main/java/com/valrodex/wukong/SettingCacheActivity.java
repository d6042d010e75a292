/*
 * Lets the user choose which kinds of browsing data to erase (history, frequent-visit records,
 * form data, cache, cookies) and erases them after a confirmation dialog. Each checkbox state is
 * saved to the system preferences as it changes and restored when the screen is built, so the
 * selection persists between visits. The row buttons only toggle their checkboxes. The confirm
 * button is enabled only while at least one box is checked, and it opens the dialog. The dialog's
 * confirm button calls clear(), which acts on every open WebView, the bookmark store, the
 * frequent-visit provider and the cookie store.
 */
package com.valrodex.wukong;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrodex.wukong.components.CustomWebView;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.OftenVisitProvider;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.FileUtils;
import com.valrodex.wukong.utils.ShareReferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SettingCacheActivity extends BaseActivity {

    /**
     * Page name passed to the analytics agent in onResume and onPause.
     */
    private final String TAG = "SettingCacheActivity";
    /**
     * Created once in buildComponents and reused for every confirmation.
     */
    private clearConfirmDialog mClearConfirmDialog;

    private Button mBtHistory, mBtOften, mBtForm, mBtCache, mBtCookies, mBtConfirm;
    private CheckBox mCbxHistory, mCbxOften, mCbxForm, mCbxCache, mCbxCookies;
    private ImageView mWallPaper;
    /**
     * Both data sources are created in onCreate after buildComponents and are only used by
     * clear(), which cannot run before onCreate finishes.
     */
    private BookmarksDao mBookmarksDao;
    private OftenVisitProvider mOftenVisitProvider;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_cache);
        // buildComponents ends with prepareUI, so the saved selection is restored before the
        // screen is first shown.
        buildComponents(); // 初始化组件
        mBookmarksDao = new BookmarksDao(this);
        mOftenVisitProvider = new OftenVisitProvider(this);
    }

    /**
     * 初始化组件
     */
    private void buildComponents() {
        ((TextView) findViewById(R.id.common_topbar_title)).setText(getString(R.string.preference_itemtitle_clear));
        ((Button) findViewById(R.id.common_topbar_cancel)).setOnClickListener(clickEvent);
        mWallPaper = (ImageView) findViewById(R.id.mWallPaper);

        mBtHistory = (Button) findViewById(R.id.preference_clearcache_bt_history);
        mBtOften = (Button) findViewById(R.id.preference_clearcache_bt_often);
        mBtForm = (Button) findViewById(R.id.preference_clearcache_bt_form);
        mBtCache = (Button) findViewById(R.id.preference_clearcache_bt_cache);
        mBtCookies = (Button) findViewById(R.id.preference_clearcache_bt_cookies);

        // Each row button flips its own checkbox in clickEvent, which in turn fires checkEvent.
        mBtHistory.setOnClickListener(clickEvent);
        mBtOften.setOnClickListener(clickEvent);
        mBtForm.setOnClickListener(clickEvent);
        mBtCache.setOnClickListener(clickEvent);
        mBtCookies.setOnClickListener(clickEvent);

        mCbxHistory = (CheckBox) findViewById(R.id.preference_clearcache_cbx_history);
        mCbxOften = (CheckBox) findViewById(R.id.preference_clearcache_cbx_often);
        mCbxForm = (CheckBox) findViewById(R.id.preference_clearcache_cbx_form);
        mCbxCache = (CheckBox) findViewById(R.id.preference_clearcache_cbx_cache);
        mCbxCookies = (CheckBox) findViewById(R.id.preference_clearcache_cbx_cookies);

        // Listeners are attached before prepareUI restores the saved states, so any restored value
        // that differs from the layout default fires checkEvent, which sets the confirm button's
        // enabled state and writes the same value back.
        mCbxHistory.setOnCheckedChangeListener(checkEvent);
        mCbxOften.setOnCheckedChangeListener(checkEvent);
        mCbxForm.setOnCheckedChangeListener(checkEvent);
        mCbxCache.setOnCheckedChangeListener(checkEvent);
        mCbxCookies.setOnCheckedChangeListener(checkEvent);

        mBtConfirm = (Button) findViewById(R.id.preference_clearcache_confirm);
        mBtConfirm.setOnClickListener(clickEvent);

        mWallPaper.setImageBitmap(Controller.getInstance().getDefaultskin());

        // The dialog inflates and sizes its view in its constructor, so it is ready before any
        // click can show it.
        mClearConfirmDialog = new clearConfirmDialog(this, R.style.StyleCommonDialogTheme);

        prepareUI();
    }

    /**
     * 事件
     */
    private View.OnClickListener clickEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggling through setChecked takes the same checkEvent path as tapping a checkbox
            // directly.
            switch (v.getId()) {
                case R.id.preference_clearcache_bt_history:
                    mCbxHistory.setChecked(!mCbxHistory.isChecked());
                    break;
                case R.id.preference_clearcache_bt_often:
                    mCbxOften.setChecked(!mCbxOften.isChecked());
                    break;
                case R.id.preference_clearcache_bt_form:
                    mCbxForm.setChecked(!mCbxForm.isChecked());
                    break;
                case R.id.preference_clearcache_bt_cache:
                    mCbxCache.setChecked(!mCbxCache.isChecked());
                    break;
                case R.id.preference_clearcache_bt_cookies:
                    mCbxCookies.setChecked(!mCbxCookies.isChecked());
                    break;
                case R.id.preference_clearcache_confirm:
                    // Reachable only while mBtConfirm is enabled, that is, with at least one box
                    // checked.
                    mClearConfirmDialog.show();
                    break;
                case R.id.common_topbar_cancel: // 取消
                    finish();
                    break;
            }
        }
    };

    /**
     * 弹出对话框
     */
    private class clearConfirmDialog extends Dialog implements View.OnClickListener {
        /**
         * Context the dialog was created with; used only to inflate its layout.
         */
        private Context mContext;
        private View mView;

        private Button mBtnCancel;
        private Button mBtnSubmit;

        private TextView mTvMsg;

        /**
         * The view is fully built in the constructor, so show() needs no further setup.
         */
        public clearConfirmDialog(Context context, int theme) {
            super(context, theme);
            mContext = context;
            buildComponents();
            setCanceledOnTouchOutside(true); // 触摸外部，取消对话框
        }

        private void buildComponents() {
            // Reuses the add-bookmark dialog layout, then overrides its message and confirm label
            // below.
            mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_addbookmark, null);

            mBtnCancel = (Button) mView.findViewById(R.id.confirm_dialog_bt_cancel);
            mBtnSubmit = (Button) mView.findViewById(R.id.confirm_dialog_bt_confirm);
            mBtnCancel.setOnClickListener(this);
            mBtnSubmit.setOnClickListener(this);
            mTvMsg = (TextView) mView.findViewById(R.id.confirm_dialog_message);

            mTvMsg.setText(getString(R.string.preference_clearcache_confirm_msg));
            mBtnSubmit.setText(getString(R.string.preference_clearcache_clear));
            // 更改界面大小
            int displayW = Controller.getInstance().getWindowW();
            int displayH = Controller.getInstance().getWindowH();
            // Width is the smaller window dimension, so a 1920x1080 window gives a dialog 1080
            // wide in either orientation, while height wraps the content.
            displayW = displayW > displayH ? displayH : displayW;
            LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(displayW, LinearLayout.LayoutParams.WRAP_CONTENT);
            setContentView(mView, lay);
            Window window = getWindow();
            window.setWindowAnimations(R.style.StyleTopMenu);
            // The dialog is anchored to the top of the screen and uses the top-menu animation
            // style.
            window.setGravity(Gravity.TOP);
            mView.setFocusableInTouchMode(true);
        }

        @Override
        public void onClick(View v) {
            // Only the confirm button runs clear(); every click, cancel included, dismisses the
            // dialog afterwards.
            switch (v.getId()) {
                case R.id.confirm_dialog_bt_confirm:
                    clear();
                    break;
            }
            dismiss();
        }
    }

    /**
     * Runs for every checkbox change, whether it comes from a direct tap, a row button or
     * prepareUI.
     */
    private CompoundButton.OnCheckedChangeListener checkEvent = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The confirm button stays enabled while any of the five boxes is checked and is
            // disabled once all are clear.
            if (!mCbxHistory.isChecked() && !mCbxOften.isChecked() && !mCbxForm.isChecked() && !mCbxCache.isChecked() && !mCbxCookies.isChecked()) {
                mBtConfirm.setEnabled(false);
            } else {
                mBtConfirm.setEnabled(true);
            }
            // 缓存参数
            ShareReferencesUtil systemSPF = Controller.getInstance().getSystemSPF();
            // Starts as the history key, so the history case needs no assignment of its own.
            String prefName = "clear_history";
            switch (buttonView.getId()) {
                case R.id.preference_clearcache_cbx_history:
                    break;
                case R.id.preference_clearcache_cbx_often:
                    prefName = "clear_often";
                    break;
                case R.id.preference_clearcache_cbx_form:
                    prefName = "clear_form";
                    break;
                case R.id.preference_clearcache_cbx_cache:
                    prefName = "clear_cache";
                    break;
                case R.id.preference_clearcache_cbx_cookies:
                    prefName = "clear_cookies";
                    break;
            }
            // Saved on every change, so prepareUI restores the same selection the next time the
            // screen opens.
            systemSPF.saveShareRefBoolean(prefName, buttonView.isChecked());
        }
    };

    /**
     * 操作之前的页面设置
     */
    private void prepareUI() {
        // Each key read here is the one checkEvent writes for the matching box.
        ShareReferencesUtil systemSPF = Controller.getInstance().getSystemSPF();
        mCbxHistory.setChecked(systemSPF.getShareRefBoolean("clear_history"));
        mCbxOften.setChecked(systemSPF.getShareRefBoolean("clear_often"));
        mCbxForm.setChecked(systemSPF.getShareRefBoolean("clear_form"));
        mCbxCache.setChecked(systemSPF.getShareRefBoolean("clear_cache"));
        mCbxCookies.setChecked(systemSPF.getShareRefBoolean("clear_cookies"));
    }

    /**
     * 清除历史、常用访问、表单、缓存、Cookies
     */
    private void clear() {
        // Each category is handled on its own in a fixed order, and only if its box is checked
        // when the dialog is confirmed.
        if (mCbxHistory.isChecked()) { // 清空历史
            // 清理已打开过的WebView历史
            List<CustomWebView> webviews = Controller.getInstance().getWebViews();
            for (CustomWebView webView : webviews) {
                webView.clearHistory();
            }
            // 将Bookmark=3的Record更改为Bookmark=1 ,不放在历史
            List<BookmarkInfo> collection = mBookmarksDao.selectRecordListByBookmark(WuKongBrowserContentProvider.TYPE_HISTORY, false);
            int length = collection.size();
            for (int i = 0; i < length; i++) {
                BookmarkInfo info = collection.get(i);
                if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_COMMON) {
                    info.setTitle(info.getExtratitle());
                    info.setBookmark(WuKongBrowserContentProvider.TYPE_BOOKMARK);
                    if (info.getCreate() <= 0)
                        info.setCreate(CommonUtil.getTimestampNow(0l));
                    if (info.getDate() <= 0)
                        info.setDate(CommonUtil.getTimestampNow(0l));
                    mBookmarksDao.updateBookmarkType(info, WuKongBrowserContentProvider.TYPE_HISTORY, true);
                }
            }
            // Only after the conversion are the history-type records removed through the DAO.
            mBookmarksDao.deleteRecord(WuKongBrowserContentProvider.TYPE_HISTORY, -1l, true, WuKongBrowserContentProvider.TYPE_HISTORY);
        }

        if (mCbxOften.isChecked()) { // 清除上网习惯信息
            mOftenVisitProvider.removeRecord(-1);
        }

        if (mCbxForm.isChecked()) { // 清除表单数据
            List<CustomWebView> webviews = Controller.getInstance().getWebViews();
            for (CustomWebView webView : webviews) {
                webView.clearFormData();
            }
        }

        // Clears each WebView's cache including disk files, and also passes the app cache
        // directory to FileUtils.deleteFilesByDirectory.
        if (mCbxCache.isChecked()) { // 清空缓存
            List<CustomWebView> webviews = Controller.getInstance().getWebViews();
            for (CustomWebView webView : webviews) {
                webView.clearCache(true);
                FileUtils.deleteFilesByDirectory(getCacheDir());
            }
        }
        if (mCbxCookies.isChecked()) {
            // Removes every cookie in the app's WebView cookie store, not just those of one tab.
            CookieManager.getInstance().removeAllCookie();
        }

        // The success toast is shown whatever was selected.
        CommonUtil.showToast(this, R.string.preference_clearcache_success, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the end and pause calls in onPause for page and session tracking.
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
