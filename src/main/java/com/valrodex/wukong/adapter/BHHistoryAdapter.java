/*
 * Feeds an expandable history list whose group labels come from mGroup and whose entries for group
 * i come from index i of mInfosList. Every header and row view is inflated fresh, without
 * recycling. The BHPagerAdapter passed in drives each row: its isEditHistory flag chooses between
 * the remove button and the favicon and star, and its isAnim flag adds slide animations. Taps
 * store the chosen entry with setRecordInfo before calling a parent action. A star tap changes the
 * entry's type through BookmarksDao and then reloads both parent lists.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrodex.wukong.BookmarkHistoryActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;
import com.valrodex.wukong.utils.CommonUtil;

import java.util.List;

public class BHHistoryAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private String[] mGroup;
	private List<List<BookmarkInfo>> mInfosList;
	private BookmarksDao mBookmarksDao;
	private BHPagerAdapter mParent;

	public BHHistoryAdapter(Context context, String[] group,
			List<List<BookmarkInfo>> infos, BookmarksDao dao, BHPagerAdapter bhPagerAdapter) {
		mContext = context;
		mGroup = group;
		mInfosList = infos;
		mBookmarksDao = dao;
		mParent = bhPagerAdapter;
	}

	@Override
	public int getGroupCount() {
		// The group count comes from mGroup alone, while getChildrenCount indexes mInfosList at
		// the same positions, so a shorter mInfosList throws IndexOutOfBoundsException.
		return mGroup.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mInfosList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroup[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mInfosList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View classBar = LayoutInflater.from(mContext).inflate(
				R.layout.bookmarhistory_history_classbar, null);
		TextView title = (TextView) classBar
				.findViewById(R.id.history_classbar_title);
		title.setText(getGroup(groupPosition).toString());
		ImageView arrower = (ImageView) classBar
				.findViewById(R.id.history_classbar_arrower);
		// The arrow points up when the group is open and down when it is closed.
		arrower.setImageResource(isExpanded ? R.drawable.arrower_white_top
				: R.drawable.arrower_white_bottom);
		// Headers carry -1 as their tag, while child rows carry their BookmarkInfo.
		classBar.setTag(-1);
		return classBar;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View vhistory = LayoutInflater.from(mContext).inflate(
				R.layout.cell_history, null);
		// 书签名称
		TextView tvtitle = (TextView) vhistory
				.findViewById(R.id.bookmark_item_title);
		// 书签域名
		TextView tvlink = (TextView) vhistory
				.findViewById(R.id.bookmark_item_link);
		// 书签图标
		ImageButton ibtnfavicon = (ImageButton) vhistory
				.findViewById(R.id.bookmark_item_favicon);
		// 删除按钮
		ImageButton ibtnRemove = (ImageButton) vhistory
				.findViewById(R.id.bookmark_item_remove);
		// 收藏按钮
		final ImageButton ibtnFavorite = (ImageButton) vhistory
				.findViewById(R.id.bookmark_item_favorite);
		BookmarkInfo itemInfo = (BookmarkInfo) getChild(groupPosition,
				childPosition);
		tvtitle.setText(itemInfo.getTitle());
		tvlink.setText(itemInfo.getUrl());
		ibtnFavorite.setVisibility(View.VISIBLE);
		// 初始化收藏状态
		if (itemInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_HISTORY) {
			ibtnFavorite.setImageResource(R.drawable.set_0_2);
		} else if (itemInfo.getBookmark() == WuKongBrowserContentProvider.TYPE_COMMON) {
			ibtnFavorite.setImageResource(R.drawable.set_0_1);
		}

		// 根据是否显示删除按钮，设置图标的显示。
		if (mParent.isEditHistory()) {
			// 不显示图标
			ibtnfavicon.setVisibility(View.GONE);
			// In edit mode the remove button replaces the favicon and the star, and the else
			// branch does the reverse.
			ibtnRemove.setVisibility(View.VISIBLE);
			ibtnFavorite.setVisibility(View.GONE);

			// These animations run only when the parent's isAnim flag is set, with the same 300
			// duration argument for all three buttons.
			if (mParent.isAnim) {
				ibtnRemove.setAnimation(CommonUtil.setTranslateAnim(-3, 0, 0,
						0, 300));
				ibtnfavicon.setAnimation(CommonUtil.setTranslateAnim(0, -3, 0,
						0, 300));
				ibtnFavorite.setAnimation(CommonUtil.setTranslateAnim(0, 3, 0,
						0, 300));
			}
		} else {
			// 显示图标
			ibtnfavicon.setVisibility(View.VISIBLE);
			ibtnRemove.setVisibility(View.GONE);
			ibtnFavorite.setVisibility(View.VISIBLE);
			if (mParent.isAnim) {
				ibtnRemove.setAnimation(CommonUtil.setTranslateAnim(0, -3, 0,
						0, 300));
				ibtnfavicon.setAnimation(CommonUtil.setTranslateAnim(-3, 0, 0,
						0, 300));
				ibtnFavorite.setAnimation(CommonUtil.setTranslateAnim(3, 0, 0,
						0, 300));
			}
		}

		// Each button and the row carry the entry itself as their tag, so the listeners read the
		// entry from the clicked view rather than from positions captured at bind time.
		ibtnRemove.setTag(mInfosList.get(groupPosition).get(childPosition));
		ibtnRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookmarkInfo info = (BookmarkInfo) v.getTag();
				mParent.setRecordInfo(info);
				// The parent must receive the entry via setRecordInfo before onDeleteBookmark,
				// which takes no argument.
				mParent.onDeleteBookmark();
			}
		});
		ibtnFavorite.setTag(mInfosList.get(groupPosition).get(childPosition));

		// 点击收藏
		ibtnFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookmarkInfo info = (BookmarkInfo) v.getTag();
				// 如果创建时间未设置的，进行获取。
				if (info.getCreate() <= 0) {
					// A create time or date of zero or less is filled with the current timestamp
					// before the record is written.
					info.setCreate(CommonUtil.getTimestampNow(0));
				}

				// 如果日期未设置的，进行获取。
				if (info.getDate() <= 0) {
					info.setDate(CommonUtil.getTimestampNow(0));
				}

				// 如果当前状态为收藏的，点击一下，转变为未收藏的
				if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_HISTORY) {
					// For a TYPE_HISTORY entry the star switches to set_0_1, and the type is set
					// to TYPE_BOOKMARK before the lookup below.
					ibtnFavorite.setImageResource(R.drawable.set_0_1);
					ibtnFavorite.setAnimation(CommonUtil.setAlphaAnim(0.5f,
							1.0f, 300));
					info.setBookmark(WuKongBrowserContentProvider.TYPE_BOOKMARK);
					// 先查询是否有此历史记录
					long recordId = mBookmarksDao.isExistByUrl(info, true);
					// 如果存在记录，删除历史记录。
					if (recordId > -1) {
						// A result above -1 is a found record id. Its title is copied into
						// extratitle and that record is removed through deleteRecord before the
						// entry is saved as TYPE_COMMON.
						BookmarkInfo bookmarkInfo = mBookmarksDao.selectByRecordId(recordId);
						// 为了保留历史记录的标题，将历史记录表的title转移至书签表的备份列
						info.setExtratitle(bookmarkInfo.getTitle());
						
						mBookmarksDao.deleteRecord(WuKongBrowserContentProvider.TYPE_BOOKMARK, recordId, true,
								WuKongBrowserContentProvider.TYPE_BOOKMARK);
					}
					// 将状态回复至私有。
					info.setBookmark(WuKongBrowserContentProvider.TYPE_COMMON);
					// 更新为书签状态
					mBookmarksDao.updateBookmarkType(info, WuKongBrowserContentProvider.TYPE_HISTORY, true);
				} else if (info.getBookmark() == WuKongBrowserContentProvider.TYPE_COMMON) {
					// 如果是未收藏的点一下，转变成已收藏的
					Log.e("公共转私有", "私有历史记录");
					// For a TYPE_COMMON entry the star switches to set_0_2 and the type becomes
					// TYPE_HISTORY. The entry's own title goes into extratitle, and
					// updateBookmarkType gets TYPE_COMMON as its second argument.
					ibtnFavorite.setImageResource(R.drawable.set_0_2);
					ibtnFavorite.setAnimation(CommonUtil.setAlphaAnim(0.5f,
							1.0f, 300));
					info.setBookmark(WuKongBrowserContentProvider.TYPE_HISTORY);
					// 为了保留历史记录的标题，将历史记录表的title转移至书签表的备份列
					info.setExtratitle(info.getTitle());
					
					// 更新为历史记录状态
					mBookmarksDao.updateBookmarkType(info, WuKongBrowserContentProvider.TYPE_COMMON, true);
				}
				// Both lists reload after every star tap, including when the type matched neither
				// branch.
				mParent.responseReloadBookmarkList();
				mParent.responseReloadHistoryList();
			}
		});

		vhistory.setTag(mInfosList.get(groupPosition).get(childPosition));
		// 未进入编辑模式时，启动点击事件
		vhistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Row taps do nothing in edit mode, which leaves the remove button as the row's
				// only action.
				if (!mParent.isEditHistory()) {
					BookmarkInfo info = (BookmarkInfo) v.getTag();
					mParent.setRecordInfo(info);
					// 点击连接，将进入相应的网页。
					mParent.onOpenWebsiteAndTurn();
				}
			}
		});
		vhistory.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// mContext must be a BookmarkHistoryActivity here; pager scrolling is turned off
				// before the popup shows.
				if (!mParent.isEditHistory()) {
					((BookmarkHistoryActivity) mContext)
							.enableScrollViewPager(false);
					BookmarkInfo info = (BookmarkInfo) v.getTag();
					mParent.setRecordInfo(info);
					// 显示
					mParent.longClickPopup.showAtLocation(v, Gravity.CENTER, 0,
							0);
					Log.e("---", "历史记录同步ID：" + info.getSyncid_history());
				}
				// Returning true consumes the long press, so the row's click listener does not
				// also open the page.
				return true;
			}
		});
		return vhistory;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
