package com.valrodex.wukong.utils;

/**
 * 常量
 */
public class Constant {

	/**
	 * 底部菜单各页的功能id，顺序与 bottommenu_pages_title / bottommenu_pages_icon 一致
	 */
	public static final String[][] SYSMENU_IDS = {
			{ "addfav", "favhis", "refresh", "night-mode", "share", "fullscreen", "new-tab", "exit" },
			{ "setting", "fontsize", "nopicture", "nomark", "brightness", "turnscreen", "skin", "download" },
			{ "find", "screenshot", "ercode", "check-update", "feedback", "aboutus" } };

	/**
	 * 默认用户代理：null 即 WebView 自带的用户代理
	 */
	public static final String USER_AGENT_DEFAULT = null;
}
