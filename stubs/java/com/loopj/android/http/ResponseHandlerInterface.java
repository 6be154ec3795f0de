// Stand-in for android-async-http's com.loopj.android.http.ResponseHandlerInterface: what
// AsyncHttpClient hands a finished request to (from its background thread).
package com.loopj.android.http;

import cz.msebera.android.httpclient.Header;

public interface ResponseHandlerInterface {
    void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody);

    void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
