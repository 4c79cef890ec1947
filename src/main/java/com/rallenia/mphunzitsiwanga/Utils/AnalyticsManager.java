/*
 * Wraps FirebaseAnalytics so screens can log app events without building Bundles themselves.
 * logResourceView maps a resource view onto the standard SELECT_CONTENT event and its item and
 * content-type parameters, while the other helpers log custom event names carrying plain string
 * parameters.
 */
package com.rallenia.mphunzitsiwanga.Utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsManager {

    private final FirebaseAnalytics firebaseAnalytics;

    public AnalyticsManager(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String eventName, Bundle params) {
        // Passes the event and Bundle through unchanged for events without a helper.
        firebaseAnalytics.logEvent(eventName, params);
    }

    // Helpers for common events
    public void logResourceView(String resourceId, String title, String category, String subject) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, resourceId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
        // The resource category is sent as the standard content type, and the subject as a custom
        // parameter.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
        bundle.putString("subject", subject);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    
    public void logAssessmentGenerated(String subject, String topic, String form) {
        Bundle bundle = new Bundle();
        bundle.putString("subject", subject);
        bundle.putString("topic", topic);
        bundle.putString("form", form);
        firebaseAnalytics.logEvent("generate_assessment", bundle);
    }

    public void logSyllabusDecode(boolean success) {
        Bundle bundle = new Bundle();
        // The outcome is logged as the string "success" or "failure" rather than a boolean.
        bundle.putString("status", success ? "success" : "failure");
        firebaseAnalytics.logEvent("syllabus_decode", bundle);
    }

    public void logLessonPlanGenerated(String subject, String topic) {
        Bundle bundle = new Bundle();
        bundle.putString("subject", subject);
        bundle.putString("topic", topic);
        firebaseAnalytics.logEvent("generate_lesson_plan", bundle);
    }

    public void logSchemeGenerated(String subject, String term) {
        Bundle bundle = new Bundle();
        bundle.putString("subject", subject);
        bundle.putString("term", term);
        firebaseAnalytics.logEvent("generate_scheme", bundle);
    }
}
