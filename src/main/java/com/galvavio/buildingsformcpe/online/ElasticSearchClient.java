/*
 * search adds the query as parameter q to the caller's RequestParams, changing that object. It
 * then sends an asynchronous GET to the _search path under buildings and passes the JSON reply to
 * the handler. A fixed default base is used when the property is unset.
 */
package com.galvavio.buildingsformcpe.online;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Sends building searches to the search server, whose base URL the system property search.url
 * gives.
 */
public class ElasticSearchClient {
    /**
     * One client is shared by every search.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void search(String query, RequestParams params, JsonHttpResponseHandler handler) {
        params.put("q", query);
        client.get(System.getProperty("search.url", "http://localhost:9201") + "/buildings/_search", params, handler);
    }
}
