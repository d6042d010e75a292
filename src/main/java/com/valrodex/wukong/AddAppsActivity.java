/*
 * Lets the user add a home-tab entry by typing a title and link, or through selItem, which fills
 * both fields from a picked item. Two ViewPager pages, bookmark and history, are built with the
 * shared BookmarksDao. Two cursor images under the tabs follow the paging: mBtSlider uses offsets
 * from windowW and mBtSliderH from windowH. onConfigurationChanged shows whichever one matches the
 * current orientation. Submitting adds a scheme to the link, validates title and URL, and rejects
 * URLs already stored. Anything left is inserted as a TYPE_HOMETAB record before the screen
 * closes.
 */
package com.valrodex.wukong;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.valrodex.wukong.adapter.AddTabsPagerAdapter;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;
import com.valrodex.wukong.utils.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加导航
 * 
 * 
 */
@SuppressLint("InflateParams")
public class AddAppsActivity extends BaseActivity {

	private final String TAG = "AddAppsActivity";

	private ImageView mIvSkin;
	private EditText mEdtTitle, mEdtLink;
	private RadioButton mRbtBookmark, mRbtHistory;

	private Button mBtnCancel, mBtnSubmit;

	private ViewPager mViewPager;
	private View mViewBookmark, mViewHistory;

	/**
	 * mBtSlider is laid out for the orientation at creation, mBtSliderH for the other one.
	 */
	private ImageView mBtSlider, mBtSliderH;// 切换焦点的btn
	private int mBtSliderWidth;// 背景图片宽度
	/**
	 * Left margin of the cursor inside one half-width tab: (windowW / 2 - cursor width) / 2;
	 * mSliderOffsetH is the same with windowH.
	 */
	private int mSliderOffset;// 偏移量
	private int mSliderOffsetH;// 偏移量

	/**
	 * Orientation at creation; onConfigurationChanged compares against it to pick a cursor.
	 */
	private int orientation;

