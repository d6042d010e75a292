// Stand-in for lite-http's GlobalHttpListener (HTTP client library, not served by any registry here): only the type HttpConfig.setGlobalHttpListener takes.
package com.litesuits.http.listener;

public abstract class GlobalHttpListener {
}
