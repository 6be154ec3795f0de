// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd: no ad is ever served (loads fail with
// ERROR_CODE_NO_FILL) unless a test calls setTestAdsAvailable(true); then a load succeeds and show()
// grants its reward and closes the ad. Callbacks run on the main thread.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public final class RewardedAd {
    private static volatile boolean testAdsAvailable;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean loaded, shown;

    public RewardedAd(Context context, String adUnitId) {
    }

    public static void setTestAdsAvailable(boolean available) {
        testAdsAvailable = available;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        boolean fill = testAdsAvailable;
        main.post(() -> {
            loaded = fill;
            // A fill calls no onRewardedAdLoaded, which the real callback receives; callers learn
            // of success only through isLoaded.
            if (!fill) callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        // Codes of RewardedAdCallback: 1 the ad was already shown, 2 it is not ready.
        int error = shown ? 1 : loaded ? -1 : 2;
        loaded = false;
        shown = true;
        main.post(() -> {
            if (error >= 0) {
                callback.onRewardedAdFailedToShow(error);
                return;
            }
            // No onRewardedAdOpened call comes before the reward, unlike the real ad.
            callback.onUserEarnedReward(new RewardItem() {
            });
            callback.onRewardedAdClosed();
        });
    }
}
