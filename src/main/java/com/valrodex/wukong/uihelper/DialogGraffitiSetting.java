/*
 * Controls a pen and eraser settings panel inside the graffiti screen's layout rather than a real
 * dialog. show and dismiss only toggle the visibility of the passed layout and record it in a
 * flag. initComponents binds two seek bars and a colour grid inside that layout. Each change
 * recomputes a width or colour, redraws a circular preview, and pushes the value to
 * GraffitiActivity. setPenSetting chooses whether the pen or the eraser sub-panel is visible.
 */
package com.valrodex.wukong.uihelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.valrodex.wukong.GraffitiActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.adapter.GraffitiPenColorAdapter;

/**
 * @Title 画笔设置框
 * 
 */
public class DialogGraffitiSetting {

	private Context mContext;

	// Seek Bar(涂鸦界面)
	private SeekBar mSeekBarPen;
	private ImageView mPreviewPen;
	private LinearLayout mLayoutPen;
	private GridView mPenGridView;
	// Seek Bar(橡皮擦)
	private SeekBar mSeekBarEraser;
	private ImageView mPreviewEraser;
	private LinearLayout mLayoutEraser;

	private LinearLayout mLayout;

	// 是否显示
	private boolean show = false;

	// 画笔宽度
	private int mWidthEraser = 8;
	private int mWidthPen = 8;

	// 画笔颜色
	int[] mColorsPen = { R.color.graffiti_pencolor_00,
			R.color.graffiti_pencolor_01, R.color.graffiti_pencolor_02,
			R.color.graffiti_pencolor_03, R.color.graffiti_pencolor_04,
			R.color.graffiti_pencolor_05, R.color.graffiti_pencolor_10,
			R.color.graffiti_pencolor_11, R.color.graffiti_pencolor_12,
			R.color.graffiti_pencolor_13, R.color.graffiti_pencolor_14,
			R.color.graffiti_pencolor_15 };
	/**
	 * The default pen colour is the last of the twelve entries.
	 */
	private int mColorPen = mColorsPen[11];

	// 调用者
	private GraffitiActivity mActivity;

	public DialogGraffitiSetting(Context context, LinearLayout layout) {
		mContext = context;
		mLayout = layout;
		if (mActivity == null) {
			// Requires a GraffitiActivity context; any other context throws ClassCastException.
			mActivity = (GraffitiActivity) context;
		}
		initComponents();
	}

	public void initComponents() {
		// The bar maximum is the preview size in pixels minus 8, because widths are progress plus
		// 8. With a 40px preview the bar runs 0..32 and widths run 8..40, so the largest stroke
		// dot fills the preview circle.
		int defaultWidth = (int) mContext.getResources().getDimension(
				R.dimen.width_graffiti_preview)
				- 8;
		// Seekbar(橡皮擦)
		mLayoutEraser = (LinearLayout) mLayout
				.findViewById(R.id.graffiti_erasersetting);
		mPreviewEraser = (ImageView) mLayout
				.findViewById(R.id.graffiti_img_penpreview_eraser);
		mSeekBarEraser = (SeekBar) mLayout
				.findViewById(R.id.graffiti_seekbar_eraser);
		mSeekBarEraser.setMax(defaultWidth);
		setPenWidthPreview(mWidthEraser, R.color.color_black, mPreviewEraser);
		mSeekBarEraser.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mWidthEraser = progress + 8;
				setPenWidthPreview(progress + 8,
						R.color.color_black, mPreviewEraser);
				// The activity learns the width only when the bar moves; the starting value of 8
				// is not sent from here.
				mActivity.setEraserWidth(mWidthEraser);

			}
		});

		// Seekbar(画笔)
		mLayoutPen = (LinearLayout) mLayout.findViewById(R.id.graffiti_pensetting);
		mPreviewPen = (ImageView) mLayout.findViewById(R.id.graffiti_img_penpreview);
		mSeekBarPen = (SeekBar) mLayout.findViewById(R.id.graffiti_seekbar);
		mSeekBarPen.setMax(defaultWidth);
		setPenWidthPreview(mWidthPen, mColorPen, mPreviewPen);
		mSeekBarPen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mWidthPen = progress + 8;
				setPenWidthPreview(progress + 8, mColorPen,
						mPreviewPen);
				mActivity.setPenWidth(mWidthPen);

			}
		});
		// 颜色选择Grid
		mPenGridView = (GridView) mLayout.findViewById(R.id.graffiti_pen_gridview);
		GraffitiPenColorAdapter adapter = new GraffitiPenColorAdapter(mContext,
				mColorsPen);
		mPenGridView.setAdapter(adapter);
		mPenGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mColorsPen directly, so the grid must show exactly this array
				// in order, as the adapter built from it does.
				mColorPen = mColorsPen[position];
				setPenWidthPreview(mWidthPen, mColorPen, mPreviewPen);
				mActivity.setPenColor(mColorPen);
			}
		});
	}

	private void setPenWidthPreview(int progress, int color, ImageView img) {
		int defaultWidth = (int) mContext.getResources().getDimension(
				R.dimen.width_graffiti_preview);
		// bitmapBg is used only for its size; all drawing goes into preview.
		Bitmap bitmapBg = Bitmap.createBitmap(defaultWidth, defaultWidth,
				Bitmap.Config.ARGB_8888);
		Bitmap preview = Bitmap.createBitmap(bitmapBg.getWidth(),
				bitmapBg.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(preview);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		// 画背景
		paint.setColor(mContext.getResources().getColor(
				R.color.graffiti_pencolor_itemview_bg));
		// Draws the full-size background disc, then a pen disc whose diameter equals the width.
		// Halving is integer division, so a width of 9 gives radius 4.
		canvas.drawCircle(defaultWidth / 2, defaultWidth / 2, defaultWidth / 2,
				paint);
		// 画笔
		paint.setColor(mContext.getResources().getColor(color));
		canvas.drawCircle(defaultWidth / 2, defaultWidth / 2, progress / 2,
				paint);
		img.setImageBitmap(preview);
	}

	/**
	 * true shows the pen panel and hides the eraser panel; false does the reverse, so exactly one
	 * of the two is visible.
	 */
	public void setPenSetting(boolean set) {
		mLayoutPen.setVisibility(set ? View.VISIBLE : View.GONE);
		mLayoutEraser.setVisibility(set ? View.GONE : View.VISIBLE);
	}

	// 显示设置宽菜单
	public void show() {
		mLayout.setVisibility(View.VISIBLE);
		show = true;
	}

	// 隐藏设置宽菜单
	public void dismiss() {
		mLayout.setVisibility(View.GONE);
		show = false;
	}

	// 获取画笔宽度
	public int getPenWidth() {
		return mWidthPen;
	}

	// 获取画笔颜色
	public int getPenColor() {
		return mColorPen;
	}

	public boolean isShow() {
		return show;
	}

}
