package com.rallenia.mphunzitsiwanga.resources;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Activities.HomeActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.R;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Small view helpers shared by this package's tests. */
final class Screens {

    private Screens() {}

    /** Lays the window out at phone size, so lists bind their rows, and returns its visible text. */
    static String text(Activity activity) {
        return AppHost.visibleText(AppHost.layOutAtPhoneSize(activity));
    }

    /** The same for a dialog's window. */
    static String text(android.app.Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 720, root.getMeasuredHeight());
        return AppHost.visibleText(root);
    }

    static int count(Activity activity, int recyclerId) {
        RecyclerView.Adapter<?> a = ((RecyclerView) activity.findViewById(recyclerId)).getAdapter();
        return a == null ? 0 : a.getItemCount();
    }

    /** The bound row at a position of a laid-out list. */
    static View row(Activity activity, int recyclerId, int position) {
        text(activity);
        RecyclerView rv = activity.findViewById(recyclerId);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Like AppHost.waitFor, but the main looper's clock moves too (delayed work: polling, debounce). */
    static void waitTicking(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /**
     * For a list just reached by a navigation to a type: the navigation also schedules the search
     * box's debounced empty search (500 ms), which clears and reloads the list. Waits for the first
     * load, lets that search run and waits for its reload.
     */
    static void waitThroughDebouncedSearch(BooleanSupplier loaded) {
        AppHost.waitFor(loaded);
        idleFor(600);
        AppHost.waitFor(loaded);
    }

    static void idleFor(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Picks the item with this title in the popup menu shown last. */
    static void pickFromPopup(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** Home as the app shows it after sign-in, switched to the Resources tab with its first list loaded. */
    static HomeActivity resourcesTab() {
        HomeActivity home = AppHost.launch(HomeActivity.class, null);
        home.findViewById(R.id.nav_resources).performClick();
        // First load: MSCE Biology 2026 past papers, resources 1 (free) and 2 (MWK 1,500) of the catalogue.
        AppHost.waitFor(() -> count(home, R.id.recycler_view_resources) == 2);
        // Home asks for the notification permission first; that request is not part of these jobs.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return home;
    }

    /** The download requests the app queued, oldest first. */
    static java.util.List<org.robolectric.shadows.ShadowDownloadManager.ShadowRequest> downloads() {
        android.app.DownloadManager dm = (android.app.DownloadManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager sdm = shadowOf(dm);
        java.util.List<org.robolectric.shadows.ShadowDownloadManager.ShadowRequest> out = new java.util.ArrayList<>();
        for (long id = 0; id < 200 && out.size() < sdm.getRequestCount(); id++) {
            if (sdm.getRequest(id) != null) out.add(shadowOf(sdm.getRequest(id)));
        }
        return out;
    }
}
