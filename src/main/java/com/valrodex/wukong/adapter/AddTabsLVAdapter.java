/*
 * Shows bookmark entries as rows giving each entry's title and URL, and passes a tapped row's
 * title and URL to the hosting AddAppsActivity through selItem. Rows are recycled through a holder
 * kept in the row's tag. Each bind stores the row's position on the title view so the click
 * handler can find the entry.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrodex.wukong.AddAppsActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.model.BookmarkInfo;

import java.util.List;

public class AddTabsLVAdapter  extends BaseAdapter{
	/* 变量声明 */
	Context mContext;// 上下文
	AddAppsActivity mActivity;
	LayoutInflater mInflater;// 布局填充器
	private List<BookmarkInfo> mInfos;

	/**
	 * 构造方法
	 */
	public AddTabsLVAdapter(Context c, List<BookmarkInfo> infos, int isEditbox) {
		// The context must be an AddAppsActivity; any other context fails this cast with
		// ClassCastException.
		mActivity = (AddAppsActivity)c;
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
		// This is set again on every bind, so a recycled row clicks through to the entry it now
		// shows, not the one it was first built for.
		holder.title.setTag(position);

		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tView = (TextView) v
						.findViewById(R.id.bookmark_item_title);
				// The tag holds an Integer that goes through its string form, so 3 becomes "3" and
				// then 3 again.
				int selIndex = Integer.valueOf(tView.getTag().toString());
				mActivity.selItem(mInfos.get(selIndex).getTitle(),
						mInfos.get(selIndex).getUrl());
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
