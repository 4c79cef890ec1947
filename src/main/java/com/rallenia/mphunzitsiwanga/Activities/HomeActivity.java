package com.rallenia.mphunzitsiwanga.Activities;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Frags.ProfileFragment;
import com.rallenia.mphunzitsiwanga.Frags.ResourcesFragment;
import com.rallenia.mphunzitsiwanga.Frags.fragment_dashboard;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Hosts three fragments that are added once and then shown or hidden, never replaced, so each
 * keeps its state while inactive.
 */
public class HomeActivity extends AppCompatActivity {

    private static final String TAG = "HomeActivity";
    private BottomNavigationView bottomNav;

    // Fragment instance references
    private Fragment fragDashboard, fragResources, fragProfile, activeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        bottomNav = findViewById(R.id.bottom_navigation);

        // Request notification permission on Android 13+
        askNotificationPermission();

        // Subscribe to the topic based on user's preference
        subscribeToTopic();

        // Fragments are created only on first launch. On recreation the fragment manager restores
        // them itself, and adding new ones would stack duplicates in the container.
        if (savedInstanceState == null) {
            // Create instances of the fragments
            fragDashboard = new fragment_dashboard();
            fragResources = new ResourcesFragment();
            fragProfile = new ProfileFragment();

            // Add all fragments to the container, but hide the ones we won't see initially
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragProfile, "PROFILE").hide(fragProfile)
                    .add(R.id.fragment_container, fragResources, "RESOURCES").hide(fragResources)
                    .add(R.id.fragment_container, fragDashboard, "DASHBOARD")
                    .commit();

            // This must match the fragment left visible by the transaction above, because
            // switchFragment hides whatever this points to.
            activeFragment = fragDashboard; // The dashboard is the default active screen

            // Navigate to resources if the Intent asks for it
            if (getIntent().hasExtra("NAVIGATE_TO_FRAGMENT")) {
                String navigateTarget = getIntent().getStringExtra("NAVIGATE_TO_FRAGMENT");
                if ("RESOURCES".equals(navigateTarget)) {
                    // The navigation listener is attached only at the end of onCreate, so
                    // selecting the item here does not switch fragments by itself. The explicit
                    // switchFragment call is what does it.
                    bottomNav.setSelectedItemId(R.id.nav_resources);
                    switchFragment(fragResources);
                }
            }

        } else {
            // If the activity is being recreated (e.g., after rotation), find the existing fragments
            fragDashboard = getSupportFragmentManager().findFragmentByTag("DASHBOARD");
            // These tags must match the ones passed to add() on first launch, or the lookups
            // return null.
            fragResources = getSupportFragmentManager().findFragmentByTag("RESOURCES");
            fragProfile = getSupportFragmentManager().findFragmentByTag("PROFILE");

            // Restore the correct active fragment reference
            if (fragDashboard != null && !fragDashboard.isHidden()) {
                // The checks run in order, and the first fragment that is not hidden becomes the
                // active one.
                activeFragment = fragDashboard;
            } else if (fragResources != null && !fragResources.isHidden()) {
                activeFragment = fragResources;
            } else if (fragProfile != null && !fragProfile.isHidden()) {
                activeFragment = fragProfile;
            } else {
                // Fallback to dashboard if no fragment is visible
                activeFragment = fragDashboard;
            }
        }

        // Set up the listener for bottom navigation item clicks
        bottomNav.setOnNavigationItemSelectedListener(navListener);
    }

    /**
     * Returns true for every item, so the tapped item is always shown as selected. An unknown id
     * selects the item without switching fragments.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener navListener = item -> {
        int itemId = item.getItemId();
        // Determine which fragment to switch to based on the clicked item
        if (itemId == R.id.nav_dashboard) {
            switchFragment(fragDashboard);
        } else if (itemId == R.id.nav_resources) {
            switchFragment(fragResources);
        } else if (itemId == R.id.nav_profile) {
            switchFragment(fragProfile);
        }
        return true;
    };

    /**
     * Switches the visible fragment while keeping others in memory (hidden).
     * This preserves the state of inactive fragments instead of recreating them.
     * @param newFragmentToShow The fragment instance to make visible.
     */
    private void switchFragment(Fragment newFragmentToShow) {
        // The null check covers fragments not found on restore. The identity check avoids an empty
        // hide/show of the same fragment.
        if (newFragmentToShow == null || newFragmentToShow == activeFragment) {
            return; // Do nothing if the fragment is null or already active
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(activeFragment); // Hide the currently active fragment
        transaction.show(newFragmentToShow); // Show the new fragment
        // commit() is asynchronous, but activeFragment is updated at once, so back-to-back
        // switches hide the right fragment.
        transaction.commit();

        activeFragment = newFragmentToShow; // Update the active fragment reference
    }

    /**
     * Switches to the ResourcesFragment and applies a type filter.
     * @param itemType The type of resource to filter by.
     */
    public void navigateToResources(String itemType) {
        // Pass the filter to the ResourcesFragment
        if (fragResources instanceof ResourcesFragment) {
            ((ResourcesFragment) fragResources).applyFilterTypeAndFetch(itemType);
        }

        // Visually select the "Resources" item in the bottom navigation bar.
        // This will trigger the navListener to call switchFragment() automatically.
        bottomNav.setSelectedItemId(R.id.nav_resources);
    }

    // --- NOTIFICATION SETUP METHODS ---

    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // The result is only logged. The topic subscription happens whether or not
                // permission is granted.
                if (isGranted) {
                    Log.d(TAG, "Notification permission granted.");
                } else {
                    Log.w(TAG, "Notification permission denied.");
                }
            });

    /**
     * The launcher is registered as a field initializer, which runs before onCreate.
     * registerForActivityResult must be called before the activity is started.
     */
    private void askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that, no
        // request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private void subscribeToTopic() {
        SharedPreferences prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // The preference defaults to true, so a user who never changed it is subscribed.
        boolean notificationsEnabled = prefs.getBoolean("notifications_enabled", true);

        if (notificationsEnabled) {
            // This runs on every onCreate, including recreation, so the topic subscription is
            // re-applied to match the preference each time.
            FirebaseMessaging.getInstance().subscribeToTopic("new_resources")
                    .addOnCompleteListener(task -> {
                        String msg = task.isSuccessful() ? "Subscribed to new_resources topic" : "Subscription to new_resources topic failed";
                        Log.d(TAG, msg);
                    });
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("new_resources")
                    .addOnCompleteListener(task -> Log.d(TAG, "Unsubscribed from new_resources topic"));
        }
    }
}
