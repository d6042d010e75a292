/*
 * ViewPager that takes every touch from its children, feeds each event to a GestureDetector and to
 * normal paging, and tells its parent not to intercept. The tap and long-press callbacks are
 * optional and are checked for null on each gesture.
 */
package com.valrodex.wukong.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * ViewPager nested in another pager: it keeps its drags from the parent and reports a tap or a
 * long press on the current page.
 */
public class ChildViewPager extends ViewPager {
    private OnSingleTouchListener mOnSingleTouchListener;
    private OnLongTouchListner mOnLongTouchListener;
    private GestureDetector mGestureDetector;

    public ChildViewPager(Context context) {
        super(context);
        init(context);
    }

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mOnSingleTouchListener != null) {
                    mOnSingleTouchListener.onSingleTouch();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mOnLongTouchListener != null) {
                    mOnLongTouchListener.onLongTouch();
                }
            }
        });
    }

    /**
     * Because this always returns true, child views never receive touches and their own click
     * listeners never fire; callers use the single-touch and long-touch listeners instead.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every gesture reaches onTouchEvent, so taps on the page views are seen here.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Sent on every event so the enclosing pager cannot take over a drag that starts here.
        // This assumes the view is attached to a parent.
        getParent().requestDisallowInterceptTouchEvent(true);
        // The detector sees the event before paging, and its result is ignored, so ViewPager's own
        // handling always decides the return value.
        mGestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    public void setOnSingleTouchListener(OnSingleTouchListener listener) {
        mOnSingleTouchListener = listener;
    }

    public void setOnLongTouchListener(OnLongTouchListner listener) {
        mOnLongTouchListener = listener;
    }

    public interface OnSingleTouchListener {
        void onSingleTouch();
    }

    public interface OnLongTouchListner {
        void onLongTouch();
    }
}
