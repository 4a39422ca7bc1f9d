/*
 * Tests the history flow from start to end. The test signs in, opens the search from the tracking
 * menu, and checks the eight vehicles and today's default range. It then searches the first plate
 * over a chosen range of days and checks the list of positions and the map that a row opens.
 */
package com.ns.gpsthaistar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppHarness {

    /** searches AB-1001 (the first plate) from date1 to date2, the whole days */
    static HistoryListActivity search(String date1, String date2, int positions) throws Exception {
        // Every search starts from a fresh sign-in, so it does not depend on any other test's
        // screens.
        TrackingActivity tracking = signedIn();
        shadowOf(tracking).clickMenuItem(R.id.action_history);
        HistorySearchActivity search = next(tracking, HistorySearchActivity.class);
        Spinner vehicles = (Spinner) search.findViewById(R.id.sp_plate_no);
        waitFor(() -> vehicles.getAdapter() != null);
        // The spinner keeps its default position 0, the first plate AB-1001 in plate order; the
        // IMEI check below shows the parallel list gave the matching entry.
        assertEquals(8, vehicles.getAdapter().getCount());
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        assertEquals(today, field(search, R.id.et_date1).getText().toString());
        assertEquals(today, field(search, R.id.et_date2).getText().toString());
        assertEquals("00:00", field(search, R.id.et_time1).getText().toString());
        assertEquals("23:59", field(search, R.id.et_time2).getText().toString());

        field(search, R.id.et_date1).setText(date1);
        field(search, R.id.et_date2).setText(date2);
        search.findViewById(R.id.btn_search).performClick();
        HistoryListActivity list = next(search, HistoryListActivity.class);
        assertEquals("356000000001001", list.getIntent().getStringExtra("imei"));
        // The list screen has loaded once its progress dialog no longer shows.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(positions, rows(list, R.id.lv_history_tracking));
        return list;
    }

    static EditText field(HistorySearchActivity search, int id) {
        return (EditText) search.findViewById(id);
    }

    /** the positions lie up to 25 minutes before the server's start: yesterday to today holds them all */
    static String day(int daysFromToday) {
        // 86400000L makes the product long: for -30 it is -2,592,000,000 ms, beyond the int range
        // of about ±2,147,483,647.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(System.currentTimeMillis() + daysFromToday * 86400000L));
    }

    @Test
    public void searchListsTheVehiclesPositionsInTimeOrderWithTheirIcons() throws Exception {
        // Yesterday to today holds all five positions of the first plate.
        HistoryListActivity list = search(day(-1), day(0), 5);
        assertEquals("AB-1001", LiveTrackingTest.text(list.getWindow().getDecorView(), R.id.tv_plate_no));
        int[] icons = {R.drawable.red_park, R.drawable.yellow_wn, R.drawable.green_w, R.drawable.green_wn, R.drawable.green_e};
        String previous = "";
        for (int i = 0; i < icons.length; i++) {
            assertEquals(String.valueOf(icons[i]), row(list, R.id.lv_history_tracking, i).get("ICON"));
            String time = row(list, R.id.lv_history_tracking, i).get("data_date");
            // Starting from "", the first value always passes; each later data_date text must
            // compare greater than the one before it.
            assertTrue(time, time.compareTo(previous) > 0);
            previous = time;
        }
        // The license is carried on each history row.
        assertEquals("L-1001", row(list, R.id.lv_history_tracking, 0).get("license"));
    }

    @Test
    public void rangeWithNoPositionsListsNothing() throws Exception {
        // Thirty to twenty-nine days back lies before every position, so the list is empty.
        search(day(-30), day(-29), 0);
    }

    @Test
    public void rowOpensTheMapWithEveryPositionThePolylineAndTheCameraOnIt() throws Exception {
        HistoryListActivity list = search(day(-1), day(0), 5);
        tap(list, R.id.lv_history_tracking, 2);
        GoogleMap map = map(next(list, HistoryMapActivity.class));
        // Tapping row 2 shows all five positions as markers, joined by one polyline of five points
        // in rgb(0, 0, 250).
        assertEquals(5, map.markers.size());
        assertEquals(1, map.polylines.size());
        assertEquals(5, map.polylines.get(0).points.size());
        assertEquals(Color.rgb(0, 0, 250), map.polylines.get(0).color);
        // The camera's target is this point, the same as the phone's position in LiveTrackingTest.
        assertEquals(13.7563, map.target.latitude, 1e-9);
        assertEquals(100.5018, map.target.longitude, 1e-9);
        // Marker 2 carries the icon of row 2 in the list.
        assertEquals(R.drawable.green_w, map.markers.get(2).icon.resourceId);

        Marker marker = map.markers.get(2);
        // While the test holds the server's lock no answer comes, so the window shows ": ..." and
        // not an address; returning false lets the map go on to show the window.
        synchronized (server) {
            assertFalse(map.onMarkerClickListener.onMarkerClick(marker));
            assertEquals(": ...", LiveTrackingTest.text(marker.infoWindow, R.id.tv_address));
        }
        assertEquals(": AB-1001", LiveTrackingTest.text(marker.infoWindow, R.id.tv_plate_no));
        assertEquals(": 45", LiveTrackingTest.text(marker.infoWindow, R.id.tv_speed));
        assertEquals(": L-1001", LiveTrackingTest.text(marker.infoWindow, R.id.tv_license));
        // More than five characters tells a real address from the five-character ": ...".
        waitFor(() -> LiveTrackingTest.text(marker.infoWindow, R.id.tv_address).length() > 5);
        assertEquals(": Democracy Monument, Phra Nakhon, Bangkok", LiveTrackingTest.text(marker.infoWindow, R.id.tv_address));
    }
}
