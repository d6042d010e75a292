/*
 * A serializable news category that pairs a request key with a tab title; being Serializable lets
 * it travel in fragment arguments. getCategoryArray builds the fixed list from CATEGORIES in table
 * order and converts titles to traditional script when API.is_zh_TW says so.
 */
package com.valrodex.news.model;

import android.content.Context;

import com.valrodex.news.utils.API;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import taobe.tec.jcc.JChineseConvertor;

/**
 * 资讯分类：标题显示在分类标签上，key 用于请求该分类的新闻列表
 */
public class Category implements Serializable {

	/**
	 * Each row is {key, title}: the key goes into the request url and the title onto the tab.
	 */
	private static final String[][] CATEGORIES = {
			{ "hot", "热点" },
			{ "society", "社会" },
			{ "ent", "娱乐" },
			{ "sports", "体育" },
			{ "tech", "科技" },
			{ "video", "视频" } };

	private String key;
	private String title;

	public Category(String key, String title) {
		this.key = key;
		this.title = title;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public static List<Category> getCategoryArray(Context context) {
		JChineseConvertor convertor = null;
		if (API.is_zh_TW()) {
			// If the converter can't be loaded, the titles stay in simplified script.
			try {
				convertor = JChineseConvertor.getInstance();  // 繁体环境下标题转为繁体
			} catch (IOException e) {
			}
		}
		List<Category> categories = new ArrayList<Category>();
		for (String[] category : CATEGORIES) {
			categories.add(new Category(category[0], convertor != null ? convertor.s2t(category[1]) : category[1]));
		}
		return categories;
	}
}
