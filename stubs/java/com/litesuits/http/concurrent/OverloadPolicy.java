// Stand-in for lite-http's OverloadPolicy (HTTP client library, not served by any registry here): the queue-overload choice, accepted and ignored.
package com.litesuits.http.concurrent;

public enum OverloadPolicy {
	DiscardOldTaskInQueue
}
