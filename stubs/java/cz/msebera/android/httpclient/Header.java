// Stand-in for the HTTP header type of android-async-http (cz.msebera.android.httpclient.Header).
package cz.msebera.android.httpclient;

public interface Header {
}
