// Stand-in for lite-http's HttpException (HTTP client library, not served by any registry here): why a request failed.
package com.litesuits.http.exception;

public class HttpException extends Exception {

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
