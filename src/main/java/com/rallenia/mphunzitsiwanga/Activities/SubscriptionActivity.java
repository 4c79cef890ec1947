/*
 * Shows three subscription plans with prices read from Firestore and, on a tap, works out the
 * price and number of days to hand to SubscriptionPaymentActivity. onCreate starts two separate
 * async reads: the user's document fills currentPlanId and currentEndDateMillis, and the
 * subscription_plans collection fills fetchedPlans, updates the price labels and enables the
 * buttons. The two reads are not ordered, so until the user read returns, currentPlanId is still
 * null and a tap takes the normal purchase path. handlePlanSelection combines both results. With
 * an active plan it refuses a lower tier, extends the same tier by the whole days left, or charges
 * a prorated price for a higher tier.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.CustomAlertDialog;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SubscriptionActivity extends AppCompatActivity {

    private static final String TAG = "SubscriptionActivity";

    private TextView textMonthlyPrice, textTermlyPrice, textYearlyPrice;
    private MaterialButton buttonSubscribeMonthly, buttonSubscribeTermly, buttonSubscribeYearly;

    private FirebaseFirestore db;
    /**
     * Keyed by Firestore document id, such as "monthly_subscription", holding that document's raw
     * fields: price, title and an optional durationDays. It is cleared and refilled on each
     * successful load.
     */
    private final Map<String, Map<String, Object>> fetchedPlans = new HashMap<>();

    // State variables to hold user's current subscription
    private String currentPlanId = null;
    /**
     * Epoch milliseconds. A null plan id with 0 here means no active subscription, and
     * handlePlanSelection tests both values again at tap time.
     */
    private long currentEndDateMillis = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        db = FirebaseFirestore.getInstance();

        setupToolbar();
        setupViews();

        fetchUserDetails();

        fetchSubscriptionPlans();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_subscription);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Choose Your Plan");
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private void setupViews() {
        textMonthlyPrice = findViewById(R.id.text_monthly_price);
        textTermlyPrice = findViewById(R.id.text_termly_price);
        textYearlyPrice = findViewById(R.id.text_yearly_price);

        buttonSubscribeMonthly = findViewById(R.id.button_subscribe_monthly);
        buttonSubscribeTermly = findViewById(R.id.button_subscribe_termly);
        buttonSubscribeYearly = findViewById(R.id.button_subscribe_yearly);

        // The buttons stay off until the plan list has loaded. handlePlanSelection still guards
        // against a missing plan.
        setButtonsEnabled(false);

        // These id strings must match the Firestore document ids and the ids checked in
        // getPlanWeight and in the default durations.
        buttonSubscribeMonthly.setOnClickListener(v -> handlePlanSelection("monthly_subscription"));
        buttonSubscribeTermly.setOnClickListener(v -> handlePlanSelection("termly_subscription"));
        buttonSubscribeYearly.setOnClickListener(v -> handlePlanSelection("yearly_subscription"));
    }

    private void setButtonsEnabled(boolean enabled) {
        buttonSubscribeMonthly.setEnabled(enabled);
        buttonSubscribeTermly.setEnabled(enabled);
        buttonSubscribeYearly.setEnabled(enabled);
    }

    // Loads the user's current subscription for the upgrade/extend logic
    private void fetchUserDetails() {
        String userId = new SessionManager(this).getUserId();
        // With no user id both state fields keep their defaults, so every tap is priced as a new
        // purchase.
        if (userId == null) {
            return; // User not logged in, can't fetch status
        }

        db.collection("users").document(userId).get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        Boolean isSubscribed = documentSnapshot.getBoolean("isSubscribed");
                        currentPlanId = documentSnapshot.getString("lastSubscriptionPlanId");

                        // The end date is accepted either as a Firestore Timestamp or as a number
                        // of epoch millis. Any other type, or a missing field, leaves the value at
                        // 0, which the check below treats as expired.
                        Object endDateObj = documentSnapshot.get("subscriptionEndDate");
                        if (endDateObj instanceof Timestamp) {
                            currentEndDateMillis = ((Timestamp) endDateObj).toDate().getTime();
                        } else if (endDateObj instanceof Number) {
                            currentEndDateMillis = ((Number) endDateObj).longValue();
                        }

                        // If user is not actively subscribed, reset plan info to allow normal purchase flow
                        if (!Boolean.TRUE.equals(isSubscribed) || currentEndDateMillis <= System.currentTimeMillis()) {
                            currentPlanId = null;
                            currentEndDateMillis = 0;
                        }
                    }
                })
                .addOnFailureListener(e -> Log.e(TAG, "Error fetching user subscription status", e));
    }

    private void fetchSubscriptionPlans() {
        db.collection("subscription_plans").get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    // Clearing first means a plan removed from Firestore does not survive a
                    // reload.
                    fetchedPlans.clear();
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        String planId = document.getId();
                        Map<String, Object> planData = document.getData();
                        fetchedPlans.put(planId, planData);
                    }
                    // Labels are set and buttons enabled only after the whole snapshot has been
                    // copied into fetchedPlans.
                    updateUIWithFetchedPlans();
                    setButtonsEnabled(true);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Error fetching subscription plans: " + e.getMessage());
                    Toast.makeText(this, "Failed to load subscription plans. Please try again.", Toast.LENGTH_LONG).show();
                    setButtonsEnabled(false);
                });
    }

    private void updateUIWithFetchedPlans() {
        Map<String, Object> monthlyPlan = fetchedPlans.get("monthly_subscription");
        if (monthlyPlan != null && monthlyPlan.containsKey("price")) {
            // Firestore returns numbers as Long or Double, hence the cast through Number. "%,.0f"
            // rounds to a whole number with the locale's grouping, so 2500.0 prints as "MWK 2,500
            // / month" in an English locale.
            double price = ((Number) monthlyPlan.get("price")).doubleValue();
            textMonthlyPrice.setText(String.format(Locale.getDefault(), "MWK %,.0f / month", price));
        } else {
            Log.w(TAG, "Monthly plan not found or price is missing in Firestore.");
            textMonthlyPrice.setText("N/A");
        }

        Map<String, Object> termlyPlan = fetchedPlans.get("termly_subscription");
        if (termlyPlan != null && termlyPlan.containsKey("price")) {
            double price = ((Number) termlyPlan.get("price")).doubleValue();
            textTermlyPrice.setText(String.format(Locale.getDefault(), "MWK %,.0f / term", price));
        } else {
            Log.w(TAG, "Termly plan not found or price is missing in Firestore.");
            textTermlyPrice.setText("N/A");
        }

        Map<String, Object> yearlyPlan = fetchedPlans.get("yearly_subscription");
        if (yearlyPlan != null && yearlyPlan.containsKey("price")) {
            double price = ((Number) yearlyPlan.get("price")).doubleValue();
            textYearlyPrice.setText(String.format(Locale.getDefault(), "MWK %,.0f / year", price));
        } else {
            Log.w(TAG, "Yearly plan not found or price is missing in Firestore.");
            textYearlyPrice.setText("N/A");
        }
    }

    /**
     * Assigns a numerical weight to a plan ID to determine its tier level.
     * Higher number means a higher tier.
     * @param planId The ID of the subscription plan.
     * @return An integer representing the plan's tier level.
     */
    private int getPlanWeight(String planId) {
        // Unknown or null ids weigh 0, so a current plan with an unrecognised id makes every known
        // plan count as an upgrade.
        if ("monthly_subscription".equals(planId)) return 1;
        if ("termly_subscription".equals(planId)) return 2;
        if ("yearly_subscription".equals(planId)) return 3;
        return 0; // Default for unknown or null plans
    }

    private void handlePlanSelection(String planId) {
        Map<String, Object> selectedPlanData = fetchedPlans.get(planId);
        // A plan needs both price and title. Without either, nothing is launched.
        if (selectedPlanData == null || !selectedPlanData.containsKey("price") || !selectedPlanData.containsKey("title")) {
            Toast.makeText(this, "Plan details are incomplete or not loaded. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }

        String planTitle = (String) selectedPlanData.get("title");
        double planPrice = ((Number) selectedPlanData.get("price")).doubleValue();

        // The default lengths are 30, 90 or 365 days by id, and a durationDays field on the plan
        // document overrides them.
        long instantDurationDays = 30; // Default for monthly
        if (planId.equals("termly_subscription")) instantDurationDays = 90;
        else if (planId.equals("yearly_subscription")) instantDurationDays = 365;
        if (selectedPlanData.containsKey("durationDays")) {
            instantDurationDays = ((Number) selectedPlanData.get("durationDays")).longValue();
        }

        // Check if there is an active subscription to perform upgrade/extend/downgrade logic
        if (currentPlanId != null && currentEndDateMillis > System.currentTimeMillis()) {
            int newPlanWeight = getPlanWeight(planId);
            int currentPlanWeight = getPlanWeight(currentPlanId);

            // 1. DOWNGRADE ATTEMPT
            if (newPlanWeight < currentPlanWeight) {
                new CustomAlertDialog(this)
                        .setTitle("Cannot Downgrade")
                        .setMessage("You already have an active higher-tier plan. You can select this plan once your current one expires.")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            // 2. EXTEND (Same Plan)
            if (newPlanWeight == currentPlanWeight) {
                long remainingMillis = currentEndDateMillis - System.currentTimeMillis();
                // Integer division drops partial days. With 10.9 days left on a 30-day plan,
                // remainingDays is 10 and the extension runs 40 days at the full plan price.
                long remainingDays = remainingMillis / (1000 * 60 * 60 * 24);
                long newTotalDuration = instantDurationDays + remainingDays;

                launchSubscriptionPaymentActivity(planId, planTitle + " (Extension)", planPrice, newTotalDuration);
                return;
            }

            // 3. UPGRADE
            if (newPlanWeight > currentPlanWeight) {
                // If the current plan's data or price is absent, this branch does nothing and
                // control falls through to a normal purchase at full price.
                Map<String, Object> currentPlanData = fetchedPlans.get(currentPlanId);
                if (currentPlanData != null && currentPlanData.containsKey("price")) {
                    double currentPlanPrice = ((Number) currentPlanData.get("price")).doubleValue();
                    long currentPlanDurationDays = 30; // Default for monthly
                    if (currentPlanId.equals("termly_subscription")) currentPlanDurationDays = 90;
                    else if (currentPlanId.equals("yearly_subscription")) currentPlanDurationDays = 365;
                    if (currentPlanData.containsKey("durationDays")) {
                        currentPlanDurationDays = ((Number) currentPlanData.get("durationDays")).longValue();
                    }

                    long remainingMillis = currentEndDateMillis - System.currentTimeMillis();
                    long remainingDays = remainingMillis / (1000 * 60 * 60 * 24);

                    // Example: a current plan of 3000 over 30 days is 100 per day. With 12 whole
                    // days left the credit is 1200, so a new plan priced 30000 costs 28800. A
                    // credit at or above the new price gives the minimum of 100.
                    double dailyRateOfCurrentPlan = currentPlanPrice / currentPlanDurationDays;
                    double creditForRemainingDays = remainingDays * dailyRateOfCurrentPlan;

                    double upgradePrice = planPrice - creditForRemainingDays;
                    if (upgradePrice < 100) { // Minimum payment amount
                        upgradePrice = 100;
                    }
                    // This rounds to the nearest 10, halves going up: 28845 becomes 2884.5, then
                    // 2885, then 28850.
                    upgradePrice = Math.round(upgradePrice / 10.0) * 10.0;

                    // The upgrade grants only the new plan's own length. The leftover days are
                    // paid back through the lower price, not added to the duration.
                    launchSubscriptionPaymentActivity(planId, planTitle + " (Upgrade)", upgradePrice, instantDurationDays);
                    return;
                }
            }
        }

        // Default case: proceed with normal purchase.
        launchSubscriptionPaymentActivity(planId, planTitle, planPrice, instantDurationDays);
    }

    private void launchSubscriptionPaymentActivity(String planId, String planTitle, double planPrice, long durationDays) {
        // The payment screen reads these four extra keys. The price goes as a double and the
        // duration as a long.
        Intent paymentIntent = new Intent(SubscriptionActivity.this, SubscriptionPaymentActivity.class);
        paymentIntent.putExtra("PLAN_ID", planId);
        paymentIntent.putExtra("PLAN_TITLE", planTitle);
        paymentIntent.putExtra("PLAN_PRICE", planPrice);
        paymentIntent.putExtra("PLAN_DURATION_DAYS", durationDays);
        startActivity(paymentIntent);
    }
}
