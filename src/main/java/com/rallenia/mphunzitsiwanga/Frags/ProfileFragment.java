/*
 * Builds the signed-in teacher's account screen and wires its actions. onViewCreated binds the
 * views and attaches listeners. It then fills the header and subscription card from the Firestore
 * users/{uid} document, the purchase count from SessionManager, the bookmark count from the
 * curriculum API and the version line from PackageManager. onResume repeats the profile and stats
 * loads. Every asynchronous callback checks isAdded before touching views, because Firestore or
 * the network may answer after the fragment is detached. Logout and account deletion both clear
 * the SessionManager session and restart MainActivity as a new task.
 */
package com.rallenia.mphunzitsiwanga.Frags;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rallenia.mphunzitsiwanga.Activities.SubscriptionActivity;
import com.rallenia.mphunzitsiwanga.MainActivity;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.CustomAlertDialog;
import com.rallenia.mphunzitsiwanga.Utils.RemoteConfigManager;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Profile fragment — Teacher-focused account hub.
 * Handles subscription management, referral sharing, app preferences,
 * account deletion, and help/support links.
 */
public class ProfileFragment extends Fragment {

    /**
     * Recipient of every mailto intent built here; the support, bug and suggestion actions differ
     * only in the subject line.
     */
    private static final String SUPPORT_EMAIL = "support@learning-app.example";
    /**
     * Opened by the FAQ action through openUrl; the other two link targets are read from
     * RemoteConfigManager when clicked.
     */
    private static final String FAQ_URL       = "https://www.learning-app.example";
    private static final String TAG = "ProfileFragment";

    /**
     * These three are created in onViewCreated, so each loader and action below relies on the view
     * having been created first.
     */
    private FirebaseFirestore db;
    private FirebaseAuth mAuth;
    private SessionManager sessionManager;

    // ── Profile Header ──
    private TextView textAvatarInitials, textProfileName, textProfileEmail, textMemberSince;

    // ── Subscription ──
    private TextView textSubscriptionBadge, textSubscriptionDetails;
    private MaterialButton buttonManageSubscription;

    // ── Stats ──
    private TextView statProfileBookmarks, statPurchased, statDaysActive;

    // ── Purchases ──
    private com.google.android.material.card.MaterialCardView cardMyBookmarks;
    private TextView textNoPurchases;
    private androidx.recyclerview.widget.RecyclerView recyclerPurchases;

    // ── Settings ──
    private SwitchMaterial switchNotifications;
    private TextView textAppVersion;

    // ── Actions ──
    private View actionShareReferral, actionLogout, actionDeleteAccount;
    private View actionWhatsapp, actionEmail, actionCall, actionFaq;
    private MaterialButton buttonReportBug, buttonSuggestFeature;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The services and session must exist before the loaders use them, and bindViews must run
        // before setupListeners dereferences the view fields.
        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        sessionManager = new SessionManager(getContext());

