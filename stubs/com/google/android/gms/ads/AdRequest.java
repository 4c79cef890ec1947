// Stands in for AdMob's ad request (play-services-ads, not served here): the app only builds
// new AdRequest.Builder().build() and passes it to AdView.loadAd and InterstitialAd.load.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class AdRequest {

    private AdRequest() {}

    @NonNull
    @Override
    public String toString() {
        return "AdRequest{}";
    }

    public static class Builder {
        @NonNull
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
