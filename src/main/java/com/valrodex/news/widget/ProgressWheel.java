/*
 * A spinning loading arc. Each draw paints a 270-degree arc and, while the view is visible,
 * advances the start angle by 8 degrees and asks for the next frame, so the drawing itself drives
 * the animation.
 */
package com.valrodex.news.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载中的转圈指示
 */
public class ProgressWheel extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private float mStartAngle = 0;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(Color.parseColor("#3A8FE0"));
		mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = mPaint.getStrokeWidth();
		// Insetting by the stroke width keeps the round-capped stroke inside the view bounds.
		mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(mRect, mStartAngle, 270, false, mPaint);
		if (getVisibility() == VISIBLE) {
			// The modulo keeps the angle within 0 to 359; e.g. 356 becomes 4.
			mStartAngle = (mStartAngle + 8) % 360;
			postInvalidateOnAnimation();
		}
	}
}
