// Stands in for AdMob's MobileAds (play-services-ads, not served here): MainActivity and
// RatingDialogHelper call initialize(context, status -> {}). Ads are not rebuilt: the call is logged
// and the listener is told, later on the main looper, that initialisation is complete.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {}

    public static void initialize(@NonNull Context context, @NonNull OnInitializationCompleteListener listener) {
        Log.d("MobileAds", "initialize");
        InitializationStatus status = new InitializationStatus() {};
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }
}
