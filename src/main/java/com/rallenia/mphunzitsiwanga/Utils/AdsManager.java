/*
 * Wraps the Google Mobile Ads SDK for one Context. Banners are placed into a given container by
 * slot index. Two interstitial ads run on separate unit ids and fields, each preloaded by its load
 * method and used up by its show method. A held interstitial is cleared as soon as it is shown or
 * fails to show, so each loaded ad is displayed at most once, and after dismissal the matching
 * load method preloads the next one. The show methods run the optional callback once the ad is
 * dismissed or fails, or straight away when nothing is loaded, so callers can continue their flow
 * there.
 */
package com.rallenia.mphunzitsiwanga.Utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdsManager {
    private static final String TAG = "AdsManager";
    /**
     * Used to build banner views and to load interstitials; showing an interstitial uses the
     * Activity passed to the show method instead.
     */
    private final Context context;
    /**
     * Null until a load succeeds and again after each show, dismissal or failure.
     */
    private InterstitialAd mInterstitialAd;

    // --- BANNER IDS ---
    private final String[] bannerAdUnitIds = {
        "YOUR_BANNER_AD_UNIT_ID_0", // Slot 0
        "YOUR_BANNER_AD_UNIT_ID_1", // Slot 1
        "YOUR_BANNER_AD_UNIT_ID_2", // Slot 2
        "YOUR_BANNER_AD_UNIT_ID_3", // Slot 3
        "YOUR_BANNER_AD_UNIT_ID_4", // Slot 4
        "YOUR_BANNER_AD_UNIT_ID_5", // Slot 5
        "YOUR_BANNER_AD_UNIT_ID_6", // Slot 6
        "YOUR_BANNER_AD_UNIT_ID_7"  // Slot 7
    };

    // --- INTERSTITIAL IDS ---
    private static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"; // 1st Interstitial
    private static final String INTERSTITIAL_AD_UNIT_ID_2 = "YOUR_INTERSTITIAL_AD_UNIT_ID_2"; // 2nd Interstitial

    /**
     * Mirrors mInterstitialAd for the second unit; the two slots never share a loaded ad.
     */
    private InterstitialAd mInterstitialAd2;

    public AdsManager(Context context) {
        this.context = context;
    }

    // --- BANNER LOGIC ---
    public void loadBanner(FrameLayout container, int slotIndex) {
        // The slot must index bannerAdUnitIds, so 0 to 7 are accepted; anything else is logged and
        // ignored.
        if (slotIndex < 0 || slotIndex >= bannerAdUnitIds.length) {
            Log.e(TAG, "Invalid banner slot index: " + slotIndex);
            return;
        }

        AdView adView = new AdView(context);
        adView.setAdUnitId(bannerAdUnitIds[slotIndex]);
        adView.setAdSize(AdSize.BANNER);
        
        // Existing AdViews among the direct children are destroyed before removal so the replaced
        // banners release their resources.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AdView) ((AdView) container.getChildAt(i)).destroy();
        }
        container.removeAllViews(); // Clear any previous views
        container.addView(adView);
        
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous; the view is already attached and fills in once the ad arrives.
        adView.loadAd(adRequest);
        Log.d(TAG, "Loading banner ad in slot " + slotIndex);
    }

    // --- INTERSTITIAL LOGIC ---
    public void loadInterstitial(Activity activity) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The result arrives later in the callback; a show call made before then takes the
        // not-ready branch.
        InterstitialAd.load(context, INTERSTITIAL_AD_UNIT_ID, adRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                    Log.i(TAG, "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.d(TAG, loadAdError.toString());
                    // Clearing on failure means the next show falls back to running its callback
                    // immediately.
                    mInterstitialAd = null;
                }
            });
    }

    /**
     * Shows the interstitial ad. 
     * @param onAdClosed Optional action to perform after the ad is closed or skipped/failed.
     */
    public void showInterstitial(Activity activity, @Nullable Runnable onAdClosed) {
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(TAG, "Ad dismissed fullscreen content.");
                    mInterstitialAd = null;
                    // The next ad is preloaded only after a dismissal, not after a failure to
                    // show.
                    loadInterstitial(activity); // Load next
                    if (onAdClosed != null) onAdClosed.run();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    Log.e(TAG, "Ad failed to show fullscreen content.");
                    mInterstitialAd = null;
                    if (onAdClosed != null) onAdClosed.run();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d(TAG, "Ad showed fullscreen content.");
                    // Cleared as soon as the ad appears, so another show call while it is on
                    // screen takes the not-ready branch.
                    mInterstitialAd = null;
                }
            });
            mInterstitialAd.show(activity);
        } else {
            Log.d(TAG, "The interstitial ad wasn't ready yet.");
            // The callback runs before a new load is requested, so the caller continues without
            // waiting.
            if (onAdClosed != null) onAdClosed.run();
            loadInterstitial(activity); // Try to load for next time
        }
    }

    /**
     * Same flow as loadInterstitial, filling mInterstitialAd2 from the second unit id.
     */
    public void loadInterstitial2(Activity activity) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, INTERSTITIAL_AD_UNIT_ID_2, adRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    mInterstitialAd2 = interstitialAd;
                    Log.i(TAG, "onAdLoaded 2");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.d(TAG, "Ad 2 failed to load: " + loadAdError.toString());
                    mInterstitialAd2 = null;
                }
            });
    }

    /**
     * Same flow as showInterstitial, using and refilling mInterstitialAd2.
     */
    public void showInterstitial2(Activity activity, @Nullable Runnable onAdClosed) {
        if (mInterstitialAd2 != null) {
            mInterstitialAd2.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(TAG, "Ad 2 dismissed fullscreen content.");
                    mInterstitialAd2 = null;
                    loadInterstitial2(activity); // Load next
                    if (onAdClosed != null) onAdClosed.run();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    Log.e(TAG, "Ad 2 failed to show fullscreen content.");
                    mInterstitialAd2 = null;
                    if (onAdClosed != null) onAdClosed.run();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d(TAG, "Ad 2 showed fullscreen content.");
                    mInterstitialAd2 = null;
                }
            });
            mInterstitialAd2.show(activity);
        } else {
            Log.d(TAG, "The second interstitial ad wasn't ready yet.");
            if (onAdClosed != null) onAdClosed.run();
            loadInterstitial2(activity);
        }
    }
}
