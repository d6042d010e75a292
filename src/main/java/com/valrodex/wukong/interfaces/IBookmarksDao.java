package com.valrodex.wukong.interfaces;

import android.database.Cursor;

import com.valrodex.wukong.model.BookmarkInfo;

import java.util.List;

/**
 * 书签接口
 */
public interface IBookmarksDao {

    /**
     * 查询书签
     * 
     * @param type
     *            书签类型
     * @return cursor 游标
     */
    public Cursor selectBookmarks(int type);

    /**
     * 根据书签id查询一条书签
     * 
     * @param recordId
     * @return 返回单条书签对象
     */
    public BookmarkInfo selectByRecordId(long recordId);

    /**
     * 根据类型查询记录列表
     * 
     * @param type
     *            记录类型
     * @param hasAll
     * @return 记录列表
     */
    public List<BookmarkInfo> selectRecordListByBookmark(int type, boolean hasAll);

    /**
     * 根据时间区间，查询历史记录列表里面的时间分组
     * 
     * @return 时间段的日期
     */
    public List<List<BookmarkInfo>> selectHistoryByTimeInterval();

    /**
     * 查询所有存在的记录，因查询记录时排除收藏夹的记录，这里不做任何过滤
     * 
     * @param info
     * @param isQueryAll
     *            是否查询全部
     * @return id 是否存在，存在则返回ID
     */
    public long isExistByUrl(BookmarkInfo info, boolean isQueryAll);

    /**
     * 根据type类型，更新记录
     * 
     * @param info
     * @param isExit
     *            是否存在
     * @param type
     *            存储类型
     * @return
     */
    public long updateRecord(BookmarkInfo info, boolean isExit, int type);

    /**
     * 更新书签类型
     * @param info
     * @param type 当type=0则为书签首页记录，而type=1时则表示收藏时间
     * @param enableCustom 是否包含客服热线书签
     * @return
     */
    public long updateBookmarkType(BookmarkInfo info, int type, boolean enableCustom);

    /**
     * 更新历史记录
     * 
     * @param info
     * @param enableCustom
     *            是否查询客服热线
     * @return result 大于0 表示执行成功
     */
    public long updateHistory(BookmarkInfo info, boolean enableCustom);

    /**
     * 插入记录
     * 
     * @param info
     * @param isBookmark
     *            是否为书签
     * @param type
     *            存储类型 1 表示历史记录 ；0 表示首页收藏记录；2表示收藏书签；3表示书签首页记录
     */
    public void insertRecord(BookmarkInfo info, boolean isBookmark, int type);

    /**
     * 删除记录
     * @param type
     * @param id
     * @param isBookmark
     * @param old_type 书签类型，只有书签型的存储才会用到，有些书签记录既存储为收藏夹的书签，又会同时存储为首页的书签记录。所以会根据表的字段来修改
     * @return
     */
    public int deleteRecord(int type, long id, boolean isBookmark, int old_type);

    /**
     * 删除历史记录
     * @param info
     * @param isDeleteAll
     */
    public void deleteHistory(BookmarkInfo info, boolean isDeleteAll);

    /**
     * 删除所有书签记录
     * @param info
     */
    public void deleteBookmark(BookmarkInfo info, boolean enableCustom);

    /**
     * 查询浏览次数排序后的常用书签记录
     * @return
     */
    public List<BookmarkInfo> selectOftenVisit();

    /**
     * Unlike the update methods above, this returns nothing, so callers get no result count.
     */
    public void updateFavicon(BookmarkInfo info);
}
