/*
 * Supplies ViewPager pages from a list of maps, each giving a tab title under "title" and a Cursor
 * under "cursor". setData swaps the whole list and tells the pager to rebuild. instantiateItem
 * builds a new page view for a position and destroyItem removes it, so the page view itself is the
 * key object the pager tracks.
 */
package com.valrodex.model.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.valrodex.ui.components.TabViewPagerItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pages of AddCommonTabActivity: one list per map ("cursor", tab "title").
 */
public class TabViewPagerAdapter extends PagerAdapter {
	private Context mContext;
	private List<Map<?, ?>> mPages = new ArrayList<Map<?, ?>>();

	public TabViewPagerAdapter(Context context) {
		mContext = context;
	}

	public void setData(List<Map<?, ?>> pages) {
		// The list is kept by reference and must not be null, since getCount reads its size.
		mPages = pages;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return (String) mPages.get(position).get("title");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TabViewPagerItemView page = new TabViewPagerItemView(mContext);
		page.setData((Cursor) mPages.get(position).get("cursor"), position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This holds because instantiateItem returns the same view it added to the container.
		return view == object;
	}
}
