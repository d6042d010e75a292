/*
 * Drives a two-page ViewPager of bookmarks and history. The constructor loads the bookmark list
 * and the grouped history from BookmarksDao. instantiateItem then binds page 0's ListView and page
 * 1's ExpandableListView to adapters over those same list objects. One long-click popup serves
 * both pages, and the show flags decide which list its buttons act on. recordInfo holds the item
 * that row clicks and popup actions work on, so it must be set before any of them runs. Deletes
 * and home-tab adds refill the lists in place with clear/addAll and notify the adapters, so both
 * pages must already be instantiated.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valrodex.wukong.BookmarkHistoryActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;
import com.valrodex.wukong.utils.CommonUtil;

import java.util.List;

public class BHPagerAdapter extends PagerAdapter {

    /**
     * Page views in position order: position 0 is the bookmark page and position 1 the history
     * page, and instantiateItem and destroyItem look them up by those positions.
     */
    private List<View> mViewList;
    /**
     * Grouped history from selectHistoryByTimeInterval. This same instance is handed to
     * BHHistoryAdapter, so it is always refilled in place rather than replaced.
     */
    private List<List<BookmarkInfo>> historyInfoList;
    /**
     * Bookmark records shared by reference with BookmarkLVAdapter, and refilled in place for the
     * same reason as historyInfoList.
     */
    private List<BookmarkInfo> bookmarkInfos;

    private LayoutInflater mInflater;
    private Context mContext;
    private BookmarksDao mBookmarksDao;

    private ListView bookmarkListView;
    private ExpandableListView historyListView;
    /**
     * Null until instantiateItem builds page 0; responseReloadBookmarkList and setEditBookmark
     * depend on it.
     */
    public BookmarkLVAdapter bookmarkAdapter;
    /**
     * Null until instantiateItem builds page 1; responseReloadHistoryList and setEditHistory
     * depend on it.
     */
    public BHHistoryAdapter historyAdapter;

    /**
     * Header labels for the history groups, built once in the constructor.
     */
    private String groups[] = new String[3];

    /**
     * Shared by both pages; a row long-click shows it, and any button click dismisses it.
     */
    public PopupWindow longClickPopup;
    private Button btnOpenInBack;
    private Button btnDelete;
    private Button btnEdit;
    private Button btnAddHomeTab;
    /**
     * Written by row clicks, by the remove button through setRecordInfo, and by the long-click
     * handler; read by every popup action.
     */
    private BookmarkInfo recordInfo;// 当前操作的书签

    /**
     * Recomputed on every isEnableClear call rather than kept in step with the lists.
     */
    private boolean enableClear;// 是否可清除历史记录
    /**
     * Stays true for 320 ms after an edit-mode toggle. getView plays its slide animations only
     * while it is set, so only rows redrawn in that window animate.
     */
    public boolean isAnim = false;// 是否打开动画

    // 书签和历史的显示与编辑状态，默认显示书签
    private boolean showBookmark = true;
    /**
     * The two show flags are independent and callers set each one. If both are true, delete and
     * add-to-home-tab take the bookmark branch because it is checked first.
     */
    private boolean showHistory = false;
    /**
     * When an edit flag is on, each row's favicon is swapped for a remove button, and clicks and
     * long-clicks on the row are ignored.
     */
    private boolean editBookmark = false;
    private boolean editHistory = false;

    /**
     * The context must be a BookmarkHistoryActivity, because the popup and row handlers cast it to
     * that type. The lists and popup are ready after construction, but the list views are bound
     * only when the pager instantiates pages 0 and 1.
     */
    public BHPagerAdapter(Context context, List<View> viewList,
                          BookmarksDao bookmarksDao) {
        this.mViewList = viewList;
        this.mContext = context;
        this.mBookmarksDao = bookmarksDao;
        mInflater = LayoutInflater.from(mContext);

        // Today's label is the string resource followed by "(" + getTimeString(0) + ")".
        // Yesterday's uses offset -1, and the third group's label has no date.
        groups[0] = mContext.getResources().getString(
                R.string.history_classbar_today)
                + "("
                + CommonUtil.getTimeString(0) + ")";
        groups[1] = mContext.getResources().getString(
                R.string.history_classbar_yesterday)
                + "("
                + CommonUtil.getTimeString(-1) + ")";
        groups[2] = mContext.getResources().getString(
                R.string.history_classbar_longago);
        bookmarkInfos = mBookmarksDao.selectRecordListByBookmark(WuKongBrowserContentProvider.TYPE_BOOKMARK, true);
        historyInfoList = mBookmarksDao.selectHistoryByTimeInterval();

        prepareUI();
    }

    public void setRecordInfo(BookmarkInfo recordInfo) {
        this.recordInfo = recordInfo;
    }

    /**
     * Returns true as soon as any history group holds a record. For example, group sizes 0, 2, 0
     * stop at index 1 and return true. A null list or all-empty groups return false.
     */
    public boolean isEnableClear() {
        enableClear = false;
        if (historyInfoList != null) {
            for (int i = 0; i < historyInfoList.size(); ++i) {
                if (historyInfoList.get(i).size() > 0) {
                    enableClear = true;
                    break;
                }
            }
        }
        return enableClear;
    }

    public boolean isShowBookmark() {
        return showBookmark;
    }

    /**
     * Only a true value relabels the popup. The delete text becomes the bookmark wording and the
     * edit button is shown; false leaves the buttons unchanged.
     */
    public void setShowBookmark(boolean showBookmark) {
        this.showBookmark = showBookmark;
        if (showBookmark) {
            btnDelete.setText(mContext.getResources().getString(
                    R.string.bookmark_bttext_longclick_delete));
            btnEdit.setVisibility(View.VISIBLE);
        }
    }

    public boolean isShowHistory() {
        return showHistory;
    }

    /**
     * Mirrors setShowBookmark: a true value switches the delete text to the history wording and
     * hides the edit button, since history rows have no edit action.
     */
    public void setShowHistory(boolean showHistory) {
        this.showHistory = showHistory;
        if (showHistory) {
            btnDelete.setText(mContext.getResources().getString(
                    R.string.bookmark_bttext_longclick_deletehistory));
            btnEdit.setVisibility(View.GONE);
        }
    }

    public boolean isEditBookmark() {
        return editBookmark;
    }

    /**
     * Raises isAnim for 320 ms so the rows redrawn by notifyDataSetChanged play getView's 300 ms
     * slide. new Handler() binds to the calling thread's Looper, so call this from the UI thread.
     */
    public void setEditBookmark(boolean editBookmark) {
        isAnim = true;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                isAnim = false;
            }
        }, 320);
        this.editBookmark = editBookmark;
        bookmarkAdapter.notifyDataSetChanged();
    }

    public boolean isEditHistory() {
        return editHistory;
    }

    /**
     * Same timing as setEditBookmark, but it refreshes the history adapter instead.
     */
    public void setEditHistory(boolean editHistory) {
        isAnim = true;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                isAnim = false;
            }
        }, 320);
        this.editHistory = editHistory;
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the popup once per adapter. Setting it focusable and outside-touchable, with a
     * background drawable, lets a tap outside the popup dismiss it.
     */
    private void prepareUI() {
        View longclickView = mInflater.inflate(R.layout.dialog_longclick_bookmark, null);
        longClickPopup = new PopupWindow(longclickView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        longClickPopup.setOutsideTouchable(true);
        longClickPopup.setFocusable(true);
        longClickPopup.setBackgroundDrawable(new BitmapDrawable());

        btnOpenInBack = (Button) longclickView
                .findViewById(R.id.bookmark_longclick_openbynew);
        btnDelete = (Button) longclickView
                .findViewById(R.id.bookmark_longclick_delete);
        btnEdit = (Button) longclickView
                .findViewById(R.id.bookmark_longclick_edit);
        btnAddHomeTab = (Button) longclickView
                .findViewById(R.id.bookmark_longclick_addtohometab);

        btnOpenInBack.setOnClickListener(clickEvent);
        btnDelete.setOnClickListener(clickEvent);
        btnEdit.setOnClickListener(clickEvent);
        btnAddHomeTab.setOnClickListener(clickEvent);
        // The long-click handler turns pager swiping off while the popup shows; dismissal by any
        // route turns it back on here.
        longClickPopup
                .setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // popup dialog dismiss after the screen can swipe
                        ((BookmarkHistoryActivity) mContext)
                                .enableScrollViewPager(true);
                    }

                });
    }

    /**
     * Dispatches on the clicked button's id, then dismisses the popup after every click, even for
     * an id that matches no case.
     */
    private View.OnClickListener clickEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bookmark_longclick_openbynew:
                    onOpenByNewTab();
                    break;
                case R.id.bookmark_longclick_addtohometab:
                    onAddToHomeTab();
                    break;
                case R.id.bookmark_longclick_edit:
                    onEditBookmark();
                    break;
                case R.id.bookmark_longclick_delete:
                    onDeleteBookmark();
                    break;
            }
            longClickPopup.dismiss();
        }
    };

    /**
     * Broadcasts recordInfo's URL with an action and extras asking for it to be opened in the
     * background, then closes the bookmark/history screen.
     */
    private void onOpenByNewTab() {
        Intent intent = new Intent();
        intent.setAction("com.chinabrowser.otheractivity");
        intent.putExtra("receive_extra",
                "receive_extra_openwebview_inbackground");
        intent.putExtra("receive_key", recordInfo.getUrl());
        mContext.sendBroadcast(intent);
        ((BookmarkHistoryActivity) mContext).finish();
    }

    /**
     * Hands the record to the activity's edit dialog; nothing is reloaded here.
     */
    private void onEditBookmark() {
        ((BookmarkHistoryActivity) mContext)
                .onResponseShowEditDialog(recordInfo);
    }

    /**
     * Copies the title between title and extratitle, depending on which list is showing.
     * recordInfo is changed in place, so both lists are reloaded afterwards.
     */
    private void onAddToHomeTab() {
        if (isShowBookmark()) {
            recordInfo.setTitle(recordInfo.getExtratitle());
        } else if (isShowHistory()) {
            recordInfo.setExtratitle(recordInfo.getTitle());
        }
        // The record is retyped as a home-tab entry before the existence check. Any result above
        // -1 counts as an existing entry and shows the failure toast.
        recordInfo.setBookmark(WuKongBrowserContentProvider.TYPE_HOMETAB);
        if (mBookmarksDao.isExistByUrl(recordInfo, false) > -1) {
            CommonUtil.showToast(mContext, R.string.add_navtabs_wran_fail,
                    2000);
        } else {
            // A zero or negative create time is replaced with the current timestamp before
            // insertion; the date check below works the same way.
            if (recordInfo.getCreate() <= 0) {
                // if create or date param equal zero, change it to current time
                recordInfo.setCreate(CommonUtil.getTimestampNow(0));
            }
            if (recordInfo.getDate() <= 0) {
                // if create or date param equal zero, change it to current time
                recordInfo.setDate(CommonUtil.getTimestampNow(0));
            }
            mBookmarksDao.insertRecord(recordInfo, true, WuKongBrowserContentProvider.TYPE_HOMETAB);
            CommonUtil.showToast(mContext, R.string.add_navtabs_wran_success,
                    2000);
        }
        // Runs on both the success and the failure path.
        responseReloadBookmarkList();
        responseReloadHistoryList();
    }

    /**
     * When neither show flag is set, nothing is deleted, but both lists are still reloaded.
     */
    protected void onDeleteBookmark() {
        if (isShowBookmark()) {
            // 选择显示书签
            mBookmarksDao.deleteBookmark(recordInfo, true);
        } else if (isShowHistory()) {
            // 选择显示历史记录
            mBookmarksDao.deleteHistory(recordInfo, true);
        }
        responseReloadBookmarkList();
        responseReloadHistoryList();
    }

    /**
     * Refills the list instance the adapter already holds, so it sees the new rows without being
     * rebuilt. bookmarkAdapter must exist, so page 0 must have been instantiated.
     */
    public void responseReloadBookmarkList() {
        bookmarkInfos.clear();
        bookmarkInfos.addAll(mBookmarksDao.selectRecordListByBookmark(WuKongBrowserContentProvider.TYPE_BOOKMARK, true));
        bookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * Same in-place refill for history; page 1 must have been instantiated so historyAdapter is
     * not null.
     */
    public void responseReloadHistoryList() {
        historyInfoList.clear();
        historyInfoList.addAll(mBookmarksDao.selectHistoryByTimeInterval());
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Walks every record in every history group before clearing. A TYPE_COMMON record is turned
     * into a bookmark: its title takes extratitle, missing timestamps become now, and
     * updateBookmarkType is called with TYPE_HISTORY. Then the history records are deleted and the
     * list is reloaded.
     */
    public void responseClearHistoryRecord() {
        for (int i = 0; i < historyInfoList.size(); ++i) {
            for (int j = 0; j < historyInfoList.get(i).size(); ++j) {
                BookmarkInfo info = historyInfoList.get(i).get(j);
                // Records of any other type are left to the deleteRecord call below.
                if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_COMMON) {
                    info.setTitle(info.getExtratitle());
                    info.setBookmark(WuKongBrowserContentProvider.TYPE_BOOKMARK);
                    if (info.getCreate() <= 0) {
                        // if create or date param equal zero, change it to
                        // current time
                        info.setCreate(CommonUtil.getTimestampNow(0));
                    }
                    if (info.getDate() <= 0) {
                        // if create or date param equal zero, change it to
                        // current time
                        info.setDate(CommonUtil.getTimestampNow(0));
                    }
                    mBookmarksDao.updateBookmarkType(info,
                            WuKongBrowserContentProvider.TYPE_HISTORY, true);
                }
            }
        }

        // Runs once after the loop, and also runs when the history is already empty.
        mBookmarksDao.deleteRecord(WuKongBrowserContentProvider.TYPE_HISTORY, -1, true,
                WuKongBrowserContentProvider.TYPE_HISTORY);
        this.responseReloadHistoryList();
    }

    /**
     * Opens recordInfo through the activity; called by a row click outside edit mode.
     */
    protected void onOpenWebsiteAndTurn() {
        ((BookmarkHistoryActivity) mContext)
                .onResponseOpenWebsiteAndTurn(recordInfo);
    }

    /**
     * Detaches the page view for this position from the pager; the view stays in mViewList for
     * later reuse.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(mViewList.get(position));
    }

    @Override
    public void finishUpdate(View container) {

    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public Object instantiateItem(View container, final int position) {

        // Only positions 0 to 2 add their view to the pager, always at child index 0. Higher
        // positions are returned without being attached.
        if (position < 3) {
            ((ViewPager) container).addView(mViewList.get(position % 3), 0);
        }
        // container.findViewById searches the whole pager, so the list is found once page 0's view
        // is attached above.
        if (position == 0) {
            bookmarkListView = (ListView) container
                    .findViewById(R.id.bookhistory_bookmark_listview);
            bookmarkAdapter = new BookmarkLVAdapter(bookmarkInfos, position);
            bookmarkListView.setAdapter(bookmarkAdapter);
        } else if (position == 1) {
            historyListView = (ExpandableListView) container
                    .findViewById(R.id.history_expandablelistview);
            historyAdapter = new BHHistoryAdapter(mContext, groups,
                    historyInfoList, mBookmarksDao, this);
            historyListView.setAdapter(historyAdapter);
        }
        // The page view itself is the key object, which isViewFromObject matches by identity.
        return mViewList.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved, and restoreState ignores what it receives.
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }

    /**
     * Renders bookmark rows from the shared bookmarkInfos list. Each row shows extratitle as its
     * title plus the URL, and shows either the favicon or the remove button according to the edit
     * mode.
     */
    public class BookmarkLVAdapter extends BaseAdapter {

        private List<BookmarkInfo> mInfos;
        LayoutInflater mInflater = LayoutInflater.from(mContext);

        public BookmarkLVAdapter(List<BookmarkInfo> infos, int position) {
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

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View currentView, ViewGroup parent) {

            // Recycled rows reuse the viewHolder stored in their tag, so the view lookups happen
            // only when a row is first inflated.
            viewHolder holder;
            if (currentView == null) {
                holder = new viewHolder();
                currentView = mInflater.inflate(R.layout.cell_history, null);
                holder.title = (TextView) currentView
                        .findViewById(R.id.bookmark_item_title);
                holder.link = (TextView) currentView
                        .findViewById(R.id.bookmark_item_link);
                holder.remove = (ImageButton) currentView
                        .findViewById(R.id.bookmark_item_remove);
                holder.favicon = (ImageButton) currentView
                        .findViewById(R.id.bookmark_item_favicon);
                currentView.setTag(holder);
            } else {
                holder = (viewHolder) currentView.getTag();
            }

            holder.title.setText(mInfos.get(position).getExtratitle());
            holder.link.setText(mInfos.get(position).getUrl());
            if (BHPagerAdapter.this.isEditBookmark()) {
                holder.favicon.setVisibility(View.GONE);
                holder.remove.setVisibility(View.VISIBLE);
                // The remove button and favicon slide in opposite directions over 300 ms, and only
                // within the isAnim window after a toggle.
                if (BHPagerAdapter.this.isAnim) {
                    holder.remove.setAnimation(CommonUtil.setTranslateAnim(-3f, 0, 0, 0,
                            300));
                    holder.favicon.setAnimation(CommonUtil.setTranslateAnim(0, -3f, 0, 0,
                            300));
                }
            } else {
                holder.favicon.setVisibility(View.VISIBLE);
                holder.remove.setVisibility(View.GONE);
                if (BHPagerAdapter.this.isAnim) {
                    holder.remove.setAnimation(CommonUtil.setTranslateAnim(0, -3f, 0, 0,
                            300));
                    holder.favicon.setAnimation(CommonUtil.setTranslateAnim(-3f, 0, 0, 0,
                            300));
                }
            }
            // The row's record is stored on the remove button. The row click and long-click
            // handlers read it back through that tag, so a recycled row acts on the item it
            // currently shows.
            holder.remove.setTag(mInfos.get(position));
            holder.remove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    BookmarkInfo info = (BookmarkInfo) view.getTag();
                    BHPagerAdapter.this.setRecordInfo(info);
                    // Deletes at once with no confirmation. The branch taken depends on the show
                    // flags, so a bookmark is removed only while showBookmark is true.
                    BHPagerAdapter.this.onDeleteBookmark();
                }
            });
            // Ignored in edit mode; otherwise it records the row's item and opens it.
            currentView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (!BHPagerAdapter.this.isEditBookmark()) {
                        recordInfo = (BookmarkInfo) view
                                .findViewById(R.id.bookmark_item_remove)
                                .getTag();
                        BHPagerAdapter.this.onOpenWebsiteAndTurn();
                    }
                }
            });
            // Returns true so the long press is consumed, even in edit mode. Paging is turned off
            // until the popup's dismiss listener turns it back on.
            currentView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    if (!BHPagerAdapter.this.isEditBookmark()) {
                        ((BookmarkHistoryActivity) mContext)
                                .enableScrollViewPager(false);
                        recordInfo = (BookmarkInfo) view
                                .findViewById(R.id.bookmark_item_remove)
                                .getTag();
                        longClickPopup.showAtLocation(view, Gravity.CENTER, 0,
                                0);
                    }
                    return true;
                }
            });
            return currentView;
        }

        private class viewHolder {
            private TextView title;
            private TextView link;
            private ImageButton remove;
            private ImageButton favicon;
        }
    }
}
