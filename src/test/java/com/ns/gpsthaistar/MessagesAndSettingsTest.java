/*
 * Tests the message list and the settings screen against the server. Messages open from the
 * tracking menu, load once behind a progress dialog, and empty at once on refresh, staying empty
 * with no connection. The legacy account's messages are never requested, and a message's place
 * opens the map. A push handled by MyGcmListenerService reloads the open list. Turning the engine
 * alert off in settings must leave both engine alert keys at "0" on the server.
 */
package com.ns.gpsthaistar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesAndSettingsTest extends AppHarness {

    static MessageActivity messages() throws Exception {
        TrackingActivity tracking = signedIn();
        shadowOf(tracking).clickMenuItem(R.id.action_message);
        MessageActivity messages = next(tracking, MessageActivity.class);
        // Ready when rows exist and the progress dialog has closed.
        waitFor(() -> rows(messages, R.id.lv_message) > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return messages;
    }

    @Test
    public void listShowsTheUsersMessagesLoadedOnce() throws Exception {
        MessageActivity messages = messages();
        // Exactly one dialog shown during the flow means the messages were loaded once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(2, rows(messages, R.id.lv_message));
        assertEquals("Speed over", row(messages, R.id.lv_message, 0).get("msg_type"));
        assertEquals("AB-1001 at 95 km/h", row(messages, R.id.lv_message, 0).get("msg"));
        assertEquals("TR-2002 engine on", row(messages, R.id.lv_message, 1).get("msg"));
        // The send_date text is 19 characters long.
        assertEquals(19, row(messages, R.id.lv_message, 1).get("send_date").length());
    }

    @Test
    public void aServer1UsersMessagesAreNeverLoaded() throws Exception {
        // The legacy account signs in without waiting for the tracking list.
        TrackingActivity tracking = next(login("legacy", "legacy1234"), TrackingActivity.class);
        shadowOf(tracking).clickMenuItem(R.id.action_message);
        MessageActivity messages = next(tracking, MessageActivity.class);
        shadowOf(messages).clickMenuItem(R.id.action_message_refresh);
        // No progress dialog, neither on opening nor on refresh, shows that no load started.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void refreshEmptiesTheListAtOnceAndWithoutAConnectionLeavesItEmpty() throws Exception {
        MessageActivity messages = messages();
        ListView lv = (ListView) messages.findViewById(R.id.lv_message);
        // Port 1 on localhost gets no answer from the server, so JSONParser returns null; finally
        // restores the address so later tests still reach the server.
        System.setProperty("server.url", "http://127.0.0.1:1");
        try {
            shadowOf(messages).clickMenuItem(R.id.action_message_refresh);
            // The list empties before the failed request ends.
            assertEquals(0, lv.getCount());
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, rows(messages, R.id.lv_message));
        } finally {
            System.setProperty("server.url", server.url());
        }
    }

    @Test
    public void messageWithAPlaceOpensTheMapThereAndOneWithoutOpensNothing() throws Exception {
        MessageActivity messages = messages();
        // Row 1, the engine message, has no place and opens nothing; row 0 opens the map with the
        // camera on its point.
        tap(messages, R.id.lv_message, 1);
        assertOpensNothing(messages);
        tap(messages, R.id.lv_message, 0);
        GoogleMap map = map(next(messages, MapActivity.class));
        waitFor(() -> map.markers.size() == 8);
        assertEquals(13.7563, map.target.latitude, 1e-9);
        assertEquals(100.5018, map.target.longitude, 1e-9);
    }

    @Test
    public void pushedMessageReloadsTheOpenList() throws Exception {
        MessageActivity messages = messages();
        ListView lv = (ListView) messages.findViewById(R.id.lv_message);
        ListAdapter shown = lv.getAdapter();
        // The intent carries the extras that MyGcmListenerService reads for a pushed message;
        // startCommand runs its handling.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class)
                .putExtra("from", "sender").putExtra("message", "AB-1001 at 95 km/h");
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        waitFor(() -> lv.getAdapter() != shown && !ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(shown, lv.getAdapter());
        // The reload brings a new adapter that still holds the same two messages.
        assertEquals(2, rows(messages, R.id.lv_message));
    }

    @Test
    public void turningAnAlertOffPostsItsKeysWithZeroToTheServer() throws Exception {
        TrackingActivity tracking = signedIn();
        shadowOf(tracking).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = next(tracking, SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreference engine = (SwitchPreference) fragment.findPreference("PREF_NOTIFICATION_ENGINE");
        // The switch starts on, set from the alerts the server sent at login.
        assertTrue(engine.isChecked());
        ListView lv = (ListView) settings.findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // The list row whose item is this switch is found by identity and tapped, which
            // toggles the preference as a user would.
            if (lv.getAdapter().getItem(i) == engine) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
            }
        }
        // Waits until the server's stored alerts for demo show the change; turning off the engine
        // switch sets both the on and off alert keys to "0".
        waitFor(() -> "0".equals(server.user("demo").optJSONObject("alerts").optString("engine_off_alert")));
        assertEquals("0", server.user("demo").getJSONObject("alerts").getString("engine_on_alert"));
        assertEquals("0", server.user("demo").getJSONObject("alerts").getString("engine_off_alert"));
    }
}
