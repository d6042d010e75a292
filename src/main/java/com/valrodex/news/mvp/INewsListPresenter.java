/*
 * Contract for loading a news list from disk cache or from the network.
 */
package com.valrodex.news.mvp;

public interface INewsListPresenter {

	void readCache(String apiUrl);

	void requestApi(String apiUrl);
}
