/*
 * ListView that tracks one row from touch-down, decides on move whether the gesture is a
 * horizontal swipe, and drags that row while it is. On release, slideOut animates the row away or
 * back. For a dismissal it calls OnDismissCallback with the row's adapter position, and removing
 * the item is up to the callback. Touches that never become a swipe pass through to normal
 * ListView handling.
 */
package com.valrodex.wukong.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose rows can be swiped sideways out of the list. A row dragged past half its width,
 * or flung sideways, slides out and its position goes to the OnDismissCallback; a shorter drag
 * slides it back.
 */
public class SwipeDismissListView extends ListView {
    private static final long ANIMATION_TIME = 200;

    private int mSlop;
    private int mMinFlingVelocity;
    private float mDownX, mDownY;
    private int mDownPosition = INVALID_POSITION;
    private View mDownView;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private OnDismissCallback mOnDismissCallback;

    public SwipeDismissListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeDismissListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        mSlop = vc.getScaledTouchSlop();
        // The fling threshold is eight times the system minimum, so only a clearly fast sideways
        // flick dismisses a row dragged less than half its width.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 8;
    }

    public void setOnDismissCallback(OnDismissCallback onDismissCallback) {
        mOnDismissCallback = onDismissCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                // The hit row's child index is its adapter position minus the first visible
                // position. A touch on empty space leaves mDownView null, and the rest of that
                // gesture is not handled here.
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                mDownView = mDownPosition == INVALID_POSITION ? null
                        : getChildAt(mDownPosition - getFirstVisiblePosition());
                if (mDownView != null) {
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                if (mDownView == null) {
                    break;
                }
                mVelocityTracker.addMovement(ev);
                float deltaX = ev.getX() - mDownX;
                // A swipe starts once the sideways distance passes the touch slop and exceeds the
                // vertical distance; after that the gesture stays a swipe.
                if (!mSwiping && Math.abs(deltaX) > mSlop
                        && Math.abs(deltaX) > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                    // The parent is told not to intercept, and the ListView gets a CANCEL so it
                    // drops its pressed row and any vertical scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Example: on a 400 px row, a deltaX of 100 gives alpha 0.75, and 400 or more
                    // gives 0.
                    mDownView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mDownView.getWidth()));
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDownView == null) {
                    break;
                }
                if (mSwiping) {
                    float deltaX = ev.getX() - mDownX;
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity();
                    // CANCEL always slides the row back. The half-width test uses int division, so
                    // on a 401 px row the threshold is 200 px. A fling counts only when it moves
                    // the same way as the drag: deltaX -150 with velocity -3000 px/s past the
                    // threshold dismisses left, while +3000 does not.
                    boolean dismiss = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && (Math.abs(deltaX) > mDownView.getWidth() / 2
                            || (Math.abs(velocityX) > mMinFlingVelocity && velocityX * deltaX > 0));
                    slideOut(mDownView, mDownPosition, dismiss, deltaX > 0);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDownView = null;
                if (mSwiping) {
                    mSwiping = false;
                    // Consuming the end of a swipe keeps ListView from treating it as a click on
                    // the row.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void slideOut(final View view, final int position, final boolean dismiss, boolean right) {
        view.animate()
                .translationX(dismiss ? (right ? view.getWidth() : -view.getWidth()) : 0)
                .alpha(dismiss ? 0 : 1)
                .setDuration(ANIMATION_TIME)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The row's animator is reused for later animations, so its listener is
                        // cleared to stop this callback from firing again.
                        view.animate().setListener(null);
                        if (dismiss) {
                            // The row view is recycled for other rows, so it is put back first.
                            view.setTranslationX(0);
                            view.setAlpha(1);
                            if (mOnDismissCallback != null) {
                                mOnDismissCallback.onDismiss(position);
                            }
                        }
                    }
                });
    }

    public interface OnDismissCallback {
        void onDismiss(int dismissPosition);
    }
}
