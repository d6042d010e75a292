/*
 * ScrollView that records where a gesture starts and declines to intercept moves that are more
 * horizontal than vertical.
 */
package com.valrodex.wukong.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that leaves mostly horizontal drags to its parent, so the home pager still pages.
 */
public class CustomScrollView extends ScrollView {
    private float mDownX, mDownY;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: a move 30 px right and 10 px down returns false, so the child keeps the
                // event and the parent pager may claim it. Equal distances go to ScrollView's
                // usual test.
                if (Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
                    return false;
                }
                break;
        }
        // DOWN must also reach super so that ScrollView sets up its own drag tracking.
        return super.onInterceptTouchEvent(ev);
    }
}
