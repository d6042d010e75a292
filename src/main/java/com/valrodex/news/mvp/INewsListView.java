/*
 * Receives article lists parsed from the disk cache or from a fresh response, plus error and
 * end-of-request signals.
 */
package com.valrodex.news.mvp;

import android.support.annotation.NonNull;

import com.valrodex.news.model.News;

import java.util.List;

public interface INewsListView {

	void cache(@NonNull List<News> models);

	void request(@NonNull List<News> models);

	void failed(String err);

	void complete();
}
