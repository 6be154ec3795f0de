// Stand-in for android-async-http's com.loopj.android.http.AsyncHttpClient: a real HTTP GET with
// HttpURLConnection on a background thread; a 2xx answer goes to the handler as success, any other
// answer or an I/O error as failure.
package com.loopj.android.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cz.msebera.android.httpclient.Header;

public class AsyncHttpClient {
    /**
     * Returns nothing, where the library's get returns a RequestHandle.
     */
    public void get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        String query = params == null ? "" : params.toString();
        String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        new Thread(() -> {
            int status = 0;
            // Headers always reach the handler as an empty array, where android-async-http passes
            // the response's headers.
            Header[] headers = new Header[0];
            byte[] body = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
                status = connection.getResponseCode();
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (in != null)
                    try (InputStream stream = in) {
                        body = stream.readAllBytes();
                    }
                connection.disconnect();
            } catch (IOException e) {
                responseHandler.sendFailureMessage(status, headers, body, e);
                return;
            }
            if (status >= 200 && status < 300)
                responseHandler.sendSuccessMessage(status, headers, body);
            else
                responseHandler.sendFailureMessage(status, headers, body, new IOException("HTTP " + status + " from " + fullUrl));
        }, "AsyncHttpClient").start();
    }
}
