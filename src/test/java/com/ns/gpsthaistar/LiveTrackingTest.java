/*
 * Tests the live tracking screens against the server's eight vehicles. Before each test the phone
 * gets fine-location permission and a last-known GPS fix at 13.7563, 100.5018, so GPSTracker finds
 * a position from which row distances are measured. The tests check the list's rows and state
 * icons, the refresh timing set by PREF_SYNC_FREQUENCY, rows that open no map, and the map with
 * its markers, info windows, refresh after pause and resume, map types and zoom.
 */
package com.ns.gpsthaistar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveTrackingTest extends AppHarness {
    /**
     * The plates in the order the list shows them; entry i is row i and, on the map, marker i.
     */
    static final String[] PLATES = {"AB-1001", "AB-1002", "AB-1003", "AB-1004", "AB-1005", "TR-2001", "TR-2002", "TR-2003"};

    @Before
    public void phoneAtDemocracyMonument() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.7563);
        here.setLongitude(100.5018);
        // The time is now so this fix counts as the newest; it must be set before signedIn builds
        // the screens that create GPSTracker.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void listShowsTheUsersVehiclesInPlateOrderWithTheirData() throws Exception {
        TrackingActivity tracking = signedIn();
        assertEquals(PLATES.length, rows(tracking, R.id.lv_tracking));
        for (int i = 0; i < PLATES.length; i++) {
            assertEquals(PLATES[i], row(tracking, R.id.lv_tracking, i).get("plate_no"));
        }
        Map<String, String> moving = row(tracking, R.id.lv_tracking, 0);
        // Row values hold drawable ids as text; "0" for power_status differs from row 1's battery
        // drawable.
        assertEquals(String.valueOf(R.drawable.circle_green), moving.get("input1"));
        assertEquals(String.valueOf(R.drawable.circle_red), moving.get("input2"));
        assertEquals("0", moving.get("power_status"));
        assertEquals(String.valueOf(R.drawable.battery), row(tracking, R.id.lv_tracking, 1).get("power_status"));

        ListView lv = (ListView) tracking.findViewById(R.id.lv_tracking);
        // A null convertView makes the adapter inflate a new row view to read.
        View view = lv.getAdapter().getView(0, null, lv);
        assertEquals("AB-1001", text(view, R.id.tv_plate_no));
        assertEquals("60", text(view, R.id.tv_speed));
        // The distance in kilometres from the phone's fix to AB-1001.
        assertEquals("1.982", text(view, R.id.tv_distance));
        assertEquals("L-1001", text(view, R.id.tv_license));
        assertEquals("Bang Phlat, Bangkok", text(view, R.id.tv_address));

        // The logout title carries the user name, set through the custom_Logout_Menu hook.
        assertEquals("Logout demo", tracking.menu.findItem(R.id.action_logout).getTitle().toString());
    }

    @Test
    public void stateIconFollowsStateSpeedHeadingGpsStatusSilenceAndIconPath() throws Exception {
        TrackingActivity tracking = signedIn();
        // One expected icon per plate, in PLATES order, each showing a different state case.
        int[] icons = {R.drawable.green_e, R.drawable.yellow_n, R.drawable.red_park, R.drawable.gpsv,
                R.drawable.loss, R.drawable.truck_run_s, R.drawable.truck_start, R.drawable.truck_stop};
        for (int i = 0; i < icons.length; i++) {
            // The plate is the failure message, so a failure names the vehicle.
            assertEquals(PLATES[i], String.valueOf(icons[i]), row(tracking, R.id.lv_tracking, i).get("icon_path"));
        }
    }

    @Test
    public void listRefreshesNeverAtMinusOneFromTheMenuAndAtTheSetFrequency() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Committed before signedIn, so the new screen reads "-1" when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_SYNC_FREQUENCY", "-1").commit();
        TrackingActivity never = signedIn();
        ListView lv = (ListView) never.findViewById(R.id.lv_tracking);
        ListAdapter shown = lv.getAdapter();
        // Five minutes of looper time would run any scheduled refresh; the 10 s wait then gives
        // such a request time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> false);
        // The same adapter instance means no reload took place.
        assertSame(shown, lv.getAdapter());
        shadowOf(never).clickMenuItem(R.id.action_tracking_refresh);
        // The refresh item empties the list at once, before the new answer arrives.
        assertEquals(0, lv.getCount());
        waitFor(() -> lv.getAdapter() != shown);
        assertNotSame(shown, lv.getAdapter());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_SYNC_FREQUENCY", "15").commit();
        TrackingActivity tracking = signedIn();
        ListView list = (ListView) tracking.findViewById(R.id.lv_tracking);
        ListAdapter first = list.getAdapter();
        // With "15", fifteen seconds of looper time must bring a new adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> list.getAdapter() != first);
        assertNotSame(first, list.getAdapter());
    }

    @Test
    public void rowWithoutLatLngOpensNoMap() throws Exception {
        TrackingActivity tracking = signedIn();
        // Row 7, TR-2003, has no coordinates, so the tap starts no app screen.
        tap(tracking, R.id.lv_tracking, 7);
        assertOpensNothing(tracking);
    }

    static MapActivity openMap(TrackingActivity tracking, int position) throws Exception {
        tap(tracking, R.id.lv_tracking, position);
        MapActivity activity = next(tracking, MapActivity.class);
        GoogleMap map = map(activity);
        // The map is ready once it has one marker for each of the eight vehicles.
        waitFor(() -> map.markers.size() == PLATES.length);
        return activity;
    }

    @Test
    public void rowOpensTheMapWithEveryVehicleTheCameraOnItAndItsWindowFilled() throws Exception {
        TrackingActivity tracking = signedIn();
        GoogleMap map = map(openMap(tracking, 0));
        assertEquals(PLATES.length, map.markers.size());
        // The camera is on the tapped vehicle AB-1001, at zoom 15.
        assertEquals(13.77, map.target.latitude, 1e-9);
        assertEquals(100.49, map.target.longitude, 1e-9);
        assertEquals(15, map.zoom, 0);
        for (int i = 0; i < PLATES.length; i++) {
            Marker marker = map.markers.get(i);
            assertEquals("Plate No.: " + PLATES[i], marker.title);
            // Each marker's icon matches its row's icon_path.
            assertEquals(PLATES[i], row(tracking, R.id.lv_tracking, i).get("icon_path"), String.valueOf(marker.icon.resourceId));
        }
        View window = map.markers.get(0).infoWindow;
        assertEquals(": AB-1001", text(window, R.id.tv_plate_no));
        assertEquals(": 13.77, 100.49", text(window, R.id.tv_latlng));
        assertEquals(": 60", text(window, R.id.tv_speed));
        assertEquals(": Somchai", text(window, R.id.tv_driver_name));
        assertEquals(": 081-000-1001", text(window, R.id.tv_driver_phone));
        assertEquals(": L-1001", text(window, R.id.tv_license));
        // The address arrives after the window is built, so the test waits for more than ": ...".
        waitFor(() -> text(window, R.id.tv_address).length() > 5);
        assertEquals(": Bang Phlat, Bangkok", text(window, R.id.tv_address));

        Marker other = map.markers.get(2);
        // Holding the lock keeps the server's answer back, so clicking marker 2 first shows ":
        // ...", then Chatuchak Market.
        synchronized (server) {
            map.onMarkerClickListener.onMarkerClick(other);
            assertEquals(": ...", text(other.infoWindow, R.id.tv_address));
        }
        assertEquals(": AB-1003", text(other.infoWindow, R.id.tv_plate_no));
        waitFor(() -> text(other.infoWindow, R.id.tv_address).length() > 5);
        assertEquals(": Chatuchak Market, Bangkok", text(other.infoWindow, R.id.tv_address));
    }

    @Test
    public void mapRefreshesAtTheSetFrequencyAlsoAfterTheUserLeavesAndReturns() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("PREF_SYNC_FREQUENCY", "15").commit();
        MapActivity activity = openMap(signedIn(), 0);
        GoogleMap map = map(activity);
        Marker first = map.markers.get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // A refresh rebuilds the markers, so marker 0 becomes a new object.
        waitFor(() -> map.markers.size() == PLATES.length && map.markers.get(0) != first);
        assertNotSame(first, map.markers.get(0));

        // After a pause and resume the timer must run again: another 15 s brings yet another set
        // of markers.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Marker second = map.markers.get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> map.markers.size() == PLATES.length && map.markers.get(0) != second);
        assertNotSame(second, map.markers.get(0));
    }

    @Test
    public void mapTypeAndZoomButtons() throws Exception {
        TrackingActivity tracking = signedIn();
        MapActivity activity = openMap(tracking, 0);
        GoogleMap map = map(activity);
        activity.findViewById(R.id.btn_maptype_satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType);
        activity.findViewById(R.id.btn_maptype_terrain).performClick();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.mapType);
        activity.findViewById(R.id.btn_maptype_normal).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType);
        activity.findViewById(R.id.img_zoomin).performClick();
        // The zoom buttons change zoom by one: 15 becomes 16, and two presses of zoom out give 14.
        assertEquals(16, map.zoom, 0);
        activity.findViewById(R.id.img_zoomout).performClick();
        activity.findViewById(R.id.img_zoomout).performClick();
        assertEquals(14, map.zoom, 0);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
