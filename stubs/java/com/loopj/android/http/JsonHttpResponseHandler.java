// Stand-in for android-async-http's com.loopj.android.http.JsonHttpResponseHandler: parses the
// answer as JSON and calls onSuccess/onFailure on the main thread; a body that is no JSON object
// goes to onFailure(int, Header[], String, Throwable).
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;

public class JsonHttpResponseHandler implements ResponseHandlerInterface {
    public JsonHttpResponseHandler() {
    }

    @Override
    public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
        String text = responseBody == null ? null : new String(responseBody, StandardCharsets.UTF_8);
        new Handler(Looper.getMainLooper()).post(() -> {
            Object json;
            try {
                json = text == null ? null : new JSONTokener(text).nextValue();
            } catch (JSONException e) {
                onFailure(statusCode, headers, text, e);
                return;
            }
            // A JSON array lands in onFailure here, where the library passes it to onSuccess(int,
            // Header[], JSONArray).
            if (json == null || json instanceof JSONObject)
                onSuccess(statusCode, headers, (JSONObject) json);
            else
                onFailure(statusCode, headers, text, new JSONException("Response is no JSON object"));
        });
    }

    @Override
    public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        String text = responseBody == null ? null : new String(responseBody, StandardCharsets.UTF_8);
        new Handler(Looper.getMainLooper()).post(() -> {
            Object json = null;
            try {
                json = text == null ? null : new JSONTokener(text).nextValue();
            } catch (JSONException e) {
                // not JSON: reported as text below
            }
            // A JSON array error body goes to the String overload here, where the library calls
            // onFailure(int, Header[], Throwable, JSONArray).
            if (text == null || json instanceof JSONObject)
                onFailure(statusCode, headers, error, (JSONObject) json);
            else
                onFailure(statusCode, headers, text, error);
        });
    }

    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    }

    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    }
}
