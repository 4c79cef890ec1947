// Stands in for AdMob's interstitial load callback (play-services-ads, not served here): AdsManager
// overrides onAdLoaded(InterstitialAd) and onAdFailedToLoad(LoadAdError); the stand-in only ever
// calls onAdFailedToLoad.
package com.google.android.gms.ads.interstitial;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {}

    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {}
}
