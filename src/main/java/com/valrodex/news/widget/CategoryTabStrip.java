/*
 * A horizontal strip of category tabs built from a ViewPager's adapter titles. setViewPager must
 * be called after the pager has its adapter; it registers the strip as page listener and makes one
 * TextView per page. onPageScrolled stores the page and fraction so onDraw can slide the underline
 * between neighbouring tabs, and onPageSelected recolours the tabs and scrolls the chosen one
 * toward the middle.
 */
package com.valrodex.news.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 资讯分类标签栏：标题取自 ViewPager 的 getPageTitle，点击切换分类，当前分类高亮并带下划线
 */
public class CategoryTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private static final int COLOR_NORMAL = Color.parseColor("#666666");
	private static final int COLOR_SELECTED = Color.parseColor("#3A8FE0");

	private LinearLayout mTabsContainer;
	private ViewPager mPager;
	private final Paint mIndicatorPaint = new Paint();
	private final float mDensity;

	private int mCurrentPosition = 0;
	private float mCurrentOffset = 0;

	public CategoryTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// fillViewport stretches the tab row to the strip width when the tabs are narrow, and
		// setWillNotDraw(false) lets onDraw run for the underline.
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		setWillNotDraw(false);
		mDensity = context.getResources().getDisplayMetrics().density;
		mIndicatorPaint.setColor(COLOR_SELECTED);
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.addOnPageChangeListener(this);
		// Removes tabs left from an earlier call before building new ones.
		mTabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// 16 dp on each side, e.g. 48 px at density 3.
		int padding = (int) (16 * mDensity);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			// Weight 1 shares spare width evenly when the tabs together are narrower than the
			// strip.
			mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		}
		// Places the underline on the current page before any scroll event arrives.
		mCurrentPosition = pager.getCurrentItem();
		updateTabColors();
	}

	private void updateTabColors() {
		int selected = mPager.getCurrentItem();
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			((TextView) mTabsContainer.getChildAt(i)).setTextColor(i == selected ? COLOR_SELECTED : COLOR_NORMAL);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no tab at this position, no underline is drawn.
		View tab = mTabsContainer.getChildAt(mCurrentPosition);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
		// Interpolates toward the next tab: at offset 0.5, between a tab spanning 0 to 100 and the
		// next spanning 100 to 180, the bar covers 50 to 140.
		if (next != null && mCurrentOffset > 0) {
			left += (next.getLeft() - left) * mCurrentOffset;
			right += (next.getRight() - right) * mCurrentOffset;
		}
		// The bar is 3 dp tall along the bottom edge.
		canvas.drawRect(left, getHeight() - 3 * mDensity, right, getHeight(), mIndicatorPaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPosition = position;
		mCurrentOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		updateTabColors();
		View tab = mTabsContainer.getChildAt(position);
		// 让选中的标签滚到可见区域中间
		smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
