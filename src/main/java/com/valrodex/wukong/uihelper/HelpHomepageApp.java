/*
 * Backs the home page app grid, a GridView whose entries are the Controller's preset sites, then
 * the home-tab bookmarks from BookmarksDao, then one trailing entry with an empty title, a local
 * icon and a null URL. The adapter is given mInfos itself, so resetList refills that same list in
 * place and notifies the adapter instead of replacing it. removeItem deletes the bookmark whose id
 * sits at a grid position and then reloads the whole list.
 */
package com.valrodex.wukong.uihelper;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.valrodex.wukong.R;
import com.valrodex.wukong.adapter.AppGridViewAdapter;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;

import java.util.ArrayList;
import java.util.List;

public class HelpHomepageApp {
	private Context				  		mContext;
	public  View 						mView;

	private GridView 			  		mGridView;
	public  AppGridViewAdapter   		mAdapter;
	private List<BookmarkInfo>  		mInfos 		= new ArrayList<BookmarkInfo>();
	
	private BookmarksDao 				mBookmarksDao;

	/**
	 * 初始化app推荐
	 * 
	 * @param context
	 * @param view
	 * @param dao
	 */
	public HelpHomepageApp(Context context, View view, BookmarksDao dao) {
		mContext = context;
		mView = view;
		mBookmarksDao = dao;
		buildComponent();
	}

	private void buildComponent() {
		mGridView = (GridView) mView.findViewById(R.id.mainpage_pageright_gridview);

		// This list object becomes the one the adapter holds, so later refreshes must change its
		// contents rather than reassign it.
		mInfos = getDatas();
		mAdapter = new AppGridViewAdapter(mContext,this, mInfos);
		mGridView.setAdapter(mAdapter);
	}

	//获取默认推荐网址和自定义的书签网址
	public List<BookmarkInfo> getDatas() {
		List<BookmarkInfo> infos = new ArrayList<BookmarkInfo>();
		infos.addAll(Controller.getInstance().getHomepageAppSite());
		List<BookmarkInfo> defInfos = mBookmarksDao.selectRecordListByBookmark(WuKongBrowserContentProvider.TYPE_HOMETAB, false);
		infos.addAll(defInfos);
		// This entry is always added last and has no URL, so the item count is preset sites plus
		// bookmarks plus one.
		BookmarkInfo info = new BookmarkInfo();
		info.setTitle("");
		info.setLocalicon(R.drawable.bt_red_1);
		info.setUrl(null);
		infos.add(info);
		return infos;
	}

	// 界面上的调整(如横屏和竖屏)
	public void resetUI(boolean isLandscape) {
		// Horizontal spacing comes from separate landscape and portrait dimensions, and the notify
		// redraws the items.
		mGridView.setHorizontalSpacing((int) (isLandscape ? mContext.getResources()
				.getDimension(R.dimen.w_rightpage_item_hspacing_land) : mContext.getResources()
				.getDimension(R.dimen.w_rightpage_item_hspacing_port)));
		mAdapter.notifyDataSetChanged();
	}

	public void setVisibility(boolean visibility) {
		mView.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}
	
	//移除指定位置的item
	public void removeItem(int position) {
		// position indexes the combined list, where preset sites come before bookmarks, and the id
		// of the entry at that position is the one deleted.
		mBookmarksDao.deleteRecord(WuKongBrowserContentProvider.TYPE_HOMETAB, mInfos.get(position).getId(), true,
				WuKongBrowserContentProvider.TYPE_HOMETAB);
		resetList();
	}
	
	//重新获取数据，刷新列表
	public void resetList() {
		mInfos.clear();
		mInfos.addAll(getDatas());
		mAdapter.notifyDataSetChanged();
	}
}
