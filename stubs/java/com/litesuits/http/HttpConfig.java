// Stand-in for lite-http's HttpConfig (HTTP client library, not served by any registry here): the settings LiteHttp uses; the rest are accepted and ignored.
package com.litesuits.http;

import android.content.Context;

import com.litesuits.http.concurrent.OverloadPolicy;
import com.litesuits.http.concurrent.SchedulePolicy;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.listener.GlobalHttpListener;
import com.litesuits.http.log.HttpLog;
import com.litesuits.http.request.param.CacheMode;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.request.query.JsonQueryBuilder;

import java.util.List;

public class HttpConfig {

	String userAgent;
	String globalSchemeHost;
	List<NameValuePair> commonHeaders;
	String defaultCacheDir;
	long defaultCacheExpireMillis;
	CacheMode defaultCacheMode = CacheMode.NetOnly;
	String defaultCharSet = "utf-8";
	int connectTimeout = 20000;
	int socketTimeout = 20000;
	int concurrentSize = 3;

	public HttpConfig(Context context) {
	}

	public HttpConfig setContext(Context context) {
		return this;
	}

	public HttpConfig setDebugged(boolean debugged) {
		HttpLog.isPrint = debugged;
		return this;
	}

	public HttpConfig setUserAgent(String userAgent) {
		this.userAgent = userAgent;
		return this;
	}

	public HttpConfig setGlobalSchemeHost(String globalSchemeHost) {
		this.globalSchemeHost = globalSchemeHost;
		return this;
	}

	public HttpConfig setCommonHeaders(List<NameValuePair> commonHeaders) {
		this.commonHeaders = commonHeaders;
		return this;
	}

	public HttpConfig setDefaultCacheDir(String defaultCacheDir) {
		this.defaultCacheDir = defaultCacheDir;
		return this;
	}

	public HttpConfig setDefaultCacheExpireMillis(long defaultCacheExpireMillis) {
		this.defaultCacheExpireMillis = defaultCacheExpireMillis;
		return this;
	}

	public HttpConfig setDefaultCacheMode(CacheMode defaultCacheMode) {
		this.defaultCacheMode = defaultCacheMode;
		return this;
	}

	public HttpConfig setDefaultCharSet(String defaultCharSet) {
		this.defaultCharSet = defaultCharSet;
		return this;
	}

	/**
	 * This setter and the others here that only return this store nothing in this stub, whereas
	 * lite-http applies them to later requests; the stub keeps only the user agent, scheme host,
	 * headers, cache settings, charset, timeouts and concurrency.
	 */
	public HttpConfig setDefaultHttpMethod(HttpMethods method) {
		return this;
	}

	public HttpConfig setDefaultMaxRedirectTimes(int times) {
		return this;
	}

	public HttpConfig setDefaultMaxRetryTimes(int times) {
		return this;
	}

	public HttpConfig setDefaultModelQueryBuilder(JsonQueryBuilder builder) {
		return this;
	}

	public HttpConfig setDetectNetwork(boolean detectNetwork) {
		return this;
	}

	public HttpConfig setDisableNetworkFlags(int flags) {
		return this;
	}

	public HttpConfig setDoStatistics(boolean doStatistics) {
		return this;
	}

	public HttpConfig setTimeOut(int connectTimeout, int socketTimeout) {
		this.connectTimeout = connectTimeout;
		this.socketTimeout = socketTimeout;
		return this;
	}

	public HttpConfig setSocketBufferSize(int size) {
		return this;
	}

	public HttpConfig setForRetry(int retrySleepMillis, boolean requestSentRetryEnabled) {
		return this;
	}

	public HttpConfig setGlobalHttpListener(GlobalHttpListener listener) {
		return this;
	}

	public HttpConfig setMaxMemCacheBytesSize(long size) {
		return this;
	}

	public HttpConfig setConcurrentSize(int concurrentSize) {
		this.concurrentSize = concurrentSize;
		return this;
	}

	public HttpConfig setWaitingQueueSize(int size) {
		return this;
	}

	public HttpConfig setOverloadPolicy(OverloadPolicy policy) {
		return this;
	}

	public HttpConfig setSchedulePolicy(SchedulePolicy policy) {
		return this;
	}
}