	private BookmarksDao mBookmarksDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_addapps);

		// The same DAO instance goes to the pager adapter and is used by submitMethod.
		mBookmarksDao = new BookmarksDao(this);

		/*
		 * 用于横竖屏切换时的滑动条适配
		 */
		orientation = getResources().getConfiguration().orientation;

		buildComponents();
	}

	@SuppressWarnings("deprecation")
	private void buildComponents() {

		mIvSkin = (ImageView) findViewById(R.id.mWallPaper);

		mEdtTitle = (EditText) findViewById(R.id.addtabs_edt_title);
		mEdtLink = (EditText) findViewById(R.id.addtabs_edt_link);
		mRbtBookmark = (RadioButton) findViewById(R.id.addtabs_rbt_bookmark);
		mRbtHistory = (RadioButton) findViewById(R.id.addtabs_rbt_history);
		mBtnSubmit = (Button) findViewById(R.id.addtabs_bt_submit);
		mBtnCancel = (Button) findViewById(R.id.addtabs_bt_cancel);

		mRbtBookmark.setOnClickListener(clickEvent);
		mRbtHistory.setOnClickListener(clickEvent);
		mBtnSubmit.setOnClickListener(clickEvent);
		mBtnCancel.setOnClickListener(clickEvent);

		mViewPager = (ViewPager) findViewById(R.id.addtabs_viewpager);
		// Both pages inflate the same layout; list order gives bookmark index 0 and history index
		// 1, matching the radio buttons.
		mViewBookmark = getLayoutInflater().inflate(
				R.layout.layout_addapps_pagechild, null);
		mViewHistory = getLayoutInflater().inflate(
				R.layout.layout_addapps_pagechild, null);

		List<View> views = new ArrayList<View>();
		views.add(mViewBookmark);
		views.add(mViewHistory);

		AddTabsPagerAdapter mAdapter = new AddTabsPagerAdapter(this, views,
				mBookmarksDao);

		mViewPager.setAdapter(mAdapter);

		mBtSlider = (ImageView) findViewById(R.id.addtabs_img_cursor);
		mBtSliderH = (ImageView) findViewById(R.id.addtabs_img_cursor_other);

		// The drawable is decoded only to read its pixel width; the bitmap itself is not kept.
		mBtSliderWidth = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_set_1).getWidth();

		// Example: windowW 720 and a 200 px cursor give (360 - 200) / 2 = 80 px, centring the
		// cursor in the first half.
		mSliderOffset = (windowW / 2 - mBtSliderWidth) / 2;
		mSliderOffsetH = (windowH / 2 - mBtSliderWidth) / 2;
		mViewPager.addOnPageChangeListener(new pageChangeListener());

		initOtherByTheme();
	}

	private void initOtherByTheme() {
		mIvSkin.setImageBitmap(Controller.getInstance().getDefaultskin());
	}

	/*
	 * Radio点击事件
	 */
	private View.OnClickListener clickEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.addtabs_rbt_bookmark:
				// Radio taps only change the page; the cursor then follows through onPageScrolled.
				mViewPager.setCurrentItem(0);
				break;
			case R.id.addtabs_rbt_history:
				mViewPager.setCurrentItem(1);
				break;
			case R.id.addtabs_bt_cancel:
				CommonUtil.hideSystemKeyBoard(AddAppsActivity.this, mEdtTitle);
				finish();
				break;
			case R.id.addtabs_bt_submit:
				submitMethod();
				break;
			}
		}
	};

	/*
	 * ViewPager换页处理
	 */
	private class pageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Fresh matrices on every scroll callback: a base position is set per page index, then
			// the in-between offset is added.
			Matrix matrix = new Matrix();
			Matrix matrixH = new Matrix();

			// 滑动条按照当前items个数计算
			switch (position) {
			// Page i starts at i * width + (2i + 1) * offset, so each tab slot is width + 2 *
			// offset wide.
			case 0:
				matrix.setTranslate(mSliderOffset, 0);
				matrixH.setTranslate(mSliderOffsetH, 0);
				break;
			case 1:
				matrix.setTranslate(mBtSliderWidth + mSliderOffset * 3, 0);
				matrixH.setTranslate(mBtSliderWidth + mSliderOffsetH * 3, 0);
				break;

			case 2:
				matrix.setTranslate(mBtSliderWidth * 2 + mSliderOffset * 5, 0);
				matrixH.setTranslate(mBtSliderWidth * 2 + mSliderOffsetH * 5, 0);
				break;

			}
			// 移动值随着页面滑动为线性
			float translation = (mSliderOffset * 2 + mBtSliderWidth) * positionOffset;

			matrix.postTranslate(translation, 0);
			mBtSlider.setImageMatrix(matrix);
			// Recomputed with the other orientation's offset for mBtSliderH.
			translation = (mSliderOffsetH * 2 + mBtSliderWidth) * positionOffset;

			matrixH.postTranslate(translation, 0);
			mBtSliderH.setImageMatrix(matrixH);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}

	/**
	 * 如果选中数据，在本页填充
	 */
	public void selItem(String title, String link) {
		mEdtTitle.setText(title);
		mEdtLink.setText(link);
	}

	/*
	 * 提交处理
	 */
	private void submitMethod() {
		String title = mEdtTitle.getText().toString();
		String link = mEdtLink.getText().toString();

		if (!link.trim().equals("") && !(link.startsWith("http://") || link.startsWith("https://")))
			link = "http://" + link;

		// Checks run in the order title, link, URL validity; the first failure shows a toast,
		// focuses its field and leaves the screen open.
		if (title.trim().equals("")) {
			CommonUtil.showToast(this, R.string.add_navtabs_none_title, 2000);
			mEdtTitle.requestFocus();
		} else if (link.trim().equals("")) {
			CommonUtil.showToast(this, R.string.add_navtabs_none_link, 2000);
			mEdtLink.requestFocus();
		} else if (!CommonUtil.urlIsValid(link)) {
			CommonUtil.showToast(this, R.string.addbookmark_dialog_bad_website,
					2000);
			mEdtLink.requestFocus();
		} else {
			// 正常添加
			BookmarkInfo info = new BookmarkInfo();
			info.setTitle(title);
			// On a new BookmarkInfo the extra title falls back to the title when empty.
			if (info.getExtratitle() == null || info.getExtratitle().equals("")) {
				info.setExtratitle(title);
			} else {
				info.setExtratitle(info.getExtratitle());
			}
			info.setUrl(link);
			info.setBookmark(WuKongBrowserContentProvider.TYPE_HOMETAB);
			info.setCreate(CommonUtil.getTimestampNow(0L));
			info.setDate(CommonUtil.getTimestampNow(0L));

			// isExistByUrl returns a record id, or -1 when not found; an existing URL only shows
			// the failure toast and nothing is written.
			if (mBookmarksDao.isExistByUrl(info, false) > -1L) {
				CommonUtil.showToast(this, R.string.add_navtabs_wran_fail, 2000);
			} else {
				mBookmarksDao.insertRecord(info, true, WuKongBrowserContentProvider.TYPE_HOMETAB);
				CommonUtil.showToast(this, R.string.add_navtabs_wran_success,
						2000);
			}
			// The keyboard is hidden and the activity closes whether the insert ran or the URL
			// already existed.
			CommonUtil.hideSystemKeyBoard(this, mEdtTitle);
			finish();

		}
	}

	/**
	 * 隐藏输入键盘
	 */
	public void hideKeyboard() {
		CommonUtil.hideSystemKeyBoard(this, mEdtLink);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Visibility is reset on each change: an orientation different from the start shows
		// mBtSliderH, and returning to it shows mBtSlider.
		if (orientation != newConfig.orientation) {
			mBtSlider.setVisibility(View.GONE);
			mBtSliderH.setVisibility(View.VISIBLE);
		} else {
			mBtSlider.setVisibility(View.VISIBLE);
			mBtSliderH.setVisibility(View.GONE);
		}
	}

	/**
	 * 页面统计
	 */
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
