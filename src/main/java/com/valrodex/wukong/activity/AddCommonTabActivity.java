/*
 * Form for adding a common tab from a title and a URL, with history and bookmark lists shown below
 * it in a swipeable pager. onCreate first opens a history cursor and a bookmarks cursor and wraps
 * each in a page map. It then wires the views and hands those maps to TabViewPagerAdapter.
 * Submitting validates the fields, inserts the record, passes it to sync and returns RESULT_OK.
 * The top-right button opens cloud sync info or login, depending on the stored uid. Both cursors
 * stay open for the activity's lifetime and are closed in onDestroy.
 */
package com.valrodex.wukong.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrodex.model.adapters.TabViewPagerAdapter;
import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.utils.UrlUtils;
import com.valrodex.wukong.R;
import com.valrodex.wukong.StartPage;
import com.valrodex.wukong.activity.preferences.CloudSyncInfoActivity;
import com.valrodex.wukong.activity.preferences.CloudSyncLoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddCommonTabActivity extends Activity implements View.OnClickListener {
    private EditText mTitle;
    private EditText mUrl;
    private Button mCancel;
    private Button mSyncBtn;
    private Button mSubmit;
    private InputMethodManager imm;
    private ViewPager mViewPager;
    private TabViewPagerAdapter mPagerAdapter;
    private PagerTabStrip mPagerTabStrip;
    /**
     * Each page map carries the keys cursor, title and mark; list order sets page order.
     */
    private List<Map<?, ?>> mList = new ArrayList<Map<?, ?>>();// [0]history;[1]bookmark
    private Cursor mBookmarksCursor;
    private Cursor mHistoryCursor;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_add_layout);
        // initData must run first, because buildComponents passes mList to the adapter.
        initData();
        buildComponents();
    }

    private void initData() {
        // The sort mode comes from BookmarksSortMode and defaults to 0 here.
        mBookmarksCursor = BookmarksProviderWrapper.selectBookmarks(getContentResolver(), PreferenceManager
                .getDefaultSharedPreferences(this).getInt("BookmarksSortMode", 0));
        mHistoryCursor = BookmarksProviderWrapper.selectHistory(getContentResolver());
        Map<Object, Object> historyPage = new HashMap<Object, Object>();
        historyPage.put("cursor", mHistoryCursor);
        historyPage.put("title", getString(R.string.textview_history));
        historyPage.put("mark", "history");
        mList.add(historyPage);
        Map<Object, Object> bookmarksPage = new HashMap<Object, Object>();
        bookmarksPage.put("cursor", mBookmarksCursor);
        bookmarksPage.put("title", getString(R.string.textview_favorite));
        bookmarksPage.put("mark", "bookmark");
        mList.add(bookmarksPage);
    }

    private void buildComponents() {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mTitle = (EditText) findViewById(R.id.quick_add_title);
        mUrl = (EditText) findViewById(R.id.quick_add_href);
        TextView title = (TextView) findViewById(R.id.cloudsync_topbar_title);
        title.setText(getString(R.string.textview_add_commontab));
        mCancel = (Button) findViewById(R.id.cloudsync_topbar_leftbtn);
        mSyncBtn = (Button) findViewById(R.id.cloudsync_topbar_rightbtn);
        mSyncBtn.setText(getString(R.string.CloudSync_Title));
        mSubmit = (Button) findViewById(R.id.quick_add_submit);
        mCancel.setOnClickListener(this);
        mSubmit.setOnClickListener(this);
        mSyncBtn.setOnClickListener(this);

        mViewPager = (ViewPager) findViewById(R.id.quick_add_viewpager);
        mPagerTabStrip = (PagerTabStrip) findViewById(R.id.quick_add_pagertab);
        mPagerAdapter = new TabViewPagerAdapter(this);
        mViewPager.setAdapter(mPagerAdapter);
        mPagerAdapter.setData(mList);
        mPagerTabStrip.setTabIndicatorColor(Color.DKGRAY);
        mPagerTabStrip.setDrawFullUnderline(false);
        mPagerTabStrip.setBackgroundColor(Color.GRAY);
        mPagerTabStrip.setTextColor(Color.WHITE);
        mPagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }

    /**
     * Public so other code can prefill both input fields.
     */
    public void setText(String title, String url) {
        mTitle.setText(title);
        mUrl.setText(url);
    }

    /**
     * These cursors are never passed to startManagingCursor, so this is the only place they are
     * closed.
     */
    @Override
    protected void onDestroy() {
        // 释放Cursor对象
        mHistoryCursor.close();
        mBookmarksCursor.close();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cloudsync_topbar_leftbtn:
                // Hides the keyboard before leaving so it does not linger over the previous
                // screen.
                imm.hideSoftInputFromWindow(mTitle.getWindowToken(), 0);
                finish();
                break;
            case R.id.cloudsync_topbar_rightbtn:
                Intent intent;
                SharedPreferences spf = this.getSharedPreferences(StartPage.WUKONG_COMMON_SPF, 0);
                // A uid of -1, which is both the default and the value StartPage writes on reset,
                // means no sync account; any other value opens the info screen.
                int uid = spf.getInt("uid", -1);
                if (uid != -1) {
                    intent = new Intent(this, CloudSyncInfoActivity.class);
                } else {
                    intent = new Intent(this, CloudSyncLoginActivity.class);
                }
                startActivity(intent);
                break;
            case R.id.quick_add_submit:
                addtabSubmit();
                break;
        }
    }

    /**
     * 提交新建常用标签
     */
    private void addtabSubmit() {
        String title = mTitle.getText().toString();
        // The URL is normalised by UrlUtils.returnUrl before any check; the title is checked
        // trimmed but stored as typed.
        String url = UrlUtils.returnUrl(mUrl.getText().toString());
        // Checks run in order: empty title, empty URL, invalid URL, existing common tab. The first
        // failure shows a 2500 ms toast and keeps the form open.
        if (title.trim().equals("")) {
            mTitle.requestFocus();
            CommonUtil.showToast(this, getString(R.string.toast_addtab_empty_title),
                    2500);
        } else if (url.trim().equals("")) {
            mUrl.requestFocus();
            CommonUtil.showToast(this, getString(R.string.toast_addtab_empty_href),
                    2500);
        } else if (!CommonUtil.urlIsValid(url)) {
            CommonUtil.showToast(this, R.string.toast_url_invalid,
                    2500);
        } else if (BookmarksProviderWrapper.isCommonExist(getContentResolver(), -1, title, url)) {
            CommonUtil.showToast(this, getString(R.string.toast_addtab_exist),
                    2500);
        } else { // 条件都满足，新建常用标签
            // The returned value is handed to syncAddOrUpdate before it is tested; a negative
            // value shows the add message, and anything else shows the modify message.
            long result = BookmarksProviderWrapper.addRecord(this, -1, title, url, 0,
                    -1, null);
            BookmarksProviderWrapper.syncAddOrUpdate(this, result, -1, title, url);
            if (result < 0) {
                CommonUtil.showToast(this, getString(R.string.toast_addtab_add),
                        2500);
            } else {
                CommonUtil.showToast(this, getString(R.string.toast_addtab_modify),
                        2500);
            }
            imm.hideSoftInputFromWindow(mTitle.getWindowToken(), 0);
            // RESULT_OK carries no intent data; only the result code reports the save.
            setResult(RESULT_OK, null);
            finish();
        }
    }

}
