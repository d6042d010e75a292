// Stand-in for lite-http's StringRequest (HTTP client library, not served by any registry here): a GET whose body is read as text, with its cache settings and listener.
package com.litesuits.http.request;

import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.param.CacheMode;

public class StringRequest {

	private final String uri;
	private CacheMode cacheMode;
	private String cacheDir;
	private String cacheKey;
	private HttpListener<String> httpListener;
	private volatile boolean cancelled;

	public StringRequest(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public CacheMode getCacheMode() {
		return cacheMode;
	}

	public StringRequest setCacheMode(CacheMode cacheMode) {
		this.cacheMode = cacheMode;
		return this;
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public StringRequest setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
		return this;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public StringRequest setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
		return this;
	}

	public HttpListener<String> getHttpListener() {
		return httpListener;
	}

	public StringRequest setHttpListener(HttpListener<String> httpListener) {
		this.httpListener = httpListener;
		return this;
	}

	public boolean isCancelledOrInterrupted() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}
}
