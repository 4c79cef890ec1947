/*
 * Opens the event detail screen with the intent the dashboard card sends and checks that the
 * intent's title, level and type appear at once. Later data then replaces or keeps them, depending
 * on whether the server knows the event. A known event gains a description, a date range and a
 * timetable list. An unknown id keeps the intent data and hides the timetable label.
 */
package com.rallenia.mphunzitsiwanga.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Activities.EventDetailActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;

import org.junit.Test;


public class EventDetailTest extends AppTest {

    /** The intent the dashboard's events card sends. */
    private static Intent event(int id, String title, String date) {
        // Level and type are fixed to "JCE" and "Exam". The date may be null, which the
        // unknown-event test relies on.
        return new Intent(Accounts.app(), EventDetailActivity.class)
                .putExtra("event_id", id).putExtra("event_title", title).putExtra("event_date", date)
                .putExtra("event_level", "JCE").putExtra("event_type", "Exam");
    }

    private static String text(EventDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEventAtOnceThenItsDetailsAndTimetable() throws Exception {
        EventDetailActivity a = AppHost.launch(EventDetailActivity.class, event(1, "JCE Examinations", "2027-01-31T07:30:00.000Z"));
        assertEquals("JCE Examinations", text(a, R.id.text_detail_title));
        assertEquals("JCE", text(a, R.id.chip_level));
        assertEquals("Exam", text(a, R.id.chip_type));

        RecyclerView timetable = a.findViewById(R.id.recycler_timetable);
        // Waits for both the description and the adapter, since the details and the timetable may
        // arrive at different times.
        AppHost.waitFor(() -> text(a, R.id.text_detail_description).startsWith("National Junior Certificate")
                && timetable.getAdapter() != null);
        // the server's six-day range replaces the single date
        assertTrue(text(a, R.id.text_detail_date), text(a, R.id.text_detail_date).matches("\\w{3}, \\d{2} \\w{3} \\d{4} - \\w{3}, \\d{2} \\w{3} \\d{4}"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.label_timetable).getVisibility());
        // Four timetable rows; the visible text puts subject and paper on separate lines, followed
        // by the time range.
        assertEquals(4, timetable.getAdapter().getItemCount());
        String shown = AppHost.visibleText(a);
        assertTrue(shown, shown.contains("Mathematics\nPaper 1\n") && shown.contains("08:00 - 10:30"));
    }

    @Test
    public void unknownEventKeepsTheIntentDataAndHidesTheTimetable() {
        EventDetailActivity a = AppHost.launch(EventDetailActivity.class, event(99, "Old event", null));
        // The progress view being gone marks the end of the lookup, so the asserts below see the
        // final state.
        AppHost.waitFor(() -> a.findViewById(R.id.progress_detail).getVisibility() == View.GONE);
        assertEquals("Old event", text(a, R.id.text_detail_title));
        // With a null date and no server data, the date field falls back to this text.
        assertEquals("Date not available", text(a, R.id.text_detail_date));
        assertEquals(View.GONE, a.findViewById(R.id.label_timetable).getVisibility());
    }
}
