package com.valrodex.model.item;

/**
 * A URL-bar suggestion: a title/url from the bookmarks provider matched by key; type is the
 * row's bookmark kind.
 */
public class UrlSuggestionItem {
	private String key;
	private String title;
	private String url;
	private int type;
	private int markIcon;

	public UrlSuggestionItem(String key, String title, String url, int type, int markIcon) {
		this.key = key;
		this.title = title;
		this.url = url;
		this.type = type;
		this.markIcon = markIcon;
	}

	/**
	 * Lower is better: the key found in the title, then in the url, then neither.
	 */
	public int getRank() {
		String k = key.toLowerCase();
		if (title != null && title.toLowerCase().contains(k)) {
			return 0;
		}
		return url != null && url.toLowerCase().contains(k) ? 1 : 2;
	}
}
