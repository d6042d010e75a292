/*
 * Feeds a Gallery with one tile per open tab, showing its thumbnail and title. A close icon
 * appears only when more than one tab exists. Tapping it asks TabsManagerActivity to remove the
 * tab at that position. The titles and bitmaps are parallel lists: the count comes from the
 * bitmaps, so titles must be at least as long.
 */
package com.valrodex.model.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrodex.wukong.R;
import com.valrodex.wukong.activity.TabsManagerActivity;

import java.util.List;

/** Gallery View画廊适配器 */
public class TabsManagerGalleryAdapter extends BaseAdapter implements
		AdapterView.OnItemSelectedListener {

	private TabsManagerActivity mActivity;
	// 数据源
	private List<Bitmap> mBitmaps;
	private List<String> mTitles;
	private LayoutInflater mInflater;
	private int width, height;

	// 构造方法
	public TabsManagerGalleryAdapter(Context context, List<String> titles,
			List<Bitmap> bitmaps) {
		// The field is still null while the constructor runs, so the cast always happens, and the
		// context must be a TabsManagerActivity.
		if (mActivity == null) {
			mActivity = (TabsManagerActivity) context;
		}
		this.mTitles = titles;
		this.mBitmaps = bitmaps;
		mInflater = LayoutInflater.from(context);
		width = (int) context.getResources().getDimension(
				R.dimen.gallery_item_width);
		// Both sizes are pixel values cut to int and are applied to each new tile as Gallery
		// layout parameters.
		height = (int) context.getResources().getDimension(
				R.dimen.gallery_item_height);
	}

	@Override
	public int getCount() {
		return mBitmaps.size();
	}

	@Override
	public Object getItem(int position) {
		// The position itself is returned as the item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.tabsmanager_gallery_item, null);
			view.setLayoutParams(new Gallery.LayoutParams(width, height));
			holder.title = (TextView) view
					.findViewById(R.id.tab_scan_title_tv);
			holder.close = (ImageView) view
					.findViewById(R.id.tab_scan_close_iv);
			holder.thumb = (ImageView) view
					.findViewById(R.id.tab_scan_bitmap_iv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.title.setText(mTitles.get(position));
		holder.thumb.setImageBitmap(mBitmaps.get(position));
		if (getCount() > 1) {
			holder.close.setVisibility(View.VISIBLE);
			holder.close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position is the one captured when the tile was bound.
					mActivity.removeTab(position);
				}
			});
		} else {
			holder.close.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	public float getScale(boolean focused, int offset) {
		// The scale halves with each step of distance from the centre: offset 0 gives 1, ±1 gives
		// 0.5 and ±3 gives 0.125. The focused flag is ignored.
		return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
	}

	class ViewHolder {
		ImageView close;
		TextView title;
		ImageView thumb;
	}

}
