/*
 * Uses MainVpAdapter's paging and gives each page view a list adapter filled from BookmarksDao,
 * plus a scroll listener. The context must be an AddAppsActivity, since the constructor casts it
 * for the keyboard callback.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.valrodex.wukong.AddAppsActivity;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;

import java.util.List;

/**
 * Two pages for AddAppsActivity: page 0 lists the bookmarks, page 1 the history. A tapped row
 * fills the activity's title and link; scrolling a list hides the keyboard.
 */
public class AddTabsPagerAdapter extends MainVpAdapter {

    public AddTabsPagerAdapter(Context context, List<View> viewList, BookmarksDao dao) {
        super(context, viewList);
        final AddAppsActivity activity = (AddAppsActivity) context;
        // Index 0 gets bookmark records and every other index gets history, so a third view would
        // show history again. Each element must be a ListView or the cast fails.
        for (int i = 0; i < viewList.size(); i++) {
            // layout_addapps_pagechild is a bare ListView.
            ListView listView = (ListView) viewList.get(i);
            listView.setAdapter(new AddTabsLVAdapter(context,
                    dao.selectRecordListByBookmark(i == 0 ? WuKongBrowserContentProvider.TYPE_BOOKMARK
                            : WuKongBrowserContentProvider.TYPE_HISTORY, true), 0));
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Any non-idle state, whether touch scrolling or a fling, hides the keyboard;
                    // returning to idle does nothing.
                    if (scrollState != SCROLL_STATE_IDLE) {
                        activity.hideKeyboard();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {
                }
            });
        }
    }
}
