/*
 * Runs a mobile-money subscription purchase. The user enters a phone number, the network is picked
 * from its prefix, and a payment is started through the curriculum API. The returned charge is
 * then polled every five seconds until it succeeds, fails or runs out of attempts. While polling,
 * the charge reference and plan are saved in shared preferences, so a later launch of this screen
 * resumes verification instead of starting a new charge. On success the user's Firestore document
 * is merged with the subscription fields, the tier is cached in the session, and a backend billing
 * endpoint is told without waiting for its result.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenia.mphunzitsiwanga.MainActivity;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Models.PaymentRequest;
import com.rallenia.mphunzitsiwanga.Models.PaymentResponse;
import com.rallenia.mphunzitsiwanga.Models.VerifyPaymentResponse;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.Network.MalawiCurriculumApi;
import com.rallenia.mphunzitsiwanga.Utils.CustomAlertDialog;
import com.rallenia.mphunzitsiwanga.Utils.PaymentValidationUtils;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

public class SubscriptionPaymentActivity extends AppCompatActivity {

    private static final String TAG = "SubscriptionPayment";
    /**
     * Media type for the JSON body sent by the billing call in recordSubscriptionInApi.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Delay before each verification request, including the first one after a charge is started.
     */
    private static final int POLLING_INTERVAL_MS = 5000;
    /**
     * Counts only poll responses that came back pending or unsuccessful, so a slow server
     * stretches the real waiting time past two minutes.
     */
    private static final int MAX_POLLING_ATTEMPTS = 24; // 24 × 5s = 2 minutes
    private static final int MAX_NETWORK_FAILURES = 30; // Allow 30 network failures in a row before giving up
    /**
     * Keys in the "payment_prefs" file. Together they record one charge that is still being
     * verified; all four are written and removed as a set.
     */
    private static final String PREF_PENDING_TX = "pending_sub_tx_ref";
    private static final String PREF_PENDING_PLAN_ID = "pending_sub_plan_id";
    private static final String PREF_PENDING_PLAN_TITLE = "pending_sub_plan_title";
    private static final String PREF_PENDING_PLAN_DURATION = "pending_sub_plan_duration";

    /**
     * Used only for the billing call. Retrofit requests go through CurriculumClient instead.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    // UI Components
    private TextView textPlanTitle, textPlanPrice;
    private RadioGroup paymentMethodGroup;
    private TextInputEditText inputPhoneNumber;
    private Button buttonConfirmSubscriptionPurchase;
    private ProgressBar progressBar;
    private LinearLayout layoutDetectedNetwork;
    private ImageView iconDetectedNetwork;
    private TextView textDetectedNetwork;

    // Firebase and State
    private SessionManager sessionManager;
    private FirebaseFirestore db;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;

    // Plan Data
    private String planId;
    private String planTitle;
    private double planPrice;
    private long planDurationDays;

    // Payment State
    private String txRef;
    private String network;
    private String operatorId;

    /**
     * Set by startPollingVerification and nulled by stopPolling. Callbacks test both fields for
     * null before rescheduling, so a response that arrives after polling stops posts nothing.
     */
    private Handler pollingHandler;
    private Runnable pollingRunnable;
    private CustomAlertDialog awaitingDialog;
    /**
     * Both counters are reset each time polling starts, so Retry gets a full new budget.
     * networkFailures is also reset by any response, so it counts consecutive failures only.
     */
    private int pollingAttempts = 0;
    private int networkFailures = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_payment);

        // initializeViews must run before getIntentData, because getIntentData writes into the
        // plan title and price views.
        sessionManager = new SessionManager(this);
        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        findViewById(R.id.button_back).setOnClickListener(v -> finish());
        initializeViews();
        getIntentData();

        buttonConfirmSubscriptionPurchase.setOnClickListener(v -> validateAndStartPayment());

        // Check for a pending transaction from a previous session
        checkForPendingTransaction();
    }

    // --- Persistent TX Ref: check for and resume any pending verification ---
    private void checkForPendingTransaction() {
        SharedPreferences prefs = getSharedPreferences("payment_prefs", MODE_PRIVATE);
        String pendingTxRef = prefs.getString(PREF_PENDING_TX, null);
        // An empty saved reference counts as no pending charge. Stored plan values replace the
        // current ones only when present; a duration of 0 keeps the Intent's value.
        if (pendingTxRef != null && !pendingTxRef.isEmpty()) {
            String pendingPlanId = prefs.getString(PREF_PENDING_PLAN_ID, null);
            String pendingPlanTitle = prefs.getString(PREF_PENDING_PLAN_TITLE, null);
            long pendingDuration = prefs.getLong(PREF_PENDING_PLAN_DURATION, 0);
            if (pendingPlanId != null) planId = pendingPlanId;
            if (pendingPlanTitle != null) planTitle = pendingPlanTitle;
            if (pendingDuration > 0) planDurationDays = pendingDuration;
            txRef = pendingTxRef;
            Log.i(TAG, "Found pending transaction: " + txRef + ", auto-verifying...");
            showAwaitingPromptDialog();
            startPollingVerification();
        }
    }

    /**
     * Called at the start of every polling run. By then txRef holds the charge id returned by the
     * server, so a resumed check polls the same charge. The write is asynchronous through apply().
     */
    private void savePendingTransaction() {
        getSharedPreferences("payment_prefs", MODE_PRIVATE).edit()
                .putString(PREF_PENDING_TX, txRef)
                .putString(PREF_PENDING_PLAN_ID, planId)
                .putString(PREF_PENDING_PLAN_TITLE, planTitle)
                .putLong(PREF_PENDING_PLAN_DURATION, planDurationDays)
                .apply();
    }

    /**
     * Called when a charge reaches a final status or the user cancels after a timeout. After that,
     * reopening the screen no longer resumes verification.
     */
    private void clearPendingTransaction() {
        getSharedPreferences("payment_prefs", MODE_PRIVATE).edit()
                .remove(PREF_PENDING_TX)
                .remove(PREF_PENDING_PLAN_ID)
                .remove(PREF_PENDING_PLAN_TITLE)
                .remove(PREF_PENDING_PLAN_DURATION)
                .apply();
    }

    private void initializeViews() {
        textPlanTitle = findViewById(R.id.text_plan_title);
        textPlanPrice = findViewById(R.id.text_plan_price);
        paymentMethodGroup = findViewById(R.id.payment_method_group);
        inputPhoneNumber = findViewById(R.id.input_phone_number);
        buttonConfirmSubscriptionPurchase = findViewById(R.id.button_confirm_subscription_purchase);
        progressBar = findViewById(R.id.progress_bar_subscription_purchase);
        layoutDetectedNetwork = findViewById(R.id.layout_detected_network);
        iconDetectedNetwork = findViewById(R.id.icon_detected_network);
        textDetectedNetwork = findViewById(R.id.text_detected_network);

        setupAutoNetworkDetection();
    }

    /**
     * Selects the matching radio button as the user types. For example, "0991..." checks Airtel
     * and shows its icon, "0881..." checks TNM with no icon, and "07..." or a single digit hides
     * the hint. Any earlier selection stays checked when the prefix matches neither.
     */
    private void setupAutoNetworkDetection() {
        inputPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString().trim();
                if (input.length() >= 2) {
                    String prefix = input.substring(0, 2);
                    if ("09".equals(prefix)) {
                        RadioButton airtel = findViewById(R.id.radio_airtel_money);
                        if (airtel != null) airtel.setChecked(true);
                        showDetectedNetwork("Airtel", R.drawable.ic_airtel_money);
                    } else if ("08".equals(prefix)) {
                        RadioButton tnm = findViewById(R.id.radio_tnm_mpamba);
                        if (tnm != null) tnm.setChecked(true);
                        // An icon id of -1 tells showDetectedNetwork to clear the image instead of
                        // setting one.
                        showDetectedNetwork("TNM", -1);
                    } else {
                        layoutDetectedNetwork.setVisibility(View.GONE);
                    }
                } else {
                    layoutDetectedNetwork.setVisibility(View.GONE);
                }
            }

            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void showDetectedNetwork(String name, int iconResId) {
        layoutDetectedNetwork.setVisibility(View.VISIBLE);
        textDetectedNetwork.setText(name);
        if (iconResId != -1) {
            iconDetectedNetwork.setImageResource(iconResId);
        } else {
            iconDetectedNetwork.setImageDrawable(null);
        }
    }

    private void getIntentData() {
        Intent intent = getIntent();
        planId = intent.getStringExtra("PLAN_ID");
        planTitle = intent.getStringExtra("PLAN_TITLE");
        planPrice = intent.getDoubleExtra("PLAN_PRICE", 0.0);
        planDurationDays = intent.getLongExtra("PLAN_DURATION_DAYS", 0);

        // Any missing value, or a price or duration of zero, ends the activity. Only the title and
        // price are shown on screen; the id and duration are kept for the charge and the expiry
        // date.
        if (planId == null || planTitle == null || planPrice == 0.0 || planDurationDays == 0) {
            Log.e(TAG, "Crucial plan details were not passed in the Intent. Cannot proceed.");
            Toast.makeText(this, "Error: Could not load plan details.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        textPlanTitle.setText(planTitle);
        // Uses the device locale for grouping, so a price of 15000.0 shows as "MWK 15,000.00" with
        // English separators.
        textPlanPrice.setText(String.format(Locale.getDefault(), "MWK %,.2f", planPrice));
    }

    // --- Helper Methods ---

    private String getInputPhoneRaw() {
        // Returns an empty string instead of null, so the validator always receives a string.
        if (inputPhoneNumber == null) return "";
        Editable e = inputPhoneNumber.getText();
        return e == null ? "" : e.toString().trim();
    }

    /**
     * Callers pass planId, not the title. Matching is case-insensitive and "year" is tested first.
     * For example, "pro_yearly" gives "enterprise", "term1" gives "pro", and "monthly" falls
     * through to "basic". Any id containing "pro" anywhere, such as "product", also becomes "pro".
     */
    private String mapPlanToTier(String planName) {
        if (planName == null) return "basic";
        String lower = planName.toLowerCase(Locale.ROOT);
        if (lower.contains("year")) return "enterprise";
        if (lower.contains("term") || lower.contains("pro")) return "pro";
        return "basic";
    }

    /**
     * Builds a reference such as MPH-SUB-uid-plan1-20240101120000-A1B2C3D4. The plan id is
     * stripped to letters and digits, and the last part is the first eight hex digits of a random
     * UUID in upper case. When initiation succeeds, txRef is replaced with the server's charge id.
     */
    private String generateTxRef() {
        String userId = sessionManager != null ? sessionManager.getUserId() : null;
        if (userId == null || userId.isEmpty()) userId = "anon";
        String planCode = planId != null ? planId.replaceAll("[^A-Za-z0-9]", "") : "plan";
        String ts = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        String rand = UUID.randomUUID().toString().replaceAll("[-]", "").substring(0, 8).toUpperCase(Locale.ROOT);
        return String.format(Locale.ROOT, "MPH-SUB-%s-%s-%s-%s", userId, planCode, ts, rand);
    }

    // --- Core Logic Flow ---

    private void validateAndStartPayment() {
        String phone = getInputPhoneRaw();
        try {
            // The validator returns the normalized number, or throws with a message that is shown
            // on the field. The prefix checks below run on the normalized value.
            phone = PaymentValidationUtils.validatePhoneNumber(phone);
        } catch (IllegalArgumentException e) {
            inputPhoneNumber.setError(e.getMessage());
            inputPhoneNumber.requestFocus();
            return;
        }

        // The network comes from the radio group, not from the typed prefix, so a manual choice
        // that contradicts the number is rejected here.
        int checkedId = paymentMethodGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.radio_airtel_money) {
            network = "Airtel";
            if (!phone.startsWith("09")) {
                inputPhoneNumber.setError("Airtel numbers must start with 09");
                inputPhoneNumber.requestFocus();
                return;
            }
        } else if (checkedId == R.id.radio_tnm_mpamba) {
            network = "TNM";
            if (!phone.startsWith("08")) {
                inputPhoneNumber.setError("TNM numbers must start with 08");
                inputPhoneNumber.requestFocus();
                return;
            }
        } else {
            Toast.makeText(this, "Please select a payment method", Toast.LENGTH_SHORT).show();
            return;
        }

        txRef = generateTxRef();
        // Locks the button and input before any network work, so a second tap cannot start a
        // second charge.
        setUiInProgress(true);
        fetchOperatorAndInitiatePayment(phone);
    }

    private void fetchOperatorAndInitiatePayment(String phone) {
        // Maps the chosen network to the operator code the API expects; any value other than "TNM"
        // is sent as "AIRTEL".
        startPayment(phone, "TNM".equalsIgnoreCase(network) ? "TNM" : "AIRTEL");
    }

    private void startPayment(String phone, String operatorId) {
        // The awaiting dialog opens before the auth check, so each failure path below goes through
        // fail(), which dismisses it.
        runOnUiThread(this::showAwaitingPromptDialog);

        if (currentUser == null) {
            fail("Authentication error. Please log in again.");
            return;
        }

        // Passing true forces a fresh ID token. It is handed to CurriculumClient before
        // getClient(), so the initiation request carries it.
        currentUser.getIdToken(true).addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                fail("Failed to refresh authentication token.");
                return;
            }
            CurriculumClient.setFirebaseToken(task.getResult().getToken());
            MalawiCurriculumApi api = CurriculumClient.getClient();
            String tier = mapPlanToTier(planId);

            String email = currentUser.getEmail();
            // A user without an email gets an address built from the phone number, so the request
            // always has an email.
            if (email == null || email.isEmpty()) {
                email = phone + "@payer.example";
            }

            PaymentRequest request = new PaymentRequest("app_subscription", phone, operatorId,
                    email, tier, null, null, planId, planPrice);

            api.initiatePayment(request).enqueue(new Callback<PaymentResponse>() {
                @Override
                public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
                    // A 2xx reply whose body reports isSuccess() false takes the error path below.
                    // In that case errorBody() is null, so the body's message is used.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        txRef = response.body().getChargeId();
                        // Persist txRef BEFORE polling to survive app-kill
                        runOnUiThread(() -> startPollingVerification());
                    } else {
                        String errorMsg = "Payment initiation failed";
                        try {
                            if (response.errorBody() != null) {
                                // Reading the error body consumes it. If it is not JSON, the
                                // exception is logged and the generic message stays. Otherwise
                                // "error" is preferred, then "message", then the raw text.
                                String errorBody = response.errorBody().string();
                                JSONObject errorJson = new JSONObject(errorBody);
                                if (errorJson.has("error")) {
                                    errorMsg = errorJson.getString("error");
                                } else if (errorJson.has("message")) {
                                    errorMsg = errorJson.getString("message");
                                } else {
                                    errorMsg = errorBody;
                                }
                            } else if (response.body() != null && response.body().getMessage() != null) {
                                errorMsg = response.body().getMessage();
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error parsing error body", ex);
                        }

                        String finalMsg = errorMsg == null ? "Unknown error" : errorMsg;
                        runOnUiThread(() -> fail(finalMsg));
                    }
                }

                @Override
                public void onFailure(Call<PaymentResponse> call, Throwable t) {
                    runOnUiThread(() -> fail("Network error: " + t.getMessage()));
                }
            });
        });
    }

    // --- Polling: tolerates transient network errors, 5s intervals ---
    private void startPollingVerification() {
        savePendingTransaction();
        // The setup is posted to the main looper because this method is called from Retrofit and
        // dialog callbacks. Each run creates a new handler and runnable, replacing any stopped
        // ones.
        new Handler(Looper.getMainLooper()).post(() -> {
            pollingHandler = new Handler(Looper.getMainLooper());
            pollingAttempts = 0;
            networkFailures = 0;

            pollingRunnable = () -> {
                // Either limit ends polling and offers a retry; the pending charge stays saved so
                // it can still be resumed.
                if (pollingAttempts >= MAX_POLLING_ATTEMPTS) {
                    stopPolling();
                    runOnUiThread(() -> showTimeoutWithRetry());
                    return;
                }
                if (networkFailures >= MAX_NETWORK_FAILURES) {
                    stopPolling();
                    runOnUiThread(() -> showTimeoutWithRetry());
                    return;
                }
                performVerificationCheck();
            };
            // Only the first check is scheduled here. Later checks are rescheduled from
            // performVerificationCheck's callbacks, so at most one request is in flight.
            pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
        });
    }

    /**
     * Retry keeps the same txRef and restarts polling with fresh counters. Cancel drops the saved
     * charge without telling the server.
     */
    private void showTimeoutWithRetry() {
        dismissAwaitingDialog();
        new CustomAlertDialog(this)
                .setIcon(R.drawable.ic_alert_info)
                .setTitle("Verification Pending")
                .setMessage("We couldn't confirm your payment yet. " +
                        "If you approved the payment on your phone, tap Retry to check again.")
                .setPositiveButton("Retry", v -> {
                    showAwaitingPromptDialog();
                    startPollingVerification();
                })
                .setNegativeButton("Cancel", v -> {
                    clearPendingTransaction();
                    getIntentData(); // a resumed check had put the pending plan in place of this screen's
                    setUiInProgress(false);
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The status is upper-cased before matching. SUCCESS, SUCCESSFUL or PAID counts as paid, and
     * FAILED ends the attempt. Any other value, a null status, or a non-2xx reply counts as still
     * pending, uses up one attempt and schedules the next check.
     */
    private void performVerificationCheck() {
        CurriculumClient.getClient().verifyPayment(txRef).enqueue(new Callback<VerifyPaymentResponse>() {
            @Override
            public void onResponse(Call<VerifyPaymentResponse> call, Response<VerifyPaymentResponse> response) {
                // Any HTTP reply, even an error, ends a run of network failures. For example, 29
                // failures followed by one 500 response resets the count to 0.
                networkFailures = 0;

                if (response.isSuccessful() && response.body() != null) {
                    String status = response.body().getEffectiveStatus();
                    if (status != null) status = status.toUpperCase(Locale.ROOT);

                    if ("SUCCESS".equals(status) || "SUCCESSFUL".equals(status) || "PAID".equals(status)) {
                        // Polling stops and the saved charge is cleared before the Firestore
                        // update. If that write fails, the charge is not polled again on the next
                        // launch.
                        stopPolling();
                        clearPendingTransaction();
                        runOnUiThread(() -> {
                            dismissAwaitingDialog();
                            updateUserSubscriptionStatus();
                        });
                        return;
                    }
                    if ("FAILED".equals(status)) {
                        stopPolling();
                        clearPendingTransaction();
                        runOnUiThread(() -> fail("Payment failed."));
                        return;
                    }
                    // Still pending — increment attempts and schedule next check
                    pollingAttempts++;
                    if (pollingHandler != null && pollingRunnable != null) {
                        pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
                    }
                } else {
                    pollingAttempts++;
                    if (pollingHandler != null && pollingRunnable != null) {
                        pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
                    }
                }
            }

            @Override
            public void onFailure(Call<VerifyPaymentResponse> call, Throwable t) {
                // Transport failures do not use up pollingAttempts, so an unreachable server is
                // bounded only by MAX_NETWORK_FAILURES: about thirty failed tries five seconds
                // apart.
                networkFailures++;
                Log.w(TAG, "Verification poll network failure #" + networkFailures + ": " + t.getMessage());
                if (pollingHandler != null && pollingRunnable != null) {
                    pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
                }
            }
        });
    }

    // --- Firestore: write the subscription fields ---
    private void updateUserSubscriptionStatus() {
        // Uses the session's user id for the document, while the billing call uses the Firebase
        // user's uid.
        String userId = sessionManager.getUserId();
        if (userId == null) {
            fail("User not logged in. Cannot update subscription status.");
            return;
        }

        // The expiry is counted from the moment the payment is confirmed, not from initiation. For
        // example, a 30-day plan confirmed on the 10th expires on the 9th or 10th of the next
        // month at the same time of day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, (int) planDurationDays);
        Date expiryDate = cal.getTime();

        Map<String, Object> fields = new HashMap<>();
        fields.put("isSubscribed", true);
        fields.put("subscriptionEndDate", expiryDate);
        fields.put("subscriptionStartDate", new Date());
        fields.put("lastSubscriptionPlanId", planId);

        // Store the tier locally and in Firestore
        String tier = mapPlanToTier(planId);
        // The tier is cached locally before the Firestore write, so it stays set even if the write
        // fails.
        sessionManager.setSubscriptionTier(tier);
        fields.put("subscriptionTier", tier);
        fields.put("lastTransactionRef", txRef);
        fields.put("freeTrialsRemaining", 0);

        // The merge updates only these fields and keeps the rest of the user document.
        db.collection("users").document(userId)
                .set(fields, SetOptions.merge())
                .addOnSuccessListener(unused -> {
                    Log.d(TAG, "User subscription status updated successfully for " + userId);
                    recordSubscriptionInApi();
                    runOnUiThread(() -> {
                        dismissAwaitingDialog();
                        setUiInProgress(false);
                        showSuccessDialog();
                    });
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "CRITICAL ERROR: Failed to update user subscription after successful payment.", e);
                    // The billing endpoint is told in both branches, because the payment itself
                    // has already succeeded.
                    recordSubscriptionInApi();
                    fail("Your payment was successful, but we failed to update your subscription. " +
                            "Please contact support with transaction ID: " + txRef);
                });
    }

    // Also record the subscription in the backend API
    private static final String API_BASE_URL = ServerAddress.of("https://learning-backend.example/api/v1");
    private static final String INTERNAL_SECRET = "YOUR_BILLING_INTERNAL_KEY";

    /**
     * Runs without blocking the user. Each failure, including a missing user or token, is only
     * logged, and the user sees the same result either way. The period end is computed again here,
     * so it can differ from the Firestore expiry by a few milliseconds.
     */
    private void recordSubscriptionInApi() {
        if (currentUser == null) return;
        // Passing false allows a cached token. The forced refresh in startPayment shortly before
        // normally keeps it valid.
        currentUser.getIdToken(false).addOnCompleteListener(tokenTask -> {
            if (!tokenTask.isSuccessful() || tokenTask.getResult() == null) {
                Log.w(TAG, "Could not get token for API subscription recording");
                return;
            }
            String idToken = tokenTask.getResult().getToken();
            String tier = mapPlanToTier(planId);
            try {
                JSONObject body = new JSONObject();
                body.put("uid", currentUser.getUid());
                body.put("status", "active");
                body.put("plan", tier);
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, (int) planDurationDays);
                // Formats in UTC with a literal Z, giving for example 2024-02-09T08:15:00Z for the
                // current time plus the plan duration.
                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String periodEnd = isoFormat.format(cal.getTime());
                body.put("current_period_end", periodEnd);
                body.put("provider", "paychangu");
                body.put("provider_ref", txRef);

                RequestBody reqBody = RequestBody.create(body.toString(), JSON);
                Request request = new Request.Builder()
                        .url(API_BASE_URL + "/billing/subscriptions/upsert")
                        .post(reqBody)
                        .addHeader("X-Internal-Key", INTERNAL_SECRET)
                        .addHeader("Authorization", "Bearer " + idToken)
                        .build();

                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                        if (response.isSuccessful()) {
                            Log.i(TAG, "Subscription recorded in API successfully");
                        } else {
                            Log.w(TAG, "API subscription recording returned: " + response.code());
                        }
                        // Closes the response in both branches so the connection is released; the
                        // body is never read.
                        response.close();
                    }
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        Log.w(TAG, "API subscription recording failed (fire-and-forget): " + e.getMessage());
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "Failed to build API subscription request: " + e.getMessage());
            }
        });
    }

    // --- Utility & UI Methods ---
    private void setUiInProgress(boolean inProgress) {
        runOnUiThread(() -> {
            progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            buttonConfirmSubscriptionPurchase.setEnabled(!inProgress);
            inputPhoneNumber.setEnabled(!inProgress);
        });
    }

    /**
     * Stops polling right away on the calling thread. The UI work is posted afterwards, so a poll
     * already scheduled cannot fire in between. The saved pending charge is not cleared here.
     */
    private void fail(String message) {
        stopPolling();
        runOnUiThread(() -> {
            dismissAwaitingDialog();
            setUiInProgress(false);
            new CustomAlertDialog(this)
                    .setIcon(R.drawable.ic_alert_info)
                    .setTitle("Payment Error")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
        });
    }

    private void showSuccessDialog() {
        // RESULT_OK is set before the user taps OK, so the caller still receives it if the
        // activity finishes another way.
        setResult(RESULT_OK);
        new CustomAlertDialog(this)
                .setIcon(R.drawable.ic_check_circle)
                .setTitle("Subscription Successful!")
                .setMessage("Congratulations! Your " + planTitle + " is now active.")
                .setPositiveButton("OK", v -> {
                    Intent intent = new Intent(SubscriptionPaymentActivity.this, MainActivity.class);
                    // CLEAR_TOP returns to an existing MainActivity and drops the screens above
                    // it, including this one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Each call creates a new dialog and replaces the stored reference. dismissAwaitingDialog can
     * only close the most recent one.
     */
    private void showAwaitingPromptDialog() {
        runOnUiThread(() -> {
            awaitingDialog = new CustomAlertDialog(this)
                    .setIcon(R.drawable.ic_alert_info)
                    .setTitle("Awaiting Confirmation")
                    .setMessage("Please approve the payment prompt sent to your phone. We will check the status for 2 minutes.")
                    .setCancelable(false);
            awaitingDialog.show();
        });
    }

    private void dismissAwaitingDialog() {
        runOnUiThread(() -> {
            // The isShowing check makes repeated dismiss calls harmless, for example when fail()
            // follows a dismiss already posted.
            if (awaitingDialog != null && awaitingDialog.isShowing()) {
                awaitingDialog.dismiss();
            }
        });
    }

    private void stopPolling() {
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
            pollingHandler = null;
            pollingRunnable = null;
            Log.d(TAG, "Polling stopped.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping here keeps callbacks from touching a destroyed activity. The pending charge
        // stays saved, so the next launch resumes verification.
        stopPolling();
        dismissAwaitingDialog();
    }
}
