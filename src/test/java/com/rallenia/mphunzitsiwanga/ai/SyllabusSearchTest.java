/*
 * Tests the syllabus search screen. The search helper launches SyllabusSearchActivity, types a
 * query and presses search, and any results arrive in SyllabusSearchResultActivity. The cases are
 * a query too short once trimmed, a query with three matching topics, a screen left before the
 * reply comes, and a query that matches nothing.
 */
package com.rallenia.mphunzitsiwanga.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Activities.SyllabusSearchActivity;
import com.rallenia.mphunzitsiwanga.Activities.SyllabusSearchResultActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SyllabusSearchTest extends AppTest {

    /**
     * Returns the activity so that callers can follow with AppHost.next, which yields whatever the
     * button started.
     */
    private static SyllabusSearchActivity search(String query) {
        SyllabusSearchActivity a = AppHost.launch(SyllabusSearchActivity.class, null);
        ((TextView) a.findViewById(R.id.edit_text_search_query)).setText(query);
        a.findViewById(R.id.button_search_syllabus).performClick();
        return a;
    }

    @Test
    public void matchingTopicsAreListed() {
        // The query is nine characters with its padding but only four once trimmed, so the
        // five-character minimum rejects it.
        search("  soil  ");
        assertEquals("Please enter a search query of at least 5 characters.", ShadowToast.getTextOfLatestToast());
        // Nothing opens within 300 ms.
        assertNull(AppHost.startedWithin(300));

        search("photosynthesis in green plants");
        SyllabusSearchResultActivity r = (SyllabusSearchResultActivity) AppHost.next();
        RecyclerView list = r.findViewById(R.id.recycler_view_syllabus_results);
        assertEquals(3, list.getAdapter().getItemCount());
        // Rows are laid out on a later pass, so the test waits for row 0's holder before
        // visibleText can see the rows.
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        String text = AppHost.visibleText(r);
        assertTrue(text, text.contains("Explaining photosynthesis in Biology\nBiology - Form "));
        assertTrue(text, text.contains("- Learners should be able to define photosynthesis.\n- Learners should be able to give examples"));
    }

    @Test
    public void leavingWhileTheSearchRunsOpensNothingLater() {
        // Built through an ActivityController rather than AppHost so the test can pause, stop and
        // destroy the screen right after the click.
        ActivityController<SyllabusSearchActivity> c = Robolectric.buildActivity(SyllabusSearchActivity.class).setup();
        ((TextView) c.get().findViewById(R.id.edit_text_search_query)).setText("photosynthesis in green plants");
        c.get().findViewById(R.id.button_search_syllabus).performClick();
        c.pause().stop().destroy();
        // A full second passes and the results screen never opens.
        assertNull(AppHost.startedWithin(1000));
    }

    @Test
    public void noMatchIsTold() {
        search("what is the answer");
        // The result screen still opens for no match. The empty outcome is shown by a toast and an
        // empty list.
        SyllabusSearchResultActivity r = (SyllabusSearchResultActivity) AppHost.next();
        assertEquals("No relevant topics found in the syllabus.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) r.findViewById(R.id.recycler_view_syllabus_results)).getAdapter().getItemCount());
    }
}
