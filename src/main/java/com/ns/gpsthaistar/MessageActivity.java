/*
 * Shows the user's push-message history in a list and reloads it on resume, on the refresh menu
 * item and whenever a push broadcast arrives. Each reload runs the GCMMessage task. On the UI
 * thread it clears datalist and shows a progress dialog. On a worker thread it fetches JSON using
 * the session's server and user name. Back on the UI thread it rebuilds datalist and the adapter
 * from the GCMMessage array. datalist is shared by the task, the adapter and the row click
 * listener, and tapping a row that carries both coordinates opens MapActivity at that point.
 */
package com.ns.gpsthaistar;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ns.gpsthaistar.json.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActionBarActivity {
	/**
	 * Message endpoint; doInBackground queries it with GET plus Server and Username parameters.
	 */
	private static String url = "http://203.0.113.10:8080/gpsservlet/GCMMessage";
	/**
	 * JSON field names of each message object; the same strings serve as datalist map keys, and
	 * lat and lng also as the extra names MapActivity receives.
	 */
	private static final String TAG_GCMMESSAGE      = "GCMMessage";
	private static final String TAG_MSG_TYPE        = "msg_type";
	private static final String TAG_MESSAGE         = "msg";
	private static final String TAG_SEND_DATE       = "send_date";
	private static final String TAG_LAT             = "lat";
	private static final String TAG_LNG             = "lng";
		

	ListView                      lv_message;
	/**
	 * One map per message, in server order; the adapter renders it and the click listener reads
	 * coordinates from it by row position.
	 */
	ArrayList<HashMap<String,String>> datalist = new ArrayList<HashMap<String,String>>();
	
	JSONArray     jsonArray = null;

    TextView	  tv_send_date;
	TextView      tv_msg_type;
	TextView      tv_message;

	// Reloads the message list whenever a new push message is broadcast
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getExtras().getString("message");
			refresh();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The action matches the one MyGcmListenerService broadcasts, and unregistering in onPause
		// keeps the receiver live only in the foreground; the refresh that follows covers anything
		// that arrived while paused.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
		refresh();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    if (mRegisterTask != null) {
	        mRegisterTask.cancel(true);
	    } 
	    unregisterReceiver(mHandleMessageReceiver);
	}
	
	/**
	 * Hands the coordinates to MapActivity as double extras under the lat and lng keys.
	 */
	private void OpenMap(double lat, double lng){
		Intent i =  new Intent(getApplicationContext(), MapActivity.class);
		i.putExtra(TAG_LAT, lat);
		i.putExtra(TAG_LNG, lng);
		startActivity(i);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.menu_message, menu);
		this.menu = menu;
		custom_Logout_Menu();
		return true;
	}
	
	@Override
	protected void custom_Logout_Menu() {
		// Appends the signed-in name to the logout title, e.g. a title of Logout and name driver1
		// becomes "Logout driver1"; with no user or no name the title stays as inflated.
		HashMap<String, String> user = session.getUserDetails();
		if (user != null && user.containsKey("name") && user.get("name") != null ){
			String name = user.get("name").toString();
			MenuItem menuItem = menu
					.findItem(R.id.action_logout);
			menuItem.setTitle(menuItem.getTitle()+ " " + name);
		}	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_message_refresh) {
			refresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void refresh(){
        String server   = session.getUserDetails().get("server");

        // Every server value except server1 triggers a fetch; for server1 the list is left as it
        // is.
        if (!server.equals("server1")) {
            new GCMMessage().execute();
        }
	}
	
	/**
	 * AsyncTask phases run in order: onPreExecute and onPostExecute on the UI thread,
	 * doInBackground on a worker, so only the outer two touch views.
	 */
	private class GCMMessage extends AsyncTask<String, String, JSONObject> {
		
	    private ProgressDialog pDialog;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Empties the list up front so stale rows vanish while loading; lv_message stays null
	        // until the first successful result has bound an adapter.
	        datalist.clear();
	        if (lv_message != null) {
	            ((SimpleAdapter) lv_message.getAdapter()).notifyDataSetChanged();
	        }
	        
	        tv_send_date   = (TextView) findViewById(R.id.tv_send_date);
	        tv_msg_type    = (TextView) findViewById(R.id.tv_msg_type);
	        tv_message     = (TextView) findViewById(R.id.tv_message);
	        
	        pDialog = new ProgressDialog(MessageActivity.this);
	        pDialog.setMessage("Loading data ...");
	        pDialog.setIndeterminate(false);
	        pDialog.setCancelable(true);
	        pDialog.show();
	    }

	    @Override
	    protected JSONObject doInBackground(String... arg0) {
	        JSONObject json = new JSONObject();

            // Session values are read here on the worker thread and sent as the Username and
            // Server parameters.
            String login    = session.getUserDetails().get("name");
            String server   = session.getUserDetails().get("server");

	        List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("Server", server));
            params.add(new BasicNameValuePair("Username", login));
	        JSONParser jParser = new JSONParser();
	        json = jParser.makeHttpRequest(url, "GET", params);
	        return json;
	    }

	    @Override
	    protected void onPostExecute(JSONObject json) {
	        pDialog.dismiss();
	        // A null result leaves the list that onPreExecute emptied and only removes the dialog.
	        if (json == null) {
	            return;
	        }
	        try {
	        	
	        	// A missing GCMMessage array, or a message lacking send_date, msg_type or msg,
	        	// throws JSONException and ends the loop; rows added before the failure stay
	        	// shown.
	        	jsonArray = json.getJSONArray(TAG_GCMMESSAGE);
	        	datalist.clear();
	        	
	        	for(int i = 0; i < jsonArray.length(); i++) {
					JSONObject c = jsonArray.getJSONObject(i);
	
					String _send_date = c.getString(TAG_SEND_DATE);
					String _msg_type  = c.getString(TAG_MSG_TYPE);
					String _msg       = c.getString(TAG_MESSAGE);
					
					String _lat       = "";
					String _lng       = "";
					
					// Coordinates are optional and absent ones are stored as empty strings, e.g.
					// lat 13.7 with no lng gives "13.7" and "", and the click handler then ignores
					// that row.
					if (c.has(TAG_LAT)){
					  _lat              = String.valueOf(c.getDouble(TAG_LAT));
					}
					
					if (c.has(TAG_LNG)){
					  _lng              = String.valueOf(c.getDouble(TAG_LNG));
					}
					
					
					
					HashMap<String, String> map = new HashMap<String, String>();

					map.put(TAG_SEND_DATE, _send_date);
					map.put(TAG_MSG_TYPE, _msg_type);
					map.put(TAG_MESSAGE, _msg);
					
					map.put(TAG_LAT, _lat);
					map.put(TAG_LNG, _lng);
	                                        
					datalist.add(map);
					
		        	lv_message = (ListView) findViewById(R.id.lv_message);
	 
					// Only date, type and text are bound to the row views; lat and lng ride along
					// in the map for the click handler.
					SimpleAdapter adapter = new SimpleAdapter(
							MessageActivity.this, datalist, R.layout.activity_message_lv,
							new String[] { TAG_SEND_DATE, TAG_MSG_TYPE, TAG_MESSAGE}, new int[] {
									R.id.tv_send_date,
									R.id.tv_msg_type,
									R.id.tv_message });	
					
					
					
					// updating listview
					lv_message.setAdapter(adapter);
					
					lv_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){

                            // getting values from selected ListItem
                            if (datalist.get(position).get(TAG_LAT).length() > 0
                                    && datalist.get(position).get(TAG_LNG).length() > 0) {
                                // Both strings are non-empty only when String.valueOf produced
                                // them from doubles, so parsing them back succeeds.
                                OpenMap(Double.valueOf(datalist.get(position).get(TAG_LAT)),
                                        Double.valueOf(datalist.get(position).get(TAG_LNG)));
                            }
                        }
                    });
				
	        	}
				
	        } catch (JSONException e) {
	        	

	        	e.printStackTrace();
	        	Log.d("onPostExecute", e.getMessage() );
	        }
	    }
	}
	
}
