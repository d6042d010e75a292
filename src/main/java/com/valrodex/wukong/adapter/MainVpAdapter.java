/*
 * PagerAdapter that pages through a fixed list of prebuilt views, adding each view to the pager
 * when it is shown and removing it when it is dropped.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over the given home-page views, one page each.
 */
public class MainVpAdapter extends PagerAdapter {

    private List<View> mViewList;

    public MainVpAdapter(Context context, List<View> viewList) {
        this.mViewList = viewList;
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mViewList.get(position));
        // The view itself serves as the page key, so isViewFromObject can compare by identity. A
        // view must not already have a parent when it is added.
        return mViewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
