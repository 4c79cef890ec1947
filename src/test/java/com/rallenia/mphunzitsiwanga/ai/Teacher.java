package com.rallenia.mphunzitsiwanga.ai;

import android.app.Activity;
import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.Activities.SubscriptionActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The teacher of these tests: users/{uid} as the backend leaves it, its fields read and set; and small UI moves. */
final class Teacher {

    static final String UID = "teacher-ai";

    private Teacher() {}

    /**
     * users/{uid} as the backend writes it, for AppHost.signInPastHome (which also keeps the tier in the session
     * as ProfileFragment does and hands the ID token to the curriculum client as the dashboard does).
     */
    static Map<String, Object> user(boolean subscribed, long freeTrials, String tier) {
        Map<String, Object> user = new HashMap<>();
        user.put("phoneNumber", "+265999000111");
        user.put("isSubscribed", subscribed);
        user.put("freeTrialsRemaining", freeTrials);
        if (subscribed) {
            user.put("subscriptionTier", tier);
            user.put("subscriptionEndDate", new Date(System.currentTimeMillis() + 30L * 86_400_000));
        }
        return user;
    }

    static Map<String, Object> subscribed() {
        return user(true, 0, "pro");
    }

    static void setFields(Map<String, Object> fields) {
        StandInStore.write("users/" + UID, fields, true);
    }

    static Object field(String name) {
        return StandInStore.read("users/" + UID).get(name);
    }

    /** Picks a dropdown row as a tap does: the list drops down and the row is clicked. */
    static void pick(AutoCompleteTextView view, int position) {
        view.showDropDown();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        AppHost.waitFor(() -> popup.getListView() != null && popup.getListView().getChildCount() > position);
        popup.performItemClick(position);
    }

    static void type(TextView view, String text) {
        view.setText(text);
    }

    /** The subscription plans open and stay open (the payment screen closes at once without a plan). */
    static void assertPlansOpen() {
        Activity next = AppHost.next();
        assertEquals(SubscriptionActivity.class, next.getClass());
        assertFalse(next.isFinishing());
    }

    static void dismissAlert() {
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** The message of the latest CustomAlertDialog, or null when none is showing. */
    static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView m = d.findViewById(R.id.dialog_message);
        return m == null ? null : m.getText().toString();
    }
}
