// Stands in for AdMob's initialisation status (play-services-ads, not served here): handed to the
// app's OnInitializationCompleteListener, which does not read it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
