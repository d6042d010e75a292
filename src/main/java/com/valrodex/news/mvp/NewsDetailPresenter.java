/*
 * Shows the body of one article. loadDetail first displays any copy cached on disk, then fetches
 * the page network-first and redisplays only when the new body differs in length. Both paths go
 * through prepareHtml, which places the body into a raw template resource. The request uses the
 * same cache directory and MD5 key that readCache reads.
 */
package com.valrodex.news.mvp;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.valrodex.news.model.News;
import com.valrodex.news.utils.FileUtil;
import com.valrodex.wukong.AppContext;
import com.valrodex.wukong.R;
import com.valrodex.wukong.utils.StringUtil;
import com.litesuits.http.LiteHttp;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.param.CacheMode;
import com.litesuits.http.response.Response;

public class NewsDetailPresenter implements INewsDetailPresenter {

	private Activity activity;
	private INewsDetailView newsDetailView;
	/**
	 * Latest request; each loadDetail call cancels it if it is still running and then replaces it.
	 */
	private StringRequest mStringRequest = null;


	public NewsDetailPresenter(@NonNull Activity activity, @NonNull INewsDetailView newsDetailView) {
		this.activity = activity;
		this.newsDetailView = newsDetailView;
	}


	@Override
	public void loadDetail(final News model) {
		String url = String.format("%s%s", "http://m.newsportal.example/api-", model.getArtid());
		// The cache is read synchronously before the request starts, so stored content appears
		// without waiting for the network.
		final String cacheStr = readCache(url);
		if (cacheStr != null) {
			newsDetailView.loadHtml(prepareHtml(cacheStr, model));
		}
		LiteHttp liteHttp = AppContext.getInstance().getLiteHttpInstance();
		// 设置缓存路径和缓存文件名
		String cacheDir = FileUtil.getExternalCacheDirectPath();
		String cacheFileName = StringUtil.getMD5Str(url);

		// 取消上一次任务
		if (mStringRequest != null && !mStringRequest.isCancelledOrInterrupted()) {
			mStringRequest.cancel();
			mStringRequest = null;
		}
		mStringRequest = new StringRequest(url);
		mStringRequest.setCacheMode(CacheMode.NetFirst);
		mStringRequest.setCacheDir(cacheDir);
		mStringRequest.setCacheKey(cacheFileName);
		mStringRequest.setHttpListener(new HttpListener<String>() {
			@Override
			public void onSuccess(String data, Response<String> response) {
				// 去除空白字符后比较缓存与新数据的长度，相同时保留已显示的缓存
				if (cacheStr != null && cacheStr.replaceAll("\\s*", "").length() != data.replaceAll("\\s*", "").length()) {
					newsDetailView.loadHtml(prepareHtml(data, model));
				} else if (cacheStr == null) {
					newsDetailView.loadHtml(prepareHtml(data, model));
				}
			}

			@Override
			public void onFailure(HttpException e, Response<String> response) {
				newsDetailView.failed(e.toString());
			}

			@Override
			public void onCancel(String data, Response<String> response) {
				newsDetailView.complete();
			}

			@Override
			public void onEnd(Response<String> response) {
				newsDetailView.complete();
			}
		});
		liteHttp.executeAsync(mStringRequest);
	}

	private String readCache(String url) {
		String cacheDir = FileUtil.getExternalCacheDirectPath();
		String cacheFileName = StringUtil.getMD5Str(url);
		return FileUtil.readStringFromPathFile(cacheDir, cacheFileName);
	}

	private String prepareHtml(String data, final News model) {
		if (StringUtil.isEmpty(data)) {
			data = "";
		}
		// Every style=" attribute is renamed, so inline styles in the fetched body no longer apply
		// as HTML style attributes.
		data = data.replaceAll("style=\"", "style99=\"");

		String utaCssAndJs = FileUtil.readRawFile(activity, R.raw.uta);
		// The body replaces the [#UTA_CONTENT#] marker in the template; if the marker is absent,
		// the template is returned unchanged.
		return utaCssAndJs.replace("[#UTA_CONTENT#]", data);
	}
}
