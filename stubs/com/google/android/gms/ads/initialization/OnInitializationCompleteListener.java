// Stands in for AdMob's initialisation listener (play-services-ads, not served here): the app passes
// `initializationStatus -> {}` to MobileAds.initialize.
package com.google.android.gms.ads.initialization;

import androidx.annotation.NonNull;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(@NonNull InitializationStatus initializationStatus);
}
