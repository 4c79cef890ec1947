/*
 * Sends a free-text syllabus query as a JSON POST through OkHttp and, on success, passes the raw
 * response body to SyllabusSearchResultActivity. handleSearch validates the text, locks the input
 * and enqueues the call. OkHttp callbacks arrive off the main thread, so every UI change is posted
 * through setUiInProgress or fail, both of which use runOnUiThread. The call is kept in searchCall
 * so onDestroy can cancel it.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.CustomAlertDialog;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

public class SyllabusSearchActivity extends AppCompatActivity {

    private static final String TAG = "SyllabusSearchActivity";
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private TextInputEditText editTextSearchQuery;
    private Button buttonSearch;
    private CircularProgressIndicator progressIndicator;
    private OkHttpClient client;
    /**
     * Only the latest call is kept, and a new search replaces the reference.
     */
    private Call searchCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syllabus_search);

        initializeToolbar();
        initializeViews();
        initializeHttpClient();

        buttonSearch.setOnClickListener(v -> handleSearch());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A search still running when the screen goes is dropped with it.
        if (searchCall != null) searchCall.cancel();
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_syllabus_search);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Intelligent Syllabus Search");
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void initializeViews() {
        editTextSearchQuery = findViewById(R.id.edit_text_search_query);
        buttonSearch = findViewById(R.id.button_search_syllabus);
        progressIndicator = findViewById(R.id.progress_indicator_search);
    }

    private void initializeHttpClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs full request and response bodies, including the query text.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Connect and read timeouts are 60 seconds each. Going over either one ends in onFailure.
        client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    private void handleSearch() {
        String searchQuery = editTextSearchQuery.getText().toString().trim();
        // The length is checked after trimming, so "  math " becomes "math" with 4 characters and
        // is rejected.
        if (TextUtils.isEmpty(searchQuery) || searchQuery.length() < 5) {
            Toast.makeText(this, "Please enter a search query of at least 5 characters.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Input and button are disabled before the request goes out, so no second search can start
        // until this one ends through the UI path or fail.
        setUiInProgress(true);

        JSONObject jsonPayload = new JSONObject();
        try {
            // The payload is a single field: {"searchText": query}.
            jsonPayload.put("searchText", searchQuery);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create JSON payload", e);
            fail("A local error occurred.");
            return;
        }

        RequestBody body = RequestBody.create(jsonPayload.toString(), JSON);
        Request request = new Request.Builder()
                .url(ServerAddress.of("https://syllabus-api.example/api/syllabus-search"))
                .post(body)
                .build();

        // Stored before enqueue so onDestroy can cancel a call that is still running.
        searchCall = client.newCall(request);
        searchCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A cancelled call also ends here, and fail's isDestroyed check then skips the
                // dialog.
                Log.e(TAG, "API call failed", e);
                fail("Failed to connect to the search server.");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    // The body is read on the OkHttp thread, and string() consumes and closes it
                    // before switching to the UI thread.
                    final String responseData = response.body().string();
                    Log.d(TAG, "Syllabus Search Response: " + responseData);
                    runOnUiThread(() -> {
                        // The screen may have closed while the response was on its way.
                        if (isDestroyed()) return;
                        setUiInProgress(false);
                        try {
                            JSONObject jsonResponse = new JSONObject(responseData);
                            // optBoolean gives false when "success" is missing, so such a reply is
                            // shown as an error, using "error" or a default message.
                            if (jsonResponse.optBoolean("success")) {
                                // Launch the results activity
                                Intent intent = new Intent(SyllabusSearchActivity.this, SyllabusSearchResultActivity.class);
                                // The whole raw JSON is forwarded, and the result screen parses
                                // its "results" array itself.
                                intent.putExtra("SEARCH_RESULT_DATA", responseData);
                                startActivity(intent);
                            } else {
                                String errorMessage = jsonResponse.optString("error", "Failed to get search results.");
                                fail(errorMessage);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to parse JSON response", e);
                            fail("Received an invalid response from the server.");
                        }
                    });
                } else {
                    Log.e(TAG, "Server returned an error: " + response.code());
                    // An unsuccessful response is closed here because its body is never read.
                    response.close();
                    fail("The server returned an unexpected error.");
                }
            }
        });
    }

    private void setUiInProgress(boolean inProgress) {
        // This posts to the UI thread so the callbacks can call it, and runs at once when already
        // on that thread.
        runOnUiThread(() -> {
            progressIndicator.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            buttonSearch.setEnabled(!inProgress);
            editTextSearchQuery.setEnabled(!inProgress);
        });
    }

    /**
     * Callable from any thread. It also ends the progress state before showing the dialog, which a
     * closed screen no longer shows.
     */
    private void fail(String message) {
        runOnUiThread(() -> {
            if (isDestroyed()) return;
            setUiInProgress(false); // Stop loading
            new CustomAlertDialog(this)
                    .setIcon(R.drawable.ic_alert_info)
                    .setTitle("Search Error")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
        });
    }
}
