/*
 * ViewPager with a lock flag checked in both touch paths, an optional replacement Scroller that
 * scales how long a page change takes, and a helper that wires a row of indicator views to
 * setCurrentItem. The lock blocks only touch: setCurrentItem still pages when called from code,
 * which is why setBottomPoint checks the flag itself.
 */
package com.valrodex.wukong.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager whose swiping can be locked, whose page animation can be slowed and whose dot row
 * pages on a tap.
 */
public class CustomViewPager extends ViewPager {
    private boolean mCanScroll = true;
    private FactorScroller mScroller;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScroll(boolean canScroll) {
        mCanScroll = canScroll;
    }

    public boolean isCanScroll() {
        return mCanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, the pager neither intercepts nor consumes touches, so they go on to other
        // views.
        return mCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mCanScroll && super.onTouchEvent(ev);
    }

    /**
     * Page changes take factor times as long as ViewPager's own animation.
     */
    public void setScrollDurationFactor(double factor) {
        // The scroller is swapped in through reflection on ViewPager's private fields only once;
        // later calls just change mFactor. If either field can't be reached, the method returns
        // and paging keeps its stock timing.
        if (mScroller == null) {
            try {
                Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
                interpolator.setAccessible(true);
                mScroller = new FactorScroller(getContext(), (Interpolator) interpolator.get(null));
                Field scroller = ViewPager.class.getDeclaredField("mScroller");
                scroller.setAccessible(true);
                scroller.set(this, mScroller);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Example: factor 3 turns a 200 ms page change into 600 ms, and 1 keeps the stock
        // duration.
        mScroller.mFactor = factor;
    }

    /**
     * Each child of the dot row selects the page of its index when tapped, unless paging is locked.
     */
    public void setBottomPoint(LinearLayout pointLayout) {
        // Only children present at call time get a listener; child i selects page i.
        for (int i = 0; i < pointLayout.getChildCount(); i++) {
            final int page = i;
            pointLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCanScroll) {
                        setCurrentItem(page, true);
                    }
                }
            });
        }
    }

    private static class FactorScroller extends Scroller {
        private double mFactor = 1;

        FactorScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The cast truncates, so 201 ms at factor 0.5 gives 100 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * mFactor));
        }
    }
}
