/*
 * Shows the notification switches and mirrors each change to the servlet's UserPref endpoint.
 * onCreate copies the session's login and server into static fields before committing
 * SettingsFragment, because the static nested fragment can reach only static state of the
 * activity. The fragment loads the preference XML and gives each of ten switches a listener naming
 * one or two server-side alert keys. SaveBackground posts each key from its own AsyncTask running
 * SavePref off the main thread, and the reply is only logged.
 */
package com.ns.gpsthaistar;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.ns.gpsthaistar.json.JSONParser;
import com.ns.gpsthaistar.utility.UserSessionManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SettingsActivity extends Activity {
    /**
     * These must equal the keys in R.xml.preferences: findPreference returns null for an unknown
     * key, and the listener setup in the fragment would then throw.
     */
    static final String PREF_NOTIFICATION_SPEED                     ="PREF_NOTIFICATION_SPEED";
    static final String PREF_NOTIFICATION_ENGINE                    ="PREF_NOTIFICATION_ENGINE";
    static final String PREF_NOTIFICATION_STATION_IN                ="PREF_NOTIFICATION_STATION_IN";
    static final String PREF_NOTIFICATION_STATION_OUT               ="PREF_NOTIFICATION_STATION_OUT";
    static final String PREF_NOTIFICATION_FIXZONE                   ="PREF_NOTIFICATION_FIXZONE";
    static final String PREF_NOTIFICATION_INPUT1                    ="PREF_NOTIFICATION_INPUT1";
    static final String PREF_NOTIFICATION_INPUT2                    ="PREF_NOTIFICATION_INPUT2";
    static final String PREF_NOTIFICATION_POWER                     ="PREF_NOTIFICATION_POWER";
    static final String PREF_NOTIFICATION_GPS_ANTENNA_CONNECT       ="PREF_NOTIFICATION_GPS_ANTENNA_CONNECT";
    static final String PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT    ="PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT";
    protected UserSessionManager session;

    /**
     * Static so SettingsFragment can read them; they start empty and keep the last values set, so
     * a session without name or server leaves whatever an earlier onCreate stored.
     */
    static String login = "";
    static String server = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new UserSessionManager(this);
        HashMap<String, String> user = session.getUserDetails();
        if (user != null) {
            if (user.containsKey("name") && user.get("name") != null) {
                login = user.get("name").toString();
            }

            if (user.containsKey("server") && user.get("server") != null) {
                server = user.get("server").toString();
            }

        }

        // Committed after login and server are set, so requests sent from its listeners carry this
        // session's values.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment{
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            findPreference(PREF_NOTIFICATION_SPEED).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    // The cast unboxes the Boolean a two-state preference passes; returning true
                    // lets the preference store the new state at once, before the background
                    // request runs and whether or not it succeeds.
                    SaveBackground("speed_over_alert" , (boolean) newValue);
                    return true;
                }
            });

            findPreference(PREF_NOTIFICATION_ENGINE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    // One switch covers both engine alerts, so turning it off sends two separate
                    // requests: pref_key engine_on_alert and pref_key engine_off_alert, each with
                    // pref_value 0.
                    SaveBackground("engine_on_alert", (boolean)newValue);
                    SaveBackground("engine_off_alert", (boolean) newValue);
                    return true;
                }
            });

            findPreference(PREF_NOTIFICATION_STATION_IN).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    SaveBackground("station_in_alert", (boolean)newValue);
                    return true;
                }
            });

            findPreference(PREF_NOTIFICATION_STATION_OUT).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    SaveBackground("station_out_alert", (boolean)newValue);
                    return true;
                }
            });

            findPreference(PREF_NOTIFICATION_FIXZONE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    SaveBackground("fixzone_out_alert", (boolean)newValue);
                    return true;
                }
            });
            
            findPreference(PREF_NOTIFICATION_INPUT1).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    // As with the engine switch, input 1 drives an on and an off key from one
                    // value.
                    SaveBackground("input1_on_alert", (boolean)newValue);
                    SaveBackground("input1_off_alert", (boolean)newValue);
                    return true;
                }
            });       

            findPreference(PREF_NOTIFICATION_INPUT2).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    SaveBackground("input2_on_alert", (boolean)newValue);
                    SaveBackground("input2_off_alert", (boolean)newValue);
                    return true;
                }
            });

            
            findPreference(PREF_NOTIFICATION_POWER).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    // Power also maps to a pair of keys, posted one after another as separate
                    // tasks.
                    SaveBackground("power_on_alert", (boolean)newValue);
                    SaveBackground("power_off_alert", (boolean)newValue);
                    return true;
                }
            });       

            // Antenna connect and disconnect are separate switches, each posting a single key.
            findPreference(PREF_NOTIFICATION_GPS_ANTENNA_CONNECT).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    SaveBackground("gps_antenna_connect_alert", (boolean)newValue);
                    return true;
                }
            });


            findPreference(PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    SaveBackground("gps_antenna_disconnect_alert", (boolean)newValue);
                    return true;
                }
            });
            
            
        }

        /**
         * Fire-and-forget: each call starts a new AsyncTask whose only work is SavePref, keeping
         * the blocking HTTP call off the main thread; the null result is never used and the three
         * null arguments are ignored.
         */
        private void SaveBackground(final String key, final boolean newValue){
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    SavePref(key, newValue);
                    return null;
                }

            }.execute(null, null, null);
        }

        private void SavePref(String pref_key, boolean pref_value) {
            // Preference updates go to the UserPref servlet on the same host as the message
            // endpoint.
            String iSavePref = "http://203.0.113.10:8080/gpsservlet/UserPref";

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("server", server));
            params.add(new BasicNameValuePair("login", login));
            params.add(new BasicNameValuePair("pref_key", pref_key));
            // The boolean travels as "1" or "0", e.g. switching speed alerts on posts server,
            // login, pref_key=speed_over_alert and pref_value=1.
            params.add(new BasicNameValuePair("pref_value", pref_value ? "1" : "0"));


            // A new client is built for each request and nothing is kept between calls.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(JSONParser.serverUrl(iSavePref));

            try {
                // Parameters are sent as a form-encoded body in UTF-8.
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();

                // The response body is only logged; nothing flows back to the switch, which
                // already shows the new state.
                if (entity != null) {
                    String result = EntityUtils.toString(entity);
                    Log.d("SettingActivity", result);
                }

            } catch (ClientProtocolException e) {
                // Failures are logged and swallowed, and the switch keeps the state it already
                // stored.
                Log.d("SettingActivity", e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("SettingActivity", e.getMessage());
                e.printStackTrace();
            }

        }

    }
}
