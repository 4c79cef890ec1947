// Stands in for AdMob's banner view (play-services-ads, not served here). AdsManager makes one with
// new AdView(context), setAdUnitId, setAdSize(AdSize.BANNER) and loadAd(request), and destroy()s a
// banner it replaces; RatingDialogHelper finds one in its dialog layout and calls loadAd. Ads are not
// rebuilt: an empty FrameLayout that logs what it is asked and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AdView extends FrameLayout {

    private static final String TAG = "AdView";
    private String adUnitId;
    private AdSize adSize;

    public AdView(@NonNull Context context) {
        super(context);
    }

    public AdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdUnitId(@NonNull String adUnitId) {
        Log.d(TAG, "setAdUnitId " + adUnitId);
        this.adUnitId = adUnitId;
    }

    public void setAdSize(@NonNull AdSize adSize) {
        Log.d(TAG, "setAdSize " + adSize);
        this.adSize = adSize;
    }

    /** Logs the request; no ad is shown and nothing is reported. */
    public void loadAd(@NonNull AdRequest adRequest) {
        Log.d(TAG, "loadAd unit=" + adUnitId + " size=" + adSize + " " + adRequest);
    }

    /** Logs it; there is no ad to release. */
    public void destroy() {
        Log.d(TAG, "destroy unit=" + adUnitId);
    }
}
