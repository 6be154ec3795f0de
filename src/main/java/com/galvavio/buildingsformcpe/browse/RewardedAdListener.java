/*
 * Handles callbacks from a rewarded ad that RedstoneFragment shows. Earning the reward hides the
 * watch-ad button and shows the fragment's list. A failure to show logs an event named after the
 * error code. The activity given at construction is used only to request a new ad.
 */
package com.galvavio.buildingsformcpe.browse;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.galvavio.buildingsformcpe.AdsManager;
import com.galvavio.buildingsformcpe.AppSingleton;

class RewardedAdListener extends RewardedAdCallback {
    final RedstoneFragment owner;
    final Button button;
    final Activity activity;

    RewardedAdListener(RedstoneFragment owner, Button button, Activity activity) {
        this.owner = owner;
        this.button = button;
        this.activity = activity;
    }

    /**
     * Closing the ad without a reward changes nothing, so the list stays hidden and the button
     * stays visible.
     */
    @Override
    public void onRewardedAdClosed() {

    }

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        button.setVisibility(View.GONE);
        owner.recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRewardedAdFailedToShow(int errorCode) {
        super.onRewardedAdFailedToShow(errorCode);

        // Codes 0 to 3 and 5 each log one event, and any other code logs nothing. Only code 5 also
        // loads a new ad.
        switch (errorCode) {
            case 0:
                AppSingleton.logEvent("rewarded_InternalError");
                return;
            case 1:
                AppSingleton.logEvent("rewarded_reused");
                return;
            case 2:
                AppSingleton.logEvent("rewarded_notReady");
                return;
            case 3:
                AppSingleton.logEvent("rewarded_appNotForeground");
                return;
            case 5: // ad was not loaded, so request a new one
                AppSingleton.logEvent("rewarded_notLoaded");
                AdsManager.getInstance().loadRewardedAd(activity);
        }
    }
}
