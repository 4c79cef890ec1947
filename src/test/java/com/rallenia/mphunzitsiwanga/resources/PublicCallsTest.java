/*
 * Calls helpers directly rather than through screens: the download helper, access control, the
 * Firestore cache repository, the resource list adapter and the transaction manager. Each test
 * seeds documents with StandInStore.write, makes the calls, and then reads back the store or the
 * values passed to callbacks. Callback APIs go through await and Task APIs through done, and both
 * poll AppHost until a result exists. map builds the seeded fields from key-value pairs. Some
 * tests also depend on SessionManager state, which they set or clear themselves.
 */
package com.rallenia.mphunzitsiwanga.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.Activities.DownloadPurchaseActivity;
import com.rallenia.mphunzitsiwanga.Activities.MyDocumentsActivity;
import com.rallenia.mphunzitsiwanga.Activities.PreviewActivity;
import com.rallenia.mphunzitsiwanga.Activities.VideoPlayerActivity;
import com.rallenia.mphunzitsiwanga.Adapters.ResourceAdapter;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.Models.Resource;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.AccessControlManager;
import com.rallenia.mphunzitsiwanga.Utils.AccessControlManager.AccessLevel;
import com.rallenia.mphunzitsiwanga.Utils.DownloadHelper;
import com.rallenia.mphunzitsiwanga.Utils.FirestoreCacheRepository;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.rallenia.mphunzitsiwanga.Utils.TransactionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The area's public calls that their callers (or nobody yet) use, against the stand-ins. */
public class PublicCallsTest extends AppTest {

    /**
     * The application context used for SessionManager, TransactionManager and the access checks
     * that take one.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Runs an asynchronous call and waits for the one value it hands its callback. */
    private static <T> T await(Consumer<Consumer<T>> call) {
        // The value is wrapped in a one-element array so that a callback handing over null still
        // counts as delivered. The error paths below pass null on purpose.
        AtomicReference<Object[]> box = new AtomicReference<>();
        call.accept(v -> box.set(new Object[]{v}));
        AppHost.waitFor(() -> box.get() != null);
        // The cast trusts the caller's T. Where inference cannot fix T, the call site names it, as
        // in this.<QuerySnapshot>await.
        @SuppressWarnings("unchecked") T v = (T) box.get()[0];
        return v;
    }

