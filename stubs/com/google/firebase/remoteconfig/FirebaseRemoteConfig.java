// Stands in for Firebase Remote Config (firebase-config, not served here). RemoteConfigManager takes
// getInstance(), calls setConfigSettingsAsync and setDefaultsAsync(Map) with its defaults, then
// fetchAndActivate() (MainActivity waits for it to complete), and reads getLong, getDouble, getBoolean
// and getString. A run sets "remote" values as the console would, with Java system properties
// remoteconfig.<key> (e.g. -Dremoteconfig.is_maintenance_mode=true), read at each fetch.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static final String PROPERTY_PREFIX = "remoteconfig.";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final List<String> TRUE = Arrays.asList("1", "true", "t", "yes", "y", "on");
    private static final List<String> FALSE = Arrays.asList("0", "false", "f", "no", "n", "off", "");

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig() {}

    @NonNull
    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    @NonNull
    public Task<Void> setConfigSettingsAsync(@NonNull FirebaseRemoteConfigSettings settings) {
        // Unlike Firebase, which applies the fetch timeout and minimum fetch interval in these
        // settings, this stub only logs them and changes nothing.
        Log.d(TAG, "setConfigSettingsAsync " + settings);
        return completeLater(null);
    }

    @NonNull
    public Task<Void> setDefaultsAsync(@NonNull Map<String, Object> defaultsMap) {
        synchronized (this) {
            defaults.clear();
            for (Map.Entry<String, Object> e : defaultsMap.entrySet()) {
                if (e.getValue() != null) defaults.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return completeLater(null);
    }

    /** Activates the remoteconfig.* system properties present now; completes with true. */
    @NonNull
    public Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PROPERTY_PREFIX) && name.length() > PROPERTY_PREFIX.length()) {
                fetched.put(name.substring(PROPERTY_PREFIX.length()), System.getProperty(name));
            }
        }
        Log.d(TAG, "fetchAndActivate " + fetched);
        synchronized (this) {
            active.clear();
            active.putAll(fetched);
        }
        // Completes with true even when the values are the same as before, whereas Firebase
        // completes with false when the fetched values were already activated by an earlier call.
        return completeLater(true);
    }

    public boolean getBoolean(@NonNull String key) {
        for (String value : candidates(key)) {
            String v = value.trim().toLowerCase(java.util.Locale.ROOT);
            if (TRUE.contains(v)) return true;
            if (FALSE.contains(v)) return false;
        }
        return false;
    }

    public long getLong(@NonNull String key) {
        for (String value : candidates(key)) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException ignored) {
                // next source
            }
        }
        return 0L;
    }

    public double getDouble(@NonNull String key) {
        for (String value : candidates(key)) {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException ignored) {
                // next source
            }
        }
        return 0.0;
    }

    @NonNull
    public String getString(@NonNull String key) {
        List<String> values = candidates(key);
        return values.isEmpty() ? "" : values.get(0);
    }

    // The remote (activated) value first, then the code's default.
    private synchronized List<String> candidates(String key) {
        List<String> values = new java.util.ArrayList<>(2);
        if (active.containsKey(key)) values.add(active.get(key));
        if (defaults.containsKey(key)) values.add(defaults.get(key));
        return values;
    }

    private static <T> Task<T> completeLater(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(result));
        return source.getTask();
    }
}
