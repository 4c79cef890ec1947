package com.rallenia.mphunzitsiwanga;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.rallenia.mphunzitsiwanga.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Hosts the app under Robolectric as a device would: stand-ins up, activities started as Android starts them. */
public final class AppHost {

    private AppHost() {}

    /** Brings the stand-in server up and empties the stand-ins' state, as a fresh install would see them. */
    public static void freshInstall() {
        StandInServer.start();
        StandInServer.reset();
        StandInStore.reset();
        FirebaseAuth.resetForTest();
    }

    public static void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * A teacher as the app's sign-in leaves one: Firebase initialised (MainActivity, the app's only entry, does it
     * before any other screen runs), the Firebase user from a custom token as the OTP screen signs in, the session
     * it saves, and users/{uid} as registration writes it (not written when there are no fields).
     */
    public static FirebaseUser signIn(String uid, Map<String, Object> userFields) {
        Context app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        FirebaseAuth.getInstance().signInWithCustomToken(FirebaseAuth.issueCustomToken(uid));
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        new SessionManager(app).saveSession("session-" + uid, uid);
        if (!userFields.isEmpty()) StandInStore.write("users/" + uid, userFields, false);
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /** signIn with the fields of users/{uid} as name, value pairs. */
    public static FirebaseUser signIn(String uid, Object... userFields) {
        return signIn(uid, fields(userFields));
    }

    /**
     * signIn, then as the home screens go on with the teacher: the tier kept in the session as ProfileFragment
     * keeps it from users/{uid} (subscriptionTier when isSubscribed, else "none"), and the ID token handed to
     * the curriculum client as the dashboard does.
     */
    public static FirebaseUser signInPastHome(String uid, Map<String, Object> userFields) {
        FirebaseUser user = signIn(uid, userFields);
        boolean subscribed = Boolean.TRUE.equals(userFields.get("isSubscribed"));
        new SessionManager(RuntimeEnvironment.getApplication())
                .setSubscriptionTier(subscribed ? (String) userFields.get("subscriptionTier") : "none");
        Task<GetTokenResult> token = user.getIdToken(false);
        waitFor(token::isComplete);
        CurriculumClient.setFirebaseToken(token.getResult().getToken());
        return user;
    }

    /** Name, value pairs as a document's fields. */
    public static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> fields = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) fields.put((String) pairs[i], pairs[i + 1]);
        return fields;
    }

    /** Runs the main looper (with short real sleeps, for server and disk threads) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        if (!idleUntil(condition, 15000)) throw new AssertionError("timed out");
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper, with short real sleeps, until the condition holds or the time is up; says which. */
    private static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return true;
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        c.setup();
        return c.get();
    }

    /** The activity that the app starts next, started as Android would. */
    public static Activity next() {
        Intent intent = startedWithin(15000);
        if (intent == null) throw new AssertionError("no activity was started");
        return start(intent);
    }

    /** The next intent the app has started, idling the main looper up to the given time; null if none. */
    public static Intent startedWithin(long millis) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] intent = new Intent[1];
        idleUntil(() -> (intent[0] = app.getNextStartedActivity()) != null, millis);
        return intent[0];
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The visible text of an activity's views, one line each. */
    public static String visibleText(Activity activity) {
        return visibleText(activity.getWindow().getDecorView());
    }

    /** The visible text (or, where empty, the hint) of a view and its children, one line each. */
    public static String visibleText(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static final int PHONE_WIDTH = 720, PHONE_HEIGHT = 1280;

    /** Lays the activity's window out at phone size (so lists bind their rows) and returns it. */
    public static View layOutAtPhoneSize(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(PHONE_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(PHONE_HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, PHONE_WIDTH, PHONE_HEIGHT);
        return root;
    }

    /** Draws the activity's window to a PNG file (needs Robolectric's native graphics). */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = layOutAtPhoneSize(activity);
        Bitmap bmp = Bitmap.createBitmap(PHONE_WIDTH, PHONE_HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
    }
}
