/*
 * Displays a PDF resource and limits the viewer to its first page while in preview mode. It drives
 * one primary button that downloads, offers a free-trial download, asks for login or opens a
 * purchase screen, depending on price, signed-in user, remaining trials and access. Launch extras
 * pick the path: API resources take price and free flags from the intent, while other resources,
 * and on every resume any resource with an id, request a "view" token, redeem it for a URL and set
 * preview mode from the returned access level before loading the PDF and re-pricing the button.
 * Downloads follow the same token-then-redeem chain with the "download" purpose and hand the URL
 * to DownloadHelper. Two bottom sheets share the screen, one for related resources and one for an
 * AI chat tied to the resource id, and they collapse or hide each other. Shared fields such as
 * isPreviewMode and currentResource are read and written by the asynchronous callbacks, which
 * update the views.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Adapters.AIChatAdapter;
import com.rallenia.mphunzitsiwanga.Adapters.RelatedResourcesAdapter;
import com.rallenia.mphunzitsiwanga.MainActivity;
import com.rallenia.mphunzitsiwanga.Models.AIChatMessage;
import com.rallenia.mphunzitsiwanga.Models.AIChatRequest;
import com.rallenia.mphunzitsiwanga.Models.AIChatResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.ApiResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.CurriculumResource;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.DownloadRequest;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.DownloadTokenResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.PricingResponse;
import com.rallenia.mphunzitsiwanga.Models.Resource;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.AccessControlManager;
import com.rallenia.mphunzitsiwanga.Utils.DownloadHelper;
import com.rallenia.mphunzitsiwanga.Utils.RatingDialogHelper;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

/**
 * PreviewActivity - shows a PDF resource with:
 * 1. Preview mode limited to the first page
 * 2. Download tokens redeemed for secure download URLs
 * 3. Token redemption for viewing
 * 4. AI Chat BottomSheet
 * 5. Download button state based on access control and free trials for API resources
 */
public class PreviewActivity extends AppCompatActivity {

    private static final String TAG = "PreviewActivity";
    /**
     * Used only in the banner text and in the page-count comparison after loading; the pages
     * actually shown in preview come from getPreviewPages.
     */
    private static final int PREVIEW_PAGE_LIMIT = 1; // Show only the first page in preview mode
    /**
     * Prefix that makeAbsoluteUrl puts in front of relative URLs returned by the server or passed
     * in the launch intent.
     */
    private static final String BASE_URL = ServerAddress.of("https://learning-portal.example/api/");

    // Firebase resource data
    private FirebaseFirestore db;
    /**
     * Holds the title, id, price and free flag that the button logic reads. For API resources it
     * is built from intent extras in onCreate; otherwise it is created lazily once the access
     * check succeeds.
     */
    private Resource currentResource;

    // API resource data
    private String resourceUrl;
    private String resourceId;
    private String resourceTitle;
    private String resourceType;
    private String resourceLevel;
    private String resourceSubject;
    private String resourceFileName;
    /**
     * Must be set before loadPdfFromUrl runs, because the stream task reads it in onPostExecute to
     * choose which pages to render. setupApiDownloadButton also reads it to pick between
     * discounted and full-price purchase labels.
     */
    private boolean isPreviewMode = false;
    /**
     * Records the page count reported by the viewer's load callback; nothing else in the class
     * sets it.
     */
    private int totalPages = 0;

    // UI Elements
    private PDFView pdfView;
    private ProgressBar progressBar;
    private MaterialButton btnActionPrimary;
    private MaterialButton btnSendSheet;
    private TextInputEditText inputMessageSheet;
    private LinearProgressIndicator progressChatSheet;

    private RecyclerView recyclerRelated;
    private RelatedResourcesAdapter relatedAdapter;
    /**
     * Stays null when the layout has no related-resources sheet, so each use is guarded.
     */
    private BottomSheetBehavior<View> relatedSheetBehavior;
    private ProgressBar progressRelated;
    private TextView textNoRelated;

    private ExtendedFloatingActionButton fabAiChat;

    // Preview banner
    private MaterialCardView cardPreviewBanner;
    private TextView textPreviewInfo;

    // AI Chat components
    private BottomSheetBehavior<View> aiChatBehavior;
    private RecyclerView recyclerChatSheet;

    private View btnCloseChat;
    private AIChatAdapter aiChatAdapter;

    // Session Manager
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        db = FirebaseFirestore.getInstance();

        // Initialize SessionManager
        sessionManager = new SessionManager(this);

        Toolbar toolbar = findViewById(R.id.toolbar_preview);
        pdfView = findViewById(R.id.pdfView);
        progressBar = findViewById(R.id.progress_bar_pdf);
        btnActionPrimary = findViewById(R.id.btn_action_primary);
        cardPreviewBanner = findViewById(R.id.card_preview_banner);
        textPreviewInfo = findViewById(R.id.text_preview_info);

        // The chat sheet is wired before fabAiChat is looked up. Its state callback reads the
        // field only when a state change fires and checks it for null.
        setupAIChatBottomSheet();

        fabAiChat = findViewById(R.id.fab_ai_chat);

