/*
 * Base class for the Robolectric tests. Before each test class it starts a StandInServer on a free
 * local port and points server.url at it, so every JSONParser request reaches that server. The
 * helpers act as a user would: they sign in, follow the activity each screen started, read and tap
 * list rows, and reach the GoogleMap. waitFor alternates idling the main looper with real sleeps,
 * because AsyncTask background work runs on real threads while onPostExecute needs the main looper
 * to run.
 */
package com.ns.gpsthaistar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import standin.StandInServer;

/** The stand-in server on localhost, and the user's steps through the app's own screens. */
public abstract class AppHarness {
    /** holding its lock keeps its answers back */
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which url() then reports.
        server = new StandInServer(0);
        System.setProperty("server.url", server.url());
    }

    /** server.url stays set, so that no late call reaches the code's own addresses */
    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** lets background work (AsyncTasks, the server) answer until done, for 10 s at most */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, which is 10 s, ending early once done is true; waitFor(()
        // -> false) always takes the whole 10 s.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs results posted during the final sleep, even when the time ran out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the activity that the given one started last, opened as the system would */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Intents with no component, such as the system's permission request, are skipped.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The activity is built with the started intent, so its extras reach onCreate; setup takes
        // it through create, start and resume.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** the activity started no screen of the app (the system's permission request shows none here) */
    static void assertOpensNothing(Activity from) {
        Intent started;
        while ((started = shadowOf(from).getNextStartedActivity()) != null) {
            // Every intent still queued must be one with no component.
            assertNull(started.getComponent());
        }
    }

    static LoginActivity login(String username, String password) throws InterruptedException {
        final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Done when the login screen finishes after success or when a toast shows after failure.
        waitFor(() -> login.isFinishing() || org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        return login;
    }

    /** signs in as demo and opens the live list that the login screen starts */
    static TrackingActivity signedIn() throws InterruptedException {
        // These credentials must be among the users that the server knows.
        TrackingActivity tracking = next(login("demo", "demo1234"), TrackingActivity.class);
        waitFor(() -> rows(tracking, R.id.lv_tracking) > 0);
        return tracking;
    }

    static int rows(Activity activity, int list) {
        ListView lv = (ListView) activity.findViewById(list);
        // 0 until the screen has set an adapter.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> row(Activity activity, int list, int position) {
        return (Map<String, String>) ((ListView) activity.findViewById(list)).getAdapter().getItem(position);
    }

    static void tap(Activity activity, int list, int position) {
        ListView lv = (ListView) activity.findViewById(list);
        // Builds the row's view and passes the position as the id, so the list's
        // OnItemClickListener runs as it does for a real tap.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    static GoogleMap map(Activity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }
}
