package com.rallenia.mphunzitsiwanga.Utils;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages loading all configuration from Firebase Remote Config.
 * This class is a Singleton to ensure only one instance exists.
 */
public class RemoteConfigManager {

    private static final String TAG = "RemoteConfigManager";
    private static RemoteConfigManager instance;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    // --- Public Constants for Parameter Keys ---
    public static final String KEY_MIN_SUPPORTED_VERSION_CODE = "min_supported_version_code";
    public static final String KEY_WEEKLY_FREE_DOWNLOAD_LIMIT = "weekly_free_download_limit";
    public static final String KEY_FREE_DOWNLOAD_OVERRIDE_PRICE = "free_download_override_price";
    public static final String KEY_IS_MAINTENANCE_MODE = "is_maintenance_mode";
    public static final String KEY_BLOCK_SCREENSHOTS = "block_screenshots";
    public static final String KEY_SUPPORT_WHATSAPP_LINK = "support_whatsapp_link";
    public static final String KEY_SUPPORT_PHONE_NUMBER = "support_phone_number";

    // --- Default Values (used if fetching from Firebase fails) ---
    private static final long DEFAULT_MIN_VERSION = 1;
    private static final long DEFAULT_WEEKLY_LIMIT = 5;
    private static final double DEFAULT_OVERRIDE_PRICE = 100.0;

    /**
     * Callback interface to notify when the fetch and activate process is complete.
     */
    public interface FetchCallback {
        void onFetchComplete();
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static synchronized RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    private RemoteConfigManager() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        setDefaults();
    }

    /**
     * Sets the default values for all parameters. This is essential for the app to function
     * correctly on the very first launch or if the device is offline.
     */
    private void setDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(KEY_MIN_SUPPORTED_VERSION_CODE, DEFAULT_MIN_VERSION);
        defaults.put(KEY_WEEKLY_FREE_DOWNLOAD_LIMIT, DEFAULT_WEEKLY_LIMIT);
        defaults.put(KEY_FREE_DOWNLOAD_OVERRIDE_PRICE, DEFAULT_OVERRIDE_PRICE);

        // App Status Defaults
        defaults.put(KEY_IS_MAINTENANCE_MODE, false);
        defaults.put(KEY_BLOCK_SCREENSHOTS, false);

        // Communication Channel Defaults
        defaults.put(KEY_SUPPORT_WHATSAPP_LINK, "https://chat.whatsapp.com/INVITE_CODE_PLACEHOLDER");
        defaults.put(KEY_SUPPORT_PHONE_NUMBER, "tel:+265000000000");

        mFirebaseRemoteConfig.setDefaultsAsync(defaults);
    }

    /**
     * Fetches the latest configuration from Firebase's servers.
     */
    public void fetchRemoteConfig(final FetchCallback callback) {
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "RemoteConfig params updated: " + task.getResult());
                    } else {
                        Log.e(TAG, "RemoteConfig fetch failed");
                    }
                    // Notify the caller that the fetch attempt is finished.
                    if (callback != null) {
                        callback.onFetchComplete();
                    }
                });
    }

    // --- Getter methods to safely retrieve config values ---

    public long getMinSupportedVersionCode() {
        return mFirebaseRemoteConfig.getLong(KEY_MIN_SUPPORTED_VERSION_CODE);
    }

    public long getWeeklyFreeDownloadLimit() {
        return mFirebaseRemoteConfig.getLong(KEY_WEEKLY_FREE_DOWNLOAD_LIMIT);
    }

    public double getFreeDownloadOverridePrice() {
        return mFirebaseRemoteConfig.getDouble(KEY_FREE_DOWNLOAD_OVERRIDE_PRICE);
    }

    public boolean isMaintenanceMode() {
        return mFirebaseRemoteConfig.getBoolean(KEY_IS_MAINTENANCE_MODE);
    }

    public boolean isScreenshotBlocked() {
        return mFirebaseRemoteConfig.getBoolean(KEY_BLOCK_SCREENSHOTS);
    }

    /**
     * Gets the WhatsApp support link.
     */
    public String getSupportWhatsappLink() {
        return mFirebaseRemoteConfig.getString(KEY_SUPPORT_WHATSAPP_LINK);
    }

    /**
     * Gets the support phone number, formatted as a URI for a tel: intent.
     */
    public String getSupportPhoneNumber() {
        return mFirebaseRemoteConfig.getString(KEY_SUPPORT_PHONE_NUMBER);
    }
}