        // FAB Click -> Half-expand Bottom Sheet
        if (fabAiChat != null) {
            fabAiChat.setOnClickListener(v -> {
                if (aiChatBehavior != null) {
                    // Opening the chat goes straight to half-expanded; the sheet's own callback
                    // also hides the FAB on that state, so the explicit hide here only makes it
                    // disappear at once.
                    aiChatBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                    fabAiChat.hide();
                }
            });
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Routing the toolbar arrow through onBackPressed makes it close an open sheet first
        // instead of leaving the screen at once.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Get data from Intent
        resourceUrl = getIntent().getStringExtra("RESOURCE_URL");
        resourceTitle = getIntent().getStringExtra("RESOURCE_TITLE");
        resourceFileName = getIntent().getStringExtra("RESOURCE_FILENAME");
        resourceId = getIntent().getStringExtra("RESOURCE_ID");
        resourceType = getIntent().getStringExtra("RESOURCE_TYPE");
        resourceLevel = getIntent().getStringExtra("RESOURCE_LEVEL");
        resourceSubject = getIntent().getStringExtra("RESOURCE_SUBJECT");

        // ACCESS_LEVEL is read only on the API-resource path; the token-based access check ignores
        // it and uses the level returned by the server.
        String accessLevel = getIntent().getStringExtra("ACCESS_LEVEL");
        boolean isApiResource = getIntent().getBooleanExtra("IS_API_RESOURCE", false);

        Log.d(TAG, "Resource URL received: " + resourceUrl);
        Log.d(TAG, "Is API Resource: " + isApiResource);
        Log.d(TAG, "Access Level: " + accessLevel);

        // A missing URL ends the screen only for non-API resources. An API resource may arrive
        // without a URL, for example from the related list, and is then shown as needing purchase.
        if (resourceUrl == null || resourceUrl.isEmpty()) {
            if (!isApiResource) {
                Toast.makeText(this, "Resource URL not found.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        if (resourceTitle != null) {
            // The action bar exists here because setSupportActionBar was called above with the
            // layout's toolbar.
            getSupportActionBar().setTitle(resourceTitle);
        }

        if (isApiResource) {
            // Only the exact lowercase string "preview" turns preview mode on; null or any other
            // value means full view.
            isPreviewMode = "preview".equals(accessLevel);
            updatePreviewBanner(isPreviewMode);

            currentResource = new Resource();
            currentResource.setTitle(resourceTitle != null ? resourceTitle : "Document");
            currentResource.setResourceId(resourceId);

            // When these extras are absent the defaults make the resource look free (price 0.0,
            // free flag true), so setupApiDownloadButton shows a plain download button.
            currentResource.setDownloadPrice(getIntent().getDoubleExtra("RESOURCE_PRICE", 0.0));
            currentResource.setFree(getIntent().getBooleanExtra("RESOURCE_IS_FREE", true));

            // For an API resource without a URL nothing is loaded. The banner text is changed, but
            // the banner card is shown only if preview mode was set above.
            if (resourceUrl != null && !resourceUrl.isEmpty()) {
                String absoluteUrl = makeAbsoluteUrl(resourceUrl);
                Log.d(TAG, "Absolute URL: " + absoluteUrl);
                loadPdfFromUrl(absoluteUrl);
            } else {
                if (textPreviewInfo != null) {
                    textPreviewInfo.setText("Purchase to view document");
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Runs whether or not a PDF is loading, so the button reflects price and access even
            // when no document is on screen.
            setupApiDownloadButton();

        } else {
            // Non-API resources with an id go through the token access check, which also decides
            // preview mode. Without an id the raw URL is loaded in full.
            if (resourceId != null) {
                loadResourceAndCheckAccess();
            } else {
                loadPdfFromUrl(resourceUrl);
            }
        }

        // Related resources are looked up by numeric id, so they are fetched only when an id was
        // passed.
        if (resourceId != null) {
            setupRelatedResources();
            fetchRelatedResources();
        }
    }

    /**
     * Leaves null, empty and http(s) URLs unchanged. For example "/files/a.pdf" becomes BASE_URL
     * with one trailing slash removed plus "/files/a.pdf", and "files/a.pdf" becomes BASE_URL plus
     * "files/a.pdf". Because absolute input is returned as is, calling it twice on the same URL
     * gives the same result.
     */
    private String makeAbsoluteUrl(String url) {
        if (url == null || url.isEmpty()) return url;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Log.d(TAG, "URL is already absolute: " + url);
            return url;
        }
        if (url.startsWith("/")) {
            // Removing one trailing slash keeps a leading-slash path from producing a double slash
            // at the join.
            String baseUrlClean = BASE_URL.replaceAll("/$", "");
            String absoluteUrl = baseUrlClean + url;
            Log.d(TAG, "Converted relative URL to: " + absoluteUrl);
            return absoluteUrl;
        }
        String absoluteUrl = BASE_URL + url;
        Log.d(TAG, "Converted URL to: " + absoluteUrl);
        return absoluteUrl;
    }

    /**
     * Chooses the primary button's label, icon and click action. Free resources, meaning the free
     * flag is set or the price is exactly 0.0, get a direct download with no lookups. Paid
     * resources with a user read the remaining free trials from the user's Firestore document,
     * then pick a download, trial download or purchase action. Without any user id, a login prompt
     * is shown. It is run again by fetchPriceAndSetupButton whenever a new price arrives.
     */
    private void setupApiDownloadButton() {
        btnActionPrimary.setVisibility(View.VISIBLE);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The user id comes from FirebaseAuth first and falls back to the SessionManager id.
        // handleFullDownload still requires a FirebaseAuth user, so a session-only user sees the
        // label but gets a sign-in toast on click.
        String userId = null;
        if (user != null) userId = user.getUid();
        else if (sessionManager != null) userId = sessionManager.getUserId();

        double price = currentResource.getDownloadPrice();
        boolean isFreeResource = currentResource.isFree() || price == 0.0;

        if (isFreeResource) {
            btnActionPrimary.setText("Download Document");
            btnActionPrimary.setIconResource(R.drawable.ic_download);
            btnActionPrimary.setOnClickListener(v -> handleFullDownload());
            return;
        }

        if (userId != null) {
            // Paid resource: check free trials and download access
            final String finalUserId = userId;

            FirebaseFirestore.getInstance().collection("users").document(finalUserId)
                    .get()
                    .addOnSuccessListener(userDoc -> {
                        // A missing document, a missing field or a null value all count as zero
                        // trials.
                        long freeTrials = 0;
                        if (userDoc.exists() && userDoc.contains("freeTrialsRemaining")) {
                            Long val = userDoc.getLong("freeTrialsRemaining");
                            freeTrials = val != null ? val : 0;
                        }

                        if (!isPreviewMode) {
                            // Copied into an effectively final local so the nested lambdas can
                            // capture it.
                            long finalFreeTrials = freeTrials;
                            // Outside preview mode, existing download access takes priority over
                            // free trials. Its callback is wrapped in runOnUiThread so the button
                            // changes run on the main thread, whatever thread hasDownloadAccess
                            // calls back on.
                            AccessControlManager.hasDownloadAccess(PreviewActivity.this, finalUserId, currentResource.getResourceId(), hasLocalAccess -> {
                                runOnUiThread(() -> {
                                    if (hasLocalAccess) {
                                        btnActionPrimary.setText("Download Document");
                                        btnActionPrimary.setIconResource(R.drawable.ic_download);
                                        btnActionPrimary.setOnClickListener(v -> handleFullDownload());
                                    } else if (finalFreeTrials > 0) {
                                        btnActionPrimary.setText(String.format(Locale.US, "Free Download (%d left)", finalFreeTrials));
                                        btnActionPrimary.setIconResource(R.drawable.ic_download);
                                        btnActionPrimary.setOnClickListener(v -> handleFullDownload());
                                    } else {
                                        // The discounted price is computed when the button is set
                                        // up, so the click launches the purchase at the same
                                        // amount the label shows.
                                        double discPx = getSubscriberPrice(price);
                                        btnActionPrimary.setText(buildSubscriberDownloadLabel(price));
                                        btnActionPrimary.setIconResource(R.drawable.ic_shopping_cart);
                                        btnActionPrimary.setOnClickListener(v -> launchPurchase(discPx, true));
                                    }
                                });
                            });
                        } else {
                            // Preview mode: Show purchase price clearly
                            if (freeTrials > 0) {
                                btnActionPrimary.setText(String.format(Locale.US, "Free Download (%d left)", freeTrials));
                                btnActionPrimary.setIconResource(R.drawable.ic_download);
                                btnActionPrimary.setOnClickListener(v -> handleFullDownload());
                            } else {
                                // %,.0f groups thousands and drops decimals, so a price of 2500.0
                                // is shown as "Buy for MWK 2,500".
                                btnActionPrimary.setText(String.format(Locale.US, "Buy for MWK %,.0f", price));
                                btnActionPrimary.setIconResource(R.drawable.ic_shopping_cart);
                                btnActionPrimary.setOnClickListener(v -> launchPurchase(price, false));
                            }
                        }
                    })
                    .addOnFailureListener(e -> {
                        // Fallback
                        if (!isPreviewMode) {
                            AccessControlManager.hasDownloadAccess(PreviewActivity.this, finalUserId, currentResource.getResourceId(), hasLocalAccess -> {
                                runOnUiThread(() -> {
                                    if (hasLocalAccess) {
                                        btnActionPrimary.setText("Download Document");
                                        btnActionPrimary.setIconResource(R.drawable.ic_download);
                                        btnActionPrimary.setOnClickListener(v -> handleFullDownload());
                                    } else {
                                        double discPx = getSubscriberPrice(price);
                                        btnActionPrimary.setText(buildSubscriberDownloadLabel(price));
                                        btnActionPrimary.setIconResource(R.drawable.ic_shopping_cart);
                                        btnActionPrimary.setOnClickListener(v -> launchPurchase(discPx, true));
                                    }
                                });
                            });
                        } else {
                            btnActionPrimary.setText(String.format(Locale.US, "Buy for MWK %,.0f", price));
                            btnActionPrimary.setIconResource(R.drawable.ic_shopping_cart);
                            btnActionPrimary.setOnClickListener(v -> launchPurchase(price, false));
                        }
                    });
        } else {
            btnActionPrimary.setText("Login to Download");
            btnActionPrimary.setIconResource(R.drawable.ic_person);
            btnActionPrimary.setOnClickListener(v -> {
                Toast.makeText(this, "Please login to download.", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(this, MainActivity.class);
                // CLEAR_TOP removes activities above an existing MainActivity instance, returning
                // the user to that screen instead of stacking a new copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            });
        }
    }

    /**
     * The id gets an "api_" prefix before it is handed to the purchase screen, and a missing file
     * name is replaced with "document.pdf". The price passed is the one shown on the button,
     * already discounted when isSubscriberDiscount is true.
     */
    private void launchPurchase(double finalPrice, boolean isSubscriberDiscount) {
        Intent intent = new Intent(this, DownloadPurchaseActivity.class);
        intent.putExtra("RESOURCE_ID", "api_" + currentResource.getResourceId());
        intent.putExtra("RESOURCE_TITLE", currentResource.getTitle());
        intent.putExtra("RESOURCE_FILENAME", resourceFileName != null ? resourceFileName : "document.pdf");
        intent.putExtra("OVERRIDE_PRICE", finalPrice);
        intent.putExtra("IS_SUBSCRIBER_DISCOUNT", isSubscriberDiscount);
        startActivity(intent);
    }

    /**
     * The tier is trimmed and lowercased before matching. For example, tier " Pro " with a price
     * of 1500 gives round(1200.0) = 1200, "yearly" gives 750, and any other or missing tier gives
     * 1500. Math.round returns a whole number, so prices with decimals are rounded even without a
     * discount.
     */
    private double getSubscriberPrice(double originalPrice) {
        String tier = sessionManager != null ? sessionManager.getSubscriptionTier() : null;
        String normalizedTier = tier == null ? "" : tier.trim().toLowerCase(Locale.ROOT);

        if ("pro".equals(normalizedTier) || "termly".equals(normalizedTier) || "termly_subscription".equals(normalizedTier)) {
            return Math.round(originalPrice * 0.80);
        } else if ("premium".equals(normalizedTier) || "enterprise".equals(normalizedTier) || "yearly".equals(normalizedTier) || "yearly_subscription".equals(normalizedTier)) {
            return Math.round(originalPrice * 0.50);
        } else {
            return Math.round(originalPrice);
        }
    }

    /**
     * Builds the label from the same discount rule the click handler uses. For example, 1500 on
     * the pro tier gives 1200 and a percentage of round(300 / 1500 × 100) = 20, shown as "Download
     * for MWK 1,200 (20% off)".
     */
    private String buildSubscriberDownloadLabel(double originalPrice) {
        double discountedPrice = getSubscriberPrice(originalPrice);
        long roundedOriginalPrice = Math.round(originalPrice);
        // When no tier discount applies, the rounded price equals the rounded original and the
        // plain label is returned. A zero price also returns here, before the division below.
        if (discountedPrice >= roundedOriginalPrice) {
            return String.format(Locale.US, "Download for MWK %,.0f", discountedPrice);
        }
        // The percentage is worked out from the unrounded original. For example, 999 on the pro
        // tier gives 799, and round(200 / 999 × 100) = 20.
        double discountPercent = Math.round(((originalPrice - discountedPrice) / originalPrice) * 100.0);
        return String.format(Locale.US, "Download for MWK %,.0f (%.0f%% off)", discountedPrice, discountPercent);
    }

    /**
     * Hides the banner outside preview mode but leaves its text alone; in preview mode it resets
     * the text to the generic page-limit message.
     */
    private void updatePreviewBanner(boolean isPreview) {
        if (cardPreviewBanner != null) {
            cardPreviewBanner.setVisibility(isPreview ? View.VISIBLE : View.GONE);
        }
        if (isPreview && textPreviewInfo != null) {
            textPreviewInfo.setText("Preview Mode: Showing first " + PREVIEW_PAGE_LIMIT + " page(s) only.");
        }
    }

    /**
     * Needs a numeric resourceId, since it is parsed with Integer.parseInt, and a FirebaseAuth
     * user. The chain runs in this order: force-refresh the ID token, request a "download" token,
     * redeem it for a URL, then start the download and check for a rating. Each failing step ends
     * the chain with a toast.
     */
    private void handleFullDownload() {
        if (resourceId == null) return;

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Toast.makeText(this, "Please sign in to download", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, "Preparing download...", Toast.LENGTH_SHORT).show();

        // Passing true forces a fresh ID token instead of a cached one before each request.
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                // The token is stored on CurriculumClient before the client is fetched and the
                // request is built.
                CurriculumClient.setFirebaseToken(task.getResult().getToken());

                CurriculumClient.getClient()
                        .requestDownloadToken(new DownloadRequest(Integer.parseInt(resourceId), "download"))
                        .enqueue(new Callback<DownloadTokenResponse>() {
                            @Override
                            public void onResponse(Call<DownloadTokenResponse> call, Response<DownloadTokenResponse> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    String token = response.body().getToken();
                                    if (token != null && !token.isEmpty()) {
                                        // The download and the rating check run only once the
                                        // token has been redeemed for a non-empty URL.
                                        redeemTokenAndExecute(token, downloadUrl -> {
                                            downloadFile(downloadUrl, resourceFileName != null ? resourceFileName : "document.pdf");
                                            checkIfUserHasRated();
                                        });
                                    } else {
                                        Toast.makeText(PreviewActivity.this, "Download token is empty", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // A non-success HTTP status reports only its numeric code to
                                    // the user.
                                    Toast.makeText(PreviewActivity.this, "Download failed: " + response.code(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<DownloadTokenResponse> call, Throwable t) {
                                Log.e(TAG, "Download request failed", t);
                                Toast.makeText(PreviewActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
            } else {
                Toast.makeText(this, "Failed to authenticate", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Falls back to the title "Document" when none was passed; DownloadHelper takes care of the
     * rest of the download.
     */
    private void downloadFile(String url, String filename) {
        Log.d(TAG, "Starting download from: " + url);
        String title = resourceTitle != null ? resourceTitle : "Document";

        DownloadHelper.performDownload(this, url, title, filename);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(resourceId != null && db != null) {
            loadResourceAndCheckAccess();
        }
    }

    /**
     * Checks access with a "view" token. With no id, no signed-in user or any failure along the
     * way, it falls back to loading resourceUrl directly. If resourceUrl is null the stream task
     * returns no stream and a load-failure toast appears. On success the redeemed URL is loaded
     * and preview mode follows the server's access level.
     */
    private void loadResourceAndCheckAccess() {
        if (resourceId == null) {
            loadPdfFromUrl(resourceUrl);
            return;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            loadPdfFromUrl(resourceUrl);
            return;
        }

        // The spinner is turned off in every callback branch below, except when an error toast is
        // shown without a fallback load.
        progressBar.setVisibility(View.VISIBLE);

        user.getIdToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                CurriculumClient.setFirebaseToken(task.getResult().getToken());

                CurriculumClient.getClient()
                        .requestDownloadToken(new DownloadRequest(Integer.parseInt(resourceId), "view"))
                        .enqueue(new Callback<DownloadTokenResponse>() {
                            @Override
                            public void onResponse(Call<DownloadTokenResponse> call, Response<DownloadTokenResponse> response) {
                                progressBar.setVisibility(View.GONE);
                                if (response.isSuccessful() && response.body() != null) {
                                    DownloadTokenResponse data = response.body();
                                    String accessLevel = data.getAccessLevel();
                                    String token = data.getToken();
                                    if (token != null && !token.isEmpty()) {
                                        redeemTokenAndExecute(token, downloadUrl -> {
                                            // Only an access level of "full", in any letter case,
                                            // leaves preview mode; null or any other value falls
                                            // to the preview branch.
                                            if ("full".equalsIgnoreCase(accessLevel)) {
                                                // The flag is set before loadPdfFromUrl because the
                                                // stream task reads it in onPostExecute to limit
                                                // pages.
                                                isPreviewMode = false;
                                                updatePreviewBanner(false);
                                                loadPdfFromUrl(downloadUrl);

                                                // A resource is created here only when onCreate did
                                                // not build one. The 0.0 price is a placeholder
                                                // until fetchPriceAndSetupButton sets the real price
                                                // and redraws the button.
                                                if (currentResource == null) {
                                                    currentResource = new Resource();
                                                    currentResource.setResourceId(resourceId);
                                                    currentResource.setTitle(resourceTitle);
                                                    currentResource.setDownloadPrice(0.0);
                                                }
                                                // In full mode, the button setup that follows takes
                                                // the non-preview branch and checks local download
                                                // access before offering purchase.
                                                fetchPriceAndSetupButton();
                                            } else {
                                                // Preview mode
                                                isPreviewMode = true;
                                                // Preview mode keeps any resource built in onCreate
                                                // along with its intent price; the price request
                                                // below replaces that price once it arrives.
                                                updatePreviewBanner(true);
                                                loadPdfFromUrl(downloadUrl);

                                                if (currentResource == null) {
                                                    currentResource = new Resource();
                                                    currentResource.setResourceId(resourceId);
                                                    currentResource.setTitle(resourceTitle);
                                                }
                                                fetchPriceAndSetupButton();
                                            }
                                        });
                                    } else {
                                        Toast.makeText(PreviewActivity.this, "Download token is empty", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // A rejected access check still shows the document through the
                                    // launch URL, when one was passed, with whatever preview mode
                                    // was already set.
                                    Toast.makeText(PreviewActivity.this, "Access check failed: " + response.code(), Toast.LENGTH_SHORT).show();
                                    if (resourceUrl != null) {
                                        loadPdfFromUrl(resourceUrl);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<DownloadTokenResponse> call, Throwable t) {
                                progressBar.setVisibility(View.GONE);
                                Log.e(TAG, "Access check failed", t);
                                if (resourceUrl != null) {
                                    loadPdfFromUrl(resourceUrl);
                                }
                            }
                        });
            } else {
                progressBar.setVisibility(View.GONE);
                if (resourceUrl != null) loadPdfFromUrl(resourceUrl);
            }
        });
    }

    /**
     * A continuation called only when redemption gives a non-empty URL; every failure path ends
     * with a toast and never calls it.
     */
    private interface DownloadUrlCallback {
        void onResolved(String downloadUrl);
    }

    /**
     * Exchanges a short-lived token for a download URL. The result is passed through
     * makeAbsoluteUrl so the server may return a relative path.
     */
    private void redeemTokenAndExecute(String token, DownloadUrlCallback callback) {
        CurriculumClient.getClient()
                .redeemDownloadToken(token)
                .enqueue(new Callback<DownloadTokenResponse>() {
                    @Override
                    public void onResponse(Call<DownloadTokenResponse> call, Response<DownloadTokenResponse> response) {
                        if (response.isSuccessful() && response.body() != null
                                && response.body().getDownloadUrl() != null
                                && !response.body().getDownloadUrl().isEmpty()) {
                            callback.onResolved(makeAbsoluteUrl(response.body().getDownloadUrl()));
                        } else {
                            Toast.makeText(PreviewActivity.this, "Failed to get secure download URL", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<DownloadTokenResponse> call, Throwable t) {
                        Log.e(TAG, "Failed to redeem download token", t);
                        Toast.makeText(PreviewActivity.this, "Network error while preparing PDF", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Replaces the price with the server's value and rebuilds the button. Needs a numeric
     * resourceId. Failed or unsuccessful responses are silent and leave the button as it was.
     */
    private void fetchPriceAndSetupButton() {
        CurriculumClient.getClient().getPrice(Integer.parseInt(resourceId))
                .enqueue(new Callback<PricingResponse>() {
                    @Override
                    public void onResponse(Call<PricingResponse> call, Response<PricingResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            double actualPrice = response.body().getData().getPriceMwk();
                            if (currentResource != null) currentResource.setDownloadPrice(actualPrice);
                            setupApiDownloadButton();
                        }
                    }
                    @Override public void onFailure(Call<PricingResponse> call, Throwable t) {}
                });
    }

    /**
     * Two-state button: free downloads directly, otherwise the purchase screen opens at the given
     * price. Unlike launchPurchase, it sends no discount flag and passes the file name as is, even
     * when null.
     */
    private void setupDownloadButton(boolean isFree, double price) {
        btnActionPrimary.setVisibility(View.VISIBLE);

        if (isFree) {
            btnActionPrimary.setText("Download Document");
            btnActionPrimary.setIconResource(R.drawable.ic_download);
            btnActionPrimary.setOnClickListener(v -> handleFullDownload());
        } else {
            btnActionPrimary.setText(String.format(Locale.US, "Unlock for MWK %,.0f", price));
            btnActionPrimary.setIconResource(R.drawable.ic_shopping_cart);
            btnActionPrimary.setOnClickListener(v -> {
                Intent intent = new Intent(this, DownloadPurchaseActivity.class);
                intent.putExtra("RESOURCE_ID", "api_" + resourceId);
                intent.putExtra("RESOURCE_TITLE", resourceTitle);
                intent.putExtra("RESOURCE_FILENAME", resourceFileName);
                intent.putExtra("OVERRIDE_PRICE", price);
                startActivity(intent);
            });
        }
    }

    /**
     * Prompts for a rating only when the ratings subcollection has no document for this user. The
     * user id comes from SessionManager, not FirebaseAuth. limit(1) is enough because only whether
     * a match exists matters. A failed query shows no prompt.
     */
    private void checkIfUserHasRated() {
        String userId = new SessionManager(this).getUserId();
        if (userId == null || resourceId == null || resourceId.isEmpty()) return;

        db.collection("resources").document(resourceId).collection("ratings")
                .whereEqualTo("userId", userId).limit(1).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        QuerySnapshot query = task.getResult();
                        if (query == null || query.isEmpty()) {
                            showRatingPrompt();
                        }
                    }
                });
    }

    private void showRatingPrompt() {
        // This callback only shows a thank-you toast.
        RatingDialogHelper.showRatingDialog(this, resourceId, (rating, comment) -> {
            Toast.makeText(this, "Thank you for your feedback!", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Each call starts a new background task. makeAbsoluteUrl is applied again here, which leaves
     * URLs that are already absolute unchanged.
     */
    private void loadPdfFromUrl(String url) {
        Log.d(TAG, "Loading PDF from: " + url);
        new RetrievePdfStream().execute(makeAbsoluteUrl(url));
    }

    /**
     * Page indexes are zero-based. This always returns only the first page and does not read
     * PREVIEW_PAGE_LIMIT, so changing that constant alters the text but not the pages shown.
     */
    private int[] getPreviewPages() {
        // Preview shows only the first page
        return new int[]{0};
    }

    /**
     * Opens the HTTP stream off the main thread in doInBackground and hands it to the PDF viewer
     * in onPostExecute, which runs on the main thread. A null result means the download failed.
     */
    class RetrievePdfStream extends AsyncTask<String, Void, InputStream> {
        @Override protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override protected InputStream doInBackground(String... strings) {
            InputStream inputStream = null;
            try {
                // A null or empty URL returns no stream, which leads to the "Failed to load PDF"
                // toast.
                if (strings[0] == null || strings[0].isEmpty()) {
                    Log.e(TAG, "PDF URL is null or empty");
                    return null;
                }
                Log.d(TAG, "Connecting to: " + strings[0]);
                URL url = new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Connecting and each read may wait up to 20 seconds before an IOException ends
                // the load.
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestMethod("GET");

                // Browser-like User-Agent and PDF Accept header
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile; rv:100.0) Gecko/100.0 Firefox/100.0");
                urlConnection.setRequestProperty("Accept", "application/pdf, */*");

                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                Log.d(TAG, "Response code: " + responseCode);

                // Only status 200 yields a stream; any other success code, such as 206, takes the
                // failure branch.
                if (responseCode == 200) {
                    inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    Log.d(TAG, "Successfully connected and got input stream");
                } else if (responseCode == 301 || responseCode == 302 || responseCode == 307 || responseCode == 308) {
                    String newUrl = urlConnection.getHeaderField("Location");
                    urlConnection.disconnect();
                    Log.d(TAG, "Redirect detected to: " + newUrl);
                    if (newUrl != null) {
                        // Restarts the fetch with the Location value. A relative Location throws
                        // MalformedURLException, which is an IOException, so it is caught below
                        // and no stream is returned.
                        return doInBackground(newUrl);
                    }
                } else {
                    Log.e(TAG, "PDF Load Failed. Response: " + responseCode + " for " + strings[0]);
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                Log.e(TAG, "PDF Download IO Error: " + e.getMessage(), e);
            }
            // Still null after an error status, a redirect without a Location header or a caught
            // IOException.
            return inputStream;
        }

        /**
         * Runs on the main thread, so it can touch the progress bar and the viewer directly.
         */
        @Override protected void onPostExecute(InputStream inputStream) {
            progressBar.setVisibility(View.GONE);
            if (inputStream != null) {
                Log.d(TAG, "Input stream received, loading into PDFView");
                try {
                    pdfView.fromStream(inputStream)
                            .password(null)
                            .defaultPage(0)
                            .enableSwipe(true)
                            .swipeHorizontal(false)
                            .enableDoubletap(true)
                            .onLoad(nbPages -> {
                                // Stores whatever page count the viewer reports after loading.
                                totalPages = nbPages;
                                Log.d(TAG, "PDF loaded successfully. Total pages: " + nbPages);

                                // Update banner if in preview mode and has multiple pages
                                if (isPreviewMode && nbPages > PREVIEW_PAGE_LIMIT) {
                                    updatePreviewBanner(true);
                                    if (textPreviewInfo != null) {
                                        textPreviewInfo.setText("Showing first " + PREVIEW_PAGE_LIMIT + " of " + nbPages + " page");
                                    }
                                    Toast.makeText(PreviewActivity.this,
                                            "Preview: Showing first " + PREVIEW_PAGE_LIMIT + " of " + nbPages + " pages",
                                            Toast.LENGTH_LONG).show();
                                }
                            })
                            .onError(t -> {
                                Log.e(TAG, "Error loading PDF: " + t.getMessage());
                                Toast.makeText(PreviewActivity.this, "Error loading PDF: " + t.getMessage(), Toast.LENGTH_LONG).show();
                            })
                            .pages(isPreviewMode ? getPreviewPages() : null)
                            .load();
                } catch (Exception e) {
                    Log.e(TAG, "Exception while loading PDF", e);
                    Toast.makeText(PreviewActivity.this, "Error loading PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Log.e(TAG, "Input stream is null - Failed to download PDF");
                Toast.makeText(PreviewActivity.this, "Failed to load PDF. Check connection.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets up the horizontal related-resources sheet. Expanding it hides the chat sheet. Tapping
     * an item opens a new preview screen for that resource as an API resource, with price, free
     * flag and filter fields but no URL, so the new screen starts on the purchase path until its
     * access check loads the document.
     */
    private void setupRelatedResources() {
        View bottomSheetRelated = findViewById(R.id.bottom_sheet_related);
        if (bottomSheetRelated == null) return;

        relatedSheetBehavior = BottomSheetBehavior.from(bottomSheetRelated);
        relatedSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (aiChatBehavior != null) aiChatBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
            @Override public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
        });

        recyclerRelated = findViewById(R.id.recycler_related);
        progressRelated = findViewById(R.id.progress_related);
        textNoRelated = findViewById(R.id.text_no_related);

        relatedAdapter = new RelatedResourcesAdapter();
        relatedAdapter.setOnItemClickListener(resource -> {
            Intent intent = new Intent(PreviewActivity.this, PreviewActivity.class);
            intent.putExtra("RESOURCE_ID", String.valueOf(resource.getId()));
            intent.putExtra("RESOURCE_TITLE", resource.getTitle());
            intent.putExtra("IS_API_RESOURCE", true);
            intent.putExtra("RESOURCE_PRICE", resource.getPriceMwk());
            intent.putExtra("RESOURCE_IS_FREE", resource.isFree());
            intent.putExtra("RESOURCE_TYPE", resource.getType());
            intent.putExtra("RESOURCE_LEVEL", resource.getLevel());
            intent.putExtra("RESOURCE_SUBJECT", resource.getSubject());
            startActivity(intent);
        });

        // Horizontal layout so related items scroll sideways inside the sheet.
        recyclerRelated.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recyclerRelated.setAdapter(relatedAdapter);
    }

    /**
     * Level, subject and type come straight from the intent and may be null. The call needs a
     * numeric resourceId.
     */
    private void fetchRelatedResources() {
        if (resourceId == null) return;
        if (progressRelated != null) progressRelated.setVisibility(View.VISIBLE);

        CurriculumClient.getClient().getRelatedResources(
                Integer.parseInt(resourceId), resourceLevel, resourceSubject, resourceType
        ).enqueue(new Callback<ApiResponse<CurriculumResource>>() {
            @Override
            public void onResponse(Call<ApiResponse<CurriculumResource>> call, Response<ApiResponse<CurriculumResource>> response) {
                if (progressRelated != null) progressRelated.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    List<CurriculumResource> data = response.body().getData();
                    // A null or empty list shows the "no related" text and hides the list.
                    if (data != null && !data.isEmpty()) {
                        relatedAdapter.updateData(data);
                        if (textNoRelated != null) textNoRelated.setVisibility(View.GONE);
                        if (recyclerRelated != null) recyclerRelated.setVisibility(View.VISIBLE);
                    } else {
                        if (textNoRelated != null) textNoRelated.setVisibility(View.VISIBLE);
                        if (recyclerRelated != null) recyclerRelated.setVisibility(View.GONE);
                    }
                } else {
                    // On an unsuccessful response the empty text is shown, but the list keeps its
                    // current visibility and data.
                    if (textNoRelated != null) textNoRelated.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onFailure(Call<ApiResponse<CurriculumResource>> call, Throwable t) {
                if (progressRelated != null) progressRelated.setVisibility(View.GONE);
                Log.e(TAG, "Failed to fetch related resources", t);
                if (textNoRelated != null) textNoRelated.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results to DownloadHelper so it can act on a permission answer it
        // asked for.
        DownloadHelper.handleRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    // --- AI Chat Logic ---

    private void setupAIChatBottomSheet() {
        // Without the sheet in the layout, none of the chat views are set up, and sendMessageToAI
        // cannot be reached because its send button is never wired.
        View bottomSheetView = findViewById(R.id.bottom_sheet_ai_chat);
        if (bottomSheetView == null) return;

        aiChatBehavior = BottomSheetBehavior.from(bottomSheetView);
        // The chat starts hidden. Skipping the collapsed state means it moves only between hidden,
        // half-expanded and expanded.
        aiChatBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        aiChatBehavior.setHideable(true);
        aiChatBehavior.setSkipCollapsed(true);

        recyclerChatSheet = findViewById(R.id.recycler_chat_sheet);
        inputMessageSheet = findViewById(R.id.input_message_sheet);
        btnSendSheet = findViewById(R.id.btn_send_sheet);
        progressChatSheet = findViewById(R.id.progress_chat_sheet);
        btnCloseChat = findViewById(R.id.btn_close_chat);

        aiChatAdapter = new AIChatAdapter();
        recyclerChatSheet.setLayoutManager(new LinearLayoutManager(this));
        recyclerChatSheet.setAdapter(aiChatAdapter);

        btnSendSheet.setOnClickListener(v -> sendMessageToAI());
        if (btnCloseChat != null) {
            btnCloseChat.setOnClickListener(v -> aiChatBehavior.setState(BottomSheetBehavior.STATE_HIDDEN));
        }

        aiChatBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // The FAB is shown exactly when the chat is hidden. Opening the chat collapses the
                // related sheet so the two sheets are never both open.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (fabAiChat != null) fabAiChat.show();
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    if (relatedSheetBehavior != null) relatedSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    if (fabAiChat != null) fabAiChat.hide();
                }
            }
            @Override public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
        });
    }

    /**
     * Sends the typed question with the chat history and shows the answer. The question appears in
     * the list once a user is signed in, even if the id check below then stops the request. The
     * send button stays disabled until a response or failure returns, so only one request runs at
     * a time.
     */
    private void sendMessageToAI() {
        String question = inputMessageSheet.getText().toString().trim();
        if (question.isEmpty()) return;

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Toast.makeText(this, "Please sign in to use Nzeru AI", Toast.LENGTH_SHORT).show();
            return;
        }

        AIChatMessage userMessage = new AIChatMessage("user", question);
        aiChatAdapter.addMessage(userMessage);
        inputMessageSheet.setText("");
        // Scrolls to the newly added last item; the count is at least one here because a message
        // was just added.
        recyclerChatSheet.smoothScrollToPosition(aiChatAdapter.getItemCount() - 1);

        if (resourceId == null) {
            Toast.makeText(this, "Resource ID missing", Toast.LENGTH_SHORT).show();
            return;
        }

        progressChatSheet.setVisibility(View.VISIBLE);
        // Disabling send blocks a second question while this one is in flight; every callback
        // branch below turns it back on.
        btnSendSheet.setEnabled(false);

        user.getIdToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                CurriculumClient.setFirebaseToken(task.getResult().getToken());

                // The id must be numeric text for parseInt. The history is read after the question
                // has been added to the adapter.
                int numericResourceId = Integer.parseInt(resourceId);
                AIChatRequest request = new AIChatRequest(question, aiChatAdapter.getHistory());

                CurriculumClient.getClient().getAIChatResponse(numericResourceId, request)
                        .enqueue(new Callback<AIChatResponse>() {
                            @Override
                            public void onResponse(Call<AIChatResponse> call, Response<AIChatResponse> response) {
                                progressChatSheet.setVisibility(View.GONE);
                                btnSendSheet.setEnabled(true);

                                if (response.isSuccessful() && response.body() != null) {
                                    String aiAnswer = response.body().getAnswer();
                                    aiChatAdapter.addMessage(new AIChatMessage("assistant", aiAnswer));
                                    recyclerChatSheet.smoothScrollToPosition(aiChatAdapter.getItemCount() - 1);
                                } else if (response.code() == 403) {
                                    Intent intent = new Intent(PreviewActivity.this, AILimitPaywallActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(android.R.anim.fade_in, 0);

                                    progressChatSheet.setVisibility(View.GONE);
                                    btnSendSheet.setEnabled(true);
                                    inputMessageSheet.setEnabled(true);
                                } else {
                                    // Any other error status shows only its numeric code.
                                    String errorMsg = "AI Error (" + response.code() + ")";
                                    Toast.makeText(PreviewActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<AIChatResponse> call, Throwable t) {
                                progressChatSheet.setVisibility(View.GONE);
                                btnSendSheet.setEnabled(true);
                                Toast.makeText(PreviewActivity.this, "Network Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
            } else {
                progressChatSheet.setVisibility(View.GONE);
                btnSendSheet.setEnabled(true);
                Toast.makeText(PreviewActivity.this, "Authentication failed. Try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (aiChatBehavior != null && aiChatBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            aiChatBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (relatedSheetBehavior != null && relatedSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            relatedSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }
}
