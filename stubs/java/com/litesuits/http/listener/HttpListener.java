// Stand-in for lite-http's HttpListener (HTTP client library, not served by any registry here): request callbacks, called on the main thread.
package com.litesuits.http.listener;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;

public abstract class HttpListener<T> {

	public void onSuccess(T data, Response<T> response) {
	}

	public void onFailure(HttpException e, Response<T> response) {
	}

	public void onCancel(T data, Response<T> response) {
	}

	public void onEnd(Response<T> response) {
	}
}
