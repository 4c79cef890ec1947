/*
 * Shows a searchable, filterable and paged list of curriculum resources from a REST API, marks
 * each row as bookmarked or not and priced, and opens a chosen resource in a preview screen.
 * Filter fields (level, subject, type, year) and the search text drive fetchResources. Every
 * filter or search change goes through resetAndFetch, which clears the list and offset, while
 * scrolling to the last row asks for the next page at the current offset. Only the reply to the
 * request held in pendingCall is applied, so a slow older page can never overwrite a newer
 * filter's results. Bookmark ids are kept in memory, seeded from SharedPreferences, replaced by
 * the server's list and toggled optimistically. Opening a resource chains a Firebase ID token, a
 * download token request (HTTP 402 shows a subscription prompt), a token redemption that yields a
 * URL, and finally PreviewActivity.
 */
package com.rallenia.mphunzitsiwanga.Frags;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Activities.MyDocumentsActivity;
import com.rallenia.mphunzitsiwanga.Activities.PreviewActivity;
import com.rallenia.mphunzitsiwanga.Activities.SubscriptionActivity;
import com.rallenia.mphunzitsiwanga.Adapters.CurriculumResourceAdapter;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.ApiResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkItem;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkMutationResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkRequest;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.CurriculumResource;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.DownloadRequest;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.DownloadTokenResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.Level;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.PricingResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.Subject;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.Network.MalawiCurriculumApi;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.AccessControlManager;
import com.rallenia.mphunzitsiwanga.Utils.AdsManager;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.material.chip.Chip;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All views, the adapter and the API client are assigned in onViewCreated, so every other method,
 * including the public applyFilterTypeAndFetch, assumes the view has been created.
 */
public class ResourcesFragment extends Fragment {

    private static final String TAG = "ResourcesFragment";
    /**
     * Sent as the page limit; a reply shorter than this ends paging, e.g. 20 then 7 items leaves
     * hasMoreData false with the offset at 27.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * SharedPreferences file holding the local copy of bookmarked ids, stored as strings under the
     * key below.
     */
    private static final String BOOKMARK_PREFS = "nzeru_bookmarks";
    private static final String KEY_BOOKMARK_IDS = "bookmark_ids";

    private RecyclerView recyclerViewResources;
    private SearchView searchView;
    private LinearLayout emptyView;
    private ProgressBar progressLoadMore;
    private FrameLayout adContainerResources;

    // Filter Chips
    private Chip chipLevel, chipSubject, chipYear, chipType;

    private CurriculumResourceAdapter adapter;
    private MalawiCurriculumApi api;
    private SessionManager sessionManager;
    private AdsManager adsManager;

    // State
    private String currentLevel = null;
    /**
     * For this and the level above, null means the filter is not sent and the chip shows All;
     * these filters, the search text and the offset are the only inputs fetchResources reads.
     */
    private String currentSubject = null;
    private String currentType = null;
    private Integer currentYear = null;
    /**
     * Never null: performSearch stores an empty string for a null query, and an empty value
     * selects the list endpoint instead of search.
     */
    private String currentSearchQuery = "";

    /**
     * Count of items received since the last reset, sent as the offset of the next page; zero also
     * tells fetchResources that the next reply replaces the list.
     */
    private int currentOffset = 0;
    /**
     * Cleared when a page comes back shorter than PAGE_SIZE, which stops the scroll listener from
     * requesting more.
     */
    private boolean hasMoreData = true;
    /** The list request whose reply the list waits for; replies to earlier requests are dropped. */
    private Call<ApiResponse<CurriculumResource>> pendingCall;
    /**
     * Passed to the adapter when it is built; the fragment clears and refills it on first pages
     * and then notifies the adapter, while later pages are added through adapter.appendData.
     */
    private final List<CurriculumResource> resourceList = new ArrayList<>();
    /**
     * Written only on the main thread from the access level callback and pushed to the adapter
     * there.
     */
    private boolean isUserSubscribed = false;
    
    // Pricing cache to avoid redundant API calls
    private final Map<Integer, PricingResponse.PricingData> pricingCache = new HashMap<>();

    // Bookmarks (server-backed + local cache fallback)
    private final Set<Integer> bookmarkedResourceIds = new HashSet<>();
    
    // Data for dynamic filters
    private List<Level> loadedLevels = new ArrayList<>();
    
    // Handler for debounce
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the one debounced search that is still waiting, so the next keystroke or a submit can
     * cancel it before it runs.
     */
    private Runnable searchRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_resources, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Setup order matters: the API client comes first because the fetches below use it, and
        // initViews must run before the listeners and fetches because both touch the chips, search
        // view and adapter.
        super.onViewCreated(view, savedInstanceState);

