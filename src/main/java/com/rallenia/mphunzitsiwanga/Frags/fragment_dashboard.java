/*
 * Drives the home dashboard screen. onViewCreated binds every view once, wires clicks that open
 * other screens or ask the hosting HomeActivity to switch to resources, and then starts several
 * independent asynchronous loads. Two Firestore reads of the user's document fill the name and the
 * subscription banner. A Retrofit call fills the two event rows, and an ID token refresh followed
 * by a bookmarks request fills a horizontal preview list. Each load callback returns early once
 * the fragment is no longer added, and currentEvents and recentBookmarks carry data from those
 * callbacks to the click handlers and the adapter.
 */
package com.rallenia.mphunzitsiwanga.Frags;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Activities.AILessonPlanGeneratorActivity;
import com.rallenia.mphunzitsiwanga.Activities.AISchemeGeneratorActivity;
import com.rallenia.mphunzitsiwanga.Activities.DeconstructionActivity;
import com.rallenia.mphunzitsiwanga.Activities.EventDetailActivity;
import com.rallenia.mphunzitsiwanga.Activities.HomeActivity;
import com.rallenia.mphunzitsiwanga.Activities.SmartQuizGenActivity;
import com.rallenia.mphunzitsiwanga.Activities.SubscriptionActivity;
import com.rallenia.mphunzitsiwanga.Activities.SyllabusSearchActivity;
import com.rallenia.mphunzitsiwanga.Activities.UploadResourceActivity;
import com.rallenia.mphunzitsiwanga.Adapters.BookmarkPreviewAdapter;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.ApiResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkItem;
import com.rallenia.mphunzitsiwanga.Models.DashboardEvent;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.Network.MalawiCurriculumApi;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.AdsManager;
import com.rallenia.mphunzitsiwanga.Utils.ReferralUtil;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * View fields are bound in onViewCreated and later used without null checks, except the referral
 * button, which is checked before its listener is set.
 */
public class fragment_dashboard extends Fragment {

    private static final String TAG = "DashboardFragment";

    // UI Components
    private TextView textGreeting;
    /**
     * Name label, filled by loadUsername or set to the "Teacher" fallback when no user id can be
     * found.
     */
    private TextView textDashboardUsername;
    private MaterialCardView cardPastPapers, cardStudyNotes, cardTextbooks, cardMarkingSchemes;
    /**
     * The subscription card and the three views below it are restyled together by
     * updateSubscriptionBanner, either as an active-plan badge or as an upgrade prompt.
     */
    private MaterialCardView actionSubscribe;
    private ImageView iconSubscribe;
    private TextView textSubscribeTitle;
    private TextView textSubscribeSubtitle;

    // Bookmarks Section
    private LinearLayout sectionBookmarks;
    private RecyclerView recyclerBookmarks;
    private TextView textNoBookmarks;
    private TextView btnSeeAllBookmarks;
    private BookmarkPreviewAdapter bookmarkAdapter;
    /**
     * Handed to the adapter in setupBookmarksRecycler and afterwards only refilled in place; the
     * field is final, so it can never be swapped for another list.
     */
    private final List<BookmarkItem> recentBookmarks = new ArrayList<>();

    // Referral Badge
    private MaterialButton buttonShareReferral;

    // Event Views
    private TextView textEventPrimary;
    private TextView textEventSecondary;
    private TextView textEventPrimaryMeta;
    private TextView textEventSecondaryMeta;
    private MaterialCardView cardEvents;
    /**
     * Container that AdsManager fills in onViewCreated, only while an activity is attached.
     */
    private FrameLayout adContainerBanner2;

    // Firebase and session
    private FirebaseFirestore db;
    /**
     * Used only as the fallback source of a user id when no Firebase user is signed in.
     */
    private SessionManager sessionManager;

