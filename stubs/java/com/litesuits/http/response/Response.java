// Stand-in for lite-http's Response (HTTP client library, not served by any registry here): handed to the listener callbacks, which do not read it.
package com.litesuits.http.response;

public class Response<T> {
}