        // Kept for list, search, levels, subjects, pricing and redeem calls; the bookmark and
        // download-token paths fetch a client again after storing a fresh Firebase token.
        api = CurriculumClient.getClient();
        sessionManager = new SessionManager(getContext());

        initViews(view);
        setupAds();
        setupListeners();
        
        // These three requests run in parallel and may finish in any order; each one updates only
        // its own state (subscription flag, bookmark ids, level list).
        fetchUserSubscriptionStatus();
        fetchBookmarkedResources();
        fetchLevels(); // Load dynamic levels
        
        // Check arguments or defaults
        Bundle args = getArguments();
        // A caller can open the screen on one resource type with every other filter cleared;
        // without that argument a fixed default level, subject, year and type are applied.
        if (args != null && args.containsKey("filter_type")) {
            currentType = args.getString("filter_type");
            currentLevel = null;
            currentSubject = null;
            currentYear = null;
        } else {
            // Default: Set default filters (MSCE Biology 2026, Past Paper)
            currentLevel = "MSCE";
            currentSubject = "Biology";
            currentYear = 2026;
            currentType = "past_paper";
        }

        // Update Chips initially
        chipLevel.setText("Level: " + (currentLevel != null ? currentLevel : "All"));
        chipSubject.setText("Subject: " + (currentSubject != null ? currentSubject : "All"));
        chipYear.setText("Year: " + (currentYear != null ? String.valueOf(currentYear) : "All"));
        String displayType = "All";
        if (currentType != null) {
            // Builds the chip label from a type code by capitalising each underscore-separated
            // part, e.g. "past_paper" becomes "Past Paper".
            String[] parts = currentType.split("_");
            StringBuilder sb = new StringBuilder();
            for (String p : parts) {
                sb.append(p.substring(0, 1).toUpperCase()).append(p.substring(1)).append(" ");
            }
            displayType = sb.toString().trim();
        }
        chipType.setText("Type: " + displayType);
        
