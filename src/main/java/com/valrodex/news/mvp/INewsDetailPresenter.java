/*
 * Contract for loading and showing the body of one news item.
 */
package com.valrodex.news.mvp;

import com.valrodex.news.model.News;

public interface INewsDetailPresenter {

	void loadDetail(News model);
}
