/*
 * Loads a news list for an API URL in two steps that the caller triggers separately. readCache
 * parses the response stored on disk under the MD5 of the URL and passes it to cache. requestApi
 * fetches the URL network-first with that same cache directory and key, then passes the parsed
 * result to request. Both paths parse with News.parseModelWithResponseJsonStr.
 */
package com.valrodex.news.mvp;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.valrodex.news.model.News;
import com.valrodex.news.utils.FileUtil;
import com.valrodex.wukong.AppContext;
import com.valrodex.wukong.utils.StringUtil;
import com.litesuits.http.LiteHttp;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.param.CacheMode;
import com.litesuits.http.response.Response;

public class NewsListPresenter implements INewsListPresenter {

	private Activity activity;
	private INewsListView newsListView;
	/**
	 * Only the most recent request is kept; a new requestApi call cancels the previous one if it
	 * is still running.
	 */
	private StringRequest mStringRequest = null;


	public NewsListPresenter(@NonNull Activity activity, @NonNull INewsListView newsListView) {
		this.activity = activity;
		this.newsListView = newsListView;

	}

	@Override
	public void readCache(String apiUrl) {
		String cacheDir = FileUtil.getExternalCacheDirectPath();
		String cacheFileName = StringUtil.getMD5Str(apiUrl);

		String cacheStr = FileUtil.readStringFromPathFile(cacheDir, cacheFileName);
		// When no cached text comes back (null), cache is not called at all.
		if (cacheStr != null) {
			newsListView.cache(News.parseModelWithResponseJsonStr(cacheStr));
		}
	}

	@Override
	public void requestApi(String apiUrl) {
		LiteHttp liteHttp = AppContext.getInstance().getLiteHttpInstance();
		// 设置缓存路径和缓存文件名
		String cacheDir = FileUtil.getExternalCacheDirectPath();
		String cacheFileName = StringUtil.getMD5Str(apiUrl);

		// 取消上一次任务
		if (mStringRequest != null && !mStringRequest.isCancelledOrInterrupted()) {
			mStringRequest.cancel();
			mStringRequest = null;
		}
		mStringRequest = new StringRequest(apiUrl);
		mStringRequest.setCacheMode(CacheMode.NetFirst);
		mStringRequest.setCacheDir(cacheDir);
		mStringRequest.setCacheKey(cacheFileName);
		mStringRequest.setHttpListener(new HttpListener<String>() {
			@Override
			public void onSuccess(String data, Response<String> response) {
				// A response that fails to parse still reaches request, as an empty list.
				newsListView.request(News.parseModelWithResponseJsonStr(data));
			}

			@Override
			public void onFailure(HttpException e, Response<String> response) {
				newsListView.failed(e.toString());
			}

			@Override
			public void onCancel(String data, Response<String> response) {
				newsListView.complete();
			}

			@Override
			public void onEnd(Response<String> response) {
				newsListView.complete();
			}
		});
		liteHttp.executeAsync(mStringRequest);
	}
}
