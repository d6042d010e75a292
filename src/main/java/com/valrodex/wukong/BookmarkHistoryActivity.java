/*
 * Shows the bookmark list and the history list as two swipeable pages in a ViewPager, with a
 * cursor image under the two tabs and a bottom bar that switches between a normal row and an edit
 * row. The BHPagerAdapter builds both lists from BookmarksDao and holds the shared state flags
 * (which page is shown, whether each page is in edit mode, whether history can be cleared); the
 * activity reads and flips these flags on clicks, page changes and the back key. onCreate builds
 * every view and dialog, and onResume reloads both lists and registers a broadcast receiver so
 * later data changes reload them again. Choosing a website ends the activity and returns its URL
 * to the caller as the activity result.
 */
package com.valrodex.wukong;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valrodex.wukong.adapter.BHPagerAdapter;
import com.valrodex.wukong.components.CustomViewPager;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.runnable.ControllerSyncRunnable;
import com.valrodex.wukong.uihelper.DialogEditBookmark;
import com.valrodex.wukong.utils.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史记录&收藏页面
 */
public class BookmarkHistoryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Broadcast action that the refresh receiver listens for; sending an intent with this action
     * makes this screen reload both lists while it is alive.
     */
    public static final String RECEIVE_REFRESH_BOOKMARKLIST = "com.chinabrowser.refreshlist.bookmark";
    private final String TAG = "BookmarkHistoryActivity";
    // ViewPager
    public CustomViewPager mViewPager;
    /**
     * mBtSlider is the tab cursor for the starting orientation and mBtSliderH the one for the
     * other orientation; only one is visible at a time, chosen in onConfigurationChanged.
     */
    private ImageView mBtSlider;
    private ImageView mBtSliderH;
    private int mBtSliderWidth;
    /**
     * Left margin that centres the cursor inside one tab, derived from the starting window width;
     * mSliderOffsetH below is the same margin derived from the starting window height, for use
     * after rotation.
     */
    private int mSliderOffset; // 位移
    private int mSliderOffsetH; // 位移

    // 标签-书签+历史
    private RadioButton mRbtBookmark, mRbtHistory;

    // 底部按钮--正常编辑
    private Button mBtnEdit, mBtnSyncBookmark, mBtnBack;
    // 底部按钮--完成新建
    private Button mBtnCreate, mBtnFinish;
    // 壁纸
    private ImageView mWallPaper;
    // 底部layout
    private LinearLayout mLayoutBottomNormal, mLayoutBottomEdit;

    // viewpage的2个view
    private View mViewBookmark, mViewHistory;

    // viewpage的adapter
    private BHPagerAdapter mAdapter;

    // 数据库操作
    private BookmarksDao mBookmarksDao;
    // 编辑对话框
    private DialogEditBookmark mEditDialog;
    // 初始屏幕方向
    private int orientation;
    // 确认清除对话框
    private Dialog mClearWarnDialog;
    // 数据变化监听
    private refreshReceiver mRefreshReceiver = null;
    /**
     * Guards the receiver so onResume registers it only once and onDestroy unregisters it only if
     * it was registered, since an unbalanced unregister throws.
     */
    private boolean mReceiverRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_collect);

        // Kept as the reference orientation; onConfigurationChanged compares every new orientation
        // with this starting value.
        orientation = getResources().getConfiguration().orientation;
        // 数据库操作
        mBookmarksDao = new BookmarksDao(this);
        // Must run after mBookmarksDao is set, because the pager adapter and the edit dialog are
        // both built with it.
        buildComponents();

        // Created here but only registered in onResume, so it is never null when registration
        // happens.
        mRefreshReceiver = new refreshReceiver();
    }

    private void buildComponents() {

        mWallPaper = (ImageView) findViewById(R.id.mWallPaper);

        mRbtBookmark = (RadioButton) findViewById(R.id.bookmark_rbt_bookmark);
        mRbtHistory = (RadioButton) findViewById(R.id.bookmark_rbt_history);

        mBtnEdit = (Button) findViewById(R.id.bookmark_bt_editbookmark);
        mBtnSyncBookmark = (Button) findViewById(R.id.bookmark_bt_sync);
        mBtnBack = (Button) findViewById(R.id.bookmark_bt_back);

        mBtnCreate = (Button) findViewById(R.id.bookmark_bt_createbookmark);
        mBtnFinish = (Button) findViewById(R.id.bookmark_bt_finished0);

        mRbtBookmark.setOnClickListener(this);
        mRbtHistory.setOnClickListener(this);

        mBtnEdit.setOnClickListener(this);
        mBtnSyncBookmark.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);

        mBtnCreate.setOnClickListener(this);
        mBtnFinish.setOnClickListener(this);

        mLayoutBottomNormal = (LinearLayout) findViewById(R.id.bookmark_layout0);
        mLayoutBottomEdit = (LinearLayout) findViewById(R.id.bookmark_layout1);

        // 装载所有ViewPage
        mViewBookmark = getLayoutInflater().inflate(R.layout.bookmarkhistory_bookmark, null);
        // Page order matters: index 0 is bookmarks and index 1 is history, matching the
        // setCurrentItem calls in onClick and the cases in onPageSelected.
        mViewHistory = getLayoutInflater().inflate(R.layout.bookmarkhistory_history, null);

        mViewPager = (CustomViewPager) findViewById(R.id.bookmark_viewpager);
        // 装载view
        List<View> views = new ArrayList<View>();
        views.add(mViewBookmark);
        views.add(mViewHistory);
        // 初始化adapter
        mAdapter = new BHPagerAdapter(this, views, mBookmarksDao);
        mViewPager.setAdapter(mAdapter);

        mBtSlider = (ImageView) findViewById(R.id.bookmark_img_cursor);
        mBtSliderH = (ImageView) findViewById(R.id.bookmark_img_cursor_other);
        // Cursor width is the natural pixel width of the bg_set_1 drawable, found by decoding the
        // bitmap once.
        mBtSliderWidth = BitmapFactory.decodeResource(getResources(), R.drawable.bg_set_1).getWidth();
        // Each tab is half the width, so the cursor is centred in it; for example windowW 720 and
        // cursor width 100 give (360 - 100) / 2 = 130. The H variant uses the starting height,
        // which becomes the width after a rotation.
        mSliderOffset = (windowW / 2 - mBtSliderWidth) / 2;
        mSliderOffsetH = (windowH / 2 - mBtSliderWidth) / 2;

        // 滑动动画
        mViewPager.setOnPageChangeListener(new pageChangeListener());
        // 编辑对话框
        mEditDialog = new DialogEditBookmark(this, R.style.StyleCommonDialogTheme, mBookmarksDao, 1);
        // 清空历史时的警告对话框
        clearHistoryWarnDialog();
        // Applies the wallpaper and page tint once at build time; it depends on mViewBookmark and
        // mViewHistory being inflated above.
        resetTheme();

    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // The sync uid is read on every click, though only the sync button uses it; a value of 0
        // or more takes the sync path, anything below 0 opens the login screen.
        int uid = Controller.getInstance().getSyncSPF().getSyncUid("uid");
        switch (v.getId()) {
            case R.id.bookmark_rbt_bookmark:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.bookmark_rbt_history:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.bookmark_bt_editbookmark:
                editBookmarkOrHistory();
                break;
            case R.id.bookmark_bt_sync:
                if(uid>=0){
                    if (mAdapter.isShowBookmark()) {//显示收藏立即同步
                        //同步书签按钮
                        if (Controller.getInstance().getSyncSPF().getShareRefBoolean("auto_bookmark")) {//自动同步
                            // With auto sync enabled the sync runs right away for the visible page
                            // ("favorite" with type 1 here, "history" with type 2 below);
                            // otherwise the user is sent to the sync settings screen. If neither
                            // page is flagged as shown, the button does nothing.
                            new ControllerSyncRunnable(this).syncRecordByType("favorite", 1);
                        }else{
                            Intent intent = new Intent(BookmarkHistoryActivity.this, SyncControllerActivity.class);
                            startActivity(intent);
                        }
                    } else if (mAdapter.isShowHistory()) {//显示历史记录，立即同步
                        //同步历史记录按钮
                        if (Controller.getInstance().getSyncSPF().getShareRefBoolean("auto_history")) {//自动同步
                            new ControllerSyncRunnable(this).syncRecordByType("history", 2);
                        }else{
                            Intent intent = new Intent(BookmarkHistoryActivity.this, SyncControllerActivity.class);
                            startActivity(intent);
                        }
                    }
                }else{
                    Intent intent = new Intent(BookmarkHistoryActivity.this, SyncLoginActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.bookmark_bt_back:
                finish();
                break;
            case R.id.bookmark_bt_createbookmark:
                createBookmarkOrClearHistory(mAdapter.isShowBookmark());
                break;
            case R.id.bookmark_bt_finished0:
                editBookmarkOrHistory();
                break;
            // 确认对话框
            case R.id.confirm_dialog_bt_cancel:
                mClearWarnDialog.dismiss();
                break;
            case R.id.confirm_dialog_bt_confirm:
                // 开始清除历史记录
                mAdapter.responseClearHistoryRecord();
                mClearWarnDialog.dismiss();

                // 按清除结果设置按钮状态
                if (mAdapter.isShowHistory()) {
                    // After clearing, the clear button stays enabled only if the adapter still
                    // reports clearable history, and only while the history page is the one shown.
                    mBtnCreate.setEnabled(mAdapter.isEnableClear());
                }
                break;
        }
    }

    /**
     * 切换主题
     *
     */
    private void resetTheme() {
        boolean night = Controller.getInstance().getModeNight();
        // 背景墙
        mWallPaper.setImageBitmap(Controller.getInstance().getDefaultskin());

        // Night mode tints both pages a faint blue and day mode a faint grey; both use alpha 30,
        // so the wallpaper shows through.
        mViewBookmark.setBackgroundColor(night ? Color.argb(30, 51, 107, 158) : Color.argb(30, 51, 51, 51));
        mViewHistory.setBackgroundColor(night ? Color.argb(30, 51, 107, 158) : Color.argb(30, 51, 51, 51));
    }

    /**
     * 编辑书签or清除历史记录
     */
    private void editBookmarkOrHistory() {
        // Toggles edit mode for whichever page is shown: if it is in edit mode the normal bar
        // returns, otherwise the edit bar appears. The layouts and animations are set from the old
        // flag value, and the flag is flipped last.
        if (mAdapter.isShowBookmark()) {
            mLayoutBottomNormal.setVisibility(mAdapter.isEditBookmark() ? View.VISIBLE : View.GONE);
            mLayoutBottomEdit.setVisibility(mAdapter.isEditBookmark() ? View.GONE : View.VISIBLE);
            mLayoutBottomNormal.setAnimation(CommonUtil.setTranslateAnim(0, 0, mAdapter.isEditBookmark() ? 1 : 0, mAdapter.isEditBookmark() ? 0 : 1, 300));
            mLayoutBottomEdit.setAnimation(CommonUtil.setTranslateAnim(0, 0, mAdapter.isEditBookmark() ? 0 : 1, mAdapter.isEditBookmark() ? 1 : 0, 300));
            mAdapter.setEditBookmark(!mAdapter.isEditBookmark() ? true : false);

        } else {
            mLayoutBottomNormal.setVisibility(mAdapter.isEditHistory() ? View.VISIBLE : View.GONE);
            mLayoutBottomEdit.setVisibility(mAdapter.isEditHistory() ? View.GONE : View.VISIBLE);
            mLayoutBottomNormal.setAnimation(CommonUtil.setTranslateAnim(0, 0, mAdapter.isEditHistory() ? 1 : 0, mAdapter.isEditHistory() ? 0 : 1, 300));
            mLayoutBottomEdit.setAnimation(CommonUtil.setTranslateAnim(0, 0, mAdapter.isEditHistory() ? 0 : 1, mAdapter.isEditHistory() ? 1 : 0, 300));
            mAdapter.setEditHistory(!mAdapter.isEditHistory() ? true : false);
        }

    }

    /**
     * 新建书签 or 清空历史记录
     */
    private void createBookmarkOrClearHistory(boolean isBookmark) {
        // The same button means "new bookmark" on the bookmark page and "clear history" on the
        // history page; its label is switched in onPageSelected.
        if (isBookmark) {// true为收藏
            // 弹出对话框
            onResponseShowEditDialog(null);
        } else {
            // Clearing only starts after the user confirms in this dialog (see
            // confirm_dialog_bt_confirm in onClick).
            mClearWarnDialog.show();
        }
    }

    /**
     * 历史清除警告对话框
     */
    private void clearHistoryWarnDialog() {
        // Built once in buildComponents and reused each time the clear button is pressed.
        mClearWarnDialog = new Dialog(this, R.style.StyleCommonDialogTheme);
        // 填充view
        View mConfirmView = LayoutInflater.from(this).inflate(R.layout.dialog_addbookmark, null);
        TextView mConfirmMsg = (TextView) mConfirmView.findViewById(R.id.confirm_dialog_message);
        Button mConfirmCancel = (Button) mConfirmView.findViewById(R.id.confirm_dialog_bt_cancel);
        Button mConfirmSubmit = (Button) mConfirmView.findViewById(R.id.confirm_dialog_bt_confirm);

        mConfirmMsg.setText(getResources().getString(R.string.history_dialog_clearmsg));

        // 监听
        mConfirmSubmit.setOnClickListener(this);
        mConfirmCancel.setOnClickListener(this);

        // These locals exist only in this method; they size the dialog to the shorter screen side,
        // for example 720 x 1280 gives 720, so it fits in both orientations.
        int windowW = Controller.getInstance().getWindowW();
        int windowH = Controller.getInstance().getWindowH();
        // 取最小值
        windowW = windowW < windowH ? windowW : windowH;
        // 设置主体view
        mClearWarnDialog.setContentView(mConfirmView, new LinearLayout.LayoutParams(windowW, LinearLayout.LayoutParams.WRAP_CONTENT));
        // 设置动画
        Window dialogWindow = mClearWarnDialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.StyleTopMenu);
        // 设置起始位置
        dialogWindow.setGravity(Gravity.TOP);
        // 可获取焦点
        mConfirmView.setFocusableInTouchMode(true);

    }

    /**
     * 编辑or新建一个书签 显示edit对话框
     */
    public void onResponseShowEditDialog(BookmarkInfo website) {
        // A null website, as passed by createBookmarkOrClearHistory, asks the dialog for a new
        // bookmark; the adapter's bookmark edit flag is passed along with it.
        mEditDialog.fillDataAndShow(website, mAdapter.isEditBookmark());
    }

    /**
     * 刷新列表
     */
    public void onResponseReloadListView() {
        // Each list is reloaded only if its adapter has already been created, so this can be
        // called safely from onResume and from the receiver.
        if (mAdapter.bookmarkAdapter != null) {
            mAdapter.responseReloadBookmarkList();
        }
        if (mAdapter.historyAdapter != null) {
            mAdapter.responseReloadHistoryList();
        }
    }

    /**
     * 进入网站直接关闭这个页面
     */
    public void onResponseOpenWebsiteAndTurn(BookmarkInfo website) {
        Intent intent = new Intent();
        // The chosen URL goes back under the "url" extra with RESULT_OK, so only a caller that
        // started this activity for a result receives it; website must not be null.
        intent.putExtra("url", website.getUrl());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 是否需要ViewPage滑动
     *
     * @param isCan true 正常滑动，false不滑动
     */
    public void enableScrollViewPager(boolean isCan) {
        // Locking also removes the page change listener, so neither tab switching nor cursor
        // movement happens until it is unlocked; unlocking installs a new listener.
        if (isCan) {// 解锁
            mViewPager.setFocusable(true);
            mViewPager.setScroll(true);
            // 滑动监听
            mViewPager.setOnPageChangeListener(new pageChangeListener());
        } else {
            mViewPager.setFocusable(false);
            mViewPager.setScroll(false);
            mViewPager.setOnPageChangeListener(null);
        }
    }

    /**
     * 横竖屏改变时
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Stores the new screen size, then shows the cursor built for the starting orientation
        // only when the orientation matches the one saved in onCreate; otherwise the cursor based
        // on the starting height is shown.
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 获取屏幕宽高
        windowW = dm.widthPixels;
        windowH = dm.heightPixels;

        // 判断
        if (orientation != newConfig.orientation) {
            mBtSlider.setVisibility(View.GONE);
            mBtSliderH.setVisibility(View.VISIBLE);
        } else {
            mBtSlider.setVisibility(View.VISIBLE);
            mBtSliderH.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves edit mode, with history checked before bookmarks, and consumes the
        // key; only when neither page is in edit mode does back reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mAdapter.isEditHistory()) {
                mLayoutBottomNormal.setVisibility(View.VISIBLE);
                mLayoutBottomEdit.setVisibility(View.GONE);

                mLayoutBottomNormal.setAnimation(CommonUtil.setTranslateAnim(0, 0, 1, 0, 300));
                mLayoutBottomEdit.setAnimation(CommonUtil.setTranslateAnim(0, 0, 0, 1, 300));
                mAdapter.setEditHistory(false);
                return true;
            } else if (mAdapter.isEditBookmark()) {
                mLayoutBottomNormal.setVisibility(View.VISIBLE);
                mLayoutBottomEdit.setVisibility(View.GONE);
                mLayoutBottomNormal.setAnimation(CommonUtil.setTranslateAnim(0, 0, 1, 0, 300));
                mLayoutBottomEdit.setAnimation(CommonUtil.setTranslateAnim(0, 0, 0, 1, 300));

                mAdapter.setEditBookmark(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * ViewPager滑动动画
     */
    private class pageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // The flag checks make selecting the page that is already shown a no-op; switching
            // away from a page that is in edit mode also restores the normal bottom bar and clears
            // that edit flag.
            if (mViewPager.isCanScroll()) {
                switch (position) {
                    case 0:
                        if (mAdapter.isShowHistory()) {
                            mAdapter.setShowBookmark(true);
                            mAdapter.setShowHistory(false);
                            // 顶部右功能按钮
                            mBtnCreate.setText(getResources().getString(R.string.bookmark_bttext_createbookmark));
                            // 保持可用
                            mBtnCreate.setEnabled(true);
                            if (mAdapter.isEditHistory()) {
                                mLayoutBottomNormal.setVisibility(View.VISIBLE);
                                mLayoutBottomEdit.setVisibility(View.GONE);

                                mLayoutBottomNormal.setAnimation(CommonUtil.setTranslateAnim(0, 0, 1, 0, 300));
                                mLayoutBottomEdit.setAnimation(CommonUtil.setTranslateAnim(0, 0, 0, 1, 300));
                                mAdapter.setEditHistory(false);
                            }
                        }
                        break;
                    case 1:
                        if (mAdapter.isShowBookmark()) {
                            mAdapter.setShowBookmark(false);
                            mAdapter.setShowHistory(true);
                            // 顶部右功能按钮
                            mBtnCreate.setText(getResources().getString(R.string.bookmark_bttext_clearhistory));
                            // 有历史记录时才可清除
                            mBtnCreate.setEnabled(mAdapter.isEnableClear());
                            if (mAdapter.isEditBookmark()) {
                                mLayoutBottomNormal.setVisibility(View.VISIBLE);
                                mLayoutBottomEdit.setVisibility(View.GONE);
                                mLayoutBottomNormal.setAnimation(CommonUtil.setTranslateAnim(0, 0, 1, 0, 300));
                                mLayoutBottomEdit.setAnimation(CommonUtil.setTranslateAnim(0, 0, 0, 1, 300));
                                mAdapter.setEditBookmark(false);
                            }
                        }
                        break;
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Places the cursor at the start of the current tab and then moves it by the fraction
            // scrolled; with the numbers above, tab 1 starts at 130 * 3 + 100 = 490 and one full
            // tab step is 130 * 2 + 100 = 360 pixels.
            if (mViewPager.isCanScroll()) {// 可滑动
                Matrix matrix = new Matrix();
                Matrix matrixH = new Matrix();
                switch (position) {
                    case 0:
                        matrix.setTranslate(mSliderOffset, 0);
                        matrixH.setTranslate(mSliderOffsetH, 0);
                        break;
                    case 1:
                        matrix.setTranslate(mSliderOffset * 3 + mBtSliderWidth, 0);
                        matrixH.setTranslate(mSliderOffsetH * 3 + mBtSliderWidth, 0);
                        break;
                    case 2:
                        matrix.setTranslate((mSliderOffset * 5) + mBtSliderWidth * 2, 0);
                        matrixH.setTranslate((mSliderOffsetH * 5) + mBtSliderWidth * 2, 0);
                        break;
                    default:
                        break;
                }
                // The step is the offset on both sides plus the cursor width, which equals one tab
                // width, so an offset of 0.5 moves the cursor 180 pixels in the example.
                float shift = (mSliderOffset * 2 + mBtSliderWidth) * positionOffset;// 偏移量
                matrix.postTranslate(shift, 0);
                // 偏移至指定位置
                mBtSlider.setImageMatrix(matrix);

                // 另一屏幕方向的游标
                float shiftH = (mSliderOffsetH * 2 + mBtSliderWidth) * positionOffset;// 偏移量
                // The other-orientation cursor is moved the same way using its height-based
                // offset, so it is already in place when a rotation makes it visible.
                matrixH.postTranslate(shiftH, 0);
                mBtSliderH.setImageMatrix(matrixH);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * 数据变化，刷新
     */
    protected class refreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 刷新列表
            onResponseReloadListView();
        }
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
        // Reloads both lists on every return to the screen, which picks up changes made while it
        // was not in the foreground.
        onResponseReloadListView();

        if (!mReceiverRegistered) {
            // Registered in onResume and released only in onDestroy, so the receiver stays active
            // while the activity is paused.
            registerReceiver(mRefreshReceiver, new IntentFilter(RECEIVE_REFRESH_BOOKMARKLIST));
            mReceiverRegistered = true;
        }
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Clears the reference this activity holds in the Controller singleton, then releases the
        // receiver if it was registered.
        Controller.getInstance().setBookmarkHistoryActivity(null);

        // 注销广播
        if (mReceiverRegistered) {
            unregisterReceiver(mRefreshReceiver);
            mReceiverRegistered = false;
        }
    }
}
