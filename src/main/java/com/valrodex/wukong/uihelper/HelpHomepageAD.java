/*
 * Drives the home page ad banner: one ImageView per Controller ad in a ChildViewPager, a row of
 * indicator dots, and a timer that advances the page every five seconds. prepareUI rebuilds the
 * images, dots and analytics event ids from the current ad list and wires the touch and
 * page-change listeners. The timer thread only increments mAdvanceCount and posts a message, and
 * the handler turns that count into a page index modulo the image count. Every page change,
 * whether swiped or timed, moves the disabled dot and resets mAdvanceCount to the new page. A
 * single tap logs an analytics event and opens the current ad's URL in MainActivity.
 */
package com.valrodex.wukong.uihelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.components.ChildViewPager;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.CommonInfo;
import com.valrodex.wukong.utils.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HelpHomepageAD {
	private MainActivity		mActivity;
	private ChildViewPager		mViewPager;
	private LinearLayout		mPointsLayout;

	/**
	 * Each prepareUI replaces this with the Controller's list, and index i here matches mImgs[i],
	 * mPoints[i] and mEventId[i].
	 */
	public List<CommonInfo>		mAdInfos		= new ArrayList<CommonInfo>();
	public ImageView			mImgs[];
	private ImageView			mPoints[];
	private int					mCurrentPage	= 0;

	private ImageLoader			mImageLoader;
	
	/**
	 * A daemon timer, created at most once per instance and only once the ad list is non-empty.
	 */
	public Timer					mTimer;
	private int					mAdvanceCount;
	private final static int	CHANGE_VP		= 0;
	
	private static String[] mEventId;
	/**
	 * The format pattern for the analytics map key, where %d is the 1-based ad number.
	 */
	private static final String mEventParam = "广告%d地址";

	@SuppressLint("HandlerLeak")
	private Handler	handler	= new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case CHANGE_VP:
								// With 3 images, a count of 7 gives item 1, so the carousel wraps
								// back toward the start.
								int item = msg.arg1 % mImgs.length;
								mViewPager.setCurrentItem(item, true);
								break;
							default:
								break;
							}
						}
					};

	public HelpHomepageAD(Context context, ChildViewPager viewpager, LinearLayout pointLayout) {
		mActivity = (MainActivity) context;
		mViewPager = viewpager;
		mPointsLayout = pointLayout;
		mPointsLayout.removeAllViews();
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mImageLoader = new ImageLoader(context, R.drawable.default_guanggao);
		mViewPager.setOffscreenPageLimit(8);
		
		prepareUI();
	}

	public void prepareUI() {
		mViewPager.setOffscreenPageLimit(10); 
		mPointsLayout.removeAllViews(); // the dots of an earlier call
		mAdInfos.clear();
		mAdInfos = Controller.getInstance().getMainpageAdInfos();
		mImgs = new ImageView[mAdInfos.size()];
		for (int i = 0, len = mAdInfos.size(); i < len; i++) {
			ImageView img = new ImageView(mActivity);
			img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			img.setAdjustViewBounds(true);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			mImgs[i] = img;
			img.setBackgroundResource(R.drawable.default_guanggao);
			// The default drawable goes in the background, so a placeholder shows until the loader
			// sets the image.
			mImageLoader.DisplayImage(mAdInfos.get(i).getAdIconUrl(), img);
		}
		
		mEventId = new String[mAdInfos.size()];
		mPoints = new ImageView[mAdInfos.size()];
		for (int i = 0, len = mAdInfos.size(); i < len; i++) {
			// 小圆点
			ImageView point = new ImageView(mActivity);
			// Each dot is square, with both sides set to bannerpoint_height.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) mActivity.getResources().getDimension(R.dimen.bannerpoint_height),
					(int) mActivity.getResources().getDimension(R.dimen.bannerpoint_height));
			int padding = (int) mActivity.getResources().getDimension(R.dimen.bannerpoint_padding);
			point.setPadding(padding, padding, padding, padding);
			point.setClickable(true);
			point.setScaleType(ImageView.ScaleType.FIT_CENTER);
			point.setImageResource(R.drawable.banner_point_selector);
			point.setLayoutParams(params);
			mPointsLayout.addView(point);
			mPoints[i] = point;

			// Event ids are 1-based, so the first ad is "ad1".
			mEventId[i] = "ad" + (i+1);
		}
		mCurrentPage = 0;
		if (mAdInfos.size() > 0) {
			// A disabled dot marks the current page, and onPageSelected keeps exactly one dot
			// disabled by swapping states.
			mPoints[mCurrentPage].setEnabled(false);
			mViewPager.setAdapter(new AdPagerAdapter());
			if (mTimer == null) {
				mTimer = new Timer(true);
				// The first advance comes after 5 s, then one every 5 s.
				mTimer.schedule(new AdvanceTask(), 5000L, 5000L);
			}
		}
		
		mViewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
			@Override
			public void onSingleTouch() {
				// Uses mCurrentPage, so a tap acts on the page that the last onPageSelected
				// recorded.
				String url = mAdInfos.get(mCurrentPage).getAdUrl();
				//友盟统计数据
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(String.format(mEventParam, mCurrentPage+1), url);
				MobclickAgent.onEvent(mActivity, mEventId[mCurrentPage], map);

				mActivity.onTurnUrl(url, true);
			}
		});
		
		mViewPager.setOnLongTouchListener(new ChildViewPager.OnLongTouchListner() {
			@Override
			public void onLongTouch() {
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int index) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			public void onPageSelected(int index) {
				// Ignores out-of-range indexes and reselection of the current page, so dot states
				// swap only on a real change.
				if (index < 0 || index > mPoints.length - 1 || mCurrentPage == index) {
					return;
				}
				mPoints[index].setEnabled(false);
				mPoints[mCurrentPage].setEnabled(true);

				mCurrentPage = index;// 改变当前的位置
				// Syncing the count makes the next tick show the page after the current one, so
				// after a swipe to page 2 the timer moves to page 3.
				mAdvanceCount = mCurrentPage;
			}
		});
	}
	
	private class AdvanceTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the timer's own thread, so it only posts a message and leaves the pager
			// change to the handler.
			mAdvanceCount = mAdvanceCount + 1;
			Message msg = Message.obtain();
			msg.what = CHANGE_VP;
			msg.arg1 = mAdvanceCount;
			handler.sendMessage(msg);
		}
	}
	
	private class AdPagerAdapter extends PagerAdapter {
		public AdPagerAdapter() {
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try {
				container.removeView(mImgs[position]);
			} catch (Exception e) {

			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are the prebuilt views from mImgs, returned as their own keys, which is why
			// isViewFromObject compares identity.
			container.addView(mImgs[position], 0);
			return mImgs[position];
		}

		@Override
		public int getCount() {
			return mImgs.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
