// Stand-in for lite-http's CacheMode (HTTP client library, not served by any registry here): where a response comes from and whether it is kept.
package com.litesuits.http.request.param;

public enum CacheMode {
	NetOnly, NetFirst, CacheFirst, CacheOnly
}
