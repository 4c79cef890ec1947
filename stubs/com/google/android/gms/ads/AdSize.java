// Stands in for AdMob's ad size (play-services-ads, not served here): AdsManager sets AdSize.BANNER
// (320x50 dp) on its banners.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50, "320x50_mb");

    private final int width;
    private final int height;
    private final String name;

    private AdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }

    @NonNull
    @Override
    public String toString() {
        return name + "(" + width + "x" + height + ")";
    }
}
