/*
 * Offers the exit choices for the main screen in a bottom dialog: exit, exit after clearing
 * browsing traces, or cancel. prepareUIAndShow hides the clearing option whenever the controller
 * reports a sync uid above -1, then shows the dialog. onClick sends both exit buttons to
 * MainActivity.responseExit. The clearing path first wipes each web view's history and rewrites
 * the history table through the bookmarks DAO. Every click ends in dismiss.
 */
package com.valrodex.wukong.uihelper;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.components.CustomWebView;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;
import com.valrodex.wukong.utils.CommonUtil;

import java.util.List;

/**
 * @Title 退出框
 * 
 */
public class DialogExit extends Dialog implements View.OnClickListener {
    
    private View mView;
    
    private Button mBtnExitClear;
    // 退出
    private Button mBtnExit;
    // 取消
    private Button mBtnCancel;
    
    /**
     * Caller cast from the constructor's context; a context that is not a MainActivity throws
     * ClassCastException. It provides the window size and the responseExit callback.
     */
    private MainActivity mActivity;
    
    // 书签数据库访问&操作类
    private BookmarksDao mBookmarksDao;
    
    /**
     * 构造方法
     * 
     * @param context
     * @param theme
     * @param bookmarksDao
     */
    public DialogExit(Context context, int theme, BookmarksDao bookmarksDao) {
        super(context, theme);
		mBookmarksDao = bookmarksDao;
        if (mActivity == null) {
            mActivity = (MainActivity) context;
        }
        buildComponents();
    }
    
    private void buildComponents() {
        // 布局填充
        mView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_exitsystem, null);
        // 获取组件引用
        mBtnExitClear = (Button) mView.findViewById(R.id.dialog_exit_exitandclear);
        mBtnExit = (Button) mView.findViewById(R.id.dialog_exit_exitandonly);
        mBtnCancel = (Button) mView.findViewById(R.id.dialog_exit_cancel);
        // 添加监听
        mBtnExitClear.setOnClickListener(this);
        mBtnExit.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        
        // 设置菜单对话框的宽度
        int dialogWidth = 0;
        LinearLayout.LayoutParams paramsDialog;
        int displayW = mActivity.windowW;
        int displayH = mActivity.windowH;
        // The width is the shorter window side, for example 720 for both a 720x1280 and a 1280x720
        // window.
        if (displayW > displayH) {
            dialogWidth = displayH;
        } else {
            dialogWidth = displayW;
        }
        paramsDialog = new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(mView, paramsDialog);
        
        Window dialogWindow = getWindow();
        dialogWindow.setWindowAnimations(R.style.StyleBottomMenu);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        lp.x = 0; // 新位置X坐标
        lp.y = displayH; // 新位置Y坐标
        
        onWindowAttributesChanged(lp);
        
        setCanceledOnTouchOutside(true);
        mView.setFocusableInTouchMode(true); // 如果没有 监听不到back事件
    }
    
    public void prepareUIAndShow() {
        // A uid of -1 or below counts as not syncing and shows the button again. Visibility is
        // recomputed on every call, so it follows the current sync state each time the dialog
        // opens.
        if (Controller.getInstance().getSyncUid() > -1) {// 如果开启同步，不允许“退出并清空浏览痕迹”
            mBtnExitClear.setVisibility(View.GONE);
        } else {
            mBtnExitClear.setVisibility(View.VISIBLE);
        }
        show();
    }
    
    @Override
    public void onClick(View v) {
        // The cancel button has no case here and falls to default, so it does nothing but the
        // dismiss below.
        switch (v.getId()) {
            case R.id.dialog_exit_exitandclear: // 退出并清空浏览痕迹
                exitAndClearHistory();
                break;
            case R.id.dialog_exit_exitandonly: // 仅退出
                mActivity.responseExit();
                break;
            
            default:
                break;
        }
        // Runs after responseExit too, so the dialog is closed even on the exit paths.
        dismiss();
    }
    
    // 退出并清空浏览痕迹
    private void exitAndClearHistory() {
        // 清除历史记录
        List<CustomWebView> webviewList = Controller.getInstance().getWebViews();
        // Only the in-memory back and forward lists of the controller's web views are cleared
        // here; stored records are handled below.
        for (CustomWebView wv : webviewList) {
            wv.clearHistory();
        }
        // 清除历史数据库表各个页面标识记录
        List<BookmarkInfo> historys = mBookmarksDao.selectRecordListByBookmark(WuKongBrowserContentProvider.TYPE_HISTORY, false);
        int len = historys.size();
        BookmarkInfo info;
        for (int i = 0; i < len; i++) {
            info = historys.get(i);
            // Rows flagged TYPE_COMMON become bookmarks. The saved extra title becomes the title,
            // and create and visit times that are zero or negative are set to now. The row is then
            // written back through updateBookmarkType with TYPE_HISTORY as the source type.
            if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_COMMON) {
                info.setTitle(info.getExtratitle());
                info.setBookmark(WuKongBrowserContentProvider.TYPE_BOOKMARK);
                if (info.getCreate() <= 0) {
                    info.setCreate(CommonUtil.getTimestampNow(0));
                }
                if (info.getDate() <= 0) {
                    info.setDate(CommonUtil.getTimestampNow(0));
                }
                mBookmarksDao.updateBookmarkType(info, WuKongBrowserContentProvider.TYPE_HISTORY, true);
            }
        }
        
        // 删除历史表中所有记录
        mBookmarksDao.deleteRecord(WuKongBrowserContentProvider.TYPE_HISTORY, -1, true,
                WuKongBrowserContentProvider.TYPE_HISTORY);
        
        // 执行默认退出逻辑
        mActivity.responseExit();
    }
    
}
