/*
 * Fixed user-agent strings for the browser's user-agent choice, and the default list of home tabs.
 */
package com.valrodex.utils;

/**
 * Constants of the older version: user-agent choices and the default common (home) tabs.
 */
public class Constant {
	public static final String USER_AGENT_DEFAULT = "";
	public static final String USER_AGENT_DESKTOP = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
	public static final String USER_AGENT_IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1";

	/**
	 * COMMON_TITLE and COMMON_HREF are parallel arrays: index i of each describes the same tab, so
	 * both must keep the same length and order.
	 */
	public static final String[] COMMON_TITLE = { "新闻", "视频", "小说", "购物", "天气", "地图", "邮箱", "游戏" };
	public static final String[] COMMON_HREF = { "http://news.example.com/", "http://video.example.com/",
			"http://book.example.com/", "http://shop.example.com/", "http://weather.example.com/",
			"http://map.example.com/", "http://mail.example.com/", "http://game.example.com/" };
}
