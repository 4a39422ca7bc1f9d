/*
 * Keeps a user's login session in a private preferences file and the per-alert notification
 * toggles in the app's default preferences, and asks a remote servlet to add or delete the
 * device's registration id. createUserLoginSession starts the add request in the background, then
 * stores the server, registration id, name and login flag, and copies the alert flags. logoutUser
 * sends the delete request through LogoutAsync, whose onPostExecute clears both preference stores
 * when the reply counts as success. The getters only read the private file, so they see whatever
 * was last committed.
 */
package com.ns.gpsthaistar.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ns.gpsthaistar.LoginActivity;
import com.ns.gpsthaistar.json.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSessionManager {
	// Shared Preferences reference
	SharedPreferences pref, pref_default;

	// Editor reference for Shared preferences
	Editor editor, editor_default;

	// Context
	Context _context;

	// Shared pref mode
	int PRIVATE_MODE = Context.MODE_PRIVATE;

	// Sharedpref file name
	static final String PREFER_NAME = "gpsthaistar.pref";

	// All Shared Preferences Keys
	static final String IS_USER_LOGIN = "IsUserLoggedIn";

	/**
	 * Keys in the default preferences, written from the alerts object at login and wiped on
	 * logout; each holds true only when the server sent the string "1".
	 */
	static final String PREF_NOTIFICATION_SPEED = "PREF_NOTIFICATION_SPEED";
	static final String PREF_NOTIFICATION_ENGINE = "PREF_NOTIFICATION_ENGINE";
	static final String PREF_NOTIFICATION_STATION_IN = "PREF_NOTIFICATION_STATION_IN";
	static final String PREF_NOTIFICATION_STATION_OUT = "PREF_NOTIFICATION_STATION_OUT";
	static final String PREF_NOTIFICATION_FIXZONE = "PREF_NOTIFICATION_FIXZONE";
	static final String PREF_NOTIFICATION_INPUT1 = "PREF_NOTIFICATION_INPUT1";
	static final String PREF_NOTIFICATION_INPUT2 = "PREF_NOTIFICATION_INPUT2";
	static final String PREF_NOTIFICATION_POWER = "PREF_NOTIFICATION_POWER";	
	
	// Make variable public to access from outside
	public static final String KEY_SERVER = "server";
	public static final String KEY_NAME = "name";
	public static final String KEY_REGID = "regId"; // google registration id
	static final String TAG = "Gpsthaistar";
	/**
	 * Only assigned in createUserLoginSession; the getters read the stored copy under
	 * PROPERTY_REG_ID instead.
	 */
	String regId = "";
	String server = "";

	//member variable
	boolean loginSession = false;

	/**
	 * Constructor
	 */
	public UserSessionManager(Context context) {
		this._context = context;
		// Both editors are created once here and reused, so every put in this object joins the
		// same pending edit set until a commit.
		pref = _context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
		editor = pref.edit();

		pref_default = PreferenceManager
				.getDefaultSharedPreferences(_context);
		editor_default = pref_default.edit();
	}

	/**
	 * Create login session
	 */
	public void createUserLoginSession(String server, String regId, String name, JSONObject alerts) {
		// The add request starts before anything is stored and runs in the background; its outcome
		// is only logged, so the session is saved even if the server call fails.
		this.regId = regId;
		add_regId_onServer(server, regId, name); 

		// Per-instance flag read by logoutonServer; a manager created later starts with it false.
		loginSession = true;

		// Storing server in pref
		editor.putString(KEY_SERVER, server);
		// Storing registration id and name in pref
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putString(UserSessionManager.KEY_NAME, name);

		// Storing login value as TRUE
		editor.putBoolean(IS_USER_LOGIN, true);

		// commit changes
		editor.commit();

		// A missing key makes getString throw before commit, so this call then saves none of the
		// alert flags; the login data above is already committed.
		try {
			// Example: speed_over_alert "1" stores true, while "0" or any other text stores false.
			editor_default.putBoolean(PREF_NOTIFICATION_SPEED, alerts.getString("speed_over_alert").equals("1"));
			editor_default.putBoolean(PREF_NOTIFICATION_ENGINE, alerts.getString("engine_on_alert").equals("1"));
			editor_default.putBoolean(PREF_NOTIFICATION_STATION_IN, alerts.getString("station_in_alert").equals("1"));
			editor_default.putBoolean(PREF_NOTIFICATION_STATION_OUT, alerts.getString("station_out_alert").equals("1"));
			editor_default.putBoolean(PREF_NOTIFICATION_FIXZONE, alerts.getString("fixzone_out_alert").equals("1"));
			editor_default.putBoolean(PREF_NOTIFICATION_INPUT1, alerts.getString("input1_on_alert").equals("1"));
			editor_default.putBoolean(PREF_NOTIFICATION_INPUT2, alerts.getString("input2_on_alert").equals("1"));
			editor_default.putBoolean(PREF_NOTIFICATION_POWER, alerts.getString("power_on_alert").equals("1"));
			editor_default.commit();
		} catch (JSONException e) {
			Log.d("SessionManager", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Check login method will check user login status If false it will redirect
	 * user to login page Else won't do anything
	 * */
	public boolean checkLogin() {
		// Check login status
		if (!this.isUserLoggedIn()) {

			// user is not logged in redirect him to Login Activity
			Intent i = new Intent(_context, LoginActivity.class);

			// Closing all the Activities
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Add new Flag to start new Activity
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Staring Login Activity
			_context.startActivity(i);

			// True means the user was not logged in and the login screen was started, so the
			// caller should stop its own work.
			return true;
		}
		return false;
	}

	/**
	 * Get stored session data
	 * */
	public HashMap<String, String> getUserDetails() {
		// Keys that were never stored, or that logout cleared, map to null.
		HashMap<String, String> user = new HashMap<String, String>();
		// server
		user.put(KEY_SERVER, pref.getString(KEY_SERVER, null));

		// user name
		user.put(KEY_NAME, pref.getString(KEY_NAME, null));

		// registration id
		user.put(KEY_REGID, pref.getString(PROPERTY_REG_ID, null));

		return user;
	}

	/**
	 * Clear session details
	 * */
	public boolean logoutUser(String regId) {

		Log.d(TAG, "logout regID: " + regId);

		// The regId argument is only logged; the delete request uses the id read back from
		// preferences.
		return logoutonServer();
	}

	private void add_regId_onServer(final String server, final String regId,
			final String login) {
		// Runs once per login; the response is parsed on the background thread and only the
		// combined message reaches the main thread for logging.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {

				String message = "";
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("server", server));
				nameValuePairs.add(new BasicNameValuePair("action", "add")); // actions add or delete
				nameValuePairs.add(new BasicNameValuePair("login", login)); // login
				nameValuePairs.add(new BasicNameValuePair("regId", regId));

				JSONParser jParser = new JSONParser();
				JSONObject json = jParser.makeHttpRequest("http://203.0.113.14:8080/gpsservlet/GCMRegId",
						"POST", nameValuePairs);

				try {
					// A null response or a missing result or error field lands in the catch, and
					// the exception text is logged instead.
					String result = json.getString("result");
					message = result + "  " + json.getString("error");

				} catch (Exception e) {
					e.printStackTrace();
					message = "GCMRegId servlet Exception: " + e.getMessage();
				}

				return message;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d(TAG, msg);

			}
		}.execute();

	}

	public boolean logoutonServer() {
		// Parameters are positional: server, then the action, then the registration id, matching
		// params[0] to params[2] in doInBackground.
		new LogoutAsync().execute(getUserDetails().get(
				UserSessionManager.KEY_SERVER), "delete", getUserDetails()
				.get(UserSessionManager.KEY_REGID)); // actions add or delete
		// This is read right after the task starts, before onPostExecute can run on the main
		// thread, so it reflects loginSession from before this logout: it returns true unless this
		// instance created the session.
		return !loginSession;
	}

	private class LogoutAsync extends AsyncTask<String, Integer, String> {

		boolean result = false;

		@Override
		protected String doInBackground(String... params) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("server", params[0]));
			nameValuePairs.add(new BasicNameValuePair("action", params[1])); // actions add or delete
			nameValuePairs.add(new BasicNameValuePair("regId", params[2]));

			JSONParser jParser = new JSONParser();
			JSONObject json = jParser.makeHttpRequest("http://203.0.113.14:8080/gpsservlet/GCMRegId",
					"POST", nameValuePairs);

			try {
				String result = json.getString("result");
				// Result "1" with an error field yields "" for success; any other result returns
				// the error text, which stops the clearing below.
				if (json.has("error"))
					return result.equals("1") ? "" : json.getString("error");
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			// Also reached when the reply has no error field or parsing throws, and onPostExecute
			// then treats it like success.
			return "";

		}

		@Override
		protected void onPostExecute(String msg) {
			// Only an empty message clears the stores; clearing the default store also drops the
			// alert toggles copied at login.
			if (msg.equals("")) {

				// Clearing all data from Shared Preferences
				editor.clear();
				editor.commit();

				// Clearing default preference data
				editor_default.clear();
				editor_default.commit();

				// loginSession is false
				loginSession = false;
			}

		}
	}

	/**
	 * Get registeration ID
	 * */
	public String getRegistrationId() {
		// With the empty default, a missing id and a stored empty id both come back as "".
		String registrationId = pref.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Key under which the registration id is stored; getUserDetails exposes it as KEY_REGID.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Quick check for login
	 * **/
	// Get Login State
	public boolean isUserLoggedIn() {
		// Defaults to false when the file has no flag, as after logout clears it.
		return pref.getBoolean(IS_USER_LOGIN, false);
	}
}
