package com.valrodex.model.item;

/**
 * A row of the old bookmarks provider: title, url and server sync id (-1 = not synced).
 */
public class BookmarkItem {
	private String title;
	private String url;
	private int netSyncId;

	public BookmarkItem(String title, String url, int netSyncId) {
		this.title = title;
		this.url = url;
		this.netSyncId = netSyncId;
	}

	public BookmarkItem(long id, String title, String url, int localFavicon, int netSyncId) {
		this(title, url, netSyncId);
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
