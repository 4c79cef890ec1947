// Stands in for Firebase Analytics (its FirebaseAnalytics class is not served here). AnalyticsManager
// calls getInstance(context) and logEvent(name, Bundle) with Event.SELECT_CONTENT and
// Param.ITEM_ID/ITEM_NAME/CONTENT_TYPE, and its own events (generate_assessment, syllabus_decode,
// generate_lesson_plan, generate_scheme). Analytics is not rebuilt: each call is logged (Log.d).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.TreeSet;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";

        private Event() {}
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";

        private Param() {}
    }

    private FirebaseAnalytics() {}

    @NonNull
    public static FirebaseAnalytics getInstance(@NonNull Context context) {
        return INSTANCE;
    }

    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        StringBuilder sb = new StringBuilder("logEvent ").append(name).append(" {");
        if (params != null) {
            String sep = "";
            for (String key : new TreeSet<>(params.keySet())) {
                sb.append(sep).append(key).append('=').append(params.get(key));
                sep = ", ";
            }
        }
        Log.d(TAG, sb.append('}').toString());
    }
}
