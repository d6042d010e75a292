/*
 * Sets up the news pager: it registers a DBManager with AppContext, creates one NewsFragment per
 * category, and serves them through a FragmentStatePagerAdapter linked to a CategoryTabStrip.
 * Selecting a page tells that page's fragment to load its category news. The first page's load is
 * triggered by a delayed call, because ViewPager does not report the initial page as selected. The
 * context must be a FragmentActivity because of the cast in initView.
 */
package com.valrodex.wukong.uihelper;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valrodex.news.NewsFragment;
import com.valrodex.news.db.DBManager;
import com.valrodex.news.db.IDBManager;
import com.valrodex.news.model.Category;
import com.valrodex.news.widget.CategoryTabStrip;
import com.valrodex.news.widget.NewsListTransformer;
import com.valrodex.wukong.AppContext;
import com.valrodex.wukong.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装资讯模块
 * 
 */
public class HelpHomepageNews implements ViewPager.OnPageChangeListener {
	/*
	 * 容器
	 */
	public View mView;

	private Context mContext;
	/*
	 * 组件
	 */
	private ViewPager mViewPager;
	private CategoryTabStrip mTabs;
	private PagerAdapter mPagerAdapter;
	/* 数据 */
	private List<NewsFragment> mArrFragment = new ArrayList<NewsFragment>(); // 每个新闻列表
																				// 对应着一个Fragment
	private List<Category> mArrCategory = null;
	private IDBManager idbManager = null;

	/**
	 * The fragments are created before initView, because the pager adapter takes its count and
	 * pages from mArrFragment.
	 */
	public HelpHomepageNews(Context context, View view) {
		mContext = context;
		mView = view;
		idbManager = new DBManager(mContext);
		// 将DBmanager加入到自定义的AppContext里
		AppContext.getInstance().setDBManager(idbManager);
		mArrCategory = Category.getCategoryArray(context);
		int len = mArrCategory.size();
		for (int i = 0; i < len; i++) {
			NewsFragment fragment = NewsFragment.newInstance(i,
					mArrCategory.get(i));
			mArrFragment.add(fragment);
		}
		initView();
	}

	private void initView() {
		mTabs = (CategoryTabStrip) mView.findViewById(R.id.category_strip);
		mViewPager = (ViewPager) mView.findViewById(R.id.view_pager);
		// Page gap in pixels.
		mViewPager.setPageMargin(25); // 首页页面间的间隙
		mViewPager.setPageTransformer(true, new NewsListTransformer());
		mPagerAdapter = new ScreenSlidePagerAdapter(
				((FragmentActivity) mContext).getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.addOnPageChangeListener(this);
		// 延迟触发第一页的选中回调以加载其新闻
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onPageSelected(0);
			}
		}, 350);
		// The strip is linked after the adapter is set, so it can read the page titles.
		mTabs.setViewPager(mViewPager);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Page positions match the category order, so position i always maps to the fragment built
		// for category i.
		NewsFragment fragment = mArrFragment.get(position);
		fragment.loadCurrentCategoryNews();
	}

	/**
	 * 分类列表适配器
	 */
	public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mArrFragment.get(position);
		}

		@Override
		public int getCount() {
			return mArrFragment.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mArrCategory.get(position).getTitle();
		}
	}

}
