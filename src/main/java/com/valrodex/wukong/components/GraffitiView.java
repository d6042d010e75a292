/*
 * Finger-painting overlay that draws pen and eraser strokes over a background bitmap taken from
 * the controller. Two offscreen layers are kept: a target layer holding committed strokes and a
 * surface layer for the stroke in progress. Touch events build a smoothed Path and commit it on
 * finger-up, recording it with its paint in a static list. undo drops the last record and replays
 * the rest onto fresh bitmaps. setGraffitiArea must run before the first draw or touch, since both
 * layers are created there.
 */
package com.valrodex.wukong.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GraffitiView extends View {
    /**
     * Kept so redrawOnBitmap can recreate both layers at the size given to setGraffitiArea.
     */
    int mWidth;
    int mHeight;

    //默认最小画笔大小
    private int mEraserWidth = 8;
    private int mPainWidth = 8;

    //当前画笔颜色
    private int mPainColor = getResources().getColor(R.color.graffiti_pencolor_15);

    private Paint mPaint;//画笔

    private Path mPath;//路径

    private boolean mIsEraser = false;

    //临时点坐标
    private float mX, mY;

    // 目标图层
    private Bitmap mFlootBitmap;
    private Canvas mFlootCanvas;
    // 当前绘图图层
    private Bitmap mSurfaceBitmap;
    private Canvas mSurfaceCanvas;

    // 每次点击时的坐标
    private Point mEventPoint = new Point();

    private class DrawPath {
        public Path path;// 路径
        public Paint paint;// 画笔
    }

    private DrawPath mDrawPath;
    /**
     * Static, so all instances share one history, and each construction replaces the list. Undo
     * therefore covers only strokes made after the most recent construction.
     */
    private static List<Map<String, DrawPath>> savePaths;

    public GraffitiView(Context context) {
        super(context);
        init(context);
    }

    public GraffitiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GraffitiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        // 路径记录
        mPath = new Path();
        savePaths = new ArrayList();

        resetPaint(false);
    }

    /**
     * Layers are drawn over this background, so pixels the eraser clears let the screenshot show
     * through.
     */
    public void setTakeScreen() {
        Bitmap background = Controller.getInstance().getGraffitiBg();
        Drawable drawable = new BitmapDrawable(background);
        setBackgroundDrawable(drawable);
    }

    /**
     * A new Paint object is built each time instead of changing the old one, so DrawPath records
     * captured earlier keep the width, colour and mode they were drawn with.
     */
    public void resetPaint(boolean isEraser) {
        mPath = new Path();

        // 创建画笔
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // 画笔风格为空心
        mPaint.setStyle(Paint.Style.STROKE);
        // 图笔转弯处风格
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // 画笔笔画转弯处的形状
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        if (isEraser) {
            // 橡皮擦 : 颜色透明
            mPaint.setColor(Color.BLUE);
            mPaint.setAlpha(0);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            mPaint.setDither(true);

            mPaint.setStrokeWidth(mEraserWidth);
            // CLEAR replaces the SRC_IN mode set above and makes covered pixels fully transparent,
            // whatever the colour or alpha.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            // 画笔 : 前景
            mPaint.setAlpha(1);
            mPaint.setStrokeWidth(mPainWidth);
            mPaint.setColor(mPainColor);
        }
    }

    /**
     * Each layer at 1080×1920 ARGB_8888 takes about 8 MB, four bytes per pixel, and there are two.
     */
    public void setGraffitiArea(int width, int height) {
        mWidth = width;
        mHeight = height;

        // 设置目标图层
        mFlootBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mFlootCanvas = new Canvas(mFlootBitmap);

        // 设置当前绘图图层
        mSurfaceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mSurfaceCanvas = new Canvas(mSurfaceBitmap);
        mSurfaceCanvas.drawColor(0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 直接绘制目标图层
        canvas.drawBitmap(mFlootBitmap, 0, 0, null);

        // An eraser stroke is drawn straight onto the target layer, where CLEAR removes committed
        // pixels as the finger moves.
        if (mIsEraser) {
            if (mPath != null) {
                mFlootCanvas.drawPath(mPath, mPaint);
                canvas.drawBitmap(mFlootBitmap, 0, 0, null);
            }
        } else {
            // A pen stroke is drawn onto the surface layer, and the path is also drawn directly on
            // the screen canvas; the surface is wiped on every move, so only the current path
            // stays on it.
            if (mPath != null) {
                mSurfaceCanvas.drawPath(mPath, mPaint);
                canvas.drawBitmap(mSurfaceBitmap, 0, 0, null);
                canvas.drawPath(mPath, mPaint);
            }
        }
    }

    private void onTouchDown(Point point) {
        mPath.moveTo(point.x, point.y);

        mX = point.x;
        mY = point.y;
    }

    /**
     * Each move adds a quadratic curve using the previous point as control and the midpoint as
     * end, which smooths the line. From (0,0) to (10,4) it adds quadTo(0,0,5,2).
     */
    private void onTouchMove(Point point) {
        float dx = Math.abs(point.x - mX);
        float dy = Math.abs(point.y - mY);

        if (dx > 0 || dy > 0) {
            mPath.quadTo(mX, mY, (point.x + mX) / 2, (point.y + mY) / 2);

            mX = point.x;
            mY = point.y;
        } else if (dx == 0 || dy == 0) {
            // 加1避免在画点时drawPoint()不显示
            mPath.quadTo(mX, mY, (point.x + 1 + mX) / 2, (point.y + 1 + mY) / 2);

            mX = point.x + 1;
            mY = point.y + 1;
        }
    }

    /**
     * The straight segment closes the gap between the last midpoint and the last touch position.
     */
    private void onTouchUp() {
        mPath.lineTo(mX, mY);

        // 保存路径到目标图层
        Map<String, DrawPath> tempMap = new HashMap();

        if (mIsEraser) {
            // 橡皮擦
            mSurfaceCanvas.drawPath(mPath, mPaint);
            tempMap.put("eraser", mDrawPath);
            Log.e("记录", "type = eraser");
        } else {
            // 画笔
            mFlootCanvas.drawPath(mPath, mPaint);
            tempMap.put("pen", mDrawPath);
            Log.e("记录", "type = pen");
        }

        // Each map holds exactly one entry keyed "eraser" or "pen", which redrawOnBitmap uses to
        // tell the two apart.
        savePaths.add(tempMap);
        // onDraw skips drawing while the path is null, until the next touch-down creates a new
        // path.
        mPath = null;

        // Merges the surface layer into the target layer, so the finished stroke becomes part of
        // the committed image.
        mFlootCanvas.drawBitmap(mSurfaceBitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        //记录坐标
        mEventPoint.set((int) event.getX(), (int) event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // mDrawPath captures the current mPaint, so each stroke records the tool active at
                // touch-down.
                mPath = new Path();
                mDrawPath = new DrawPath();
                mDrawPath.path = mPath;
                mDrawPath.paint = mPaint;

                onTouchDown(mEventPoint);

                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                onTouchMove(mEventPoint);

                // Wiping the surface before each redraw stops earlier partial copies of the
                // growing path from piling up.
                mSurfaceBitmap.eraseColor(0);

                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                onTouchUp();

                invalidate();
                break;
        }
        // Returning true for every event keeps this view receiving the move and up events of the
        // gesture.
        return true;
    }

    /**
     * Undo is permanent: the removed record is discarded, so there is no redo.
     */
    public void undo() {
        if( savePaths != null && savePaths.size() > 0 ) {
            savePaths.remove(savePaths.size() - 1);
            redrawOnBitmap();
            Log.e("剩余","leave："+savePaths.size());
        }
    }

    /**
     * New bitmaps are attached to the existing canvases, and every recorded path is then replayed
     * in order onto the target layer. Eraser paths come after the strokes they should clear, so
     * they clear them again.
     */
    private void redrawOnBitmap() {
        mFlootBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mFlootCanvas.setBitmap(mFlootBitmap);
        mSurfaceBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mSurfaceCanvas.setBitmap(mSurfaceBitmap);

        Iterator<Map<String, DrawPath> > iter = savePaths.iterator();
        while (iter.hasNext()) {
            Map<String, DrawPath> map = iter.next();
            // Because each map has a single key, the first key read decides the stroke type.
            if((map.keySet().iterator().next()).equals("eraser")) {
                // 橡皮擦
                mFlootCanvas.drawPath(map.get("eraser").path, map.get("eraser").paint);
            } else if((map.keySet().iterator().next()).equals("pen")){
                // 画笔
                mFlootCanvas.drawPath(map.get("pen").path, map.get("pen").paint);
            }
        }

        invalidate();// 刷新
    }

    /**
     * A width of zero or less keeps the previous eraser width but still switches to eraser mode.
     */
    public void setEraserWidth(int width) {
        mIsEraser = true;
        if (width > 0) {
            mEraserWidth = width;
        }

        resetPaint(true);

        // 将之前绘制的Bitmap保存到起来
        mFlootCanvas.drawBitmap(mSurfaceBitmap, 0, 0, null);
    }

    /**
     * As with the eraser, a width of zero or less keeps the previous pen width.
     */
    public void setStrokeWidth(int width) {
        mIsEraser = false;
        if (width > 0) {
            mPainWidth = width;
        }

        resetPaint(false);

        // 将之前绘制的Bitmap保存到起来
        mFlootCanvas.drawBitmap(mSurfaceBitmap, 0, 0, null);
    }

    /**
     * Any colour change also leaves eraser mode and returns to the pen.
     */
    public void setColor(int color) {
        mIsEraser = false;
        mPainColor = color;

        resetPaint(false);

        // 将之前绘制的Bitmap保存到起来
        mFlootCanvas.drawBitmap(mSurfaceBitmap, 0, 0, null);
    }
}
