// Stand-in for com.google.android.gms.ads.MobileAds: there is no ad service to start here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
