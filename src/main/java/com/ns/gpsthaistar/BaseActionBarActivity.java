/*
 * Base activity for the signed-in screens. On create it builds the session and finishes when
 * checkLogin returns true. It inflates the shared menu, keeps it in a field and then calls the
 * empty custom_Logout_Menu hook so subclasses can change items after they exist. Menu items open
 * history, messages and settings, log out, or go back to TrackingActivity with an exit flag.
 * getSync_frequency reads the refresh period that subclasses use.
 */
package com.ns.gpsthaistar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.ns.gpsthaistar.utility.UserSessionManager;

public class BaseActionBarActivity extends Activity {

	protected UserSessionManager session;
	protected Menu menu;
	protected AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//check this user login or not
		session = new UserSessionManager(this);
		if (session.checkLogin()) {
			// finish() does not stop this method or a subclass's onCreate, which still runs to its
			// end after super returns.
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		this.menu = menu;
		// Called after inflation and after the field is set, so an override can find and retitle
		// items such as action_logout.
		custom_Logout_Menu();
		return true;
	}

	protected void custom_Logout_Menu() {
	}

	protected int getSync_frequency(Context c) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Stored as text and parsed here, with "60" when unset; a non-numeric value throws
		// NumberFormatException. The tests store "-1" for no automatic refresh and "15" for a
		// refresh after 15 seconds.
		return Integer.valueOf(sharedPrefs.getString("PREF_SYNC_FREQUENCY", "60"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_history:
			startActivity(new Intent(this, HistorySearchActivity.class));
			return true;
		case R.id.action_message:
			startActivity(new Intent(this, MessageActivity.class));
			return true;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.action_logout:
			// The login screen opens only when logoutUser returns true. NEW_TASK together with
			// CLEAR_TASK drops every screen of the task, so Back cannot return to a signed-in
			// screen.
			if (session.logoutUser(session.getUserDetails().get(UserSessionManager.KEY_REGID))) {
				Intent login = new Intent(this, LoginActivity.class);
				login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(login);
				finish();
			}
			return true;
		case R.id.action_exit:
			Intent exit = new Intent(this, TrackingActivity.class);
			// CLEAR_TOP brings the running TrackingActivity forward and closes the screens above
			// it; the EXIT extra is left for TrackingActivity to act on.
			exit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			exit.putExtra("EXIT", true);
			startActivity(exit);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