    // API and data
    private MalawiCurriculumApi curriculumApi;
    /**
     * Null until the first events response arrives; the events card click reads its first entry,
     * so clicks before a response, or after an empty one, do nothing.
     */
    private List<DashboardEvent> currentEvents;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize Firebase & Helpers
        db = FirebaseFirestore.getInstance();
        sessionManager = new SessionManager(getContext());
        // This client serves only the events request; the bookmarks load calls getClient again
        // after setting a fresh token.
        curriculumApi = CurriculumClient.getClient();

        // Bind Views
        textGreeting = view.findViewById(R.id.text_greeting);
        textDashboardUsername = view.findViewById(R.id.text_dashboard_username);

        cardPastPapers = view.findViewById(R.id.card_past_papers);
        cardStudyNotes = view.findViewById(R.id.card_study_notes);
        cardTextbooks = view.findViewById(R.id.card_textbooks);
        cardMarkingSchemes = view.findViewById(R.id.card_marking_schemes);

        actionSubscribe = view.findViewById(R.id.action_subscribe);
        iconSubscribe = view.findViewById(R.id.icon_subscribe);
        textSubscribeTitle = view.findViewById(R.id.text_subscribe_title);
        textSubscribeSubtitle = view.findViewById(R.id.text_subscribe_subtitle);

        // Bind Bookmarks views
        sectionBookmarks = view.findViewById(R.id.section_bookmarks);
        recyclerBookmarks = view.findViewById(R.id.recycler_bookmarks);
        textNoBookmarks = view.findViewById(R.id.text_no_bookmarks);
        btnSeeAllBookmarks = view.findViewById(R.id.btn_see_all_bookmarks);

        // Bind Share Referral button
        buttonShareReferral = view.findViewById(R.id.button_share_referral);

        textEventPrimary = view.findViewById(R.id.text_event_primary);
        textEventSecondary = view.findViewById(R.id.text_event_secondary);
        textEventPrimaryMeta = view.findViewById(R.id.text_event_primary_meta);
        textEventSecondaryMeta = view.findViewById(R.id.text_event_secondary_meta);
        cardEvents = view.findViewById(R.id.card_events);

        adContainerBanner2 = view.findViewById(R.id.adContainerBanner2);

        // Setup initial greeting text
        setGreeting();

        // Setup bookmarks RecyclerView
        setupBookmarksRecycler();

        // Setup Click Listeners
        cardEvents.setOnClickListener(v -> {
            // Only the first event is ever opened, and its id, title, raw start date, level and
            // type travel as extras.
            if (currentEvents != null && !currentEvents.isEmpty()) {
                Intent intent = new Intent(getActivity(), EventDetailActivity.class);
                intent.putExtra("event_id", currentEvents.get(0).getId());
                intent.putExtra("event_title", currentEvents.get(0).getTitle());
                intent.putExtra("event_date", currentEvents.get(0).getStartDate());
                intent.putExtra("event_level", currentEvents.get(0).getLevel());
                intent.putExtra("event_type", currentEvents.get(0).getType());
                startActivity(intent);
            }
        });

