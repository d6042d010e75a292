/*
 * Receives prepared HTML, error text and end-of-request signals from a detail presenter.
 */
package com.valrodex.news.mvp;

import android.support.annotation.NonNull;

public interface INewsDetailView {

	void loadHtml(@NonNull String contentHtml);

	void failed(String err);

	void complete();
}
