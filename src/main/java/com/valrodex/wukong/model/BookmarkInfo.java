package com.valrodex.wukong.model;

import android.graphics.Bitmap;

import com.valrodex.wukong.R;

/**
 * 书签类，提供给历史、收藏和常用记录
 *
 */
public class BookmarkInfo {

    /**
     * 数据库主键
     */
    private long id;

    /**
     * 连接的标题
     */
    private String title = ""; // 标题

    /**
     * Defaults to "" like title, url and originalUrl, so these getters return "" rather than null
     * until a setter is given null.
     */
    private String extratitle = ""; // 加密书签在书签管理中显示标题

    /**
     * 连接地址
     */
    private String url = ""; // 链接地址

    private String originalUrl = ""; // 原本链接地址

    /**
     * 访问次数，用于梯度分类
     */
    private int visits = 0; // 访问次数

    /**
     * 日期
     */
    private long date; // 日期

    /**
     * 创建时间
     */
    private long create; // 创建时间

    /**
     * 书签 （属性1：首页书签 属性2：历史记录 属性3：收藏书签 属性4：书签管理首页记录）
     */
    private int bookmark; // 书签

    /**
     * 页面标示图
     */
    private Bitmap favicon;

    /**
     * 无图模式下的本地图片
     */
    private int localicon = R.drawable.default_iconsite;

    /**
     * 用于自己区分一个Item是属于哪个模块的。
     */
    private int syncid_hometab = -1;
    /**
     * All three sync ids start at -1 until set.
     */
    private int syncid_bookmark = -1;
    private int syncid_history = -1;

    /**
     * Leaves every field at its default: id, date and create are 0, visits is 0, favicon is null
     * and localicon is the default site icon.
     */
    public BookmarkInfo() {

    }

    /**
     * Only title, url and bookmark are set here; a null argument replaces the "" default with
     * null.
     */
    public BookmarkInfo(String title, String url, int bookmark) {
        super();
        this.title = title;
        this.url = url;
        this.bookmark = bookmark;
    }

    /**
     * 获取主键
     * @return
     */
    public long getId() {
        return id;
    }

    /**
     * 设置主键
     * @param id
     */
    public void setId(long id) {
        // id stays 0 until set, since long fields default to 0.
        this.id = id;
    }

    /**
     * 获取标题
     * @return
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置标题
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 获取加密显示标题
     * @return
     */
    public String getExtratitle() {
        return extratitle;
    }

    /**
     * 设置加密显示标题
     * @param extratitle
     */
    public void setExtratitle(String extratitle) {
        this.extratitle = extratitle;
    }

    /**
     * 获取链接地址
     * @return
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置链接地址
     * @param url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 获取原链接地址
     * @return
     */
    public String getOriginalUrl() {
        return originalUrl;
    }

    /**
     * 设置原链接地址
     * @param originalUrl
     */
    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    /**
     * 获取访问次数
     * @return
     */
    public int getVisits() {
        return visits;
    }

    /**
     * 设置访问次数
     * @param visits
     */
    public void setVisits(int visits) {
        this.visits = visits;
    }

    /**
     * 获取访问日期
     * @return
     */
    public long getDate() {
        return date;
    }

    /**
     * 设置访问日期
     * @param date
     */
    public void setDate(long date) {
        this.date = date;
    }

    /**
     * 获取创建时间
     * @return
     */
    public long getCreate() {
        return create;
    }

    /**
     * 设置创建时间
     * @param create
     */
    public void setCreate(long create) {
        this.create = create;
    }

    public int getBookmark() {
        return bookmark;
    }

    public void setBookmark(int bookmark) {
        this.bookmark = bookmark;
    }

    /**
     * @return the favicon
     */
    public Bitmap getFavicon() {
        return favicon;
    }

    /**
     * @param favicon the favicon to set
     */
    public void setFavicon(Bitmap favicon) {
        // favicon has no default and stays null until set.
        this.favicon = favicon;
    }

    /**
     * @return the local favicon
     */
    public int getLocalicon() {
        return localicon;
    }

    /**
     * @param local_favicon the local favicon to set
     */
    public void setLocalicon(int local_favicon) {
        // Takes a drawable resource id, the same kind as the default R.drawable.default_iconsite.
        this.localicon = local_favicon;
    }

    public int getSyncid_hometab() {
        return syncid_hometab;
    }

    public void setSyncid_hometab(int syncid_hometab) {
        this.syncid_hometab = syncid_hometab;
    }

    public int getSyncid_bookmark() {
        return syncid_bookmark;
    }

    public void setSyncid_bookmark(int syncid_bookmark) {
        this.syncid_bookmark = syncid_bookmark;
    }

    public int getSyncid_history() {
        return syncid_history;
    }

    public void setSyncid_history(int syncid_history) {
        this.syncid_history = syncid_history;
    }

}
