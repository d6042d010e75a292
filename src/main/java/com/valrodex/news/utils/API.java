/*
 * Builds the news list url for a category key, and decides from the default locale whether titles
 * should be shown in traditional script.
 */
package com.valrodex.news.utils;

import java.util.Locale;

/**
 * 资讯接口地址与语言判断
 */
public class API {

	private static final String NEWS_HOST = "http://www.newsfeed.example";

	/**
	 * 某分类的新闻列表地址，同一分类总是得到同一地址（缓存文件名由它算出）
	 */
	public static String getNewsApi(String category) {
		return NEWS_HOST + "/news_list?category=" + category;
	}

	/**
	 * 繁体中文环境（台湾、香港、澳门或繁体书写）时需要简转繁
	 */
	public static boolean is_zh_TW() {
		// The language must be zh, and then region TW, HK or MO, or script Hant, qualifies; e.g.
		// zh_CN gives false and zh_HK gives true.
		Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		return "zh".equals(locale.getLanguage()) && ("TW".equals(country) || "HK".equals(country)
				|| "MO".equals(country) || "Hant".equals(locale.getScript()));
	}
}
