/*
 * Tests the Resources tab on the Home screen: filter chips, debounced and submitted search, paging
 * by 20, the dialog for a locked resource, and bookmarks kept on the server. The catalogue holds
 * 29 resources in all. Each test signs in under its own teacher id and starts from
 * Screens.resourcesTab, whose first list is the two MSCE Biology 2026 past papers. Asynchronous
 * loads are awaited with AppHost.waitFor. Screens.idleFor moves the main looper clock when a
 * debounce delay must pass.
 */
package com.rallenia.mphunzitsiwanga.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.firebase.auth.FirebaseAuth;
import com.rallenia.mphunzitsiwanga.Activities.HomeActivity;
import com.rallenia.mphunzitsiwanga.Activities.SubscriptionActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class ResourcesTabTest extends AppTest {

    /**
     * The RecyclerView of resources, which every test counts and scrolls.
     */
    private static final int LIST = R.id.recycler_view_resources;

    /**
     * Returns a chip's full label, prefix included, such as "Level: MSCE".
     */
    private static String chip(Activity a, int id) {
        return ((Chip) a.findViewById(id)).getText().toString();
    }

    /**
     * The year and subject chips open single-choice list dialogs, while level and type open popup
     * menus (Screens.pickFromPopup). This clicks the dialog item whose text equals the title
     * exactly.
     */
    private static void pickFromList(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        int i = Arrays.asList(shadowOf(d).getItems()).stream().map(CharSequence::toString).toList().indexOf(title);
        shadowOf(d).clickOnItem(i);
    }

    @Test
    public void chipsFilterByLevelSubjectYearAndTypeWithEmptyView() {
        AppHost.signIn("t-filters", Teacher.registered());
        HomeActivity home = Screens.resourcesTab();
        // The chips start at the filters of the first load.
        assertEquals(Arrays.asList("Level: MSCE", "Subject: Biology", "Year: 2026", "Type: Past Paper"),
                Arrays.asList(chip(home, R.id.chip_filter_level), chip(home, R.id.chip_filter_subject),
                        chip(home, R.id.chip_filter_year), chip(home, R.id.chip_filter_type)));

        // Level from the server's levels; it resets the subject. JCE has no 2026 past paper.
        home.findViewById(R.id.chip_filter_level).performClick();
        // The level is chosen from a popup menu.
        Screens.pickFromPopup("JCE");
        // JCE still carries year 2026 and type Past Paper, which match nothing, so the empty view
        // must appear.
        AppHost.waitFor(() -> home.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        // Subjects belong to a level, so changing the level puts the subject chip back to All.
        assertEquals("Subject: All", chip(home, R.id.chip_filter_subject));

        home.findViewById(R.id.chip_filter_year).performClick();
        // With year All, JCE past papers of any year match, and there is exactly one.
        pickFromList("All");
        AppHost.waitFor(() -> Screens.count(home, LIST) == 1);
        assertTrue(Screens.text(home).contains("JCE Mathematics Paper 1 2025"));

        // Subjects are the chosen level's.
        home.findViewById(R.id.chip_filter_subject).performClick();
        // The subject list fills asynchronously. Five items, the last being Social Studies, show
        // that it holds JCE's subjects.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length == 5);
        assertEquals("Social Studies", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[4].toString());
        // Science with Textbook and year still All narrows the list to a single book.
        pickFromList("Science");
        home.findViewById(R.id.chip_filter_type).performClick();
        Screens.pickFromPopup("Textbook");
        AppHost.waitFor(() -> Screens.count(home, LIST) == 1 && Screens.text(home).contains("Junior Secondary Science Book 2"));
        assertEquals("Type: Textbook", chip(home, R.id.chip_filter_type));
        // The empty view is hidden again once rows exist.
        assertEquals(View.GONE, home.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void searchRunsWhenTypingStopsAndAtOnceOnSubmit() {
        AppHost.signIn("t-search", Teacher.registered());
        HomeActivity home = Screens.resourcesTab();
        SearchView search = home.findViewById(R.id.search_view_resources);

        // With submit false, the query goes through the debounce.
        search.setQuery("genetics", false);
        // At 400 ms the search has not run yet, so the list still holds the first load's two rows.
        Screens.idleFor(400);
        assertEquals(2, Screens.count(home, LIST));
        // 600 ms in total passes the 500 ms debounce, and the genetics search replaces the list
        // with one row.
        Screens.idleFor(200);
        AppHost.waitFor(() -> Screens.count(home, LIST) == 1);
        assertTrue(Screens.text(home).contains("Genetics and Evolution Notes"));
        // The level stays; subject, year and type are cleared.
        assertEquals("Level: MSCE", chip(home, R.id.chip_filter_level));
        // The subject, year and type filters are cleared for the search, but the level is kept.
        assertEquals("Subject: All", chip(home, R.id.chip_filter_subject));
        assertEquals("Type: All", chip(home, R.id.chip_filter_type));

        // With submit true, the search runs without waiting for the debounce, and three marking
        // schemes match.
        search.setQuery("marking scheme", true);
        AppHost.waitFor(() -> Screens.count(home, LIST) == 3);
        assertTrue(Screens.text(home).contains("MSCE Biology Marking Scheme 2024"));

        // A search has one page, however long: scrolling to its end asks for nothing more.
        search.setQuery("e", true);
        // The letter "e" matches 25 resources, and they all arrive as one page.
        AppHost.waitFor(() -> Screens.count(home, LIST) == 25);
        // Laying the list out binds its rows, so the following scroll can reach the end.
        Screens.text(home);
        ((RecyclerView) home.findViewById(LIST)).scrollBy(0, 100000);
        // The load-more spinner stays hidden at the end of a search.
        assertEquals(View.GONE, home.findViewById(R.id.progress_load_more).getVisibility());
    }

    @Test
    public void dashboardCardSetsTheTypeAndAllClearsItThenPagesBy20() {
        AppHost.signIn("t-paging", Teacher.registered());
        HomeActivity home = Screens.resourcesTab();
        // The test leaves the tab for the dashboard, then waits with an always-true condition.
        home.findViewById(R.id.nav_dashboard).performClick();
        AppHost.waitFor(() -> true);

        // The textbooks card sets type Textbook and level All, which lists three textbooks. The
        // card's navigation also schedules the debounced empty search, hence the wait helper.
        home.findViewById(R.id.card_textbooks).performClick();
        Screens.waitThroughDebouncedSearch(() -> Screens.count(home, LIST) == 3);
        assertEquals("Type: Textbook", chip(home, R.id.chip_filter_type));
        assertEquals("Level: All", chip(home, R.id.chip_filter_level));
        // The list being shown means the card brought the Resources tab back.
        assertTrue(home.findViewById(LIST).isShown());

        // Navigating with "All" clears the type, and the first page holds 20 rows.
        home.navigateToResources("All");
        Screens.waitThroughDebouncedSearch(() -> Screens.count(home, LIST) == 20);
        assertEquals("Type: All", chip(home, R.id.chip_filter_type));
        // Scrolling to the last row asks for the next 20: the catalogue's 29 resources in all.
        RecyclerView list = home.findViewById(LIST);
        // The list is laid out so that the scroll below reaches the last bound row and triggers
        // the next page.
        Screens.text(home);
        list.scrollBy(0, 100000);
        // Scrolling on at the last row while that page loads asks for no second copy of it.
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        AppHost.waitFor(() -> Screens.count(home, LIST) > 20);
        Screens.text(home);
        AppHost.waitFor(() -> true);
        // 20 + 9 = 29 means one extra page was added. A second copy of that page would have given
        // 38.
        assertEquals(29, Screens.count(home, LIST));
        // A short page ends paging.
        list.scrollBy(0, 100000);
        AppHost.waitFor(() -> true);
        assertEquals(29, Screens.count(home, LIST));

        // A filter changed while a page loads: that page is dropped, and the new list pages from its own end.
        home.navigateToResources("All");
        Screens.waitThroughDebouncedSearch(() -> Screens.count(home, LIST) == 20);
        Screens.text(home);
        list.scrollBy(0, 100000);
        home.findViewById(R.id.chip_filter_level).performClick();
        // The level changes while that page is in flight, and the late page must not land on the
        // new list.
        Screens.pickFromPopup("MSCE");
        // The MSCE list starts again at its own 20, not at 20 plus the dropped page.
        AppHost.waitFor(() -> Screens.count(home, LIST) == 20);
        Screens.text(home);
        list.scrollBy(0, 100000);
        // Paging the MSCE list goes 20 + 5 = 25.
        AppHost.waitFor(() -> Screens.count(home, LIST) == 25); // MSCE's 25 resources
    }

    @Test
    public void aResourceWithoutAFreePreviewAsksAFreeTeacherToSubscribe() {
        AppHost.signIn("t-locked", Teacher.registered());
        HomeActivity home = Screens.resourcesTab();
        // The textbook list is reached by navigation, so it also waits through the debounced
        // reload.
        home.navigateToResources("textbook");
        Screens.waitThroughDebouncedSearch(() -> Screens.text(home).contains("Junior Secondary Science Book 2"));
        Screens.row(home, LIST, 0).performClick(); // its data marks it "no_preview"
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Access Restricted", shadowOf(d).getTitle().toString());
        assertEquals("This resource requires a subscription or a single purchase to view.", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's positive button leads to SubscriptionActivity within 2 s.
        assertEquals(SubscriptionActivity.class.getName(), AppHost.startedWithin(2000).getComponent().getClassName());
    }

    @Test
    public void bookmarkIsSavedOnTheServerReloadedAndSignedOutUsersAreAskedToLogIn() {
        AppHost.signIn("t-bookmarks", Teacher.registered());
        HomeActivity home = Screens.resourcesTab();
        // Row 0 is resource 1, bookmarked by this teacher.
        Screens.row(home, LIST, 0).findViewById(R.id.button_bookmark).performClick();
        AppHost.waitFor(() -> "Saved to bookmarks".equals(ShadowToast.getTextOfLatestToast()));
        SharedPreferences cache = home.getSharedPreferences("nzeru_bookmarks", Context.MODE_PRIVATE);
        // The local cache keeps the bookmarked ids as a string set.
        assertEquals(Collections.singleton("1"), cache.getStringSet("bookmark_ids", null));

        // A new session without the local cache: the state comes from the server, so a tap removes it.
        cache.edit().clear().commit();
        HomeActivity again = Screens.resourcesTab();
        // The set reappearing shows that the bookmark state was loaded from the server.
        AppHost.waitFor(() -> cache.getStringSet("bookmark_ids", null) != null);
        Screens.row(again, LIST, 0).findViewById(R.id.button_bookmark).performClick();
        AppHost.waitFor(() -> "Removed from bookmarks".equals(ShadowToast.getTextOfLatestToast()));
        // Removing the last bookmark leaves an empty set, not a missing key.
        assertEquals(Collections.emptySet(), cache.getStringSet("bookmark_ids", null));

        FirebaseAuth.getInstance().signOut();
        Screens.row(again, LIST, 1).findViewById(R.id.button_bookmark).performClick();
        // The assertion needs no wait, so this message is shown on the tap itself.
        assertEquals("Please log in to manage bookmarks.", ShadowToast.getTextOfLatestToast());
    }
}
