/*
 * Gives a tab for the "redstone" type. If a rewarded ad is already loaded, the list is hidden
 * behind a watch-ad button. Tapping the button shows the ad, and RewardedAdListener shows the list
 * again once the reward is earned.
 */
package com.galvavio.buildingsformcpe.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.galvavio.buildingsformcpe.AdsManager;
import com.galvavio.buildingsformcpe.R;

public class RedstoneFragment extends BuildingsTabFragment {
    @Override
    protected String getBuildingType() {
        return "redstone";
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // With no loaded ad, nothing is hidden, so the tab acts like the plain ones.
        if (AdsManager.getInstance().isRewardedAdLoaded()) {
            if (view != null) {
                Button button = view.findViewById(R.id.watchAdButton);
                recyclerView.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(v -> {
                    // The listener keeps this fragment, the button and the activity, so it can
                    // show the list later or request a new ad.
                    runWhenAttached(activity -> AdsManager.getInstance().showRewardedAd(activity, new RewardedAdListener(this, button, activity )));
                });

            }
        }

        return view;
    }
}
