// Stand-in for lite-http's HttpLog (HTTP client library, not served by any registry here): the logging switch.
package com.litesuits.http.log;

public class HttpLog {

	public static boolean isPrint;
}