    private static <T> Task<T> done(Task<T> task) {
        // Waits for completion only, whether success or failure. Callers check isSuccessful or the
        // exception themselves.
        AppHost.waitFor(task::isComplete);
        return task;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments alternate key then value, so map("a", 1, "b", 2) gives {a=1, b=2}. A key
        // repeated later overwrites its earlier value, and an odd count runs kv[i + 1] past the
        // end of the array.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void downloadHelperAsksToPurchaseWhenTheServerRefusesTheDownload() {
        // signIn returns the signed-in user, whose uid the helper needs.
        String uid = AppHost.signIn("t-helper", Teacher.registered()).getUid();
        MyDocumentsActivity screen = AppHost.launch(MyDocumentsActivity.class, null);
        Resource paid = new Resource();
        paid.setResourceId("api_2");
        paid.setTitle("MSCE Biology Paper 2 2026");
        // This teacher has not bought api_2, and the server refuses the download.
        DownloadHelper.downloadResource(screen, paid, uid);
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchase Required", shadowOf(dialog).getTitle().toString());
        // The positive button leads to purchase of the same resource id, and nothing is queued for
        // download.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent buy = AppHost.startedWithin(5000);
        assertEquals(DownloadPurchaseActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("api_2", buy.getStringExtra("RESOURCE_ID"));
        assertTrue(Screens.downloads().isEmpty());

        // An id that is not the API's number is refused with a word, not a crash.
        Resource unknown = new Resource();
        unknown.setResourceId("res_7Kp2");
        DownloadHelper.downloadResource(screen, unknown, uid);
        // Waits for the toast, because the refusal arrives asynchronously.
        AppHost.waitFor(() -> "Resource is not available.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void accessControlReadsSubscriptionsAndPurchasesAndGrantsAccess() {
        // One day after now, at 86,400,000 milliseconds per day.
        long future = System.currentTimeMillis() + 86_400_000L;
        // "sub" ends tomorrow, stored as a Date.
        StandInStore.write("users/sub", map("isSubscribed", true, "subscriptionEndDate", new java.util.Date(future)), false);
        // "lapsed" ended one day ago (future minus two days), stored as a string of milliseconds.
        StandInStore.write("users/lapsed", map("isSubscribed", true, "subscriptionEndDate", String.valueOf(future - 2 * 86_400_000L)), false);
        StandInStore.write("users/free", map("isSubscribed", false, "purchasedDownloads", Arrays.asList("9")), false);
        // Access documents are keyed as userId_resourceId, so this one covers resource 11 for
        // "free".
        StandInStore.write("userResourceAccess/free_11", map("hasPurchasedDownload", true), false);
        assertEquals(AccessLevel.SUBSCRIBED, await(cb -> AccessControlManager.getAccessLevel("sub", cb::accept)));
        assertEquals(AccessLevel.FREE, await(cb -> AccessControlManager.getAccessLevel("lapsed", cb::accept)));
        // A user with no document at all gets FREE.
        assertEquals(AccessLevel.FREE, await(cb -> AccessControlManager.getAccessLevel("nobody", cb::accept)));

        // The purchase screen records a bought curriculum resource as "api_7"; the purchase screen
        // asks with that id, the viewer with the bare one.
        new SessionManager(app).savePurchasedResource("api_7");
        // The purchase is saved locally in its "api_" form, yet both "api_7" and "7" find it.
        assertTrue(await(cb -> AccessControlManager.hasDownloadAccess(app, "free", "api_7", cb::accept)));
        assertTrue(await(cb -> AccessControlManager.hasDownloadAccess(app, "free", "7", cb::accept)));
        // "9" is found through the user's purchasedDownloads list, "11" through its access
        // document, and "12" through neither.
        assertTrue(await(cb -> AccessControlManager.hasDownloadAccess(app, "free", "9", cb::accept)));
        assertTrue(await(cb -> AccessControlManager.hasDownloadAccess(app, "free", "11", cb::accept)));
        assertFalse(await(cb -> AccessControlManager.hasDownloadAccess(app, "free", "12", cb::accept)));

        // The grant writes to two places: the access document with the price paid, and the user's
        // purchasedDownloads list. The wait therefore covers both.
        AccessControlManager.grantDownloadAccess("free", "12", 800);
        AppHost.waitFor(() -> StandInStore.read("userResourceAccess/free_12") != null
                && ((List<?>) StandInStore.read("users/free").get("purchasedDownloads")).contains("12"));
        assertEquals(800.0, ((Number) StandInStore.read("userResourceAccess/free_12").get("pricePaid")).doubleValue(), 0);
        // A null context still gets access from the Firestore records that the grant wrote.
        assertTrue(await(cb -> AccessControlManager.hasDownloadAccess(null, "free", "12", cb::accept)));

        Resource premium = new Resource();
        premium.setResourceId("13");
        premium.setDownloadPrice(500);
        Object[] viewed = new Object[1];
        // The callback also receives a second value, which is ignored here. Only the mode is kept.
        AccessControlManager.canViewResource(app, "free", premium, (mode, left) -> viewed[0] = mode);
        AppHost.waitFor(() -> viewed[0] != null);
        // A free user who has not bought this priced resource gets a preview only.
        assertEquals(AccessControlManager.ViewMode.PREVIEW_ONLY, viewed[0]);
        // Reset so that the next wait cannot pass on the previous answer.
        viewed[0] = null;
        AccessControlManager.canViewResource(app, "sub", premium, (mode, left) -> viewed[0] = mode);
        AppHost.waitFor(() -> viewed[0] != null);
        // An active subscription opens the resource in full.
        assertEquals(AccessControlManager.ViewMode.FULL_ACCESS, viewed[0]);
    }

    @Test
    public void weeklyViewsAndDailyDownloadsAreCountedInTheUserDocument() {
        StandInStore.write("users/free", map("isSubscribed", false), false);
        StandInStore.write("users/sub", map("isSubscribed", true), false);
        // Runs the weekly reset for both users, but only the non-subscriber gets a
        // weeklyViewsRemaining field.
        AccessControlManager.checkAndResetWeeklyViews("free");
        AccessControlManager.checkAndResetWeeklyViews("sub");
        AppHost.waitFor(() -> StandInStore.read("users/free").get("weeklyViewsRemaining") != null);
        // The reset gives a free user 3 views.
        assertEquals(3, (int) await(cb -> AccessControlManager.getRemainingFreeViews("free", cb::accept)));
        assertNull(StandInStore.read("users/sub").get("weeklyViewsRemaining"));
        // Three views less one leaves 2.
        AccessControlManager.decrementViewCount("free");
        AppHost.waitFor(() -> ((Number) StandInStore.read("users/free").get("weeklyViewsRemaining")).intValue() == 2);

        // With no dailyDownloadCount yet, 5 downloads remain.
        assertEquals(5, (int) await(cb -> AccessControlManager.getRemainingDailyDownloads("free", cb::accept)));
        AccessControlManager.incrementDailyDownloadCount("free");
        // The count is stored as a Long, so it is compared with Long.valueOf rather than an int.
        // Each increment is awaited before the next, so they apply one after the other.
        AppHost.waitFor(() -> Long.valueOf(1).equals(StandInStore.read("users/free").get("dailyDownloadCount")));
        AccessControlManager.incrementDailyDownloadCount("free");
        AppHost.waitFor(() -> Long.valueOf(2).equals(StandInStore.read("users/free").get("dailyDownloadCount")));
        // 5 minus the 2 counted leaves 3.
        assertEquals(3, (int) await(cb -> AccessControlManager.getRemainingDailyDownloads("free", cb::accept)));
    }

    @Test
    public void cacheRepositoryReadsWritesCountsBatchesAndTransactions() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirestoreCacheRepository repo = new FirestoreCacheRepository();
        StandInStore.write("resources/r1", map("title", "Cells", "downloadCount", 4), false);
        StandInStore.write("users/u1", map("freeTrialsRemaining", 3), false);
        StandInStore.write("forumPosts/p1", map("title", "Help with genetics"), false);

        // On error the callback receives null, which await still catches, and getString would then
        // fail on it.
        assertEquals("Cells", this.<com.google.firebase.firestore.DocumentSnapshot>await(cb ->
                repo.getDocumentCacheFirst(db.collection("resources").document("r1"), cb::accept, e -> cb.accept(null))).getString("title"));
        // A missing document arrives as a snapshot that does not exist, not as an error.
        assertFalse(this.<com.google.firebase.firestore.DocumentSnapshot>await(cb ->
                repo.getDocumentCacheFirst(db.collection("resources").document("none"), cb::accept, e -> cb.accept(null))).exists());
        assertEquals("Cells", this.<com.google.firebase.firestore.QuerySnapshot>await(cb ->
                repo.getQueryCacheFirst(db.collection("resources"), cb::accept, e -> cb.accept(null))).iterator().next().getString("title"));

        // A count of 4 becomes 5, read back as a Long.
        assertTrue(done(repo.incrementResourceDownloadCount("r1")).isSuccessful());
        assertEquals(5L, StandInStore.read("resources/r1").get("downloadCount"));
        // With merge on, only subject is written and title stays.
        assertTrue(done(repo.setDocument(db.collection("resources").document("r1"), map("subject", "Biology"), true)).isSuccessful());
        assertEquals("Cells", StandInStore.read("resources/r1").get("title"));
        // Without merge, the document is replaced by the given map, so title is gone.
        assertTrue(done(repo.setDocument(db.collection("resources").document("r1"), map("subject", "Biology"), false)).isSuccessful());
        assertNull(StandInStore.read("resources/r1").get("title"));
        // The result of addDocument gives the generated id, which is used to find the new
        // document.
        String added = done(repo.addDocument("resources", map("title", "Added"))).getResult().getId();
        assertEquals("Added", StandInStore.read("resources/" + added).get("title"));
        assertTrue(done(repo.deleteDocument(db.collection("resources").document(added))).isSuccessful());
        assertNull(StandInStore.read("resources/" + added));

        // With 3 trials, taking 2 succeeds and leaves 1. Taking 4 from 1 reports false and changes
        // nothing, as the stored 1 shows.
        assertEquals(true, done(repo.transactionDecrementFreeTrials("u1", 2)).getResult());
        assertEquals(false, done(repo.transactionDecrementFreeTrials("u1", 4)).getResult());
        assertEquals(1L, StandInStore.read("users/u1").get("freeTrialsRemaining"));
        // A missing user document fails the task with NOT_FOUND rather than returning false.
        Task<Boolean> missing = done(repo.transactionDecrementFreeTrials("ghost", 1));
        assertEquals(FirebaseFirestoreException.Code.NOT_FOUND, ((FirebaseFirestoreException) missing.getException()).getCode());

        // One batch marks the post approved, records who approved it, and adds the note under the
        // post's approvals.
        assertTrue(done(repo.approvePostWithBatch("p1", "admin", map("note", "ok"))).isSuccessful());
        Map<String, Object> post = StandInStore.read("forumPosts/p1");
        assertEquals(true, post.get("approved"));
        assertEquals("admin", post.get("approvedBy"));
        assertEquals(1, StandInStore.findIds("forumPosts/p1/approvals", "note", "ok").size());
        // A post that does not exist fails the whole batch: no approval record is left behind.
        assertFalse(done(repo.approvePostWithBatch("gone", "admin", map("note", "ok"))).isSuccessful());
        assertTrue(StandInStore.findIds("forumPosts/gone/approvals", "note", "ok").isEmpty());
    }

    @Test
    public void resourceAdapterShowsFirestoreResourcesWithPriceRatingAndAccess() {
        String uid = AppHost.signIn("t-adapter", Teacher.registered()).getUid();
        // The premium tier is saved in the session before any row binds.
        new SessionManager(app).setSubscriptionTier("premium");
        StandInStore.write("resources/free1", map("resourceId", "free1", "title", "Cell Notes", "subject", "Biology", "className", "Form 3",
                "free", true, "resourceType", "DOCUMENT", "resourceUrl", "https://x.example/a.pdf"), false);
        StandInStore.write("resources/paid1", map("resourceId", "paid1", "title", "Genetics Pack", "subject", "Biology", "className", "Form 4",
                "downloadPrice", 1000, "subscriberDownloadPrice", 800, "currency", "MWK", "averageRating", 4.5, "ratingCount", 6,
                "resourceType", "DOCUMENT", "resourceUrl", "https://x.example/b.pdf"), false);
        // Three resources are seeded: one free, one paid with ratings, and one video.
        StandInStore.write("resources/vid1", map("resourceId", "vid1", "title", "Microscope Video", "subject", "Biology", "className", "Form 3",
                "downloadPrice", 300, "currency", "MWK", "resourceType", "VIDEO", "resourceUrl", "https://x.example/c.mp4"), false);
        List<Resource> list = new ArrayList<>();
        // Loaded from the resources collection, with each document mapped to a Resource.
        this.<com.google.firebase.firestore.QuerySnapshot>await(cb -> FirebaseFirestore.getInstance().collection("resources").get()
                .addOnSuccessListener(cb::accept)).forEach(d -> list.add(d.toObject(Resource.class)));
        // Sorted by title, so rows 0, 1 and 2 are Cell Notes, Genetics Pack and Microscope Video.
        list.sort((a, b) -> a.getTitle().compareTo(b.getTitle()));

        MyDocumentsActivity host = AppHost.launch(MyDocumentsActivity.class, null);
        List<Resource> clicked = new ArrayList<>();
        // clicked collects the resources handed to the download callback, and the set marks "vid1"
        // as already bought.
        ResourceAdapter adapter = new ResourceAdapter(list, clicked::add, true, Collections.singleton("vid1"));
        FrameLayout parent = new FrameLayout(host);
        List<View> rows = new ArrayList<>();
        // Rows are created and bound one by one on a bare FrameLayout parent, without laying out a
        // RecyclerView, using view type 0 for each.
        for (int i = 0; i < list.size(); i++) {
            RecyclerView.ViewHolder h = adapter.createViewHolder(parent, 0);
            bind(adapter, h, i);
            rows.add(h.itemView);
        }
        // Cell Notes (free), Genetics Pack (paid, subscriber, trending), Microscope Video (bought).
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.layout_free_badge).getVisibility());
        // A free resource shows its badge and hides the price.
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.text_resource_price).getVisibility());
        assertEquals("MWK 1000.00", text(rows.get(1), R.id.text_original_price));
        // Under the premium tier the row shows half the 1,000 list price, 500.00, not the stored
        // subscriberDownloadPrice of 800. The list price stays visible as the original.
        assertEquals("MWK 500.00 (Subscriber)", text(rows.get(1), R.id.text_resource_price));
        // The seeded averageRating of 4.5 and ratingCount of 6.
        assertEquals("4.5 (6 Reviews)", text(rows.get(1), R.id.text_resource_rating));
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.layout_trending).getVisibility());
        // "vid1" is in the bought set.
        assertEquals("Downloaded", text(rows.get(2), R.id.text_access_status));

        // The download button passes the row's resource to the callback.
        rows.get(1).findViewById(R.id.button_download_resource).performClick();
        assertEquals("Genetics Pack", clicked.get(0).getTitle());
        // Tapping a document row opens the viewer, and tapping the video row opens the player with
        // the file address.
        rows.get(1).performClick();
        assertEquals(PreviewActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        rows.get(2).performClick();
        Intent video = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://x.example/c.mp4", video.getStringExtra("RESOURCE_URL"));
        // The session's user id matches the signed-in uid.
        assertEquals(uid, new SessionManager(app).getUserId());
    }

    /**
     * The raw Adapter type lets a plain ViewHolder be bound without naming the adapter's own
     * holder type, and the warnings this brings are suppressed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void bind(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int position) {
        adapter.bindViewHolder(holder, position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void transactionManagerFindsOnlyTheUsersSuccessfulPurchase() {
        // The session user is "buyer", whose transactions the manager looks up.
        new SessionManager(app).saveSession("s", "buyer");
        StandInStore.write("transactions/t1", map("userId", "buyer", "resourceId", "r2", "status", "SUCCESS"), false);
        StandInStore.write("transactions/t2", map("userId", "buyer", "resourceId", "r3", "status", "PENDING"), false);
        StandInStore.write("transactions/t3", map("userId", "other", "resourceId", "r4", "status", "SUCCESS"), false);
        TransactionManager tm = new TransactionManager(app);
        // Only r2 is both the session user's and SUCCESS. r3 is pending, and r4 belongs to another
        // user.
        assertTrue(await(cb -> tm.hasPurchased("r2", cb::accept)));
        assertFalse(await(cb -> tm.hasPurchased("r3", cb::accept)));
        assertFalse(await(cb -> tm.hasPurchased("r4", cb::accept)));
        new SessionManager(app).clearSession();
        // With no session user, even r2 is not found.
        assertFalse(await(cb -> tm.hasPurchased("r2", cb::accept)));
    }
}
