/*
 * Keeps one process-wide ad state behind getInstance. init must run first, as AppSingleton does at
 * startup: it creates and loads the interstitial, whose close listener reloads it and then runs
 * the callback stored by showInterstitial. loadRewardedAd loads rewarded ads per Activity and
 * replaces any earlier one. When nothing is ready, showRewardedAd reports ERROR_CODE_NOT_LOADED
 * through the caller's own callback.
 */
package com.galvavio.buildingsformcpe;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Keeps one interstitial and one rewarded ad. The interstitial's callback always runs: after the ad
 * closes, or at once when no ad is loaded.
 */
public class AdsManager {

	// Google's sample ad units
	private static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
	private static final String REWARDED_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";
	/** Given to RewardedAdCallback.onRewardedAdFailedToShow when no rewarded ad is loaded. */
	public static final int ERROR_CODE_NOT_LOADED = 5;

	private static final AdsManager INSTANCE = new AdsManager();

	private InterstitialAd interstitialAd;
	private RewardedAd rewardedAd;
	/**
	 * Set only while an interstitial is showing. onAdClosed clears it before running it, so each
	 * callback runs at most once.
	 */
	private Runnable afterInterstitial;

	public static AdsManager getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		MobileAds.initialize(context);
		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(INTERSTITIAL_UNIT_ID);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// The reload starts before the callback runs, so a later showInterstitial can find
				// a fresh ad.
				interstitialAd.loadAd(new AdRequest.Builder().build());
				Runnable next = afterInterstitial;
				afterInterstitial = null;
				if (next != null) next.run();
			}
		});
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Before init, or while no ad has finished loading, the callback runs synchronously on the
	 * calling thread.
	 */
	public void showInterstitial(Runnable callback) {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			afterInterstitial = callback;
			interstitialAd.show();
		} else {
			callback.run();
		}
	}

	public boolean isRewardedAdLoaded() {
		return rewardedAd != null && rewardedAd.isLoaded();
	}

	/**
	 * Each call drops the previous RewardedAd, whether it was loaded or not. A failed load is only
	 * logged, so isRewardedAdLoaded stays false afterwards.
	 */
	public void loadRewardedAd(Activity activity) {
		rewardedAd = new RewardedAd(activity, REWARDED_UNIT_ID);
		rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
			@Override
			public void onRewardedAdFailedToLoad(int errorCode) {
				AppSingleton.logEvent("rewarded_failedToLoad_" + errorCode);
			}
		});
	}

	public void showRewardedAd(Activity activity, RewardedAdCallback callback) {
		if (isRewardedAdLoaded()) {
			rewardedAd.show(activity, callback);
		} else {
			callback.onRewardedAdFailedToShow(ERROR_CODE_NOT_LOADED);
		}
	}
}
