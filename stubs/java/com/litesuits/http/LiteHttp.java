// Stand-in for lite-http's LiteHttp (HTTP client library, not served by any registry here): GETs over HttpURLConnection on worker threads, keeps bodies in the cache dir under the cache key, answers on the main thread.
package com.litesuits.http;

import android.os.Handler;
import android.os.Looper;

import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.param.CacheMode;
import com.litesuits.http.response.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LiteHttp {

	private final HttpConfig config;
	private final ExecutorService executor;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private LiteHttp(HttpConfig config) {
		this.config = config;
		executor = Executors.newFixedThreadPool(config.concurrentSize, r -> {
			Thread t = new Thread(r, "lite-http");
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * In this stub it builds the client that runs on HttpURLConnection, whereas lite-http's
	 * newApacheHttpClient builds one on the Apache HTTP client.
	 */
	public static LiteHttp newApacheHttpClient(HttpConfig config) {
		return new LiteHttp(config);
	}

	public void executeAsync(final StringRequest request) {
		executor.execute(() -> {
			String data = null;
			HttpException error = null;
			try {
				data = load(request);
			} catch (IOException e) {
				error = new HttpException(e.toString(), e);
			}
			final String result = data;
			final HttpException failure = error;
			mainHandler.post(() -> {
				HttpListener<String> listener = request.getHttpListener();
				Response<String> response = new Response<String>();
				if (request.isCancelledOrInterrupted()) {
					listener.onCancel(result, response);
				} else if (failure != null) {
					listener.onFailure(failure, response);
				} else {
					listener.onSuccess(result, response);
				}
				listener.onEnd(response);
			});
		});
	}

	private String load(StringRequest request) throws IOException {
		CacheMode mode = request.getCacheMode() != null ? request.getCacheMode() : config.defaultCacheMode;
		String dir = request.getCacheDir() != null ? request.getCacheDir() : config.defaultCacheDir;
		File cache = new File(dir, request.getCacheKey());
		if (mode == CacheMode.CacheOnly || mode == CacheMode.CacheFirst && cache.isFile()
				&& cache.lastModified() + config.defaultCacheExpireMillis > System.currentTimeMillis()) {
			return new String(Files.readAllBytes(cache.toPath()), config.defaultCharSet);
		}
		String data;
		try {
			data = fetch(request.getUri());
		} catch (IOException e) {
			if (mode == CacheMode.NetFirst && cache.isFile()) {
				return new String(Files.readAllBytes(cache.toPath()), config.defaultCharSet);
			}
			throw e;
		}
		if (mode != CacheMode.NetOnly) {
			try {
				cache.getAbsoluteFile().getParentFile().mkdirs();
				Files.write(cache.toPath(), data.getBytes(config.defaultCharSet));
			} catch (IOException ignored) {
			}
		}
		return data;
	}

	/**
	 * This stub sends only GET requests, unlike lite-http, which sends the method set on the
	 * request.
	 */
	private String fetch(String uri) throws IOException {
		if (!uri.startsWith("http") && config.globalSchemeHost != null) {
			uri = config.globalSchemeHost + uri;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		try {
			conn.setConnectTimeout(config.connectTimeout);
			conn.setReadTimeout(config.socketTimeout);
			if (config.userAgent != null) {
				conn.setRequestProperty("User-Agent", config.userAgent);
			}
			if (config.commonHeaders != null) {
				for (NameValuePair header : config.commonHeaders) {
					conn.setRequestProperty(header.getName(), header.getValue());
				}
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + uri);
			}
			String charset = config.defaultCharSet;
			String type = conn.getContentType();
			if (type != null && type.toLowerCase().contains("charset=")) {
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).replace("\"", "").split(";")[0].trim();
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), charset);
			}
		} finally {
			conn.disconnect();
		}
	}
}
