/*
 * Binds the forum list adapter and the thread adapter to hand-made posts inside a bare activity,
 * then reads the text their rows show. This runs without the app's screens and without AppTest
 * setup. Posts carry replies and a last-activity time. The tests check reply counts, relative
 * times, the question-then-replies order of a thread, and which post reaches the click listener.
 */
package com.rallenia.mphunzitsiwanga.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Adapters.ForumAdapter;
import com.rallenia.mphunzitsiwanga.Adapters.ReplyAdapter;
import com.rallenia.mphunzitsiwanga.Models.ForumPost;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import java.util.ArrayList;
import java.util.List;

/** Nothing in the app shows a forum yet: the adapters are given data in a plain list screen. */
@RunWith(RobolectricTestRunner.class)
public class ForumAdaptersTest {

    private static RecyclerView list(RecyclerView.Adapter<?> adapter) {
        // Any activity can host the list here; it only supplies the context and the window.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(host);
        rv.setLayoutManager(new LinearLayoutManager(host));
        rv.setAdapter(adapter);
        host.setContentView(rv);
        // Measuring and laying out at a fixed 720 by 1280 makes the RecyclerView create and bind
        // its visible rows right away. Without this step findViewHolderForAdapterPosition returns
        // null and text() throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        return rv;
    }

    private static String text(RecyclerView rv, int position, int id) {
        // Reads a view by id from a bound row. A position outside the laid-out area has no holder
        // and fails with a NullPointerException.
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void forumListShowsPostsAndHandsOnTheTappedOne() throws Exception {
        ForumPost answered = new ForumPost("p1", "u1", "Grace Phiri", "Scheme of work for Form 3?", "Where do I start?");
        answered.getReplies().add(new ForumPost.Reply("r1", "u2", "John Banda", "Start with the syllabus."));
        answered.getReplies().add(new ForumPost.Reply("r2", "u3", "Mercy Tembo", "Use last year's scheme."));
        // Five minutes in the past, which shows below as "Last reply: 5 minutes ago".
        answered.setLastActivityTimestamp(System.currentTimeMillis() - 5 * 60_000);
        ForumPost open = new ForumPost("p2", "u4", "Peter Mwale", "Marking guide", "Any tips?");
        List<ForumPost> posts = new ArrayList<>();
        posts.add(answered);
        posts.add(open);
        ForumAdapter adapter = new ForumAdapter(posts);
        List<ForumPost> tapped = new ArrayList<>();
        // The listener adds every tapped post to the list, so the test can count taps and check
        // which object arrived.
        adapter.setOnItemClickListener(tapped::add);
        RecyclerView rv = list(adapter);

        assertEquals("Scheme of work for Form 3?", text(rv, 0, R.id.text_post_title));
        assertEquals("Grace Phiri", text(rv, 0, R.id.text_post_author));
        // The same plural word "Replies" is used for two replies and for zero.
        assertEquals("2 Replies", text(rv, 0, R.id.text_reply_count));
        assertEquals("Last reply: 5 minutes ago", text(rv, 0, R.id.text_last_activity));
        assertEquals("0 Replies", text(rv, 1, R.id.text_reply_count));
        // A post with no replies and no activity time shows a fallback line instead of a relative
        // time.
        assertEquals("No replies yet", text(rv, 1, R.id.text_last_activity));

        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, tapped.size());
        // The listener receives the exact post object held in the list.
        assertSame(open, tapped.get(0));
    }

    @Test
    public void threadShowsTheQuestionThenItsReplies() {
        ForumPost post = new ForumPost("p1", "u1", "Grace Phiri", "Scheme of work for Form 3?", "Where do I start?");
        post.getReplies().add(new ForumPost.Reply("r1", "u2", "John Banda", "Start with the syllabus."));
        RecyclerView rv = list(new ReplyAdapter(post));

        // Two items: the question at position 0 and its single reply at position 1.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Grace Phiri", text(rv, 0, R.id.text_header_author));
        assertEquals("Where do I start?", text(rv, 0, R.id.text_header_question));
        assertEquals("John Banda", text(rv, 1, R.id.text_reply_author));
        assertEquals("Start with the syllabus.", text(rv, 1, R.id.text_reply_content));
        // The reply was created moments ago, so its relative time rounds to zero minutes.
        assertEquals("0 minutes ago", text(rv, 1, R.id.text_reply_time));
    }
}
