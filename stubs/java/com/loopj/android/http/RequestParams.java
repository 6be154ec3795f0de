// Stand-in for android-async-http's com.loopj.android.http.RequestParams: string parameters, put
// into a URL's query string.
package com.loopj.android.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    private final Map<String, String> params = new LinkedHashMap<>();

    public RequestParams() {
    }

    public RequestParams(Map<String, String> source) {
        // Null values are copied and a null map throws, unlike the library, which skips both
        // through put().
        params.putAll(source);
    }

    public void put(String key, String value) {
        if (key != null && value != null)
            params.put(key, value);
    }

    /** @return the URL-encoded query string, e.g. q=house&size=5 */
    @Override
    public String toString() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet())
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
