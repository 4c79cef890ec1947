// Stands in for AdMob's load error (play-services-ads, not served here): InterstitialAd.load hands
// one to InterstitialAdLoadCallback.onAdFailedToLoad, which AdsManager logs (toString).
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public final class LoadAdError extends AdError {

    public LoadAdError(int code, @NonNull String message, @NonNull String domain) {
        super(code, message, domain);
    }
}
