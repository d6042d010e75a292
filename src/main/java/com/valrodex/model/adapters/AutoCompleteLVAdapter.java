/*
 * Binds a list of URL suggestions to list rows that show a title, a URL and an icon picked from
 * each item's type. getView reuses a recycled row through a ViewHolder kept in the view's tag. It
 * then sets every field again, so nothing carries over from the item the row showed before. The
 * list given to the constructor is held by reference, so getCount always follows its current size.
 */
package com.valrodex.model.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrodex.model.item.UrlSuggestionItem;
import com.valrodex.wukong.R;

import java.util.List;

public class AutoCompleteLVAdapter extends BaseAdapter {
	/** 数据源 */
	private List<UrlSuggestionItem> mAutoListData;
	private LayoutInflater mInflater;

	// 构造方法
	public AutoCompleteLVAdapter(Context context,
			List<UrlSuggestionItem> tabsList) {
		this.mAutoListData = tabsList;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mAutoListData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {

		ViewHolder holder;
		// A new row is inflated and its child views are looked up only once; later binds of a
		// recycled row read them back from the tag.
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.autocomplete_listview_item, null);
			holder.title = (TextView) view
					.findViewById(R.id.Autocomplete_Item_Title);
			holder.href = (TextView) view
					.findViewById(R.id.Autocomplete_Item_Url);
			holder.icon = (ImageView) view
					.findViewById(R.id.Autocomplete_Item_Icon);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.title.setText(mAutoListData.get(position).getTitle());
		holder.href.setText(mAutoListData.get(position).getUrl());
		// type == 0 history, type == 1 or -1 bookmarks
		if (mAutoListData.get(position).getType() == 0) {
			holder.icon.setImageResource(R.drawable.quick_add_ic_history);
			holder.href.setVisibility(View.VISIBLE);
		} else if (mAutoListData.get(position).getType() == 1
				|| mAutoListData.get(position).getType() == -1) {
			holder.icon.setImageResource(R.drawable.quick_add_ic_favorite);
			holder.href.setVisibility(View.VISIBLE);
		} else {
			// other types: search, icon chosen by mark
			int mark = mAutoListData.get(position).getMarkIcon();
			// Any mark other than 1, 2 or 3, including 0 or a negative value, keeps the
			// ic_search_0 icon.
			int markicon = R.drawable.ic_search_0;
			if (mark == 1) {
				markicon = R.drawable.ic_search_1;
			} else if (mark == 2) {
				markicon = R.drawable.ic_search_2;
			} else if (mark == 3) {
				markicon = R.drawable.ic_search_3;
			}
			holder.icon.setImageResource(markicon);
			// Search rows hide the URL line, so the two branches above must set it back to visible
			// when a recycled search row is reused for a history or bookmark item.
			holder.href.setVisibility(View.GONE);
		}

		return view;
	}

	class ViewHolder {
		TextView title;
		TextView href;
		ImageView icon;
	}

}
