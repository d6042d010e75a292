/*
 * Shows the news list for one category, which is passed in as a serialized argument.
 * loadCurrentCategoryNews shows the on-disk cache when the list is empty and then asks the
 * presenter for fresh data; the presenter answers through cache, request or failed. A call made
 * before the view exists is remembered and replayed in onCreateView, and once a network load
 * succeeds, later calls do nothing. mNews is shared with the adapter and is handed on to the
 * detail screen.
 */
package com.valrodex.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrodex.news.adapter.RecNewsAdapter;
import com.valrodex.news.model.Category;
import com.valrodex.news.model.News;
import com.valrodex.news.mvp.INewsListPresenter;
import com.valrodex.news.mvp.INewsListView;
import com.valrodex.news.mvp.NewsListPresenter;
import com.valrodex.news.utils.API;
import com.valrodex.wukong.AppContext;
import com.valrodex.wukong.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个分类的新闻列表：先显示缓存，再请求网络；点击打开新闻详情
 */
public class NewsFragment extends Fragment implements INewsListView, AdapterView.OnItemClickListener {

	private static final String ARG_CATEGORY = "category";

	private ArrayList<News> mNews = new ArrayList<News>();
	private RecNewsAdapter mAdapter;
	private TextView mTvEmpty;
	private INewsListPresenter mINewsListPresenter;
	private boolean mLoaded = false; // 已从网络取得本分类的新闻
	private boolean mLoadPending = false; // 视图建好前被要求加载

	/**
	 * index is not stored; only the category goes into the arguments.
	 */
	public static NewsFragment newInstance(int index, Category category) {
		NewsFragment fragment = new NewsFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_CATEGORY, category);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news, container, false);
		ListView listView = (ListView) view.findViewById(R.id.news_listview);
		mTvEmpty = (TextView) view.findViewById(R.id.news_empty_tv);
		mTvEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the empty view after a failure shows a loading text and tries again.
				mTvEmpty.setText("加载中...");
				loadCurrentCategoryNews();
			}
		});
		listView.setEmptyView(mTvEmpty);
		mAdapter = new RecNewsAdapter(getActivity(), mNews);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		// Replays a load that was requested while the view did not yet exist.
		if (mLoadPending) {
			loadCurrentCategoryNews();
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With these cleared, a later loadCurrentCategoryNews is deferred until the view is
		// rebuilt, and failed no longer touches the old text view.
		mAdapter = null;
		mTvEmpty = null;
	}

	/**
	 * 切换到本分类时调用；已从网络取得数据则不再请求
	 */
	public void loadCurrentCategoryNews() {
		// No adapter means no view yet, so only the request is remembered.
		if (mAdapter == null) {
			mLoadPending = true;
			return;
		}
		mLoadPending = false;
		// Once network data has arrived, switching back to this category does not request again.
		if (mLoaded) {
			return;
		}
		if (mINewsListPresenter == null) {
			mINewsListPresenter = new NewsListPresenter(getActivity(), this);
		}
		Category category = (Category) getArguments().getSerializable(ARG_CATEGORY);
		String api = API.getNewsApi(category.getKey());
		// The cache is read only into an empty list, so it never replaces news already shown.
		if (mNews.isEmpty()) {
			mINewsListPresenter.readCache(api);
		}
		mINewsListPresenter.requestApi(api);
	}

	@Override
	public void cache(@NonNull List<News> models) {
		showNews(models);
	}

	@Override
	public void request(@NonNull List<News> models) {
		// An empty network answer counts as a failure and leaves mLoaded false, so the next call
		// requests again.
		if (models.isEmpty()) {
			failed(null);
			return;
		}
		mLoaded = true;
		showNews(models);
	}

	private void showNews(List<News> models) {
		// The adapter holds this same list, so it is refilled in place rather than replaced.
		mNews.clear();
		mNews.addAll(models);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void failed(String err) {
		if (mTvEmpty != null) {
			mTvEmpty.setText("加载失败，点击重试");
		}
	}

	@Override
	public void complete() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		News news = mNews.get(position);
		// 置为已读，标题随即变灰
		AppContext.getInstance().getDBManager().addRead(news.getArtid(), news.getLink());
		mAdapter.notifyDataSetChanged();
		Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
		intent.putExtra("model", news);
		// The detail screen receives the whole current list as well as the tapped item.
		intent.putParcelableArrayListExtra("array", mNews);
		startActivity(intent);
	}
}
