/*
 * Sells one downloadable resource through mobile money, or hands over a free download when the
 * user already has access or the discounted price is negligible. onCreate reads the intent extras,
 * reads the subscription tier and access level, and then prices the resource from Firestore or
 * from an override price before choosing the free or the paid layout. A purchase checks the phone
 * number and network, refreshes the Firebase token, and sends a PaymentRequest to the backend. It
 * then polls the verify endpoint every 5 seconds on the main looper until the payment succeeds,
 * fails, or hits a limit. The charge reference is kept in the "payment_prefs" SharedPreferences
 * file, so reopening the screen for the same resource resumes polling.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Models.Resource;
import com.rallenia.mphunzitsiwanga.Utils.AccessControlManager;
import com.rallenia.mphunzitsiwanga.Utils.AdsManager;
import com.rallenia.mphunzitsiwanga.Utils.CustomAlertDialog;
import com.rallenia.mphunzitsiwanga.Utils.DownloadHelper;
import com.rallenia.mphunzitsiwanga.Utils.PaymentValidationUtils;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class DownloadPurchaseActivity extends AppCompatActivity {
    private static final String TAG = "DownloadPurchaseActivity";
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private FirebaseFirestore db;
    private String resourceId, resourceTitle, network, txRef, resourceFileName;
    private double downloadPrice;
    private TextView textResourceTitle, textDownloadPrice, textOriginalPrice, chipSubscriberDiscount, textDetectedNetwork, textPaymentLabel;
    private EditText inputPhoneNumber;
    private RadioGroup paymentMethodGroup;
    private MaterialButton buttonPurchaseDownload, buttonDownloadFree;
    private ProgressBar progressBar;
    private CardView cardFreeResource, cardPaymentMethod;
    private LinearLayout layoutDiscount, layoutDetectedNetwork;
    private ImageView iconDetectedNetwork, imageSecureBadge;
    private String operatorId;
    private AdsManager adsManager;
    private CustomAlertDialog awaitingDialog;
    /**
     * Set asynchronously by the access-level callback, so prices worked out before that callback
     * runs show no subscriber discount.
     */
    private boolean isUserSubscribed = false;
    /**
     * Read from SessionManager in checkUserSubscriptionStatus and passed to
     * getEffectiveDownloadPrice; it stays "none" until then.
     */
    private String subscriptionTier = "none";

    // Payment verification polling
    private static final int POLLING_INTERVAL_MS = 5000;
    /**
     * Counts only non-final verify answers and HTTP errors; at 5000 ms apart, 12 of them give
     * about a minute of polling before the timeout dialog.
     */
    private static final int MAX_POLLING_ATTEMPTS = 12;
    /**
     * A subscriber whose discounted price falls below this amount gets the free layout instead of
     * a payment form.
     */
    private static final double MIN_PAYMENT_MWK = 50.0;
    /**
     * Limit on consecutive failed verify requests; any response resets the count, so 30 in a row
     * (at least 150 s) ends polling.
     */
    private static final int MAX_NETWORK_FAILURES = 30;
    /**
     * These three keys are always written together by savePendingTransaction and removed together
     * by clearPendingTransaction.
     */
    private static final String PREF_PENDING_DL_TX = "pending_dl_tx_ref";
    private static final String PREF_PENDING_DL_RES_ID = "pending_dl_res_id";
    private static final String PREF_PENDING_DL_RES_TITLE = "pending_dl_res_title";
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Connect, read and write timeouts are each 20 seconds.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();
    private Resource fetchedResource;
    private Handler pollingHandler;
    private Runnable pollingRunnable;
    /**
     * Both counters are reset to zero every time startPollingVerification sets up a new chain.
     */
    private int pollingAttempts = 0;
    private int networkFailures = 0;
    /**
     * -1 marks that no override was passed; any value above zero replaces the Firestore price as
     * the charged amount.
     */
    private double overridePrice = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_purchase);

        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        db = FirebaseFirestore.getInstance();

        // Later methods call currentUser.getUid() without a null check, so this early return must
        // run before any of them.
        if (currentUser == null) {
            Toast.makeText(this, "Authentication error. Please log in again.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Order matters: the views must exist before getIntentData sets the title, and
        // getIntentData must set resourceId before the access-level callback and
        // checkForPendingTransaction read it.
        initializeToolbar();
        initializeViews();
        getIntentData();
        checkUserSubscriptionStatus();
        adsManager = new AdsManager(this);
        adsManager.loadInterstitial(this);

        // Check for any pending download transaction from a previous session
        checkForPendingTransaction();
    }

    /**
     * On activity launch, check SharedPreferences for an in-progress download purchase.
     * If found, auto-resume polling so the user doesn't have to re-enter their phone number.
     */
    private void checkForPendingTransaction() {
        // Uses the same preferences file that savePendingTransaction and clearPendingTransaction
        // write.
        SharedPreferences prefs = getSharedPreferences("payment_prefs", MODE_PRIVATE);
        String pendingTx = prefs.getString(PREF_PENDING_DL_TX, null);
        if (pendingTx == null || pendingTx.isEmpty()) return;

        // Only resume if the pending transaction is for the SAME resource we're viewing
        String pendingResId = prefs.getString(PREF_PENDING_DL_RES_ID, null);
        // Only one pending download purchase is tracked at a time. If a pending charge for
        // resource "abc" exists and the screen opens for "xyz", the entry is dropped and no
        // polling starts.
        if (pendingResId == null || !pendingResId.equals(resourceId)) {
            // Stale or for a different resource — clear it silently
            Log.i(TAG, "Clearing stale pending transaction for resource: " + pendingResId
                    + " (current: " + resourceId + ")");
            clearPendingTransaction();
            return;
        }

        // Restore resource title from prefs
        String pendingResTitle = prefs.getString(PREF_PENDING_DL_RES_TITLE, null);
        if (pendingResTitle != null) {
            this.resourceTitle = pendingResTitle;
        }

        // The stored reference is the backend chargeId, so verification queries the same charge
        // the user already approved.
        txRef = pendingTx;
        Log.i(TAG, "Found pending download transaction for this resource: " + txRef + ", auto-verifying...");
        showAwaitingPromptDialog();
        startPollingVerification();
    }

    /**
     * apply() writes in the background; the title is stored so a resumed session can restore it.
     */
    private void savePendingTransaction() {
        SharedPreferences prefs = getSharedPreferences("payment_prefs", MODE_PRIVATE);
        prefs.edit()
                .putString(PREF_PENDING_DL_TX, txRef)
                .putString(PREF_PENDING_DL_RES_ID, resourceId)
                .putString(PREF_PENDING_DL_RES_TITLE, resourceTitle)
                .apply();
    }

    private void clearPendingTransaction() {
        SharedPreferences prefs = getSharedPreferences("payment_prefs", MODE_PRIVATE);
        prefs.edit()
                .remove(PREF_PENDING_DL_TX)
                .remove(PREF_PENDING_DL_RES_ID)
                .remove(PREF_PENDING_DL_RES_TITLE)
                .apply();
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_download_purchase);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Closing through the toolbar ends the activity; onDestroy then stops any polling chain.
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void initializeViews() {
        textResourceTitle = findViewById(R.id.text_resource_title);
        textDownloadPrice = findViewById(R.id.text_download_price);
        textOriginalPrice = findViewById(R.id.text_original_price);
        paymentMethodGroup = findViewById(R.id.payment_method_group);
        inputPhoneNumber = findViewById(R.id.input_phone_number);
        buttonPurchaseDownload = findViewById(R.id.button_purchase_download);
        buttonDownloadFree = findViewById(R.id.button_download_free);
        progressBar = findViewById(R.id.progress_bar_purchase);
        cardFreeResource = findViewById(R.id.card_free_resource);
        chipSubscriberDiscount = findViewById(R.id.chip_subscriber_discount);
        layoutDetectedNetwork = findViewById(R.id.layout_detected_network);
        iconDetectedNetwork = findViewById(R.id.icon_detected_network);
        textDetectedNetwork = findViewById(R.id.text_detected_network);
        layoutDiscount = findViewById(R.id.layout_discount);
        textPaymentLabel = findViewById(R.id.text_payment_label);
        cardPaymentMethod = findViewById(R.id.card_payment_method);
        imageSecureBadge = findViewById(R.id.image_secure_badge);

        buttonPurchaseDownload.setOnClickListener(v -> validateAndStartPayment());
        buttonDownloadFree.setOnClickListener(v -> downloadFreeResource());

        setupAutoNetworkDetection();
    }

    private void setupAutoNetworkDetection() {
        inputPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Picks the network from the first two characters: "0991…" selects Airtel Money
                // and "0881…" selects TNM Mpamba. Any other prefix, or fewer than two characters,
                // only hides the banner and leaves the radio selection unchanged.
                String phone = s.toString().trim();
                if (phone.length() >= 2) {
                    String prefix = phone.substring(0, 2);
                    if ("09".equals(prefix)) {
                        // Checking the radio button here is what validateAndStartPayment later
                        // reads as the chosen network.
                        paymentMethodGroup.check(R.id.radio_airtel_money);
                        showDetectedNetwork("Airtel Money", R.drawable.ic_airtel_money);
                    } else if ("08".equals(prefix)) {
                        paymentMethodGroup.check(R.id.radio_tnm_mpamba);
                        showDetectedNetwork("TNM Mpamba", -1);
                    } else {
                        layoutDetectedNetwork.setVisibility(View.GONE);
                    }
                } else {
                    layoutDetectedNetwork.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void showDetectedNetwork(String networkName, int iconResId) {
        layoutDetectedNetwork.setVisibility(View.VISIBLE);
        textDetectedNetwork.setText(networkName);
        // -1 means no icon, so the image of an earlier network is cleared.
        if (iconResId != -1) {
            iconDetectedNetwork.setImageResource(iconResId);
        } else {
            iconDetectedNetwork.setImageDrawable(null);
        }
    }

    private void getIntentData() {
        Intent intent = getIntent();
        resourceId = intent.getStringExtra("RESOURCE_ID");
        resourceTitle = intent.getStringExtra("RESOURCE_TITLE");
        resourceFileName = intent.getStringExtra("RESOURCE_FILENAME");
        // getDoubleExtra returns the -1 default when the extra is absent, which keeps the
        // no-override sentinel.
        overridePrice = intent.getDoubleExtra("OVERRIDE_PRICE", -1);

        textResourceTitle.setText(resourceTitle);

        if (resourceId != null) {
            // Ids with the "api_" prefix are never looked up in Firestore, so their price comes
            // only from the override. With OVERRIDE_PRICE 500, both prices are 500; without one,
            // updatePricingUI receives 0 and whatever downloadPrice already holds.
            if (resourceId.startsWith("api_")) {
                double price = (overridePrice > 0) ? overridePrice : 0;
                if (overridePrice > 0) {
                    downloadPrice = overridePrice;
                }
                updatePricingUI(price, downloadPrice);
            } else {
                fetchResourceDetails();
            }
        }
    }

    private void fetchResourceDetails() {
        // This guard also covers the second call made from the access-level callback.
        if (resourceId == null || resourceId.startsWith("api_")) return;
        progressBar.setVisibility(View.VISIBLE);
        // This can run twice, from getIntentData and again once the access level is known; each
        // run recomputes downloadPrice and rechecks access, so the later run shows prices with
        // isUserSubscribed set.
        db.collection("resources").document(resourceId).get()
                .addOnSuccessListener(documentSnapshot -> {
                    progressBar.setVisibility(View.GONE);
                    // A missing document or a failed conversion only hides the progress bar and
                    // leaves the pricing untouched.
                    if (documentSnapshot.exists()) {
                        fetchedResource = documentSnapshot.toObject(Resource.class);
                        if (fetchedResource != null) {
                            // Determine if overridePrice should be used
                            if (overridePrice > 0) {
                                downloadPrice = overridePrice;
                            } else {
                                downloadPrice = fetchedResource.getEffectiveDownloadPrice(subscriptionTier);
                            }
                            checkDownloadAccess(fetchedResource);
                        }
                    }
                }).addOnFailureListener(e -> {
                    Log.e(TAG, "Error fetching resource", e);
                    // A failed fetch closes the screen rather than showing a price that could not
                    // be loaded.
                    finish();
                });
    }

    private void checkDownloadAccess(Resource resource) {
        // Existing access switches to the free layout whatever the price is.
        AccessControlManager.hasDownloadAccess(this, currentUser.getUid(), resourceId, hasAccess -> {
            if (hasAccess) {
                showFreeResourceUI("Download Again");
            } else {
                // downloadPrice was already calculated in fetchResourceDetails()
                double displayPrice = (overridePrice > 0) ? overridePrice : resource.getDownloadPrice();
                updatePricingUI(displayPrice, downloadPrice);
            }
        });
    }

    private void checkUserSubscriptionStatus() {
        // The tier is read at once from the session, while the access level arrives later through
        // a callback.
        com.rallenia.mphunzitsiwanga.Utils.SessionManager sessionManager = new com.rallenia.mphunzitsiwanga.Utils.SessionManager(this);
        this.subscriptionTier = sessionManager.getSubscriptionTier();

        AccessControlManager.getAccessLevel(currentUser.getUid(), level -> {
            // Only the SUBSCRIBED level counts as subscribed; every other level leaves the
            // discount UI hidden.
            isUserSubscribed = (level == AccessControlManager.AccessLevel.SUBSCRIBED);
            // Re-calculate price now that we have accurate access level
            if (resourceId != null) fetchResourceDetails();
        });
    }

    /**
     * Hides every purchase control, so the only action left is the free download button.
     */
    private void showFreeResourceUI(String buttonText) {
        cardFreeResource.setVisibility(View.VISIBLE);
        buttonPurchaseDownload.setVisibility(View.GONE);
        buttonDownloadFree.setVisibility(View.VISIBLE);
        buttonDownloadFree.setText(buttonText);
        textDownloadPrice.setText("FREE");

        // Hide buy-specific options
        paymentMethodGroup.setVisibility(View.GONE);
        textPaymentLabel.setVisibility(View.GONE);
        cardPaymentMethod.setVisibility(View.GONE);
        imageSecureBadge.setVisibility(View.GONE);
    }

    private void updatePricingUI(double originalPrice, double discountedPrice) {
        // If subscriber pays less than 50 MWK, treat as free — download access available
        if (isUserSubscribed && discountedPrice < originalPrice && discountedPrice < MIN_PAYMENT_MWK) {
            showFreeResourceUI("Download Now");
            return;
        }

        // "%,.0f" rounds to whole kwacha with grouping separators, so 1234.6 becomes "MWK 1,235"
        // in an English locale.
        textDownloadPrice.setText(String.format(Locale.getDefault(), "MWK %,.0f", discountedPrice));

        if (isUserSubscribed && discountedPrice < originalPrice) {
            layoutDiscount.setVisibility(View.VISIBLE);
            textOriginalPrice.setVisibility(View.VISIBLE);
            textOriginalPrice.setText(String.format(Locale.getDefault(), "MWK %,.0f", originalPrice));
            double saved = originalPrice - discountedPrice;
            // The percentage is saved / originalPrice × 100; this branch only runs when
            // originalPrice is greater than discountedPrice.
            chipSubscriberDiscount.setText(String.format(Locale.getDefault(), "- MWK %,.0f (%.0f%%)", saved, (saved / originalPrice) * 100));
        } else {
            // Hide discount UI for non-subscribed or zero-discount scenarios
            layoutDiscount.setVisibility(View.GONE);
            textOriginalPrice.setVisibility(View.GONE);
        }
    }

    private Resource getResourceForDownload() {
        // For "api_" ids, or before the Firestore fetch finishes, a Resource is built from the
        // intent extras alone, with no author or price data.
        if (fetchedResource != null) return fetchedResource;
        Resource r = new Resource();
        r.setResourceId(resourceId);
        r.setTitle(resourceTitle);
        r.setFileName(resourceFileName);
        return r;
    }

    private void downloadFreeResource() {
        if (adsManager != null) {
            // The download request and finish() wait inside the callback until the interstitial
            // step ends.
            adsManager.showInterstitial(this, () -> {
                // Dismiss immediately after firing download
                Toast.makeText(this, "Requesting secure download...", Toast.LENGTH_SHORT).show();
                DownloadHelper.downloadResource(this, getResourceForDownload(), currentUser.getUid());
                finish();
            });
        } else {
            Toast.makeText(this, "Requesting secure download...", Toast.LENGTH_SHORT).show();
            DownloadHelper.downloadResource(this, getResourceForDownload(), currentUser.getUid());
            finish();
        }
    }

    private void validateAndStartPayment() {
        // validatePhoneNumber either returns the number used from here on or throws
        // IllegalArgumentException; its message is shown as the field error.
        String phoneTrimmed = inputPhoneNumber.getText().toString().trim();
        String phone;

        try {
            phone = PaymentValidationUtils.validatePhoneNumber(phoneTrimmed);
        } catch (IllegalArgumentException e) {
            inputPhoneNumber.setError(e.getMessage());
            inputPhoneNumber.requestFocus();
            return;
        }

        // The prefix check runs on the validated number and must match the selected network; with
        // no selection, nothing is sent.
        int selectedId = paymentMethodGroup.getCheckedRadioButtonId();
        if (selectedId == R.id.radio_airtel_money) {
            network = "Airtel";
            if (!phone.startsWith("09")) {
                inputPhoneNumber.setError("Airtel numbers must start with 09");
                inputPhoneNumber.requestFocus();
                return;
            }
        } else if (selectedId == R.id.radio_tnm_mpamba) {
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

        // This reference is provisional: a successful initiation replaces it with the backend
        // chargeId. Only startPollingVerification saves it, so a failed initiation leaves no
        // pending entry behind.
        txRef = "MphunzitsiDL-" + UUID.randomUUID().toString();
        fetchOperatorAndInitiatePayment(phone);
    }

    private void fetchOperatorAndInitiatePayment(String phone) {
        // "TNM" in any case maps to "TNM"; every other value is sent as "AIRTEL".
        String networkName = network.equalsIgnoreCase("TNM") ? "TNM" : "AIRTEL";
        startPayment(phone, networkName);
    }

    private void startPayment(String phone, String networkName) {
        // The dialog appears before the token request, and every failure path below calls fail(),
        // which dismisses it.
        runOnUiThread(() -> showAwaitingPromptDialog());

        // Force a token refresh before calling the backend
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            fail("Authentication error. Please log in again.");
            return;
        }
        // The fresh token is handed to CurriculumClient before the API client is obtained for the
        // request.
        user.getIdToken(true).addOnCompleteListener(tokenTask -> {
            if (tokenTask.isSuccessful() && tokenTask.getResult() != null) {
                com.rallenia.mphunzitsiwanga.Network.CurriculumClient.setFirebaseToken(tokenTask.getResult().getToken());

                com.rallenia.mphunzitsiwanga.Network.MalawiCurriculumApi api =
                        com.rallenia.mphunzitsiwanga.Network.CurriculumClient.getClient();

                // authorId stays null for "api_" resources and whenever the Firestore fetch has
                // not produced a Resource.
                String authorId = (fetchedResource != null && fetchedResource.getAuthorId() != null) ? fetchedResource.getAuthorId() : null;

                // Parse the numeric part of the resource ID
                Integer resourceIdInt = null;
                // "api_123" yields 123. A non-numeric Firestore id leaves resourceIdInt null, and
                // the request is still sent.
                try {
                    resourceIdInt = Integer.parseInt(resourceId.replace("api_", ""));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid resource ID format: " + resourceId);
                }

                // Fall back to a phone-based address when the user has no email
                String email = user.getEmail();
                if (email == null || email.isEmpty()) {
                    email = phone + "@payer.example";
                }

                // The amount charged is downloadPrice, meaning the tier or override price and not
                // the list price shown crossed out.
                com.rallenia.mphunzitsiwanga.Models.PaymentRequest request = new com.rallenia.mphunzitsiwanga.Models.PaymentRequest(
                        "purchase",
                        phone,
                        networkName,
                        email,
                        null,
                        authorId,
                        resourceIdInt,
                        null,
                        downloadPrice
                );

                api.initiatePayment(request).enqueue(new retrofit2.Callback<com.rallenia.mphunzitsiwanga.Models.PaymentResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.rallenia.mphunzitsiwanga.Models.PaymentResponse> call,
                                           retrofit2.Response<com.rallenia.mphunzitsiwanga.Models.PaymentResponse> response) {
                        // Initiation counts as started only when the HTTP call succeeds, a body is
                        // present, and the body's own success flag is true.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            // Backend returns chargeId as the transaction reference to verify
                            txRef = response.body().getChargeId();
                            runOnUiThread(() -> startPollingVerification());
                        } else {
                            String errorMsg = "Payment initiation failed";
                            // The message is chosen in this order: the JSON "error" field, then
                            // "message", then the raw error body, then the body's own message. For
                            // example, {"error":"Insufficient funds"} shows that text, and any
                            // parse exception keeps the default.
                            try {
                                if (response.errorBody() != null) {
                                    String errorBody = response.errorBody().string();
                                    org.json.JSONObject jsonError = new org.json.JSONObject(errorBody);
                                    if (jsonError.has("error")) {
                                        errorMsg = jsonError.getString("error");
                                    } else if (jsonError.has("message")) {
                                        errorMsg = jsonError.getString("message");
                                    } else {
                                        errorMsg = errorBody;
                                    }
                                } else if (response.body() != null && response.body().getMessage() != null) {
                                    errorMsg = response.body().getMessage();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error parsing error body", e);
                            }

                            // fail() dismisses the dialog, hides the progress bar, and re-enables the button
                            fail(errorMsg);
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<com.rallenia.mphunzitsiwanga.Models.PaymentResponse> call, Throwable t) {
                        // fail() dismisses the awaiting dialog and re-enables the UI button.
                        fail("Network error: " + t.getMessage());
                    }
                });
            } else {
                fail("Failed to refresh authentication token.");
            }
        });
    }

    /**
     * Nulling the handler is what stops the chain. removeCallbacks only drops a pending run, and a
     * request already in flight finds pollingHandler null and drops its answer.
     */
    private void stopPolling() {
        if (pollingHandler != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
            pollingHandler = null;
        }
    }

    private void startPollingVerification() {
        // The pending entry is saved before polling starts, so if the screen closes mid-poll,
        // reopening it for this resource resumes verification.
        savePendingTransaction();

        Handler handler = new Handler(Looper.getMainLooper());
        // Setup is posted to the main looper, so each start gets a fresh handler and zeroed
        // counters on the main thread. The first check runs 5 s later, not at once.
        handler.post(() -> {
            pollingHandler = new Handler(Looper.getMainLooper());
            pollingAttempts = 0;
            networkFailures = 0;

            pollingRunnable = () -> {
                // Limits are checked at the start of each scheduled run, while the callbacks
                // advance the counters. After 12 pending answers, the 13th run stops polling and
                // offers Retry.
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

            pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
        });
    }

    private void showTimeoutWithRetry() {
        hideAwaitingDialog();
        new CustomAlertDialog(this)
                .setIcon(R.drawable.ic_alert_info)
                .setTitle("Verification Pending")
                .setMessage("We couldn't confirm your payment yet. If you approved the payment on your phone, tap Retry to check again.")
                .setPositiveButton("Retry", v -> {
                    showAwaitingPromptDialog();
                    startPollingVerification();
                })
                .setNegativeButton("Cancel", v -> {
                    clearPendingTransaction();
                    progressBar.setVisibility(View.GONE);
                        buttonPurchaseDownload.setEnabled(true);
                })
                .setCancelable(false)
                .show();
    }

    private void performVerificationCheck() {
        com.rallenia.mphunzitsiwanga.Network.MalawiCurriculumApi api =
                com.rallenia.mphunzitsiwanga.Network.CurriculumClient.getClient();

        api.verifyPayment(txRef).enqueue(new retrofit2.Callback<com.rallenia.mphunzitsiwanga.Models.VerifyPaymentResponse>() {
            @Override
            public void onResponse(retrofit2.Call<com.rallenia.mphunzitsiwanga.Models.VerifyPaymentResponse> call,
                                   retrofit2.Response<com.rallenia.mphunzitsiwanga.Models.VerifyPaymentResponse> response) {
                if (pollingHandler == null) return; // the chain was stopped, e.g. the screen closed
                // Any response clears the failure count, so only back-to-back network failures
                // reach MAX_NETWORK_FAILURES.
                networkFailures = 0;

                if (response.isSuccessful() && response.body() != null) {
                    String status = response.body().getEffectiveStatus();
                    // Upper-casing with Locale.ROOT lets "paid" or "Success" match. A null status
                    // falls through to the pending branch.
                    if (status != null) status = status.toUpperCase(Locale.ROOT);

                    // The pending entry is cleared before the download starts, so a later visit
                    // does not verify this charge again.
                    if ("SUCCESS".equals(status) || "SUCCESSFUL".equals(status) || "PAID".equals(status)) {
                        stopPolling();
                        clearPendingTransaction();
                        runOnUiThread(() -> onPaymentSuccess());
                    } else if ("FAILED".equals(status)) {
                        stopPolling();
                        clearPendingTransaction();
                        runOnUiThread(() -> fail("Payment failed."));
                    } else {
                        // Each non-final status uses up one of the MAX_POLLING_ATTEMPTS; the next
                        // check is scheduled only while the chain is still live.
                        pollingAttempts++;
                        if (pollingHandler != null && pollingRunnable != null) {
                            pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
                        }
                    }
                } else {
                    // An HTTP error or an empty body counts as an attempt, not a network failure.
                    pollingAttempts++;
                    if (pollingHandler != null && pollingRunnable != null) {
                        pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<com.rallenia.mphunzitsiwanga.Models.VerifyPaymentResponse> call, Throwable t) {
                // Network failures do not advance pollingAttempts, so a flaky connection is
                // bounded only by MAX_NETWORK_FAILURES.
                networkFailures++;
                Log.w(TAG, "Verification poll network failure #" + networkFailures + ": " + t.getMessage());
                if (pollingHandler != null && pollingRunnable != null) {
                    pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
                }
            }
        });
    }

    private void showAwaitingPromptDialog() {
        // The dialog is built once and reused, and the isShowing check stops duplicate shows when
        // polling resumes or Retry is tapped.
        if (awaitingDialog == null) {
            awaitingDialog = new CustomAlertDialog(this);
            awaitingDialog.setTitle("Awaiting Payment");
            awaitingDialog.setMessage("Please check your phone and enter your PIN to complete the payment.");
            awaitingDialog.setIcon(R.drawable.ic_info);
            awaitingDialog.setCancelable(false);
        }
        if (!awaitingDialog.isShowing()) awaitingDialog.show();
    }

    private void hideAwaitingDialog() {
        if (awaitingDialog != null && awaitingDialog.isShowing()) {
            awaitingDialog.dismiss();
        }
    }

    private void onPaymentSuccess() {
        hideAwaitingDialog();
        Toast.makeText(this, "Purchase successful! Initiating download...", Toast.LENGTH_SHORT).show();

        com.rallenia.mphunzitsiwanga.Utils.SessionManager sessionManager = new com.rallenia.mphunzitsiwanga.Utils.SessionManager(this);
        // The purchase is recorded in the session before the download request is made.
        sessionManager.savePurchasedResource(resourceId);

        DownloadHelper.downloadResource(this, getResourceForDownload(), currentUser.getUid());

        // The screen closes 2000 ms after the download request, on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 2000);
    }

    private void dismissAwaitingDialog() {
        hideAwaitingDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the handler makes any in-flight verify answer drop out, while the pending entry
        // stays in preferences for the next visit.
        stopPolling();
        hideAwaitingDialog();
    }

    private void fail(String message) {
        // fail() does not touch the pending entry; the "FAILED" path clears it before calling, so
        // a timeout or network error stays resumable.
        stopPolling();
        hideAwaitingDialog();
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            buttonPurchaseDownload.setEnabled(true);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }
}
