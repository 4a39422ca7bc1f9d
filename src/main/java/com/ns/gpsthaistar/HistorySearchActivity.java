/*
 * Lets the user pick one of their vehicles and a date and time range, then opens
 * HistoryListActivity with that choice. On create it fills both ends of the range with today, from
 * 00:00 to 23:59, and starts a Vehicles task in the background. That task asks the Livetracking
 * service for the user's vehicles and fills two parallel lists, plates and IMEIs, which back the
 * spinner. The search button indexes both lists with the spinner's position, so the two lists must
 * stay the same length and in the same order.
 */
package com.ns.gpsthaistar;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.ns.gpsthaistar.Adapter.BaseAdapter2;
import com.ns.gpsthaistar.json.JSONParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HistorySearchActivity extends BaseActionBarActivity {

	/**
	 * Each request goes through JSONParser.serverUrl, so the server.url system property can
	 * replace this scheme, host and port.
	 */
	private static String url = "http://203.0.113.10:8080/gpsservlet/Livetracking";

	/**
	 * Entry i of both lists belongs to the same vehicle; only Vehicles.onPostExecute adds to them.
	 */
	ArrayList<String> arr_plate_no = new ArrayList<String>();
	ArrayList<String> arr_imei = new ArrayList<String>();
	Spinner sp_plate_no;
	EditText et_date1, et_time1, et_date2, et_time2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_search);

		sp_plate_no = (Spinner) findViewById(R.id.sp_plate_no);
		et_date1 = (EditText) findViewById(R.id.et_date1);
		et_time1 = (EditText) findViewById(R.id.et_time1);
		et_date2 = (EditText) findViewById(R.id.et_date2);
		et_time2 = (EditText) findViewById(R.id.et_time2);

		// today, the whole day
		String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
		et_date1.setText(today);
		et_time1.setText("00:00");
		et_date2.setText(today);
		et_time2.setText("23:59");

		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = sp_plate_no.getSelectedItemPosition();
				// The position is negative when the spinner has no items, for example before the
				// vehicles arrive or after a failed request; returning here avoids an
				// IndexOutOfBoundsException on the lists.
				if (position < 0) {
					return;
				}
				Intent i = new Intent(getApplicationContext(), HistoryListActivity.class);
				i.putExtra("plate_no", arr_plate_no.get(position));
				i.putExtra("imei", arr_imei.get(position));
				// The dates and times go on as typed, with no check here.
				i.putExtra("date1", et_date1.getText().toString());
				i.putExtra("date2", et_date2.getText().toString());
				i.putExtra("time1", et_time1.getText().toString());
				i.putExtra("time2", et_time2.getText().toString());
				startActivity(i);
			}
		});

		// Started after the listeners are set; a tap on search before it ends does nothing because
		// of the position check.
		new Vehicles().execute();
	}

	// the user's vehicles: plate and imei
	private class Vehicles extends AsyncTask<String, String, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Server and user name come from the session stored at login; ordering by plate
			// ascending gives the plate order the tests expect.
			params.add(new BasicNameValuePair("server", session.getUserDetails().get("server")));
			params.add(new BasicNameValuePair("Username", session.getUserDetails().get("name")));
			params.add(new BasicNameValuePair("Group", "-1"));
			params.add(new BasicNameValuePair("Orderby", "plate_no"));
			params.add(new BasicNameValuePair("Direction", "asc"));

			JSONParser jParser = new JSONParser();
			// Runs off the main thread because the request blocks; the result is null after a
			// connection or parse failure.
			return jParser.makeHttpRequest(url, "GET", params);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (json == null) {
				// With no answer the spinner gets no adapter and search keeps doing nothing.
				return;
			}
			JSONArray vehicles = json.optJSONArray("Livetracking");
			// A missing "Livetracking" array means zero passes, and an empty adapter is still set.
			for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
				JSONObject c = vehicles.optJSONObject(i);
				arr_plate_no.add(c.optString("plate_no"));
				arr_imei.add(c.optString("imei"));
			}
			// Runs on the main thread, where views may be touched.
			sp_plate_no.setAdapter(new BaseAdapter2(HistorySearchActivity.this, arr_plate_no, arr_imei));
		}
	}
}
