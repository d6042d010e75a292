package com.valrodex.utils;

/**
 * Typed URL normalising.
 */
public class UrlUtils {

	/**
	 * Trimmed input with http:// added when it has no scheme; empty input stays empty.
	 */
	public static String returnUrl(String url) {
		url = url.trim();
		if (url.length() == 0 || url.contains("://")) {
			return url;
		}
		return "http://" + url;
	}
}
