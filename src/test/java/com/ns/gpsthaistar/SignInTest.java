/*
 * Robolectric tests of signing in, a refused sign-in, logging out and exiting, each driven through
 * the helpers of AppHarness. The tests check the result in several places: the session kept by
 * UserSessionManager, the default shared preferences, the server's registration-id map, the latest
 * toast and the activity started next. Some changes reach the server map or the session only after
 * the call that causes them, so those checks poll with waitFor instead of asserting at once.
 */
package com.ns.gpsthaistar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ns.gpsthaistar.utility.UserSessionManager;

import java.security.Permission;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppHarness {

    @Test
    public void launcherWithNobodySignedInOpensTheLoginScreen() {
        TrackingActivity tracking = Robolectric.setupActivity(TrackingActivity.class);
        // With no session, TrackingActivity must already be finishing itself by the end of setup.
        assertTrue(tracking.isFinishing());
        next(tracking, LoginActivity.class);
    }

    @Test
    public void signInStoresTheSessionRegistersTheIdAndOpensTheLiveList() throws Exception {
        TrackingActivity tracking = signedIn();
        Map<String, String> user = new UserSessionManager(tracking).getUserDetails();
        assertEquals("demo", user.get(UserSessionManager.KEY_NAME));
        assertEquals("gps2", user.get(UserSessionManager.KEY_SERVER));
        String regId = user.get(UserSessionManager.KEY_REGID);
        assertNotNull(regId);
        // The id reaches the server only after the app's registration call lands, so this polls
        // first; the map's value must be the login that registered the id.
        waitFor(() -> server.regIds.containsKey(regId));
        assertEquals("demo", server.regIds.get(regId));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(tracking);
        // Each lookup defaults to the opposite of the expected value (false for on, true for off),
        // so a switch that was never stored fails the test too.
        String[] on = {"SPEED", "ENGINE", "FIXZONE", "INPUT2", "POWER"};
        String[] off = {"STATION_IN", "STATION_OUT", "INPUT1"};
        for (String key : on) {
            assertTrue(key, prefs.getBoolean("PREF_NOTIFICATION_" + key, false));
        }
        for (String key : off) {
            assertFalse(key, prefs.getBoolean("PREF_NOTIFICATION_" + key, true));
        }
        assertEquals(8, rows(tracking, R.id.lv_tracking));
    }

    @Test
    public void refusedSignInShowsTheReasonAndStoresNothing() throws Exception {
        LoginActivity login = login("demo", "wrong");
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(new UserSessionManager(login).isUserLoggedIn());
        // A refused sign-in must write nothing at all to the default preferences, not even alert
        // switches.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getAll().isEmpty());
    }

    @Test
    public void logoutDeletesTheIdOnTheServerClearsTheSessionAndShowsLogin() throws Exception {
        TrackingActivity tracking = signedIn();
        UserSessionManager session = new UserSessionManager(tracking);
        String regId = session.getUserDetails().get(UserSessionManager.KEY_REGID);
        waitFor(() -> server.regIds.containsKey(regId));

        shadowOf(tracking).clickMenuItem(R.id.action_logout);
        // Logout completes later, so this waits for the session to clear; the checks after it rely
        // on the server delete having been done by then.
        waitFor(() -> !session.isUserLoggedIn());
        assertFalse(server.regIds.containsKey(regId));
        assertNull(session.getUserDetails().get(UserSessionManager.KEY_NAME));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(tracking).getAll().isEmpty());
        next(tracking, LoginActivity.class);
    }

    @Test
    public void exitEndsTheProcess() throws Exception {
        TrackingActivity tracking = signedIn();
        shadowOf(tracking).clickMenuItem(R.id.action_exit);
        // Exit starts TrackingActivity again with an intent, and the rest of the test replays that
        // intent to see that it ends the process.
        Intent exit = shadowOf(tracking).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), exit.getComponent().getClassName());

        SecurityManager before = System.getSecurityManager();
        // Allows every permission but turns System.exit into a SecurityException that carries the
        // status, so the JVM that runs the tests survives the call.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Robolectric.buildActivity(TrackingActivity.class, exit).create();
            fail("the process did not end");
        } catch (RuntimeException e) {
            Throwable cause = e;
            // The exception raised inside onCreate may reach the test wrapped, so this walks the
            // cause chain down to the SecurityException.
            while (!(cause instanceof SecurityException)) {
                cause = cause.getCause();
            }
            assertEquals("exit 0", cause.getMessage());
        } finally {
            // Restores the earlier manager even when an assertion fails, so later tests run
            // without the exit trap.
            System.setSecurityManager(before);
        }
    }
}