        // The offset is still zero and the search text empty here, so this is the first page from
        // the list endpoint and its reply replaces the list.
        fetchResources();
    }
    
    /**
     * Called from outside to switch to one resource type: null or "All" (in any case) clears the
     * type, and level, subject, year and search text are always cleared. It writes to the chips,
     * so it needs the view to exist.
     */
    public void applyFilterTypeAndFetch(String type) {
        // Reset logic
        if (type == null || type.equalsIgnoreCase("All")) {
             currentType = null;
        } else {
             currentType = type;
        }
        
        currentLevel = null;
        currentSubject = null;
        currentYear = null;
        currentSearchQuery = "";
        
        if (searchView != null) {
            // Passing false stops the submit listener from firing for the cleared query.
            searchView.setQuery("", false);
            searchView.clearFocus();
        }
        
        // Update Chips
        chipLevel.setText("Level: All");
        chipSubject.setText("Subject: All");
        chipYear.setText("Year: All");
        
        // Same label conversion as in onViewCreated, so "past_paper" shows as "Type: Past Paper".
        String displayType = "All";
        if (currentType != null) {
            String[] parts = currentType.split("_");
            StringBuilder sb = new StringBuilder();
            for (String p : parts) {
                sb.append(p.substring(0, 1).toUpperCase()).append(p.substring(1)).append(" ");
            }
            displayType = sb.toString().trim();
        }
        chipType.setText("Type: " + displayType);
        
        // Resets offset and list before fetching, so the new type's first page replaces the
        // previous results.
        resetAndFetch();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row on return to the screen without refetching anything; the adapter is
        // null only if the view was never created.
        if (adapter != null) {
             adapter.notifyDataSetChanged();
        }
    }

    private void initViews(View view) {
        recyclerViewResources = view.findViewById(R.id.recycler_view_resources);
        searchView = view.findViewById(R.id.search_view_resources);
        emptyView = view.findViewById(R.id.empty_view);
        progressLoadMore = view.findViewById(R.id.progress_load_more);
        adContainerResources = view.findViewById(R.id.ad_container_resources);

        // Init Chips
        chipLevel = view.findViewById(R.id.chip_filter_level);
        chipSubject = view.findViewById(R.id.chip_filter_subject);
        chipYear = view.findViewById(R.id.chip_filter_year);
        chipType = view.findViewById(R.id.chip_filter_type);

        recyclerViewResources.setLayoutManager(new LinearLayoutManager(getContext()));
        // Row buttons are forwarded to the fragment, which owns the network calls for downloads
        // and bookmarks.
        adapter = new CurriculumResourceAdapter(resourceList, new CurriculumResourceAdapter.OnItemActionListener() {
            @Override
            public void onDownloadClick(CurriculumResource resource) {
                onDownloadClicked(resource);
            }
            @Override
            public void onBookmarkClick(CurriculumResource resource, int position) {
                onBookmarkClicked(resource, position);
            }
        });
        recyclerViewResources.setAdapter(adapter);

        recyclerViewResources.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The empty-list guard matters because findLastCompletelyVisibleItemPosition
                // returns -1 when nothing is visible, which would equal size - 1 for an empty list
                // and trigger a load.
                if (lm != null && hasMoreData && !resourceList.isEmpty()) {
                    // Another page is requested when the last row is fully visible.
                    if (lm.findLastCompletelyVisibleItemPosition() == resourceList.size() - 1) {
                        // onScrolled fires many times while the last row stays visible;
                        // loadMoreResources drops repeats while a page is still in flight.
                        loadMoreResources();
                    }
                }
            }
        });
    }

    private void setupAds() {
        // Ads are set up only while the fragment is attached to an activity; otherwise adsManager
        // stays null.
        if (getActivity() != null) {
            adsManager = new AdsManager(getActivity());
            adsManager.loadBanner(adContainerResources, 0);
            adsManager.loadInterstitial2(getActivity());
        }
    }

    private void fetchUserSubscriptionStatus() {
        // Without a stored user id no lookup is made and the flag stays false.
        String uid = sessionManager.getUserId();
        if (uid != null) {
            AccessControlManager.getAccessLevel(uid, level -> {
                if (isAdded() && getContext() != null) {
                    // The access level callback's thread is not fixed here, so the flag and the
                    // adapter are updated on the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        isUserSubscribed = (level == AccessControlManager.AccessLevel.SUBSCRIBED);
                        if (adapter != null) {
                            adapter.setSubscribed(isUserSubscribed);
                        }
                    });
                }
            });
        }
    }

    private void setupListeners() {
        // Search Listener with Debounce
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting cancels the waiting debounced search and searches at once, so the
                // same text is not searched twice.
                if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);
                performSearch(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Debounce: each change replaces the waiting runnable, so the search runs 500 ms
                // after the last keystroke; typing "bio" quickly leads to one search for "bio",
                // not three.
                if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);
                searchRunnable = () -> performSearch(query);
                searchHandler.postDelayed(searchRunnable, 500);
                return true;
            }
        });

        // Chip Click Listeners
        chipLevel.setOnClickListener(v -> showLevelMenu());
        chipSubject.setOnClickListener(v -> showSubjectMenu());
        chipYear.setOnClickListener(v -> showYearMenu());
        chipType.setOnClickListener(v -> showTypeMenu());
        
        // Header "My Documents" Chip
        Chip chipMyDocs = getView().findViewById(R.id.chip_my_documents);
        if (chipMyDocs != null) {
            chipMyDocs.setOnClickListener(v -> {
                 startActivity(new Intent(getActivity(), MyDocumentsActivity.class));
            });
        }
    }
    
    private void performSearch(String query) {
        currentSearchQuery = query == null ? "" : query.trim();
        // A non-empty search clears the subject, year and type filters; the level filter is kept
        if (!currentSearchQuery.isEmpty()) {
             // The chips are rewritten only when at least one of these filters was set.
             if (currentSubject != null || currentYear != null || currentType != null) {
                 currentSubject = null; currentYear = null; currentType = null;
                 chipSubject.setText("Subject: All");
                 chipYear.setText("Year: All");
                 chipType.setText("Type: All");
             }
        }
        // An empty query also refetches, now from the list endpoint with the remaining filters.
        resetAndFetch();
    }

    // --- Filter Menus ---

    private void showLevelMenu() {
        // Levels come from fetchLevels; if that reply has not arrived or failed, the menu offers
        // only All.
        PopupMenu popup = new PopupMenu(getContext(), chipLevel);
        popup.getMenu().add("All");
        for (Level l : loadedLevels) {
            popup.getMenu().add(l.getName());
        }
        popup.setOnMenuItemClickListener(item -> {
            // The menu title is used directly as the level value sent to the API.
            String selected = item.getTitle().toString();
            if ("All".equals(selected)) {
                currentLevel = null;
                chipLevel.setText("Level: All");
                // Subjects are loaded per level in showSubjectMenu, so a subject chosen under the
                // old level is dropped.
                currentSubject = null; // Reset dependent filter
                chipSubject.setText("Subject: All");
            } else {
                currentLevel = selected;
                chipLevel.setText("Level: " + selected);
                currentSubject = null; // Reset dependent filter
                chipSubject.setText("Subject: All");
            }
            resetAndFetch();
            return true;
        });
        popup.show();
    }

    private void showSubjectMenu() {
        // Fetch subjects for current level
        Toast.makeText(getContext(), "Loading subjects...", Toast.LENGTH_SHORT).show();
        // Subjects are fetched afresh on every tap for the current level; a null level is passed
        // when the level filter is All.
        api.getSubjects(currentLevel).enqueue(new Callback<ApiResponse<Subject>>() {
            @Override
            public void onResponse(Call<ApiResponse<Subject>> call, Response<ApiResponse<Subject>> response) {
                // The reply can arrive after the fragment is detached; without a context no dialog
                // or toast can be shown.
                if (getContext() == null) return;
                if (response.isSuccessful() && response.body() != null) {
                    List<String> subjects = new ArrayList<>();
                    subjects.add("All");
                    for (Subject s : response.body().getData()) {
                        subjects.add(s.getName());
                    }
                    
                    // "All" is listed first and maps back to a null subject filter.
                    showSelectionDialog("Select Subject", subjects, selected -> {
                        if ("All".equals(selected)) {
                            currentSubject = null;
                            chipSubject.setText("Subject: All");
                        } else {
                            currentSubject = selected;
                            chipSubject.setText("Subject: " + selected);
                        }
                        resetAndFetch();
                    });
                } else {
                    Toast.makeText(getContext(), "Failed to load subjects", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<ApiResponse<Subject>> call, Throwable t) {
                if (getContext() == null) return;
                Toast.makeText(getContext(), "Error loading subjects", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showYearMenu() {
        List<String> years = new ArrayList<>();
        years.add("All");
        // Lists years newest first from the device calendar's current year down to 1996, so the
        // dialog reads All, this year, last year, and so on.
        int currentYearVal = Calendar.getInstance().get(Calendar.YEAR);
        for (int y = currentYearVal; y >= 1996; y--) {
            years.add(String.valueOf(y));
        }
        showSelectionDialog("Select Year", years, selected -> {
             if ("All".equals(selected)) {
                 currentYear = null;
                 chipYear.setText("Year: All");
             } else {
                 try {
                     // Every entry but All is a number built above, so this parse turns the label
                     // back into the year filter.
                     currentYear = Integer.parseInt(selected);
                     chipYear.setText("Year: " + selected);
                 } catch (NumberFormatException e) {
                     currentYear = null;
                 }
             }
             resetAndFetch();
        });
    }

    private void showTypeMenu() {
        PopupMenu popup = new PopupMenu(getContext(), chipType);
        // These codes are what the API takes as the type filter; "All" stands for no filter.
        String[] types = {"All", "past_paper", "textbook", "notes", "syllabus", "video"};
        for (String t : types) {
            // Capitalize for display
            String display = t.substring(0, 1).toUpperCase() + t.substring(1).replace("_", " ");
            popup.getMenu().add(display);
        }
        
        popup.setOnMenuItemClickListener(item -> {
            String selected = item.getTitle().toString();
            if ("All".equals(selected)) {
                currentType = null;
                chipType.setText("Type: All");
            } else {
                // Convert back to code
                currentType = selected.toLowerCase().replace(" ", "_");
                chipType.setText("Type: " + selected);
            }
            resetAndFetch();
            return true;
        });
        popup.show();
    }

    /**
     * Receives the text of the chosen dialog row.
     */
    private interface SelectionCallback { void onSelected(String value); }

    private void showSelectionDialog(String title, List<String> options, SelectionCallback callback) {
        if (getContext() == null) return;
        // The index the dialog returns is looked up in the same options list, so row order and
        // list order must match.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setItems(options.toArray(new String[0]), (dialog, which) -> callback.onSelected(options.get(which)))
                .show();
    }
    
    private void fetchLevels() {
        // Replaces the level list on success; on failure the list stays as it was and the level
        // menu offers only All.
        api.getLevels().enqueue(new Callback<ApiResponse<Level>>() {
            @Override
            public void onResponse(Call<ApiResponse<Level>> call, Response<ApiResponse<Level>> response) {
                if (getContext() != null && response.isSuccessful() && response.body() != null) {
                    loadedLevels = response.body().getData();
                }
            }
            @Override
            public void onFailure(Call<ApiResponse<Level>> call, Throwable t) {
                Log.e(TAG, "Failed to load levels", t);
            }
        });
    }

    // --- Data Fetching ---

    private void resetAndFetch() {
        // Zeroing the offset makes the next reply replace the list, and setting hasMoreData lets
        // the scroll listener page again under the new filters.
        currentOffset = 0;
        hasMoreData = true;
        // Clearing first removes stale rows at once instead of leaving them until the reply
        // arrives.
        resourceList.clear();
        adapter.notifyDataSetChanged();
        // Keep current filters visible
        fetchResources();
    }

    private void fetchResources() {
        // The search text alone chooses the endpoint: non-empty means search, empty means the
        // paged list.
        String q = currentSearchQuery;
        
        Call<ApiResponse<CurriculumResource>> call;
        
        if (!q.isEmpty()) {
             // Search endpoint takes only level and subject; results always replace the list
             call = api.searchResources(q, currentLevel, currentSubject);
             // Stored before enqueueing so that the callback's identity check matches only this
             // call; any earlier call still in flight is superseded.
             pendingCall = call;
             call.enqueue(resourceCallback(true));
        } else {
            // List Endpoint
            call = api.getResources(
                currentLevel,
                currentSubject,
                currentType,
                currentYear,
                null,
                null,
                PAGE_SIZE,
                currentOffset
            );
            pendingCall = call;
            // An offset of zero means a fresh list to replace, e.g. right after resetAndFetch;
            // after a 20-item page the offset is 20 and the reply is appended.
            call.enqueue(resourceCallback(currentOffset == 0));
        }
    }
    
    private Callback<ApiResponse<CurriculumResource>> resourceCallback(boolean isInitialLoad) {
        return new Callback<ApiResponse<CurriculumResource>>() {
            @Override
            public void onResponse(Call<ApiResponse<CurriculumResource>> call, Response<ApiResponse<CurriculumResource>> response) {
                // Drops replies once the fragment is detached or a newer request has replaced this
                // one, e.g. a filter changed while a page was loading.
                if (getContext() == null || call != pendingCall) return;
                // Clearing it marks that no request is in flight, which lets loadMoreResources
                // start the next page.
                pendingCall = null;
                progressLoadMore.setVisibility(View.GONE);
                
                if (response.isSuccessful() && response.body() != null) {
                    List<CurriculumResource> newItems = response.body().getData();
                    if (newItems == null) newItems = new ArrayList<>();

                    // Bookmark flags are set before the rows are shown, so they are not drawn with
                    // a stale state.
                    applyBookmarkState(newItems);
                    
                    if (isInitialLoad) {
                        resourceList.clear();
                        resourceList.addAll(newItems);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.appendData(newItems);
                    }
                    
                    // Worked example: a 20-item page keeps paging and moves the offset to 20; a
                    // following 13-item page stops paging and leaves the offset at 33.
                    hasMoreData = newItems.size() >= PAGE_SIZE;
                    currentOffset += newItems.size();
                    
                    updateEmptyState();
                    
                    // Fetch pricing for loaded resources
                    fetchPricingForResources(newItems);
                } else {
                    // On an HTTP error the list keeps what it had, which after a reset is nothing,
                    // so the empty view shows.
                    Toast.makeText(getContext(), "Error loading resources.", Toast.LENGTH_SHORT).show();
                    updateEmptyState();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<CurriculumResource>> call, Throwable t) {
                // Same staleness check as in onResponse, so a failed superseded call cannot hide
                // the spinner of the current one or show its error.
                if (getContext() == null || call != pendingCall) return;
                pendingCall = null;
                progressLoadMore.setVisibility(View.GONE);
                Log.e(TAG, "Failed to fetch resources", t);
                Toast.makeText(getContext(), "Network error. Check connection.", Toast.LENGTH_SHORT).show();
                updateEmptyState();
            }
        };
    }

    private void applyBookmarkState(List<CurriculumResource> resources) {
        // Sets each row's flag from id membership in the current set; it does not notify the
        // adapter, so callers redraw as needed.
        for (CurriculumResource res : resources) {
            res.setBookmarked(bookmarkedResourceIds.contains(res.getId()));
        }
    }

    private void loadBookmarksFromLocalCache() {
        if (getContext() == null) return;
        SharedPreferences prefs = getContext().getSharedPreferences(BOOKMARK_PREFS, Context.MODE_PRIVATE);
        // If nothing was ever saved, the in-memory set is left as it is.
        Set<String> stored = prefs.getStringSet(KEY_BOOKMARK_IDS, null);
        if (stored == null) return;

        // A stored set replaces the in-memory set fully, not merged with it.
        bookmarkedResourceIds.clear();
        for (String idStr : stored) {
            try {
                // Entries that do not parse as integers are skipped.
                bookmarkedResourceIds.add(Integer.parseInt(idStr));
            } catch (NumberFormatException ignored) {
            }
        }
        // At the time this runs from onViewCreated the list is usually still empty; flags are only
        // set on the objects, no redraw is requested.
        applyBookmarkState(resourceList);
    }

    private void saveBookmarksToLocalCache() {
        if (getContext() == null) return;
        SharedPreferences prefs = getContext().getSharedPreferences(BOOKMARK_PREFS, Context.MODE_PRIVATE);
        // A fresh set of strings is written each time, since SharedPreferences stores string sets.
        Set<String> ids = new HashSet<>();
        for (Integer id : bookmarkedResourceIds) {
            ids.add(String.valueOf(id));
        }
        // apply writes in the background, so the cache may lag the in-memory set for a moment.
        prefs.edit().putStringSet(KEY_BOOKMARK_IDS, ids).apply();
    }

    private void fetchBookmarkedResources() {
        // The local cache is read first so rows get a bookmark state before the network answers,
        // and it stays in use if the server call fails.
        loadBookmarksFromLocalCache();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;

        // getIdToken(true) forces a token refresh; with no signed-in user the server list is never
        // requested.
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) return;
            // The fresh token is stored on CurriculumClient before getClient is called, so the
            // bookmark request is built after it.
            CurriculumClient.setFirebaseToken(task.getResult().getToken());

            // Asks for one page of at most 200 bookmarks starting at offset 0.
            CurriculumClient.getClient().getBookmarks(200, 0).enqueue(new Callback<ApiResponse<BookmarkItem>>() {
                @Override
                public void onResponse(Call<ApiResponse<BookmarkItem>> call, Response<ApiResponse<BookmarkItem>> response) {
                    if (!isAdded() || response.body() == null || response.body().getData() == null) return;
                    // The server list fully replaces both the cached ids and the local copy.
                    bookmarkedResourceIds.clear();
                    for (BookmarkItem item : response.body().getData()) {
                        bookmarkedResourceIds.add(item.getResourceId());
                    }
                    saveBookmarksToLocalCache();

                    // Every row currently loaded is re-flagged and redrawn by position to match
                    // the server list.
                    for (int i = 0; i < resourceList.size(); i++) {
                        CurriculumResource res = resourceList.get(i);
                        res.setBookmarked(bookmarkedResourceIds.contains(res.getId()));
                        adapter.notifyItemChanged(i);
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<BookmarkItem>> call, Throwable t) {
                    Log.w(TAG, "Failed to fetch bookmarks from API, using local cache", t);
                }
            });
        });
    }

    private void onBookmarkClicked(CurriculumResource resource, int position) {
        if (getContext() == null) return;

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Toast.makeText(getContext(), "Please log in to manage bookmarks.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The row flips at once; it is flipped back if the token refresh fails, the server rejects
        // the change or the network call fails.
        boolean targetBookmarked = !resource.isBookmarked();
        // Optimistic UI update
        resource.setBookmarked(targetBookmarked);
        adapter.notifyItemChanged(position);

        user.getIdToken(true).addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                resource.setBookmarked(!targetBookmarked);
                adapter.notifyItemChanged(position);
                Toast.makeText(getContext(), "Authentication failed.", Toast.LENGTH_SHORT).show();
                return;
            }
            CurriculumClient.setFirebaseToken(task.getResult().getToken());
            MalawiCurriculumApi client = CurriculumClient.getClient();

            Callback<BookmarkMutationResponse> cb = new Callback<BookmarkMutationResponse>() {
                @Override
                public void onResponse(Call<BookmarkMutationResponse> call, Response<BookmarkMutationResponse> response) {
                    // Only a confirmed change updates the id set and the local cache; the row flag
                    // was already set by the optimistic update.
                    if (!isAdded()) return;

                    if (response.isSuccessful()) {
                        if (targetBookmarked) {
                            bookmarkedResourceIds.add(resource.getId());
                            Toast.makeText(getContext(), "Saved to bookmarks", Toast.LENGTH_SHORT).show();
                        } else {
                            bookmarkedResourceIds.remove(resource.getId());
                            Toast.makeText(getContext(), "Removed from bookmarks", Toast.LENGTH_SHORT).show();
                        }
                        saveBookmarksToLocalCache();
                    } else {
                        resource.setBookmarked(!targetBookmarked);
                        adapter.notifyItemChanged(position);
                        // The error body is read only for the log; a failure while reading it
                        // leaves the string empty.
                        String errBody = "";
                        try {
                            if (response.errorBody() != null) errBody = response.errorBody().string();
                        } catch (Exception ignored) {
                        }
                        Log.e(TAG, "Bookmark mutation failed: HTTP " + response.code() + " body=" + errBody);
                        Toast.makeText(getContext(), "Could not update bookmark (" + response.code() + ")", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<BookmarkMutationResponse> call, Throwable t) {
                    if (!isAdded()) return;
                    resource.setBookmarked(!targetBookmarked);
                    adapter.notifyItemChanged(position);
                    Toast.makeText(getContext(), "Network error while updating bookmark", Toast.LENGTH_SHORT).show();
                }
            };

            // Adding posts a request body with the id, while removing passes only the id.
            if (targetBookmarked) {
                client.addBookmark(new BookmarkRequest(resource.getId())).enqueue(cb);
            } else {
                client.removeBookmark(resource.getId()).enqueue(cb);
            }
        });
    }


    private void loadMoreResources() {
        // One page at a time, and a search has only the one page that replaced the list.
        if (!hasMoreData || pendingCall != null || !currentSearchQuery.isEmpty()) return;
        // The spinner is hidden again by the list callback on success, error or failure.
        progressLoadMore.setVisibility(View.VISIBLE);
        fetchResources();
    }

    private void updateEmptyState() {
        // Only the list size decides which of the two views is visible.
        if (resourceList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerViewResources.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerViewResources.setVisibility(View.VISIBLE);
        }
    }
    
    private void fetchPricingForResources(List<CurriculumResource> resources) {
        // Fetch pricing for each resource that isn't already cached
        for (CurriculumResource resource : resources) {
            int resourceId = resource.getId();
            
            // Check cache first
            if (pricingCache.containsKey(resourceId)) {
                PricingResponse.PricingData pricing = pricingCache.get(resourceId);
                if (pricing != null) {
                    resource.setPriceMwk(pricing.getPriceMwk());
                    resource.setFree(pricing.isFree());
                }
                continue;
            }
            
            // Fetch from API
            api.getPrice(resourceId).enqueue(new Callback<PricingResponse>() {
                @Override
                public void onResponse(Call<PricingResponse> call, Response<PricingResponse> response) {
                    if (getContext() == null) return;
                    
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        PricingResponse.PricingData pricingData = response.body().getData();
                        // Cached before the row update, so a later page containing the same id
                        // needs no request.
                        pricingCache.put(resourceId, pricingData);
                        
                        // Find the resource in the list and update it
                        for (int i = 0; i < resourceList.size(); i++) {
                            if (resourceList.get(i).getId() == resourceId) {
                                resourceList.get(i).setPriceMwk(pricingData.getPriceMwk());
                                resourceList.get(i).setFree(pricingData.isFree());
                                adapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    }
                }
                
                @Override
                public void onFailure(Call<PricingResponse> call, Throwable t) {
                    // Fail silently
                }
            });
        }
    }

    private void onDownloadClicked(CurriculumResource resource) {
        if (getContext() == null) return;

        Toast.makeText(getContext(), "Opening resource...", Toast.LENGTH_SHORT).show();
        Log.d(TAG, "Download clicked for resource: " + resource.getTitle() + " (ID: " + resource.getId() + ")");

        // Get Firebase Token (wait for auth state if there is no current user yet)
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // A signed-in user goes straight to the token step; otherwise the method waits for the
        // next auth state.
        if (user != null) {
            fetchTokenAndOpenResource(user, resource);
            return;
        }

        // A one-element array lets the listener refer to itself so it can unregister after its
        // first call. Firebase calls an auth state listener once on registration with the current
        // state, so this normally runs right away.
        final FirebaseAuth.AuthStateListener[] listenerHolder = new FirebaseAuth.AuthStateListener[1];
        listenerHolder[0] = firebaseAuth -> {
            FirebaseUser authUser = firebaseAuth.getCurrentUser();
            if (listenerHolder[0] != null) {
                auth.removeAuthStateListener(listenerHolder[0]);
                listenerHolder[0] = null;
            }
            if (!isAdded() || getContext() == null) return;
            // Still no user after the auth state arrives means the user has to log in; the toast
            // is posted to the main looper.
            if (authUser == null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!isAdded() || getContext() == null) return;
                    Toast.makeText(getContext(), "Please log in to view resources.", Toast.LENGTH_SHORT).show();
                });
                return;
            }
            fetchTokenAndOpenResource(authUser, resource);
        };
        auth.addAuthStateListener(listenerHolder[0]);
    }

    private void fetchTokenAndOpenResource(FirebaseUser user, CurriculumResource resource) {
        // Get Firebase Token
        user.getIdToken(true).addOnCompleteListener(tokenTask -> {
            // The token task can finish after the fragment is detached; the whole chain stops
            // then.
            if (getContext() == null) return;

            if (tokenTask.isSuccessful() && tokenTask.getResult() != null) {
                String token = tokenTask.getResult().getToken();
                // Stored on the client before getClient, so the download-token request is built
                // after it.
                CurriculumClient.setFirebaseToken(token);
                
                // Request a download token for viewing the resource
                MalawiCurriculumApi apiClient = CurriculumClient.getClient();
                // Asks for a one-use token for the "view" action on this resource id.
                apiClient.requestDownloadToken(new DownloadRequest(resource.getId(), "view"))
                        .enqueue(new Callback<DownloadTokenResponse>() {
                            @Override
                            public void onResponse(Call<DownloadTokenResponse> call, Response<DownloadTokenResponse> response) {
                                if (getContext() == null) return;

                                Log.d(TAG, "Token response code: " + response.code());

                                if (response.isSuccessful() && response.body() != null) {
                                    DownloadTokenResponse tokenResponse = response.body();
                                    Log.d(TAG, "Token received");
                                    
                                    // Extract access level from response
                                    String accessLevel = tokenResponse.getAccessLevel();
                                    
                                    String actualToken = tokenResponse.getToken();
                                    // A reply without a token ends the flow here, with a toast,
                                    // instead of redeeming nothing.
                                    if (actualToken == null || actualToken.isEmpty()) {
                                        Toast.makeText(getContext(), "Invalid token received", Toast.LENGTH_SHORT).show();
                                        Log.e(TAG, "Token is null or empty");
                                        return;
                                    }

                                    // Now redeem the token to get the PDF URL
                                    redeemDownloadToken(actualToken, resource, accessLevel);
                                } else if (response.code() == 402) {
                                    // Payment Required
                                    showLimitReachedDialog(resource);
                                } else {
                                    Log.e(TAG, "Request token failed: Code " + response.code());
                                    Toast.makeText(getContext(), "Failed to open document (Code: " + response.code() + ")", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<DownloadTokenResponse> call, Throwable t) {
                                if (getContext() == null) return;
                                Log.e(TAG, "Request token error", t);
                                Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
            } else {
                // Failure to get an ID token is reported on the main looper, after checking the
                // fragment is still attached.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!isAdded() || getContext() == null) return;
                    Toast.makeText(getContext(), "Authentication error. Please try again.", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void redeemDownloadToken(String token, CurriculumResource resource, String accessLevel) {
        Log.d(TAG, "Redeeming token");
        
        // Redeem the token to get the actual PDF download URL
        api.redeemDownloadToken(token).enqueue(new Callback<DownloadTokenResponse>() {
            @Override
            public void onResponse(Call<DownloadTokenResponse> call, Response<DownloadTokenResponse> response) {
                if (getContext() == null) return;
                
                Log.d(TAG, "Redeem response code: " + response.code());
                
                if (response.isSuccessful() && response.body() != null) {
                    DownloadTokenResponse redeemResponse = response.body();
                    
                    // Get the actual PDF URL from downloadUrl field
                    String pdfUrl = redeemResponse.getDownloadUrl();
                    Log.d(TAG, "Actual PDF URL: " + pdfUrl);
                    
                    // A successful reply without a URL is treated as a failure and the preview is
                    // not opened.
                    if (pdfUrl == null || pdfUrl.isEmpty()) {
                        Toast.makeText(getContext(), "Failed to get PDF URL", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "PDF URL is null or empty");
                        return;
                    }
                    
                    // Open the PDF preview
                    openPdfPreview(pdfUrl, resource, accessLevel);
                    
                } else {
                    Log.e(TAG, "Redeem failed: Code " + response.code());
                    Toast.makeText(getContext(), "Failed to retrieve PDF: " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<DownloadTokenResponse> call, Throwable t) {
                if (getContext() == null) return;
                Log.e(TAG, "Redeem token error", t);
                Toast.makeText(getContext(), "Error loading PDF: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Packs the URL and the resource fields into the extras under fixed keys; the id is sent as a
     * string and the file name is the title plus ".pdf".
     */
    private void openPdfPreview(String pdfUrl, CurriculumResource resource, String accessLevel) {
        try {
            Log.d(TAG, "Opening PDF preview with URL: " + pdfUrl);
            
            Intent intent = new Intent(getContext(), PreviewActivity.class);
            intent.putExtra("RESOURCE_URL", pdfUrl);
            intent.putExtra("RESOURCE_ID", String.valueOf(resource.getId()));
            intent.putExtra("RESOURCE_TITLE", resource.getTitle());
            intent.putExtra("RESOURCE_FILENAME", resource.getTitle() + ".pdf");
            intent.putExtra("IS_API_RESOURCE", true);
            intent.putExtra("RESOURCE_PRICE", resource.getPriceMwk());
            intent.putExtra("RESOURCE_IS_FREE", resource.isFree());
            intent.putExtra("ACCESS_LEVEL", accessLevel); // Pass Dynamic AccessLevel
            intent.putExtra("RESOURCE_TYPE", resource.getType());
            intent.putExtra("RESOURCE_LEVEL", resource.getLevel());
            intent.putExtra("RESOURCE_SUBJECT", resource.getSubject());
            
            startActivity(intent);
            Log.d(TAG, "PreviewActivity started successfully with Access Level: " + accessLevel);
        } catch (Exception e) {
            // Any exception while building the intent or starting the activity is logged and
            // reported as a toast, not rethrown.
            Log.e(TAG, "Error opening PDF preview", e);
            Toast.makeText(getContext(), "Error opening document: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void showLimitReachedDialog(CurriculumResource resource) {
        // Subscribe opens the subscription screen; Cancel only dismisses the dialog.
        if (getContext() == null) return;
        
        new AlertDialog.Builder(getContext())
            .setTitle("Access Restricted")
            .setMessage("This resource requires a subscription or a single purchase to view.")
            .setPositiveButton("Subscribe", (dialog, which) -> {
                startActivity(new Intent(getActivity(), SubscriptionActivity.class));
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
}
