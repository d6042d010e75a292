// Stand-in for lite-http's SchedulePolicy (HTTP client library, not served by any registry here): the queue-order choice, accepted and ignored.
package com.litesuits.http.concurrent;

public enum SchedulePolicy {
	LastInFirstRun
}
