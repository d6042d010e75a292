package com.valrodex.model.item;

/**
 * A row of the old bookmarks provider: title, url, local favicon level and server sync id.
 */
public class BookmarkItem {
	private long id = -1;
	private String title;
	private String url;
	private int localFavicon;
	private int netSyncId;

	public BookmarkItem(String title, String url, int netSyncId) {
		this.title = title;
		this.url = url;
		this.netSyncId = netSyncId;
	}

	public BookmarkItem(long id, String title, String url, int localFavicon, int netSyncId) {
		this(title, url, netSyncId);
		this.id = id;
		this.localFavicon = localFavicon;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public int getNetSyncId() {
		return netSyncId;
	}
}
