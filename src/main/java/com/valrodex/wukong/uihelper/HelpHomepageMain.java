/*
 * Builds the home page content: a news block, a grid of recommended sites, and a stack of
 * collapsible category sections. The last section lists often-visited sites read from
 * OftenVisitProvider. The constructor runs buildComponent before showBannerAd, because the ad code
 * uses mAdLayout, which buildComponent looks up. Tapping a category bar opens its grid, closes the
 * previously open one, and scrolls the scroll view to that section's Y stored in pointYs.
 * resetAnchor recomputes those Ys when the orientation changes, the ad loads or fails, or the
 * categories reload.
 */
package com.valrodex.wukong.uihelper;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.adapter.MainWebSiteGridViewAdapter;
import com.valrodex.wukong.adapter.RecommendGvAdapter;
import com.valrodex.wukong.components.CustomGridView;
import com.valrodex.wukong.components.CustomScrollView;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.model.CommonInfo;
import com.valrodex.wukong.provider.OftenVisitProvider;
import com.valrodex.wukong.utils.DebugLog;
import com.valrodex.wukong.utils.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class HelpHomepageMain {
	final String TAG = "HelpHomepageMain";

	/* 容器 */
	public View mView;
	private MainActivity mActivity;
	private LayoutInflater mInflater;
	private CustomGridView mRecommendGridView;// 推荐
	private LinearLayout mLayoutBottom;// 分类
	private boolean mIslandscape;

	/** — 根据数据库建立内容区 — */
	private RecommendGvAdapter mAdapter;
	private MainWebSiteGridViewAdapter oftenAdapter;
	private List<View> mClassLayouts = new ArrayList<View>();// 整个分类模块
	private List<View> mClassGridViews = new ArrayList<View>();// 分类网格
	private int mClassCurrent = 0;// 展开对象
	private boolean mIsExtend = false;// 是否展开状态
	public List<LinearLayout> mClassBars = new ArrayList<LinearLayout>();// 分类头
	private List<View> mClassBarLines = new ArrayList<View>();
	private List<TextView> mClassTitles = new ArrayList<TextView>();
	private List<TextView> mClassDeses = new ArrayList<TextView>();
	private List<ImageView> mClassArrower = new ArrayList<ImageView>();

	/** 资讯 */
	private HomepageMainNews mModuleNews;
	private float mNewsLayoutHeight;
	private LinearLayout mNewsLayout;

	private ImageLoader mImageLoader;

	/* 历史记录 */
	private List<BookmarkInfo> oftenInfos = new ArrayList<BookmarkInfo>();
	/**
	 * Column count of the history grid; the history list is also padded to a multiple of this
	 * count.
	 */
	private final int oftenColNum = 2;

	/*根据界面方向切换的*/
	private RelativeLayout mAdLayout;

	/** 锚点坐标 */
	private int[] pointYs;
	private CustomScrollView mMaoDianScrollView;

	public HelpHomepageMain(MainActivity activity, View view,
			CustomScrollView scrollview, boolean isLandscape) {
		mActivity = activity;
		mView = view;
		mIslandscape = isLandscape;
		mMaoDianScrollView = scrollview;
		mInflater = LayoutInflater.from(mActivity);
		mImageLoader = new ImageLoader(mActivity, R.drawable.default_guanggao);
		buildComponent();
		showBannerAd();
	}

	/**
	 * Adds a banner that fills mAdLayout. Its callbacks show or hide the layout and then call
	 * resetByOrientation, because resetAnchor adds the ad height only while mAdLayout.isShown().
	 */
	private void showBannerAd() {

		AdView adView = new AdView(mActivity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(mActivity.getString(R.string.admob_banner));
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mAdLayout.addView(adView, rllp);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		adView.setAdListener(new AdListener() {

			@Override
			public void onAdFailedToLoad(int errorCode) {// 广告展示失败后响应
				super.onAdFailedToLoad(errorCode);

				mAdLayout.setVisibility(View.GONE);
				resetByOrientation(mIslandscape);
				DebugLog.e(TAG, "onAdFailedToLoad：" + errorCode);
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();

				DebugLog.e(TAG, "onAdClosed");
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();

				DebugLog.e(TAG, "onAdLeftApplication");
			}

			@Override
			public void onAdLoaded() {// 广告载入成功后回调
				super.onAdLoaded();

				DebugLog.e(TAG, "onAdLoaded");
				mAdLayout.setVisibility(View.VISIBLE);
				resetByOrientation(mIslandscape);
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();

				DebugLog.e(TAG, "onAdOpened");

			}
		});
	}

	// ---------------------------------------------------------------
	/** — 根据数据库建立内容区 — */
	// ---------------------------------------------------------------

	private void buildComponent() {

		// The news height comes from the larger window side, so it is the same in both
		// orientations. For example, 1920x1080 with a 200 margin gives 1720.
		float marginY = mActivity.getResources().getDimension(
				R.dimen.newslayout_margin_y);
		mNewsLayoutHeight = Math.max(mActivity.windowH, mActivity.windowW)
				- marginY;

		mAdLayout = (RelativeLayout) mView
				.findViewById(R.id.homepage_main_adbanner_layout);
		// 挂上资讯模块
		mNewsLayout = (LinearLayout) mView
				.findViewById(R.id.homepage_main_newsLayout);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) mNewsLayoutHeight);
		mNewsLayout.setLayoutParams(lp);
		mModuleNews = new HomepageMainNews(mActivity, mNewsLayout,
				mNewsLayoutHeight, mImageLoader);

		// Recommendations load first because resetAnchor, called at the end of reloadClassSites,
		// sizes the anchors from the recommendation count.
		reloadRecommend();
		reloadClassSites();

	}

	/**
	 * 重新加载推荐
	 */
	public void reloadRecommend() {
		mRecommendGridView = (CustomGridView) mView
				.findViewById(R.id.homepage_main_recommend_gridview);
		List<BookmarkInfo> topInfos = Controller.getInstance()
				.getHomepageRecommend();
		// Starts at three columns; resetByOrientation switches to four in landscape.
		mRecommendGridView.setNumColumns(3);
		mAdapter = new RecommendGvAdapter(mActivity, topInfos);
		mRecommendGridView.setAdapter(mAdapter);
	}

	/**
	 * 重新加载分类
	 */
	@SuppressLint("InflateParams")
	public void reloadClassSites() {

		mLayoutBottom = (LinearLayout) mView
				.findViewById(R.id.homepage_main_classsite_gridview);

		// The headers and the per-category bookmark lists are matched by index. The bookmark list
		// is read only for indices below len - 1, because the last header is used for history.
		List<CommonInfo> classInfos = Controller.getInstance()
				.getHomepageClassSiteP();
		List<List<BookmarkInfo>> lists = Controller.getInstance()
				.getHomepageClassSiteD();
		// 清空
		mLayoutBottom.removeAllViews();
		// All the parallel lists are cleared together so that each index stays aligned with the
		// tag set on its bar.
		mClassBars.clear();
		mClassTitles.clear();
		mClassDeses.clear();
		mClassArrower.clear();
		mClassGridViews.clear();
		mClassLayouts.clear();
		mClassBarLines.clear();

		int len = classInfos.size();
		for (int i = 0; i < len; i++) {
			// subItem
			View view = mInflater.inflate(
					R.layout.mainpage_layout_0_childgv, null);
			mImageLoader.DisplayImage(classInfos.get(i).getIconlink(),
					(ImageView) view
							.findViewById(R.id.pageleft_bottomitem_toplogo));
			TextView title = (TextView) view
					.findViewById(R.id.pageleft_bottomitem_toptitle);
			TextView des = (TextView) view
					.findViewById(R.id.pageleft_bottomitem_topdes);
			ImageView arrower = (ImageView) view
					.findViewById(R.id.pageleft_bottomitem_toparrower);
			title.setText(classInfos.get(i).getTitle());
			des.setText(classInfos.get(i).getSubtitle());
			mClassTitles.add(title);
			mClassDeses.add(des);
			mClassArrower.add(arrower);
			CustomGridView gridView = (CustomGridView) view
					.findViewById(R.id.pageleft_bottomitem_gridview);
			// The loop bound is re-read after each add, so the list is padded up to the next
			// multiple of 5. For example, 7 entries become 8, 9, then 10, and the loop stops at 10
			// % 5 == 0. A list already at a multiple of 5 gets no padding.
			if (i != len - 1) {
				List<BookmarkInfo> infos = lists.get(i);
				for (int k = 0; k < infos.size() % 5; k++) {
					BookmarkInfo info = new BookmarkInfo();
					info.setTitle("");
					info.setUrl("");
					infos.add(info);
				}
				MainWebSiteGridViewAdapter adapter = new MainWebSiteGridViewAdapter(
						mActivity, infos);
				gridView.setAdapter(adapter);
			} else {// 最后一条为历史记录
				// The history entries are read once, and the provider is closed before the list is
				// used.
				OftenVisitProvider provider = new OftenVisitProvider(mActivity);
				oftenInfos = provider.selectOftenVisits();
				provider.close();
				// Pads an odd count by one blank entry whose bookmark is -1. For example, 5 visits
				// become 6, filling both columns of the last row.
				for (int k = 0; k < oftenInfos.size() % oftenColNum; k++) {
					BookmarkInfo info = new BookmarkInfo();
					info.setTitle("");
					info.setUrl("");
					info.setBookmark(-1);
					oftenInfos.add(info);
				}
				oftenAdapter = new MainWebSiteGridViewAdapter(mActivity,
						oftenInfos);
				// Only the history grid is given a column count here; the category grids keep the
				// count set by their layout.
				gridView.setNumColumns(oftenColNum);
				gridView.setAdapter(oftenAdapter);
			}

			mClassGridViews.add(gridView);
			// subItem
			mLayoutBottom.addView(view);
			mClassLayouts.add(view);

			// 分割线
			View divider = view.findViewById(R.id.pageleft_bottomitem_line);
			mClassBarLines.add(divider);
			// The last section's divider is hidden, so no line shows below the final block.
			if (i == len - 1) {
				divider.setVisibility(View.GONE);
			}
			// bar头
			LinearLayout extendbar = (LinearLayout) view
					.findViewById(R.id.pageleft_bottomitem_classbar);
			mClassBars.add(extendbar);
			// The bar's index is stored as its tag and parsed back in onClick to pick the matching
			// grid, divider and arrow.
			extendbar.setTag(i);
			extendbar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					int selIndex = Integer.valueOf(v.getTag().toString());
					View curGV = mClassGridViews.get(selIndex);
					View curLine = mClassBarLines.get(selIndex);
					ImageView curArrow = mClassArrower.get(selIndex);

					// There are three cases. When nothing is open, the tapped section opens. When
					// the tapped section is already open, it closes. When another section is open,
					// that one closes and the tapped one opens, and mIsExtend stays true.
					if (!mIsExtend) {
						mIsExtend = true;
						curGV.setVisibility(View.VISIBLE);
						curLine.setVisibility(View.GONE);
						curArrow.setImageResource(R.drawable.arrower_gray_top);
					} else {
						if (selIndex == mClassCurrent) {
							mIsExtend = false;
							curGV.setVisibility(View.GONE);
							curLine.setVisibility(View.VISIBLE);
							curArrow.setImageResource(R.drawable.arrower_gray_right);
						} else {
							View oldGV = mClassGridViews.get(mClassCurrent);
							View oldLine = mClassBarLines.get(mClassCurrent);
							ImageView oldarrower = mClassArrower
									.get(mClassCurrent);

							oldGV.setVisibility(View.GONE);
							oldLine.setVisibility(View.VISIBLE);
							oldarrower
									.setImageResource(R.drawable.arrower_gray_right);

							curGV.setVisibility(View.VISIBLE);
							curLine.setVisibility(View.GONE);
							curArrow.setImageResource(R.drawable.arrower_gray_top);
						}
					}

					// mClassCurrent is updated even when the section collapses, but the scroll
					// happens only while a section is open.
					mClassCurrent = selIndex;
					if (mIsExtend)
						expendAndDo(mClassCurrent);
				}
			});

		}
		pointYs = new int[mClassBars.size()];
		resetAnchor();

	}

	public void notificationModeNight(boolean night) {
	}

	/**
	 * 根据方向重新绘制
	 * 
	 * @param land
	 */
	public void resetByOrientation(boolean land) {
		// Saves the orientation, sets the recommend grid's columns and recomputes the anchors,
		// since the row heights differ by orientation.
		mIslandscape = land;

		mRecommendGridView.setNumColumns(land ? 4 : 3);

		resetAnchor();
	}

	/* 重新设置锚点位置 */
	public void resetAnchor() {
		List<List<BookmarkInfo>> lists = Controller.getInstance()
				.getHomepageClassSiteD();
		// 锚点处理

		int newsHeight = (int) (mNewsLayoutHeight + mActivity.getResources()
				.getDimension(R.dimen.anchor_cell_spaceY));
		int top;
		// The extra portrait top offset depends on the Controller's landscape flag, while the row
		// height below uses mIslandscape.
		if (Controller.getInstance().isLandscape()) {// 横屏
			top = newsHeight;
		} else {// 竖屏
			top = newsHeight
					+ (int) mActivity.getResources().getDimension(
							R.dimen.anchor_p_top);
		}

		int friendH = (int) mActivity.getResources().getDimension(
				R.dimen.anchor_p_friend_item);
		int friendLandH = (int) mActivity.getResources().getDimension(
				R.dimen.anchor_p_friend_item_landscape);
		int websiteH = (int) mActivity.getResources().getDimension(
				R.dimen.anchor_p_website_item);

		// The banner height counts only while the ad layout is shown, which the ad callbacks
		// control.
		if (mAdLayout.isShown()) {
			int adViewH = (int) mActivity.getResources().getDimension(
					R.dimen.anchor_baiduAd);
			top += adViewH;
		}

		// 推荐网站
		top += (int) (Controller.getInstance().getHomepageRecommend().size() / 3.0 + 0.5)
				* (mIslandscape ? friendLandH : friendH);
		int len = mClassBars.size();
		// The first bar sits at top. Bar i adds i bar heights plus lists.get(i - 1).size() / 5,
		// which is integer division. For example, with i = 2 and 10 entries in the previous list,
		// the Y is top + 2 * websiteH + 2.
		for (int i = 0; i < len; i++) {
			if (i == 0)
				pointYs[i] = top;
			else if (i > 0)
				pointYs[i] = top + websiteH * i
						+ (int) Math.ceil(lists.get(i - 1).size() / 5);
		}

	}

	private void expendAndDo(int i) {
		// The scroll is posted to the current thread's looper, so it runs after the click handler
		// returns. It scrolls to the anchor of mClassCurrent.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mMaoDianScrollView.smoothScrollTo(0, pointYs[mClassCurrent]);
			}
		}, 0);
	}

	/**
	 * Deletes the record by its id, cast to int, then rebuilds the history list.
	 */
	public void removeOftenRecord(BookmarkInfo info) {
		OftenVisitProvider provider = new OftenVisitProvider(mActivity);
		provider.removeRecord((int) info.getId());
		provider.close();
		reloadOftenRecordList();

	}

	/**
	 * Refills the same oftenInfos list object, so the adapter already holding it shows the new
	 * rows when notified. If no history adapter exists yet, a new one is created over the list.
	 */
	public void reloadOftenRecordList() {

		OftenVisitProvider provider = new OftenVisitProvider(mActivity);
		List<BookmarkInfo> infos = provider.selectOftenVisits();
		provider.close();
		if (oftenInfos == null)
			oftenInfos = new ArrayList<BookmarkInfo>();
		oftenInfos.clear();
		oftenInfos.addAll(infos);
		// Gives the same even-count padding as at build time: an odd count gets one blank entry
		// with bookmark -1.
		for (int k = 0; k < oftenInfos.size() % oftenColNum; k++) {
			BookmarkInfo info = new BookmarkInfo();
			info.setTitle("");
			info.setUrl("");
			info.setBookmark(-1);
			oftenInfos.add(info);
		}
		if (oftenAdapter == null)
			oftenAdapter = new MainWebSiteGridViewAdapter(mActivity, oftenInfos);
		else
			oftenAdapter.notifyDataSetChanged();

	}

	// ---------------------------------------------------------------
	/** — 全局方法 — */
	// ---------------------------------------------------------------

	public void setVisibility(boolean visibility) {
		// Hiding uses GONE, so the hidden panel takes no layout space.
		mView.setVisibility(visibility ? View.VISIBLE : View.GONE);

	}

}
