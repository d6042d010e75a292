/*
 * Binds a list of bookmark entries to rows built from cell_history, each row showing the entry's
 * title and URL. A row is inflated only when no recycled view is supplied. Its two text views are
 * then cached in a holder set as the row's tag, so later binds only reset the text.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrodex.wukong.R;
import com.valrodex.wukong.model.BookmarkInfo;

import java.util.List;

public class BHBookmarkAdapter extends BaseAdapter {

	/* 变量声明 */
	Context mContext;// 上下文
	LayoutInflater mInflater;// 布局填充器
	private List<BookmarkInfo> mInfos;

	/**
	 * 构造方法
	 */
	public BHBookmarkAdapter(Context c, List<BookmarkInfo> infos, int isEditbox) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		mInfos = infos;
	}

	@Override
	public int getCount() {
		return mInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		viewHolder holder = null;
		if (convertView == null) {
			holder = new viewHolder();
			convertView = mInflater.inflate(R.layout.cell_history, null);
			holder.title = (TextView) convertView.findViewById(R.id.bookmark_item_title);
			holder.link = (TextView) convertView.findViewById(R.id.bookmark_item_link);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		holder.title.setText(mInfos.get(position).getTitle());
		holder.link.setText(mInfos.get(position).getUrl());
		// The row's position is stored on the title view, which lets a handler map the view back
		// to its entry in mInfos.
		holder.title.setTag(position);

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		return convertView;
	}

	/*
	 * 缓存列表项中的控件
	 */
	private class viewHolder {
		private TextView title;
		// 标题
		private TextView link;
		// 链接
	}

}