        actionSubscribe.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
            startActivity(intent);
        });

        // One listener serves all four resource cards and maps the clicked view id to a type
        // string; tapping card_textbooks, for example, sends "textbook". An id outside the four
        // leaves the empty string.
        View.OnClickListener resourceClickListener = v -> {
            String resourceType = "";
            if (v.getId() == R.id.card_past_papers) {
                resourceType = "past_paper";
            } else if (v.getId() == R.id.card_study_notes) {
                resourceType = "student_notes";
            } else if (v.getId() == R.id.card_textbooks) {
                resourceType = "textbook";
            } else if (v.getId() == R.id.card_marking_schemes) {
                resourceType = "marking_scheme";
            }

            // Outside HomeActivity the click is silently ignored, because navigation is delegated
            // to that activity.
            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).navigateToResources(resourceType);
            }
        };

        cardPastPapers.setOnClickListener(resourceClickListener);
        cardStudyNotes.setOnClickListener(resourceClickListener);
        cardTextbooks.setOnClickListener(resourceClickListener);
        cardMarkingSchemes.setOnClickListener(resourceClickListener);

        // AI tools and uploads: each card only opens its screen, which keeps its own gate
        view.findViewById(R.id.card_lesson_plan).setOnClickListener(v -> startActivity(new Intent(getActivity(), AILessonPlanGeneratorActivity.class)));
        view.findViewById(R.id.card_scheme_of_work).setOnClickListener(v -> startActivity(new Intent(getActivity(), AISchemeGeneratorActivity.class)));
        view.findViewById(R.id.card_assessment).setOnClickListener(v -> startActivity(new Intent(getActivity(), SmartQuizGenActivity.class)));
        view.findViewById(R.id.card_deconstruct_question).setOnClickListener(v -> startActivity(new Intent(getActivity(), DeconstructionActivity.class)));
        view.findViewById(R.id.card_syllabus_search).setOnClickListener(v -> startActivity(new Intent(getActivity(), SyllabusSearchActivity.class)));
        view.findViewById(R.id.button_upload_resource).setOnClickListener(v -> startActivity(new Intent(getActivity(), UploadResourceActivity.class)));

        // Referral Share listener
        if (buttonShareReferral != null) {
            buttonShareReferral.setOnClickListener(v -> shareReferralLink());
        }

        // See all bookmarks action
        btnSeeAllBookmarks.setOnClickListener(v -> {
            if (getActivity() instanceof HomeActivity) {
                // Navigate to Resources fragment
                ((HomeActivity) getActivity()).navigateToResources(null);
            }
        });

        // Load banner ad
        if (getActivity() != null) {
            AdsManager adsManager = new AdsManager(getActivity());
            adsManager.loadBanner(adContainerBanner2, 1);
        }

        // Load user data
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // The signed-in Firebase user takes precedence over the id kept by SessionManager; with
        // neither, the defaults below are shown and no user reads run.
        String userId = currentUser != null ? currentUser.getUid() : sessionManager.getUserId();
        if (userId != null) {
            // Both methods fetch the same user document separately, and whichever finishes first
            // updates only its own views, so their order does not matter.
            checkSubscriptionStatus(userId);
            loadUsername(userId);
        } else {
            textDashboardUsername.setText("Teacher");
            updateSubscriptionBanner(false, null, "");
        }

        // Events and bookmarks load even without a user id; loadRecentBookmarks performs its own
        // sign-in check and hides its section when needed.
        loadEventsFromApi();
        loadRecentBookmarks();
    }

    private void setGreeting() {
        Calendar c = Calendar.getInstance();
        // Uses the device's local hour. At 11:59 it shows morning, at 12:00 afternoon, at 16:59
        // still afternoon and at 17:00 evening.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if (hour < 12) {
            textGreeting.setText("Good morning");
        } else if (hour < 17) {
            textGreeting.setText("Good afternoon");
        } else {
            textGreeting.setText("Good evening");
        }
    }

    private void loadUsername(String userId) {
        db.collection("users").document(userId).get()
                .addOnSuccessListener(documentSnapshot -> {
                    // Firestore may answer after the user has left the screen, and the view
                    // references would then belong to a destroyed layout.
                    if (!isAdded()) return;
                    if (documentSnapshot.exists()) {
                        String fullName = documentSnapshot.getString("fullName");
                        // A missing or empty fullName, a missing document and a failed read
                        // (below) all end in the same "Teacher" label.
                        textDashboardUsername.setText(fullName != null && !fullName.isEmpty() ? fullName : "Teacher");
                    } else {
                        textDashboardUsername.setText("Teacher");
                    }
                })
                .addOnFailureListener(e -> {
                    if (!isAdded()) return;
                    textDashboardUsername.setText("Teacher");
                });
    }

    private void checkSubscriptionStatus(String userId) {
        db.collection("users").document(userId).get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (!isAdded()) return;
                    if (documentSnapshot.exists()) {
                        // getBoolean yields null for an absent field, and Boolean.TRUE.equals
                        // treats that null as not subscribed.
                        Boolean isSubscribed = documentSnapshot.getBoolean("isSubscribed");
                        Object endDateObj = documentSnapshot.get("subscriptionEndDate");
                        Date endDate = null;

                        // The end date may be stored either as a Firestore Timestamp or as a
                        // number taken as milliseconds since the epoch; any other type leaves it
                        // null, which counts as no active plan.
                        if (endDateObj instanceof Timestamp) {
                            endDate = ((Timestamp) endDateObj).toDate();
                        } else if (endDateObj instanceof Number) {
                            endDate = new Date(((Number) endDateObj).longValue());
                        }

                        // All three must hold: the flag is true, an end date was read, and that
                        // date is after the device's current time. A true flag with an end date in
                        // the past still shows the upgrade prompt.
                        if (Boolean.TRUE.equals(isSubscribed) && endDate != null && endDate.after(new Date())) {
                            String tier = documentSnapshot.getString("subscriptionTier");
                            // When no tier is stored, it is derived from the last plan id: monthly
                            // gives basic, termly gives pro, and yearly, any other id or a missing
                            // id gives premium.
                            if (tier == null) {
                                String planId = documentSnapshot.getString("lastSubscriptionPlanId");
                                if ("monthly_subscription".equals(planId)) tier = "basic";
                                else if ("termly_subscription".equals(planId)) tier = "pro";
                                else if ("yearly_subscription".equals(planId)) tier = "premium";
                                else tier = "premium";
                            }
                            String tierDisplay = "Premium";
                            // Matching ignores case, so "PRO" shows "Pro"; every tier other than
                            // basic or pro, including unrecognised values, is shown as "Premium".
                            if ("basic".equalsIgnoreCase(tier)) tierDisplay = "Basic";
                            else if ("pro".equalsIgnoreCase(tier)) tierDisplay = "Pro";

                            updateSubscriptionBanner(true, endDate, tierDisplay);
                        } else {
                            updateSubscriptionBanner(false, null, "");
                        }
                    } else {
                        updateSubscriptionBanner(false, null, "");
                    }
                })
                .addOnFailureListener(e -> {
                    if (!isAdded()) return;
                    updateSubscriptionBanner(false, null, "");
                });
    }

    private void updateSubscriptionBanner(boolean isPremium, Date endDate, String tierDisplay) {
        // A context is needed to resolve colours; without one the call does nothing and the banner
        // keeps its layout defaults.
        if (getContext() == null) return;
        if (isPremium) {
            actionSubscribe.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            iconSubscribe.setImageResource(R.drawable.ic_check_circle);
            textSubscribeTitle.setText(tierDisplay + " Active");
            // endDate is non-null whenever isPremium is true, because the only caller that passes
            // true does so after checking the date.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            textSubscribeSubtitle.setText("Expires on: " + sdf.format(endDate));
        } else {
            actionSubscribe.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            iconSubscribe.setImageResource(R.drawable.ic_auto_awesome);
            textSubscribeTitle.setText("Upgrade to Premium");
            textSubscribeSubtitle.setText("Unlock full downloads and premium access");
        }
    }

    private void setupBookmarksRecycler() {
        // The clicked bookmark itself is not used. The handler requires a signed-in user and then
        // selects the resources item of the activity's bottom navigation, looked up by id, doing
        // nothing if that view is absent.
        bookmarkAdapter = new BookmarkPreviewAdapter(recentBookmarks, bookmark -> {
            // Bookmarked resources are opened through the Resources tab
            if (getActivity() != null) {
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                if (currentUser == null) {
                    Toast.makeText(getContext(), "Please sign in to view resources", Toast.LENGTH_SHORT).show();
                    return;
                }
                BottomNavigationView bottomNav = getActivity().findViewById(R.id.bottom_navigation);
                if (bottomNav != null) {
                    bottomNav.setSelectedItemId(R.id.nav_resources);
                }
            }
        });
        // Horizontal and not reversed, so the first bookmark returned appears at the left.
        recyclerBookmarks.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerBookmarks.setAdapter(bookmarkAdapter);
    }

    private void loadRecentBookmarks() {
        // The section is made visible first so that a GONE left by an earlier signed-out state is
        // undone, then it is hidden again if nobody is signed in.
        sectionBookmarks.setVisibility(View.VISIBLE);
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            sectionBookmarks.setVisibility(View.GONE);
            return;
        }

        // getIdToken(true) forces a refresh, and the bookmarks request is built only inside this
        // callback, after the new token has been handed to CurriculumClient.
        currentUser.getIdToken(true).addOnCompleteListener(task -> {
            // If the refresh fails or the fragment is detached, nothing is changed and the section
            // keeps whatever it showed before.
            if (!task.isSuccessful() || task.getResult() == null || !isAdded()) return;
            String token = task.getResult().getToken();
            CurriculumClient.setFirebaseToken(token);

            CurriculumClient.getClient().getBookmarks(200, 0).enqueue(new Callback<ApiResponse<BookmarkItem>>() {
                @Override
                public void onResponse(Call<ApiResponse<BookmarkItem>> call, Response<ApiResponse<BookmarkItem>> response) {
                    if (!isAdded()) return;
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        List<BookmarkItem> data = response.body().getData();
                        // On an empty list the old preview entries stay in recentBookmarks; they
                        // are only hidden, with the empty-state text shown in their place.
                        if (data.isEmpty()) {
                            recyclerBookmarks.setVisibility(View.GONE);
                            textNoBookmarks.setVisibility(View.VISIBLE);
                        } else {
                            recyclerBookmarks.setVisibility(View.VISIBLE);
                            textNoBookmarks.setVisibility(View.GONE);
                            recentBookmarks.clear();
                            // Take up to 10 bookmarks for preview
                            recentBookmarks.addAll(data.subList(0, Math.min(data.size(), 10)));
                            bookmarkAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // An error status, a missing body or a null data list are all shown the
                        // same way as having no bookmarks.
                        recyclerBookmarks.setVisibility(View.GONE);
                        textNoBookmarks.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<BookmarkItem>> call, Throwable t) {
                    if (!isAdded()) return;
                    Log.w(TAG, "Failed to load bookmarks for dashboard", t);
                    // Show the empty state only when no bookmarks are stored locally
                    SharedPreferences prefs = getContext().getSharedPreferences("nzeru_bookmarks", Context.MODE_PRIVATE);
                    Set<String> ids = prefs.getStringSet("bookmark_ids", null);
                    int count = ids != null ? ids.size() : 0;
                    // When local ids exist, the views are left untouched, so any previous preview
                    // or empty state stays visible.
                    if (count == 0) {
                        recyclerBookmarks.setVisibility(View.GONE);
                        textNoBookmarks.setVisibility(View.VISIBLE);
                    }
                }
            });
        });
    }

    private void loadEventsFromApi() {
        // Only the first two returned events are ever shown, as the primary and secondary rows.
        curriculumApi.getEvents(2).enqueue(new Callback<ApiResponse<DashboardEvent>>() {
            @Override
            public void onResponse(Call<ApiResponse<DashboardEvent>> call, Response<ApiResponse<DashboardEvent>> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    // Stored even when null, so the events card click keeps doing nothing until
                    // real events arrive.
                    currentEvents = response.body().getData();
                    if (currentEvents != null && !currentEvents.isEmpty()) {
                        DashboardEvent firstEvent = currentEvents.get(0);
                        textEventPrimary.setText(firstEvent.getTitle() != null ? firstEvent.getTitle() : "Upcoming event");
                        // The primary row shows the formatted start date, while the secondary row
                        // shows level and type instead.
                        textEventPrimaryMeta.setText(formatDate(firstEvent.getStartDate()));
                        if (currentEvents.size() > 1) {
                            DashboardEvent secondEvent = currentEvents.get(1);
                            textEventSecondary.setText(secondEvent.getTitle() != null ? secondEvent.getTitle() : "Following event");
                            // A level of "L" with a type of "T" gives "L • T"; a null level with
                            // type "T" gives " • T" with a leading space; both null give an empty
                            // string, replaced by "Details not available".
                            String meta = (secondEvent.getLevel() != null ? secondEvent.getLevel() : "") +
                                    (secondEvent.getType() != null ? " • " + secondEvent.getType() : "");
                            textEventSecondaryMeta.setText(meta.isEmpty() ? "Details not available" : meta);
                        } else {
                            textEventSecondary.setText("No other upcoming events");
                            textEventSecondaryMeta.setText("Check back later");
                        }
                    } else {
                        // An empty event list and an unsuccessful response (below) share the same
                        // four placeholder texts.
                        textEventPrimary.setText("No upcoming events");
                        textEventPrimaryMeta.setText("Date not available");
                        textEventSecondary.setText("Check back later for updates");
                        textEventSecondaryMeta.setText("Location not available");
                    }
                } else {
                    textEventPrimary.setText("No upcoming events");
                    textEventPrimaryMeta.setText("Date not available");
                    textEventSecondary.setText("Check back later for updates");
                    textEventSecondaryMeta.setText("Location not available");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<DashboardEvent>> call, Throwable t) {
                if (!isAdded()) return;
                // A network failure gets its own wording, pointing to the connection rather than
                // to a lack of events.
                textEventPrimary.setText("Unable to load events");
                textEventPrimaryMeta.setText("Date not available");
                textEventSecondary.setText("Please check your connection");
                textEventSecondaryMeta.setText("Location not available");
            }
        });
    }

    private String formatDate(String startDateString) {
        // Null or empty input returns the placeholder at once, without attempting a parse.
        if (startDateString == null || startDateString.isEmpty()) return "Date not available";
        try {
            // The pattern expects year-month-day, a literal T, a time with milliseconds and a zone
            // designator such as Z. The output format sets no time zone, so the day is rendered in
            // the device's zone and can differ by one from the UTC calendar day.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.getDefault());
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = inputFormat.parse(startDateString);
            if (date != null) {
                SimpleDateFormat outputFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());
                return outputFormat.format(date);
            }
        } catch (Exception e) {
            // ignore formatting errors
        }
        // Any string that fails to parse is shown as received; a timestamp without the
        // milliseconds part, for example, fails at the expected dot and appears raw.
        return startDateString;
    }

    private void shareReferralLink() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            String userId = user.getUid();
            // A fresh read of the user document, so the share always uses the currently stored
            // referral code.
            db.collection("users").document(userId).get()
                    .addOnSuccessListener(document -> {
                        if (!isAdded()) return; // the screen was left before the read completed
                        if (document.exists()) {
                            String referralCode = document.getString("referralCode");
                            // A missing code is generated and written back without waiting for the
                            // update, so the share goes ahead with the new code even if that write
                            // fails.
                            if (referralCode == null || referralCode.isEmpty()) {
                                referralCode = ReferralUtil.generateShortCode();
                                db.collection("users").document(userId).update("referralCode", referralCode);
                            }

                            // The code is embedded in the text so that whoever receives the share
                            // sees it directly.
                            String shareSub = "Download Nzeru for curriculum resources! Use my code " + referralCode + " on signup to unlock a free document download. Get it here: https://app-download.example/";

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareSub);
                            sendIntent.setType("text/plain");

                            // The chooser lets the user pick the target app for the plain-text
                            // share.
                            Intent shareIntent = Intent.createChooser(sendIntent, "Refer & Earn");
                            startActivity(shareIntent);
                        } else {
                            // A signed-in user without a user document cannot share, since no code
                            // can be read or stored for them.
                            Toast.makeText(getContext(), "Could not load user data.", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .addOnFailureListener(e -> {
                        // The failure path checks only for a context before showing its toast.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "Failed to fetch referral code.", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            // Sharing requires a Firebase sign-in; the session-stored id used elsewhere on this
            // screen is not a fallback here.
            Toast.makeText(getContext(), "Please login to share your referral code.", Toast.LENGTH_SHORT).show();
        }
    }
}
