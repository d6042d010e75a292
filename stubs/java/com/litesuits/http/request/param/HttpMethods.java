// Stand-in for lite-http's HttpMethods (HTTP client library, not served by any registry here): the method choice (every request is a GET).
package com.litesuits.http.request.param;

public enum HttpMethods {
	Get
}
