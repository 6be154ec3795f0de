// Stand-in for com.google.android.gms.ads.AdListener.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