        bindViews(view);
        setupListeners();
        loadUserData();
        loadStats();
        // On first display onResume follows and runs loadUserData and loadStats again, so their
        // queries are issued twice; the version is read only here.
        loadAppVersion();
    }

    /**
     * Looks up each widget once by id. A missing id leaves its field null, and setupListeners
     * checks only cardMyBookmarks for that.
     */
    private void bindViews(@NonNull View root) {
        textAvatarInitials = root.findViewById(R.id.text_avatar_initials);
        textProfileName = root.findViewById(R.id.text_profile_name);
        textProfileEmail = root.findViewById(R.id.text_profile_email);
        textMemberSince = root.findViewById(R.id.text_member_since);

        textSubscriptionBadge = root.findViewById(R.id.text_subscription_badge);
        textSubscriptionDetails = root.findViewById(R.id.text_subscription_details);
        buttonManageSubscription = root.findViewById(R.id.button_manage_subscription);

        statPurchased = root.findViewById(R.id.stat_purchased);
        statProfileBookmarks = root.findViewById(R.id.stat_profile_bookmarks);
        statDaysActive = root.findViewById(R.id.stat_days_active);

        textNoPurchases = root.findViewById(R.id.text_no_purchases);
        recyclerPurchases = root.findViewById(R.id.recycler_purchases);

        switchNotifications = root.findViewById(R.id.switch_notifications);
        textAppVersion = root.findViewById(R.id.text_app_version);

        actionShareReferral = root.findViewById(R.id.action_share_referral);
        actionLogout = root.findViewById(R.id.action_logout);
        actionDeleteAccount = root.findViewById(R.id.action_delete_account);

        actionWhatsapp = root.findViewById(R.id.action_whatsapp);
        actionEmail = root.findViewById(R.id.action_email);
        actionCall = root.findViewById(R.id.action_call);
        actionFaq = root.findViewById(R.id.action_faq);
        buttonReportBug = root.findViewById(R.id.button_report_bug);
        buttonSuggestFeature = root.findViewById(R.id.button_suggest_feature);
        cardMyBookmarks = root.findViewById(R.id.card_my_bookmarks);
    }

    /**
     * Reads the fields set by bindViews, so it must run after it; also restores the saved
     * notification setting.
     */
    private void setupListeners() {
        // Subscription
        buttonManageSubscription.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), SubscriptionActivity.class));
        });

        // Referral
        actionShareReferral.setOnClickListener(v -> shareReferralLink());

        // Logout
        actionLogout.setOnClickListener(v -> confirmLogout());

        // Delete Account
        actionDeleteAccount.setOnClickListener(v -> confirmDeleteAccount());

        // Support Links
        actionWhatsapp.setOnClickListener(v -> openUrl(RemoteConfigManager.getInstance().getSupportWhatsappLink()));
        actionEmail.setOnClickListener(v -> sendEmail(SUPPORT_EMAIL, "Support Request"));
        // Unlike SupportFragment, which prefixes tel: and uses ACTION_DIAL, this passes the
        // configured phone value to openUrl unchanged.
        actionCall.setOnClickListener(v -> openUrl(RemoteConfigManager.getInstance().getSupportPhoneNumber()));
        actionFaq.setOnClickListener(v -> openUrl(FAQ_URL));
        buttonReportBug.setOnClickListener(v -> sendEmail(SUPPORT_EMAIL, "Bug Report"));
        buttonSuggestFeature.setOnClickListener(v -> sendEmail(SUPPORT_EMAIL, "Feature Suggestion"));

        // My Bookmarks navigation
        if (cardMyBookmarks != null) {
            cardMyBookmarks.setOnClickListener(v -> {
                // The instanceof check leaves the card without effect when the host is any
                // activity other than HomeActivity.
                if (getActivity() instanceof com.rallenia.mphunzitsiwanga.Activities.HomeActivity) {
                    ((com.rallenia.mphunzitsiwanga.Activities.HomeActivity) getActivity()).navigateToResources(null);
                }
            });
        }

        // Notifications toggle
        SharedPreferences prefs = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The stored flag defaults to true, so a fresh install shows notifications as on.
        boolean notificationsEnabled = prefs.getBoolean("notifications_enabled", true);
        switchNotifications.setChecked(notificationsEnabled);
        // setChecked runs before the listener is attached, so restoring the saved state neither
        // resubscribes nor shows a toast. Each later toggle persists the flag and then joins or
        // leaves the new_resources messaging topic.
        switchNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("notifications_enabled", isChecked).apply();
            if (isChecked) {
                FirebaseMessaging.getInstance().subscribeToTopic("new_resources");
                Toast.makeText(getContext(), "Notifications enabled", Toast.LENGTH_SHORT).show();
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("new_resources");
                Toast.makeText(getContext(), "Notifications disabled", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * The email comes from Auth at once. The name, membership line, subscription card and
     * days-active stat change only when the users/{uid} read returns.
     */
    private void loadUserData() {
        FirebaseUser user = mAuth.getCurrentUser();
        // With no signed-in user only the header gets placeholders; the subscription card and
        // stats keep whatever they last showed.
        if (user == null) {
            textProfileName.setText("Teacher");
            textProfileEmail.setText("Not signed in");
            textAvatarInitials.setText("?");
            return;
        }

        String uid = user.getUid();
        String email = user.getEmail();
        textProfileEmail.setText(email != null && !email.isEmpty() ? email : "No email set");

        db.collection("users").document(uid).get()
            .addOnSuccessListener(document -> {
                // Returning when detached avoids updating views of a fragment that no longer has a
                // host.
                if (!isAdded()) return;

                // A missing document resets only name and initials; the subscription card, the
                // stored tier and the days-active stat stay as they were.
                if (!document.exists()) {
                    textProfileName.setText("Teacher");
                    textAvatarInitials.setText("T");
                    return;
                }

                // Name
                String fullName = document.getString("fullName");
                if (fullName != null && !fullName.isEmpty()) {
                    textProfileName.setText(fullName);
                    textAvatarInitials.setText(getInitials(fullName));
                } else {
                    textProfileName.setText("Teacher");
                    textAvatarInitials.setText("T");
                }

                // Member since
                Object createdAtObj = document.get("createdAt");
                if (createdAtObj instanceof com.google.firebase.Timestamp) {
                    Date date = ((com.google.firebase.Timestamp) createdAtObj).toDate();
                    SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                    textMemberSince.setText("Member since " + sdf.format(date));
                } else if (user.getMetadata() != null) {
                    long creationTimestamp = user.getMetadata().getCreationTimestamp();
                    if (creationTimestamp > 0) {
                        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                        textMemberSince.setText("Member since " + sdf.format(new Date(creationTimestamp)));
                    }
                }

                // Subscription
                Boolean isSubscribed = document.getBoolean("isSubscribed");
                Date subscriptionEndDate = null;
                // The end date may be stored as a Timestamp or as epoch milliseconds. Any other
                // type leaves it null, which counts as not subscribed.
                Object endDateObj = document.get("subscriptionEndDate");
                if (endDateObj instanceof com.google.firebase.Timestamp) {
                    subscriptionEndDate = ((com.google.firebase.Timestamp) endDateObj).toDate();
                } else if (endDateObj instanceof Number) {
                    subscriptionEndDate = new Date(((Number) endDateObj).longValue());
                }

                // Active only when the flag is exactly true and the end date is still in the
                // future. A missing flag, an expired date or an unreadable date falls to the Free
                // branch.
                if (Boolean.TRUE.equals(isSubscribed) && subscriptionEndDate != null && subscriptionEndDate.after(new Date())) {
                    long diffMillis = subscriptionEndDate.getTime() - System.currentTimeMillis();
                    // Integer division truncates: 250,560,000 ms remaining (2.9 days) shows as 2
                    // days left. The divisor 86,400,000 fits in an int.
                    long diffDays = diffMillis / (1000 * 60 * 60 * 24);

                    String tier = document.getString("subscriptionTier");
                    // Without an explicit tier, the last plan id maps monthly to basic and termly
                    // to pro; yearly and any other or missing id map to premium.
                    if (tier == null) {
                        String planId = document.getString("lastSubscriptionPlanId");
                        if ("monthly_subscription".equals(planId)) tier = "basic";
                        else if ("termly_subscription".equals(planId)) tier = "pro";
                        else if ("yearly_subscription".equals(planId)) tier = "premium";
                        else tier = "premium";
                    }
                    // Every successful read of an existing document writes a tier to
                    // SessionManager: the resolved one here, or none in the Free branch.
                    sessionManager.setSubscriptionTier(tier);

                    // Any tier other than basic or pro, compared ignoring case, is displayed as
                    // Premium.
                    String displayTier = "basic".equalsIgnoreCase(tier) ? "Basic" : 
                                        ("pro".equalsIgnoreCase(tier) ? "Pro" : "Premium");

                    textSubscriptionBadge.setText(displayTier);
                    textSubscriptionBadge.setBackgroundResource(R.drawable.bg_badge_trending);

                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                    textSubscriptionDetails.setText("Expires " + sdf.format(subscriptionEndDate) + " (" + diffDays + " days left)");
                    buttonManageSubscription.setText("Manage Subscription");
                } else {
                    sessionManager.setSubscriptionTier("none");
                    textSubscriptionBadge.setText("Free");
                    textSubscriptionBadge.setBackgroundResource(R.drawable.bg_badge_free);
                    textSubscriptionDetails.setText("Upgrade for full access");
                    buttonManageSubscription.setText("Upgrade to Premium");
                }

                // Days active (estimated from account creation)
                if (user.getMetadata() != null) {
                    long creationTimestamp = user.getMetadata().getCreationTimestamp();
                    if (creationTimestamp > 0) {
                        long diffDays = (System.currentTimeMillis() - creationTimestamp) / (1000 * 60 * 60 * 24);
                        statDaysActive.setText(String.valueOf(Math.max(1, diffDays)));
                    }
                }
            })
            .addOnFailureListener(e -> {
                if (isAdded()) {
                    textProfileName.setText("Teacher");
                    textAvatarInitials.setText("T");
                }
            });
    }

    /**
     * The local purchase count shows at once, while the bookmark count arrives asynchronously.
     * With no user the method returns early, so the purchases text below is updated only for a
     * signed-in user.
     */
    private void loadStats() {
        // Purchased resources count
        java.util.Set<String> purchased = sessionManager.getAllPurchasedResources();
        statPurchased.setText(String.valueOf(purchased.size()));

        // Load bookmark count from the curriculum API
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            // getIdToken(true) forces a fresh token, which is stored through setFirebaseToken
            // before getClient is called. If the token task fails or the fragment is detached, the
            // bookmark stat is left unchanged.
            currentUser.getIdToken(true).addOnCompleteListener(tokenTask -> {
                if (tokenTask.isSuccessful() && tokenTask.getResult() != null && isAdded()) {
                    String token = tokenTask.getResult().getToken();
                    com.rallenia.mphunzitsiwanga.Network.CurriculumClient.setFirebaseToken(token);
                    com.rallenia.mphunzitsiwanga.Network.CurriculumClient.getClient()
                        .getBookmarks(200, 0)
                        .enqueue(new retrofit2.Callback<com.rallenia.mphunzitsiwanga.Models.Curriculum.ApiResponse<com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkItem>>() {
                            @Override
                            public void onResponse(retrofit2.Call<com.rallenia.mphunzitsiwanga.Models.Curriculum.ApiResponse<com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkItem>> call,
                                                   retrofit2.Response<com.rallenia.mphunzitsiwanga.Models.Curriculum.ApiResponse<com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkItem>> response) {
                                if (!isAdded()) return;
                                // The stat is the size of the returned data list. A non-success
                                // status, an empty body or a missing list shows 0, the same as a
                                // network failure.
                                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                                    statProfileBookmarks.setText(String.valueOf(response.body().getData().size()));
                                } else {
                                    statProfileBookmarks.setText("0");
                                }
                            }
                            @Override
                            public void onFailure(retrofit2.Call<com.rallenia.mphunzitsiwanga.Models.Curriculum.ApiResponse<com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkItem>> call, Throwable t) {
                                if (isAdded()) statProfileBookmarks.setText("0");
                            }
                        });
                }
            });
        } else {
            statProfileBookmarks.setText("0");
            return;
        }

        // Show purchased count as text
        if (purchased.isEmpty()) {
            textNoPurchases.setVisibility(View.VISIBLE);
            recyclerPurchases.setVisibility(View.GONE);
        } else {
            textNoPurchases.setVisibility(View.GONE);
            textNoPurchases.setVisibility(View.VISIBLE);
            textNoPurchases.setText(purchased.size() + " resources purchased");
        }
    }

    /**
     * With versionName 1.2 and versionCode 12 this shows "v1.2 (12)". The checked
     * NameNotFoundException must be caught even for the app's own package.
     */
    private void loadAppVersion() {
        try {
            Context context = requireContext();
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            textAppVersion.setText("v" + info.versionName + " (" + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            textAppVersion.setText("Unknown");
        }
    }

    /**
     * Takes the first letter of the first and last whitespace-separated words and upper-cases them
     * with Locale.ROOT, so the device language cannot change the letters. For example, "ada mae
     * lovelace" gives "AL", "ada" gives "A", and a blank name gives "?".
     */
    private String getInitials(String fullName) {
        if (fullName == null || fullName.trim().isEmpty()) return "?";
        String[] parts = fullName.trim().split("\\s+");
        if (parts.length >= 2) {
            return ("" + parts[0].charAt(0) + parts[parts.length - 1].charAt(0)).toUpperCase(Locale.ROOT);
        }
        return ("" + parts[0].charAt(0)).toUpperCase(Locale.ROOT);
    }

    /**
     * Reads the user's referralCode and, if absent, generates one with ReferralUtil and saves it.
     * A plain-text share chooser then opens with the code in the message.
     */
    private void shareReferralLink() {
        FirebaseUser user = mAuth.getCurrentUser();
        if (user == null) {
            Toast.makeText(getContext(), "Please login to share your referral code.", Toast.LENGTH_SHORT).show();
            return;
        }

        String uid = user.getUid();
        db.collection("users").document(uid)
            .get()
            .addOnSuccessListener(documentSnapshot -> {
                // A missing user document ends the action silently, with no toast.
                if (!isAdded() || !documentSnapshot.exists()) return;

                String referralCode = documentSnapshot.getString("referralCode");
                if (referralCode == null || referralCode.isEmpty()) {
                    referralCode = com.rallenia.mphunzitsiwanga.Utils.ReferralUtil.generateShortCode();
                    // The update is not awaited, so the chooser opens with the new code whether or
                    // not the write succeeds.
                    db.collection("users").document(uid).update("referralCode", referralCode);
                }

                String shareText = "Download Nzeru for curriculum resources! "
                    + "Use my code " + referralCode + " on signup to unlock a free document download. "
                    + "Get it here: https://learning-app.example/";

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, "Refer & Earn"));
            })
            .addOnFailureListener(e -> {
                // Only a context is needed for the toast, so getContext is checked rather than
                // isAdded.
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Failed to fetch referral code.", Toast.LENGTH_SHORT).show();
                }
            });
    }

    private void confirmLogout() {
        // performLogout runs only from the positive button; Cancel is given no action of its own.
        new CustomAlertDialog(requireContext())
            .setIcon(R.drawable.ic_logout)
            .setTitle("Log Out")
            .setMessage("Are you sure you want to log out?")
            .setPositiveButton("Log Out", v -> performLogout())
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Clears the local session before signing out of Auth. The flags make MainActivity the root of
     * a fresh task, so Back cannot return to this screen, and finish also ends the host activity.
     */
    private void performLogout() {
        sessionManager.clearSession();
        mAuth.signOut();

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (getActivity() != null) getActivity().finish();
    }

    private void confirmDeleteAccount() {
        // Deletion starts only from the positive button of this confirmation.
        new CustomAlertDialog(requireContext())
            .setIcon(R.drawable.ic_delete)
            .setTitle("Delete Account")
            .setMessage("This will permanently delete your account and all associated data. This action cannot be undone.")
            .setPositiveButton("Delete", v -> performDeleteAccount())
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void performDeleteAccount() {
        FirebaseUser user = mAuth.getCurrentUser();
        if (user == null) {
            Toast.makeText(getContext(), "No user signed in.", Toast.LENGTH_SHORT).show();
            return;
        }

        String uid = user.getUid();

        // First delete the Firebase Auth account; the user document goes only once that succeeded,
        // so a refused deletion leaves the account and its data as they were
        user.delete().addOnCompleteListener(task -> {
            // The document delete is started before the isAdded check, so it still runs if the
            // fragment was detached while Auth answered.
            if (task.isSuccessful()) {
                db.collection("users").document(uid).delete()
                    .addOnSuccessListener(aVoid -> {
                        Log.d(TAG, "User document deleted");
                    })
                    .addOnFailureListener(e -> Log.e(TAG, "Failed to delete user document", e));
            }
            if (!isAdded()) return;
            if (task.isSuccessful()) {
                sessionManager.clearSession();
                Toast.makeText(getContext(), "Account deleted successfully.", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                if (getActivity() != null) getActivity().finish();
            } else {
                // Firebase refuses to delete a user whose sign-in is not recent enough, which is
                // why the message suggests logging in again.
                Toast.makeText(getContext(),
                    "Failed to delete account. You may need to re-login first.",
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads profile and stats whenever the screen becomes visible again, for example after
        // SubscriptionActivity closes.
        loadUserData();
        loadStats();
    }

    // ── Utility ──

    private void openUrl(String url) {
        // Any exception becomes a toast instead of a crash, whether from a missing handling app or
        // from a null value from Remote Config reaching Uri.parse.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(getContext(), "Could not open link.", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendEmail(String email, String subject) {
        try {
            // ACTION_SENDTO with a bare mailto: Uri restricts handlers to mail apps; the recipient
            // and subject travel as extras.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "No email app found.", Toast.LENGTH_SHORT).show();
        }
    }
}
