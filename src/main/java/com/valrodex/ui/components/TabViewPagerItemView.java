/*
 * A page view holding a bookmark list. It inflates its layout into itself, and setData binds a
 * cursor's title and url columns to each row. A tap on a row loads that bookmark and hands its
 * title and url to the hosting activity.
 */
package com.valrodex.ui.components;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valrodex.model.adapters.BookmarksCursorAdapter;
import com.valrodex.model.item.BookmarkItem;
import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.R;
import com.valrodex.wukong.activity.AddCommonTabActivity;

public class TabViewPagerItemView extends LinearLayout {

	private ListView mListView;
	/**
	 * Both constructors cast the context, so this view can only be created with an
	 * AddCommonTabActivity; any other context throws ClassCastException.
	 */
	private AddCommonTabActivity mContext;
	
	public TabViewPagerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = (AddCommonTabActivity)context;
		buildComponent(context);
	}

	public TabViewPagerItemView(Context context) {
		super(context);
		mContext = (AddCommonTabActivity)context;
		buildComponent(context);
	}
	
	private void buildComponent(Context context){
		LayoutInflater.from(context).inflate(R.layout.tabitem_for_addcommon, this, true);
		mListView = (ListView)findViewById(R.id.tabitemview_listview);
	}
	
	/**
	 * Each call builds a new adapter and click listener, replacing the previous ones;
	 * listviewPosition is only passed on to the adapter.
	 */
	public void setData(Cursor cursor,int listviewPosition){
		String[] from = new String[] {
                "title",
                "url"
            };
		
        int[] to = new int[] {
        		R.id.BookmarkRow_Title1,
            R.id.BookmarkRow_Url1
        };
		BookmarksCursorAdapter adapter = new BookmarksCursorAdapter(mContext,
				null,
				R.layout.history_bookmarks_listview_item1,
				cursor, 
				from, 
				to,
				CommonUtil.getFaviconSize(mContext),
				listviewPosition);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id is the one the adapter reports for the tapped row, used to read the
				// bookmark again through the content resolver.
				BookmarkItem item = BookmarksProviderWrapper.getBookmarkItem(mContext.getContentResolver(), id);
				mContext.setText(item.getTitle(),item.getUrl());
			}});
	}
}
