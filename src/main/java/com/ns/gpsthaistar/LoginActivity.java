/*
 * Sign-in screen. The button starts a Login task that first registers with Google Cloud Messaging
 * for a push registration id and then posts the username and password to the Login service. On
 * result "1" it stores the server, the registration id, the username and the alerts in the
 * session, opens TrackingActivity and finishes. Otherwise it shows the server's error in a toast,
 * or "No connection" when there was no answer.
 */
package com.ns.gpsthaistar;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ns.gpsthaistar.json.JSONParser;
import com.ns.gpsthaistar.utility.UserSessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Rewritten by JSONParser.serverUrl before each request.
	 */
	private static final String url = "http://203.0.113.14:8080/gpsservlet/Login";
	// Project number of the push sender
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	UserSessionManager session;
	EditText et_username, et_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		session = new UserSessionManager(this);
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);

		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Login().execute(et_username.getText().toString(), et_password.getText().toString());
			}
		});
	}

	private class Login extends AsyncTask<String, Void, JSONObject> {

		/**
		 * regId stays an empty string when registration fails, so login still goes ahead and the
		 * session stores that value.
		 */
		String username, regId = "";

		@Override
		protected JSONObject doInBackground(String... args) {
			username = args[0];
			try {
				// register blocks on the network, which is why it runs in doInBackground; an
				// IOException is only logged.
				regId = GoogleCloudMessaging.getInstance(LoginActivity.this).register(SENDER_ID);
			} catch (IOException e) {
				Log.d("LoginActivity", "GCM register: " + e.getMessage());
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", args[1]));

			JSONParser jParser = new JSONParser();
			return jParser.makeHttpRequest(url, "POST", params);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// optString returns "" for a missing result, so an answer without one counts as a
			// failure.
			if (json != null && json.optString("result").equals("1")) {
				session.createUserLoginSession(json.optString("server"), regId, username, json.optJSONObject("alerts"));
				startActivity(new Intent(getApplicationContext(), TrackingActivity.class));
				// Finishing removes the login screen, so Back from tracking does not return to it.
				finish();
			} else {
				// A failed answer that has no "error" field shows an empty toast.
				Toast.makeText(LoginActivity.this, json == null ? "No connection" : json.optString("error"), Toast.LENGTH_LONG).show();
			}
		}
	}
}
