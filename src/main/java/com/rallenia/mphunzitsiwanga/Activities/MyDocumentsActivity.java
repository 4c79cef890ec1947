/*
 * Lists the resources the session records as purchased and opens a chosen one for viewing.
 * loadPurchasedDocuments turns the stored ids into one comma-separated query and fills the shared
 * documentList. It also switches between the progress bar, the list and the empty view. A download
 * tap starts three asynchronous steps in order: a fresh Firebase ID token, a view-token request,
 * then redeeming that token for a URL that is handed to PreviewActivity. documentList belongs to
 * this activity but is also held by the adapter, so it is only changed in place and followed by
 * notifyDataSetChanged.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Adapters.CurriculumResourceAdapter;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.ApiResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.CurriculumResource;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.DownloadRequest;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.DownloadTokenResponse;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.Network.MalawiCurriculumApi;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity for displaying user's purchased documents
 */
public class MyDocumentsActivity extends AppCompatActivity {

    private static final String TAG = "MyDocumentsActivity";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout emptyView;

    private CurriculumResourceAdapter adapter;
    /**
     * Final because the adapter keeps this same list; results are swapped in with clear and addAll
     * rather than by assigning a new list.
     */
    private final List<CurriculumResource> documentList = new ArrayList<>();

    private MalawiCurriculumApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_documents);

        // Created once for the list query and the redeem step; openResource fetches another client
        // after storing a new token.
        api = CurriculumClient.getClient();

        MaterialToolbar toolbar = findViewById(R.id.toolbar_my_documents);
        // The navigation icon closes the activity directly instead of going through back handling.
        toolbar.setNavigationOnClickListener(v -> finish());

        // Setup views
        recyclerView = findViewById(R.id.recycler_my_documents);
        emptyView = findViewById(R.id.empty_view_my_docs);
        progressBar = findViewById(R.id.progress_my_docs);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Adapter; only the download action is handled here
        adapter = new CurriculumResourceAdapter(documentList, new CurriculumResourceAdapter.OnItemActionListener() {
            @Override
            public void onDownloadClick(CurriculumResource resource) {
                openResource(resource);
            }

            @Override
            public void onBookmarkClick(CurriculumResource resource, int position) {
                // Not needed for MyDocuments
            }
        });

        recyclerView.setAdapter(adapter);
        // The list is fetched only here; onResume redraws rows already held and makes no request.
        loadPurchasedDocuments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh the list when returning to this screen
        if (adapter != null) {
            // Changes to the stored purchase set do not appear on return, because no reload
            // happens; they show only when onCreate runs again.
            adapter.notifyDataSetChanged();
        }
    }

    private void loadPurchasedDocuments() {
        SessionManager sessionManager = new SessionManager(this);
        Set<String> purchasedIds = sessionManager.getAllPurchasedResources();

        // An empty set shows the empty view without making any network call.
        if (purchasedIds.isEmpty()) {
            showEmptyState();
            return;
        }

        // Join the IDs into a comma-separated list, stripping the "api_" prefix
        StringBuilder idsBuilder = new StringBuilder();
        for (String rawId : purchasedIds) {
            // replace removes every "api_" occurrence, not only a leading one; "api_42" becomes
            // "42", while "book_7" keeps its text and is then dropped by the parse check.
            String cleanId = rawId.replace("api_", "");
            // Ensure it's a valid integer before adding to the request
            try {
                // The parsed value is discarded and the original text is appended. For example
                // {"api_12", "abc", "api_7"} gives "12,7" or "7,12", depending on the set's
                // iteration order.
                Integer.parseInt(cleanId);
                // A comma is added only before the second and later ids, so the parameter never
                // starts with one.
                if (idsBuilder.length() > 0) idsBuilder.append(",");
                idsBuilder.append(cleanId);
            } catch (NumberFormatException ignored) {
                Log.w(TAG, "Skipping non-numeric purchased ID: " + rawId);
            }
        }
        String idsParam = idsBuilder.toString();

        // If every stored id was rejected, the empty state is shown without a request.
        if (idsParam.isEmpty()) {
            showEmptyState();
            return;
        }

        // While loading, both the list and the empty view are hidden so only the progress bar is
        // visible.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // One request fetches all purchased items together rather than one call per id.
        api.getResourcesByIds(idsParam, 200, 0).enqueue(new Callback<ApiResponse<CurriculumResource>>() {
            @Override
            public void onResponse(Call<ApiResponse<CurriculumResource>> call, Response<ApiResponse<CurriculumResource>> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    List<CurriculumResource> list = response.body().getData();
                    documentList.clear();
                    documentList.addAll(list);
                    adapter.notifyDataSetChanged();
                    // The server may return no matches for the ids, which also leads to the empty
                    // view.
                    if (documentList.isEmpty()) {
                        showEmptyState();
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    // An HTTP error or missing data logs and shows the status code; documentList
                    // keeps its earlier contents but the list is hidden.
                    Log.e(TAG, "Failed to load purchased resources: " + response.code());
                    Toast.makeText(MyDocumentsActivity.this, "Failed to load documents (Code: " + response.code() + ")", Toast.LENGTH_SHORT).show();
                    showEmptyState();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<CurriculumResource>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Log.e(TAG, "Network error loading purchased resources", t);
                Toast.makeText(MyDocumentsActivity.this, "Network error. Check your connection.", Toast.LENGTH_SHORT).show();
                // A transport failure ends in the same empty state as an HTTP error, with a
                // different message.
                showEmptyState();
            }
        });
    }

    /**
     * Leaves the progress bar alone; each caller hides it first where one was shown.
     */
    private void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Requests a view token for the resource and opens it in PreviewActivity
     */
    private void openResource(CurriculumResource resource) {
        // Shown before the login check, so it appears even when the user is then told to log in.
        Toast.makeText(this, "Opening document...", Toast.LENGTH_SHORT).show();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Toast.makeText(this, "Please log in to view resources.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Passing true forces a fresh token from Firebase instead of a cached one, so this step
        // needs network access.
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                String firebaseToken = task.getResult().getToken();
                // The token is stored through the static setter before getClient is called again,
                // so the view-token request is built after the new token is in place.
                CurriculumClient.setFirebaseToken(firebaseToken);

                MalawiCurriculumApi tempApi = CurriculumClient.getClient();
                // Asks for a token in "view" mode for this resource's id.
                DownloadRequest downloadRequest = new DownloadRequest(resource.getId(), "view");

                tempApi.requestDownloadToken(downloadRequest).enqueue(new Callback<DownloadTokenResponse>() {
                    @Override
                    public void onResponse(Call<DownloadTokenResponse> call, Response<DownloadTokenResponse> response) {
                        // A token is required to continue; the access level is passed on as given,
                        // even if null, and reaches PreviewActivity as ACCESS_LEVEL.
                        if (response.isSuccessful() && response.body() != null && response.body().getToken() != null) {
                            redeemAndOpen(response.body().getToken(), resource, response.body().getAccessLevel());
                        } else {
                            Toast.makeText(MyDocumentsActivity.this, "Failed to access document (Code: " + response.code() + ")", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<DownloadTokenResponse> call, Throwable t) {
                        Toast.makeText(MyDocumentsActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Toast.makeText(this, "Authentication error.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void redeemAndOpen(String token, CurriculumResource resource, String accessLevel) {
        // Redeeming uses the client created in onCreate, not the one fetched in openResource.
        api.redeemDownloadToken(token).enqueue(new Callback<DownloadTokenResponse>() {
            @Override
            public void onResponse(Call<DownloadTokenResponse> call, Response<DownloadTokenResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String pdfUrl = response.body().getDownloadUrl();
                    // A successful response without a non-empty URL is reported as a failure
                    // instead of opening a blank preview.
                    if (pdfUrl != null && !pdfUrl.isEmpty()) {
                        Intent previewIntent = new Intent(MyDocumentsActivity.this, PreviewActivity.class);
                        previewIntent.putExtra("RESOURCE_URL", pdfUrl);
                        // The id is sent as a String, so the receiver must read it with
                        // getStringExtra, not getIntExtra.
                        previewIntent.putExtra("RESOURCE_ID", String.valueOf(resource.getId())); // convert to String
                        previewIntent.putExtra("RESOURCE_TITLE", resource.getTitle());
                        // The file name is the title plus ".pdf"; a title "Form 2 Biology" gives
                        // "Form 2 Biology.pdf", and a null title gives "null.pdf".
                        previewIntent.putExtra("RESOURCE_FILENAME", resource.getTitle() + ".pdf");
                        previewIntent.putExtra("IS_API_RESOURCE", true);
                        previewIntent.putExtra("ACCESS_LEVEL", accessLevel);
                        previewIntent.putExtra("RESOURCE_TYPE", resource.getType());
                        previewIntent.putExtra("RESOURCE_LEVEL", resource.getLevel());
                        previewIntent.putExtra("RESOURCE_SUBJECT", resource.getSubject());
                        startActivity(previewIntent);
                    } else {
                        Toast.makeText(MyDocumentsActivity.this, "Failed to get PDF URL", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MyDocumentsActivity.this, "Failed to retrieve PDF: " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<DownloadTokenResponse> call, Throwable t) {
                Toast.makeText(MyDocumentsActivity.this, "Error loading PDF: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
