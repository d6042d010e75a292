// Stand-in for lite-http's JsonQueryBuilder (HTTP client library, not served by any registry here): accepted by HttpConfig and unused.
package com.litesuits.http.request.query;

public class JsonQueryBuilder {
}
