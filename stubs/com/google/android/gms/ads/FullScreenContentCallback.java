// Stands in for AdMob's full-screen ad callback (play-services-ads, not served here): AdsManager
// overrides onAdDismissedFullScreenContent, onAdFailedToShowFullScreenContent(AdError) and
// onAdShowedFullScreenContent and sets it on a loaded interstitial.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {}

    public void onAdShowedFullScreenContent() {}
}
