/*
 * Hands a resource purchase off to DownloadPurchaseActivity as soon as it is created, copying the
 * resource extras across and closing itself. The other methods form a mobile-money checkout flow.
 * A validated phone number and network choice lead to an operator lookup, then a payment
 * initiation request, then a main-thread polling loop that asks a status endpoint every five
 * seconds. The steps share state through fields (network, txRef, operatorId, pollingHandler,
 * pollingRunnable, pollingAttempts), and each must be set before the next request reads it.
 * Callbacks end by scheduling another check, by showing the success dialog, or through fail, which
 * stops polling and resets the UI.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenia.mphunzitsiwanga.Models.Resource;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.CustomAlertDialog;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

public class PurchaseActivity extends AppCompatActivity {

    private static final String TAG = "PurchaseActivity";

    /**
     * Delay before each status check; with MAX_POLLING_ATTEMPTS this gives 12 × 5000 ms = 60
     * seconds, the figure shown in the awaiting dialog.
     */
    private static final int POLLING_INTERVAL_MS = 5000;
    /**
     * Upper bound on status checks per payment; a check is rescheduled only while pollingAttempts
     * is below this.
     */
    private static final int MAX_POLLING_ATTEMPTS = 12;
    /**
     * Content type for the JSON payload posted to the initiation endpoint.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Resource details read from the launching intent; title and price are shown to the user, and
     * URL, file name and type choose the viewer after a successful payment.
     */
    private String resourceId, resourceTitle, resourceUrl, resourceFileName;
    private Resource.ResourceType resourceType;
    private double resourcePrice;

    private TextView textPurchaseTitle, textPurchasePrice;
    private RadioGroup paymentMethodGroup;
    private EditText inputPhoneNumber;
    private Button buttonConfirmPurchase;
    private ProgressBar progressBar;
    private MaterialButton buttonViewSubscription;
    private SessionManager sessionManager;
    private FrameLayout adContainerPurchase;
    /**
     * One shared client for the operator lookup, the initiation and every status check, each
     * bounded by 20-second connect, read and write timeouts.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * Per-payment state: network is derived from the chosen radio button, txRef is the charge id
     * reused by initiation and every status check, and operatorId is filled by the operator lookup
     * before initiation.
     */
    private String network, txRef, operatorId;
    /**
     * Main-looper handler and the runnable it reposts; both are nulled by stopPolling, and the
     * callbacks check them for null before rescheduling.
     */
    private Handler pollingHandler;
    private Runnable pollingRunnable;
    /**
     * Counts status checks already started for the current txRef; reset to zero when polling
     * starts.
     */
    private int pollingAttempts = 0;
    /**
     * Non-cancelable dialog shown while the user confirms on the phone; kept so fail, the success
     * path and onDestroy can dismiss it.
     */
    private CustomAlertDialog awaitingDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        Intent out = new Intent(this, DownloadPurchaseActivity.class);
        // Only the id, title, file name, URL and a price are copied to the next screen.
        if (i.hasExtra("RESOURCE_ID")) out.putExtra("RESOURCE_ID", i.getStringExtra("RESOURCE_ID"));
        if (i.hasExtra("RESOURCE_TITLE")) out.putExtra("RESOURCE_TITLE", i.getStringExtra("RESOURCE_TITLE"));
        if (i.hasExtra("RESOURCE_FILENAME")) out.putExtra("RESOURCE_FILENAME", i.getStringExtra("RESOURCE_FILENAME"));
        if (i.hasExtra("RESOURCE_URL")) out.putExtra("RESOURCE_URL", i.getStringExtra("RESOURCE_URL"));
        // An incoming RESOURCE_PRICE is forwarded under the OVERRIDE_PRICE key.
        if (i.hasExtra("RESOURCE_PRICE")) out.putExtra("OVERRIDE_PRICE", i.getDoubleExtra("RESOURCE_PRICE", 0.0));
        // Put after the line above, so an incoming OVERRIDE_PRICE wins: with a price of 500 and an
        // override of 300, the next screen gets 300.
        if (i.hasExtra("OVERRIDE_PRICE")) out.putExtra("OVERRIDE_PRICE", i.getDoubleExtra("OVERRIDE_PRICE", 0.0));
        startActivity(out);
        // Finishing here removes this activity from the back stack, so going back from the next
        // screen skips it.
        finish();
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_purchase);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Confirm Purchase");
        }
        // The up arrow simply closes the screen rather than navigating to a parent.
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void initializeViews() {
        textPurchaseTitle = findViewById(R.id.text_purchase_title);
        textPurchasePrice = findViewById(R.id.text_purchase_price);
        paymentMethodGroup = findViewById(R.id.payment_method_group);
        inputPhoneNumber = findViewById(R.id.input_phone_number);
        buttonConfirmPurchase = findViewById(R.id.button_confirm_purchase);
        progressBar = findViewById(R.id.progress_bar_purchase);
        buttonViewSubscription = findViewById(R.id.button_view_subscription);
        adContainerPurchase = findViewById(R.id.adContainerPurchase);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        resourceId = intent.getStringExtra("RESOURCE_ID");
        resourceTitle = intent.getStringExtra("RESOURCE_TITLE");
        // A missing price defaults to 0.00, which is then shown and sent as the payment amount.
        resourcePrice = intent.getDoubleExtra("RESOURCE_PRICE", 0.00);
        resourceUrl = intent.getStringExtra("RESOURCE_URL");
        resourceFileName = intent.getStringExtra("RESOURCE_FILENAME");
        resourceType = (Resource.ResourceType) intent.getSerializableExtra("RESOURCE_TYPE");

        textPurchaseTitle.setText(resourceTitle);
        // Shows the price with two decimals, for example 1500 becomes "MWK 1500.00"; the default
        // locale decides the decimal separator.
        textPurchasePrice.setText(String.format(Locale.getDefault(), "MWK %.2f", resourcePrice));
    }

    private void validateAndStartPayment() {
        String phoneNumber = inputPhoneNumber.getText().toString().trim();
        // Only the trimmed length is checked; exactly ten characters passes.
        if (phoneNumber.isEmpty() || phoneNumber.length() != 10) {
            inputPhoneNumber.setError("A valid 10-digit phone number is required");
            return;
        }
        int selectedId = paymentMethodGroup.getCheckedRadioButtonId();
        // getCheckedRadioButtonId returns -1 when no option is selected.
        if (selectedId == -1) {
            Toast.makeText(this, "Please choose a payment method", Toast.LENGTH_SHORT).show();
            return;
        }
        RadioButton selectedRadioButton = findViewById(selectedId);
        // The network is chosen by comparing the button label; one label maps to one network code,
        // and any other label maps to the other.
        this.network = selectedRadioButton.getText().toString().equals("Airtel Money") ? "Airtel" : "TNM";
        // A fresh random reference per attempt; it is sent as charge_id at initiation and again on
        // every status check, which ties the polls to this payment.
        this.txRef = "MphunzitsiUnlock-" + UUID.randomUUID().toString();
        // Disables the inputs before any request so the payment cannot be started twice while the
        // chain runs.
        setUiInProgress(true);
        fetchOperatorAndInitiatePayment(phoneNumber);
    }

    private void fetchOperatorAndInitiatePayment(String phoneNumber) {
        // Asks the payment service for the operator id of the chosen network; the result is needed
        // for the initiation payload.
        String operatorUrl = String.format(ServerAddress.of("https://payment-api.example/api/get-operators?network=%s"), this.network);
        Request opRequest = new Request.Builder().url(operatorUrl).get().build();
        client.newCall(opRequest).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Operator fetch failed: ", e);
                fail("Network error while preparing payment.");
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A non-2xx status or a missing body ends the flow through fail, which re-enables
                // the UI.
                if (!response.isSuccessful() || response.body() == null) {
                    Log.e(TAG, "Operator fetch unsuccessful: " + response.code());
                    fail("Could not prepare payment. Please try again.");
                    return;
                }
                try {
                    JSONObject opJson = new JSONObject(response.body().string());
                    operatorId = opJson.optString("operatorId");
                    // An absent or empty operatorId stops here, so initiation never runs without
                    // one.
                    if (operatorId == null || operatorId.isEmpty()) {
                        fail("Operator ID could not be retrieved.");
                        return;
                    }
                    // Runs on OkHttp's callback thread; startPayment only builds and enqueues a
                    // request and marshals its UI work itself.
                    startPayment(phoneNumber);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON parsing error for operator: ", e);
                    fail("Received an invalid response from the payment service.");
                }
            }
        });
    }

    private void startPayment(String phoneNumber) {
        // JSONObject.put can throw JSONException; the outer catch turns any payload error into a
        // fail dialog.
        try {
            JSONObject payload = new JSONObject()
                    .put("amount", resourcePrice)
                    .put("phoneNumber", phoneNumber)
                    .put("charge_id", txRef)
                    .put("operatorId", operatorId);

            Log.d(TAG, "Initiating payment with payload: " + payload);
            // Shown before the request is sent so the user is told to enter the PIN while the
            // prompt reaches the phone; fail dismisses it if anything goes wrong.
            showAwaitingPromptDialog();

            RequestBody body = RequestBody.create(payload.toString(), JSON);
            Request request = new Request.Builder()
                    .url(ServerAddress.of("https://payment-api.example/api/initiate-payment"))
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.e(TAG, "Payment initiation failed: ", e);
                    fail("Payment initiation failed.");
                }
                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "Initiation server error: " + response.code() + " " + response.message());
                        fail("The payment server failed to respond in time. Please try again.");
                        return;
                    }
                    // A missing body becomes an empty string, which fails JSON parsing and lands
                    // in the catch below.
                    String responseBody = response.body() != null ? response.body().string() : "";
                    Log.d(TAG, "Payment initiation response: " + responseBody);
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        // Only a true success flag starts polling; a false or absent flag shows
                        // the server's message, or a default text if it has none.
                        boolean isSuccess = json.optBoolean("success");
                        if (isSuccess) {
                            startPollingVerification();
                        } else {
                            fail(new JSONObject(responseBody).optString("message", "Payment could not be initiated."));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Invalid server response for initiation: ", e);
                        fail("Received an invalid response from the payment server.");
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Payload error: ", e);
            fail("A local error occurred while preparing payment.");
        }
    }

    /**
     * Called from an OkHttp callback thread, so the handler setup is posted to the main looper and
     * the runnable always runs on the UI thread.
     */
    private void startPollingVerification() {
        // Schedule the polling to run on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            pollingHandler = new Handler(Looper.getMainLooper());
            pollingAttempts = 0;
            pollingRunnable = new Runnable() {
                @Override
                public void run() {
                    // Guards the runnable itself; normally the callbacks stop reposting before
                    // this point, since they require pollingAttempts below the limit.
                    if (pollingAttempts >= MAX_POLLING_ATTEMPTS) {
                        Log.w(TAG, "Polling timed out for txRef: " + txRef);
                        fail("Payment verification timed out. Please check your phone to confirm the transaction status.");
                        return;
                    }
                    // Incremented before the request, so the first check is attempt 1 and the
                    // twelfth check leaves the counter at 12, which blocks any further repost.
                    pollingAttempts++;
                    Log.d(TAG, "Polling attempt #" + pollingAttempts + " for txRef: " + txRef);
                    performVerificationCheck();
                }
            };
            // The first check waits a full interval, giving the user time to confirm before the
            // status is read.
            pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
        });
    }

    private void performVerificationCheck() {
        // Falls back to the literal "unknown" when the session has no user id, so the query
        // parameter is never null.
        String userId = (sessionManager.getUserId() != null) ? sessionManager.getUserId() : "unknown";
        // Builds the status query from txRef, the user, the resource, the amount with two decimals
        // and the phone number read again from the input field.
        String finalVerifyUrl = String.format(
                ServerAddress.of("https://payment-api.example/api/check-status?charge_id=%s&userId=%s&resourceId=%s&amount=%.2f&phoneNumber=%s"),
                txRef, userId, resourceId, resourcePrice, inputPhoneNumber.getText().toString().trim()
        );
        Log.d(TAG, "Calling verification URL: " + finalVerifyUrl);
        Request verifyReq = new Request.Builder().url(finalVerifyUrl).get().build();
        client.newCall(verifyReq).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Verification check failed on attempt " + pollingAttempts + ": ", e);
                // A network error is retried after another interval while attempts remain; once
                // all 12 are used it ends in fail.
                if (pollingHandler != null && pollingRunnable != null && pollingAttempts < MAX_POLLING_ATTEMPTS) {
                    pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
                } else {
                    fail("Network error while verifying payment. Please try again.");
                }
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Server returned an error: " + response.code() + " " + response.message());
                    // Only 5xx responses are retried; any other non-2xx status ends the flow at
                    // once.
                    if (response.code() >= 500 && pollingHandler != null && pollingRunnable != null && pollingAttempts < MAX_POLLING_ATTEMPTS) {
                        pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
                        return;
                    }
                    fail("The payment server is currently unavailable. Please try again later.");
                    return;
                }

                if (response.body() == null) {
                    Log.w(TAG, "Empty verification response body.");
                    // A response without a body is retried while attempts remain.
                    if (pollingHandler != null && pollingRunnable != null && pollingAttempts < MAX_POLLING_ATTEMPTS) {
                        pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
                    }
                    return;
                }

                String responseBody = response.body().string();
                Log.d(TAG, "Verification response (Attempt " + pollingAttempts + "): " + responseBody);

                try {
                    JSONObject json = new JSONObject(responseBody);

                    // The status is read from a top-level "status" field, falling back to "status"
                    // inside a nested "data" object.
                    String status = json.optString("status", "");
                    if (status == null || status.isEmpty()) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) status = data.optString("status", "");
                    }

                    status = (status == null) ? "" : status.trim();
                    // Upper-cased with Locale.ROOT so the comparisons below do not depend on the
                    // device language.
                    String normalizedStatus = status.toUpperCase(Locale.ROOT);

                    // Parse nested provider data if available
                    JSONObject paychangu = json.optJSONObject("paychanguResponse");
                    if (paychangu == null) paychangu = json.optJSONObject("data");

                    String mmStatus = "";
                    String txcStatus = "";
                    String logsJoined = "";
                    if (paychangu != null) {
                        JSONObject mm = paychangu.optJSONObject("mobile_money");
                        if (mm != null) mmStatus = mm.optString("status", "");

                        JSONObject txc = paychangu.optJSONObject("transaction_charges");
                        if (txc != null) txcStatus = txc.optString("status", "");

                        if (paychangu.has("logs")) {
                            try {
                                for (int i = 0; i < paychangu.getJSONArray("logs").length(); i++) {
                                    JSONObject log = paychangu.getJSONArray("logs").optJSONObject(i);
                                    if (log != null) {
                                        String msg = log.optString("message", "");
                                        if (!msg.isEmpty()) {
                                            // Messages are lower-cased and joined with "||", so
                                            // logs with "Still Processing" and "Pending" give
                                            // "still processing||pending||" for the substring
                                            // checks below.
                                            logsJoined += msg.toLowerCase(Locale.ROOT) + "||";
                                        }
                                    }
                                }
                            } catch (Exception ignore) {
                                Log.w(TAG, "Could not parse provider logs array.", ignore);
                            }
                        }
                    }

                    mmStatus = mmStatus == null ? "" : mmStatus.trim().toLowerCase(Locale.ROOT);
                    txcStatus = txcStatus == null ? "" : txcStatus.trim().toLowerCase(Locale.ROOT);
                    logsJoined = logsJoined == null ? "" : logsJoined.toLowerCase(Locale.ROOT);

                    // Any log mentioning processing, ambiguous or pending marks the payment as
                    // still in progress.
                    boolean explicitlyPendingByLogs =
                            logsJoined.contains("processing") ||
                                    logsJoined.contains("ambiguous") ||
                                    logsJoined.contains("still processing") ||
                                    logsJoined.contains("pending");

                    boolean explicitlyPending =
                            "pending".equalsIgnoreCase(normalizedStatus) ||
                                    mmStatus.contains("pending") ||
                                    txcStatus.contains("pending") ||
                                    explicitlyPendingByLogs;

                    // Success is a top-level status starting with SUCCESS, or equal to PAID,
                    // COMPLETED or OK, or a provider status containing success or paid; for
                    // example "successful" becomes "SUCCESSFUL" and matches.
                    boolean explicitlySuccess =
                            (!normalizedStatus.isEmpty() && (normalizedStatus.startsWith("SUCCESS") || normalizedStatus.equals("PAID") || normalizedStatus.equals("COMPLETED") || normalizedStatus.equals("OK"))) ||
                                    mmStatus.contains("success") || mmStatus.contains("paid") ||
                                    txcStatus.contains("success") || txcStatus.contains("paid");

                    // PENDING — keep polling with stronger detection from provider logs
                    if (explicitlyPending && !explicitlySuccess) {
                        Log.d(TAG, "Determined payment PENDING (status=" + normalizedStatus + ", mm=" + mmStatus + ", txc=" + txcStatus + "). Continue polling.");
                        // Reposting while attempts remain keeps the loop going; after the twelfth
                        // attempt the user is told to check the phone.
                        if (pollingHandler != null && pollingRunnable != null && pollingAttempts < MAX_POLLING_ATTEMPTS) {
                            pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
                        } else {
                            fail("Payment verification timed out. Please check your phone or your transaction history.");
                        }
                        return;
                    }

                    // Not an explicit SUCCESS or explicit FAILED at this point -> be conservative: keep polling while attempts remain
                    if (!explicitlySuccess &&
                            !("failed".equalsIgnoreCase(normalizedStatus) || mmStatus.contains("failed") || txcStatus.contains("failed")) ) {
                        Log.w(TAG, "Ambiguous verification response; will retry (status=" + normalizedStatus + ", mm=" + mmStatus + ", txc=" + txcStatus + ").");
                        if (pollingHandler != null && pollingRunnable != null && pollingAttempts < MAX_POLLING_ATTEMPTS) {
                            pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
                        } else {
                            fail("Payment verification timed out. Please check your phone to confirm the transaction status.");
                        }
                        return;
                    }

                    // SUCCESS
                    if (explicitlySuccess) {
                        // Polling stops before the UI update, so no queued check can run after the
                        // success dialog appears.
                        stopPolling();
                        Log.i(TAG, "Determined payment SUCCESS (status=" + normalizedStatus + ", mm=" + mmStatus + ", txc=" + txcStatus + ").");
                        runOnUiThread(() -> {
                            dismissAwaitingDialog();
                            setUiInProgress(false);
                            showSuccessDialogAndDownload();
                        });
                        return;
                    }

                    // FAILED (explicit) — stop polling and surface reason
                    if ("failed".equalsIgnoreCase(normalizedStatus) || mmStatus.contains("failed") || txcStatus.contains("failed")) {
                        stopPolling();
                        Log.w(TAG, "Determined payment FAILED (status=" + normalizedStatus + ", mm=" + mmStatus + ", txc=" + txcStatus + ").");
                        String failMessage = "Payment was unsuccessful. Please try again or contact support.";
                        // An insufficient-funds status or log message gets its own message;
                        // timeout statuses get another; other failures keep the generic text.
                        if ("INSUFFICIENT_FUNDS".equalsIgnoreCase(normalizedStatus) || mmStatus.contains("insufficient") || logsJoined.contains("insufficient funds")) {
                            failMessage = "Insufficient funds. Please top up your account and try again.";
                        } else if ("TIMED_OUT".equalsIgnoreCase(normalizedStatus) || "TIMEOUT".equalsIgnoreCase(normalizedStatus) || response.code() == 410) {
                            failMessage = "The payment request timed out. Please try again.";
                        }
                        fail(failMessage);
                        return;
                    }

                } catch (JSONException e) {
                    // Malformed JSON counts as a transient error and is retried while attempts
                    // remain.
                    Log.e(TAG, "Invalid JSON received. Response: " + responseBody, e);
                    if (pollingHandler != null && pollingRunnable != null && pollingAttempts < MAX_POLLING_ATTEMPTS) {
                        pollingHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_MS);
                    } else {
                        fail("Received an invalid response from the server.");
                    }
                }
            }
        });
    }

    private void showSuccessDialogAndDownload() {
        // Sets RESULT_OK before the dialog so a caller waiting for a result sees the purchase,
        // whichever button is chosen.
        setResult(RESULT_OK, new Intent());
        new CustomAlertDialog(this)
                .setIcon(R.drawable.ic_check_circle)
                .setTitle("Payment Successful")
                .setMessage("You have successfully purchased '" + resourceTitle + "'.")
                .setPositiveButton("Open", v -> {
                    launchAppropriateViewer();
                    finish();
                })
                .setNegativeButton("Later", v -> {
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    private void launchAppropriateViewer() {
        // Without a URL there is nothing to open; a toast is shown and Open's finish still closes
        // the screen.
        if (resourceUrl == null || resourceUrl.isEmpty()) {
            Toast.makeText(this, "Resource URL is not available.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent;
        // Videos go to the video player; every other type, including a null type, goes to the
        // preview screen along with the file name.
        if (resourceType == Resource.ResourceType.VIDEO) {
            intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("VIDEO_URL", resourceUrl);
            intent.putExtra("VIDEO_TITLE", resourceTitle);
        } else {
            intent = new Intent(this, PreviewActivity.class);
            intent.putExtra("RESOURCE_URL", resourceUrl);
            intent.putExtra("RESOURCE_TITLE", resourceTitle);
            intent.putExtra("RESOURCE_FILENAME", resourceFileName);
        }
        startActivity(intent);
    }

    private void setUiInProgress(boolean isInProgress) {
        // Posted to the UI thread because callers include OkHttp callback threads.
        runOnUiThread(() -> {
            progressBar.setVisibility(isInProgress ? View.VISIBLE : View.GONE);
            buttonConfirmPurchase.setEnabled(!isInProgress);
            inputPhoneNumber.setEnabled(!isInProgress);
        });
    }

    private void fail(String message) {
        // Stops polling before the dialog, so a scheduled check cannot fire after the error is
        // shown.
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

    private void showAwaitingPromptDialog() {
        runOnUiThread(() -> {
            // Non-cancelable, so it stays up until success, fail or onDestroy dismisses it.
            awaitingDialog = new CustomAlertDialog(this)
                    .setIcon(R.drawable.ic_alert_info)
                    .setTitle("Awaiting Confirmation")
                    .setMessage("Enter your pin on the phone. We will check the status for 60 seconds.")
                    .setCancelable(false);
            awaitingDialog.show();
        });
    }

    private void dismissAwaitingDialog() {
        runOnUiThread(() -> {
            // Checks isShowing so repeated calls, from fail and then onDestroy, are harmless.
            if (awaitingDialog != null && awaitingDialog.isShowing()) {
                awaitingDialog.dismiss();
            }
        });
    }

    private void stopPolling() {
        // Clearing both fields also stops a check that is already in flight from rescheduling,
        // because every repost first checks them for null.
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
            pollingHandler = null;
            pollingRunnable = null;
            Log.d(TAG, "Polling stopped.");
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removes any scheduled check so the handler does not run the runnable after the activity
        // is destroyed.
        stopPolling();
        dismissAwaitingDialog();
    }
}
