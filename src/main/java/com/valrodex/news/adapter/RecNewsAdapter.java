/*
 * Turns a list of News into rows showing picture, title, source, time and view count, with a video
 * mark when the item has a video url. It reads the list it was given on every call, so callers
 * change that list and then call notifyDataSetChanged. Read state is asked of the app's database
 * manager on every bind, which is how a title turns grey right after the item is opened.
 */
package com.valrodex.news.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrodex.news.db.IDBManager;
import com.valrodex.news.model.News;
import com.valrodex.wukong.AppContext;
import com.valrodex.wukong.R;
import com.valrodex.wukong.utils.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 新闻列表适配器（详情页的相关新闻与分类新闻列表共用），直接显示传入的列表
 */
public class RecNewsAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<News> mNews;

	public RecNewsAdapter(Context context, List<News> news) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mNews = news;
	}

	@Override
	public int getCount() {
		return mNews.size();
	}

	@Override
	public Object getItem(int position) {
		return mNews.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; stable ids are not claimed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated once and then reused; the holder stored in the row's tag keeps the
		// child views, so findViewById runs only when a row is inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cell_news_rec, parent, false);
			holder = new ViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.cell_news_rec_pic_iv);
			holder.video = (ImageView) convertView.findViewById(R.id.cell_news_rec_video_iv);
			holder.title = (TextView) convertView.findViewById(R.id.cell_news_rec_title_tv);
			holder.source = (TextView) convertView.findViewById(R.id.cell_news_rec_source_tv);
			holder.time = (TextView) convertView.findViewById(R.id.cell_news_rec_time_tv);
			holder.views = (TextView) convertView.findViewById(R.id.cell_news_rec_views_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		News news = mNews.get(position);
		// INVISIBLE rather than GONE keeps the row layout the same whether or not the video mark
		// shows.
		holder.video.setVisibility(StringUtil.isEmpty(news.getVideourl()) ? View.INVISIBLE : View.VISIBLE);
		// 已读的标题显示为浅灰色
		IDBManager dbManager = AppContext.getInstance().getDBManager();
		// With no database manager, every title is treated as unread.
		boolean isRead = dbManager != null && dbManager.findRead(news.getArtid());
		holder.title.setTextColor(Color.parseColor(isRead ? "#8E8E8E" : "#444444"));
		holder.title.setText(news.getTitle());
		holder.source.setText(news.getSource());
		holder.time.setText(news.getPost_time());
		// The view count followed by the news_read string resource, e.g. "1200" then that suffix.
		holder.views.setText(String.format("%s%s", news.getView(), mContext.getString(R.string.news_read)));
		// Every bind hands the reused ImageView to the image loader with this item's image url and
		// the app's shared default options.
		ImageLoader.getInstance().displayImage(news.getImage(), holder.pic, AppContext.getInstance().defaultOptions);
		return convertView;
	}

	class ViewHolder {
		ImageView pic;
		ImageView video;
		TextView title;
		TextView source;
		TextView time;
		TextView views;
	}
}
