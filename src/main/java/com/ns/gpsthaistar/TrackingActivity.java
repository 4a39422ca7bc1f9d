/*
 * Shows a live list of tracked vehicles fetched as JSON from a tracking servlet, refreshed on a
 * timer, from the menu and on resume, and opens a map for a tapped vehicle. The Tracking task
 * clears the shared datalist, runs the HTTP request on a background thread, then rebuilds datalist
 * row by row and binds it to the list view. BindImgState and IconHeading turn each vehicle's
 * state, speed, heading and GPS freshness into a drawable id. A GoogleApiClient is built in
 * onCreate, connected in onStart and disconnected in onStop, and findLocation caches the last
 * known device location once permission and connection are both in place.
 */
package com.ns.gpsthaistar;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.ns.gpsthaistar.json.JSONParser;
import com.ns.gpsthaistar.utility.GPSTracker;

import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingActivity extends BaseActionBarActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	// URL to get live tracking data as JSON
    private static String url = "http://203.0.113.10:8080/gpsservlet/Livetracking";
 
    // JSON Node names
    private static final String TAG_LIVETRACKING = "Livetracking";
    /**
     * Keys read from each vehicle object in the Livetracking array; most of them are reused as
     * HashMap keys for the list rows, so they must also match the adapter's from-array below.
     */
    private static final String TAG_DATA_DATE = "data_date";
    private static final String TAG_PLATE_NO = "plate_no";
    private static final String TAG_SPEED = "speed";
    private static final String TAG_IN1 = "input1";
    private static final String TAG_IN2 = "input2";
    private static final String TAG_FUEL_LEFT = "fuel_left";
    private static final String TAG_TEMP = "temp";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_STATE = "state";
    private static final String TAG_ICON = "icon_path";
    private static final String TAG_HEADING = "heading";
    private static final String TAG_DIFF_MINUTE = "diff_minute";
    private static final String TAG_GPS_STATUS = "gps_status";
    private static final String TAG_LICENSE = "license";
    private static final String TAG_POWER_STATUS = "power_status";
 
    // live tracking JSONArray
    JSONArray livetracking = null;
    // Request code to use when launching the resolution activity
    private static final int CONNECTION_RESOLUTION_REQUEST = 2;
    
    // Request code for the fine location permission
    private static final int FINE_LOCATION_PERMISSION_REQUEST = 1;
    
    /**
     * Built once by buildGoogleAPIClient; onStart dereferences it, so it must exist before the
     * first onStart.
     */
    private GoogleApiClient mGoogleApiClient;//Client used to interact with Google APIS
    
    /**
     * Set only by findLocation, and only when fine location is granted and the client is
     * connected.
     */
    private Location mLastLocation;//represents a geographical location
    
    
	// Hashmap for ListView
	ArrayList<HashMap<String, String>> datalist = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Refresh period in seconds, read from preferences in onCreate and again in onResume; any
	 * negative value turns the timer off, while 30 gives a 30000 ms delay. Being static, the value
	 * is shared by every instance of this activity.
	 */
	private static int refresh_interval = 30;
	
	/**
	 * Both stay null unless a user was logged in during onCreate, so onResume and onPause check
	 * handler before using them.
	 */
	Handler handler = null;
	Runnable refresh = null;
	Handler mHandler;
	
	//initial web service call
	Tracking tracking;
	
	//variable of listview
	ListView lv_tracking;

	ImageView img_state,img_in1,img_in2;
	TextView tv_data_date,tv_plate_no,tv_speed,tv_address;
	GPSTracker gpsTracker;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        
        setContentView(R.layout.activity_tracking);
        
        // An EXIT extra makes this activity end the whole process straight away, before any
        // session check or network call.
        if(getIntent().getBooleanExtra("EXIT", false))
        {
            finish();
            System.exit(0);
            return;
        }
        
        //Get Preference value
         refresh_interval = getSync_frequency(this);
    	
         //check this user login or not
        if(session.getUserDetails().get("name") != null){
    		
        	Tracking trackingTask = new Tracking();
    		trackingTask.execute();
    		
    		if(refresh_interval>-1){
	        
		        handler = new Handler();
		        // The runnable starts a new fetch and then posts itself again, so one post keeps
		        // the list refreshing every refresh_interval seconds until its callbacks are
		        // removed.
		        refresh = new Runnable() {
		            public void run() {
		                //refresh
			            new Tracking().execute();
		                handler.postDelayed(this, (refresh_interval*1000));
		            }
		        };
		        handler.postDelayed(refresh, (refresh_interval*1000));
		        

    		}else{
    			if(handler!=null)
    				handler.removeCallbacks(refresh);
    		}
    		
        }
 
        
        //init google api client
        buildGoogleAPIClient();
        // Right after building, the client is normally not connected yet, so this call mostly
        // triggers the permission prompt; onConnected calls findLocation again once the connection
        // is up.
        findLocation();
        
        // GPSTracker supplies the device position that onPostExecute uses for each vehicle's
        // distance; a failure here is only logged.
        try{
        	
        	gpsTracker = new GPSTracker(TrackingActivity.this);
        	
           	if(gpsTracker.canGetLocation()){
    			Log.d("onConnected",String.valueOf(gpsTracker.getLatitude())+","+String.valueOf(gpsTracker.getLongitude()));
    		}
        	
        }catch(Exception ex){
        	Log.d(this.toString(), "GpsTracker class could not initial");
        }
        
    }
	
	 /* Initial Google API Client*/
	   private void buildGoogleAPIClient() {
        // The null check makes repeat calls from onResume do nothing once a client exists.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }
	 
	   /* Determine what data should be retrieved from Google Play Services and make a call to connect the GoogleApiClient*/
	   @Override
	    public void onConnected(@Nullable Bundle bundle) {
		   // Called by Play services once connect succeeds, which is the first point where
		   // getLastLocation can return a value.
		   findLocation();
    }

	    @Override
	    protected void onStart() {
	        mGoogleApiClient.connect();
	        super.onStart();
	}

	    @Override
	    protected void onStop() {
	        mGoogleApiClient.disconnect();
	        super.onStop();
	    }
	    
	    @Override
		protected void onResume() {
			super.onResume();
		
			// Each resume fetches once at once and reads the interval again, so a preference
			// change takes effect without restarting the activity.
			Tracking trackingTask = new Tracking();
    		trackingTask.execute();
    		
    		refresh_interval = getSync_frequency(this);
    		if(refresh_interval>-1){

		         if(handler!=null){
		        	 // Resumes the timer that onPause removed; the runnable then keeps reposting
		        	 // itself.
		        	 handler.postDelayed(refresh, (refresh_interval*1000));
		         }
		        
    		}else{
    			if(handler!=null)
    				handler.removeCallbacks(refresh);
    		}
    		
    		
    		buildGoogleAPIClient();
		}
	    
	    @Override
	    public void onConnectionSuspended(int i) {
	        Toast.makeText(this, "Connection suspended", Toast.LENGTH_SHORT).show();
	    }

	    @Override
	    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

	        // A resolvable failure opens the system resolution screen, whose outcome arrives in
	        // onActivityResult with CONNECTION_RESOLUTION_REQUEST; if that screen cannot be
	        // launched, the code simply tries to connect again.
	        if (connectionResult.hasResolution()) {
	            try {
	                connectionResult.startResolutionForResult(this, CONNECTION_RESOLUTION_REQUEST);
	            } catch (IntentSender.SendIntentException e) {
	                mGoogleApiClient.connect();
	            }
	        } else {
	            // With no resolution, the Play services error dialog for the error code is shown
	            // instead.
	            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, CONNECTION_RESOLUTION_REQUEST).show();
	        }
	    }
	    
	    
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        switch (requestCode) {
	            case CONNECTION_RESOLUTION_REQUEST :
	                // Reconnects only when the user completed the resolution; a cancelled
	                // resolution leaves the client disconnected until the next onStart.
	                if (resultCode == RESULT_OK) {
	                    mGoogleApiClient.connect();
	                }
	        }
	    }

	    
	
	/* Actual method to determine user's current location*/
    private void findLocation() {

        // Without the permission a request is issued, and the answer comes back through
        // onRequestPermissionsResult, which calls this method again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},FINE_LOCATION_PERMISSION_REQUEST);
        }else if (mGoogleApiClient.isConnected()) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
    }

    /* Deal with need to provide a runtime permission check for ACCESS_FINE_LOCATION, allowing user to be prompted to change their decision. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for this request code retries; a denial or an empty result array, as when
        // the prompt is interrupted, leaves mLastLocation unset.
        if (requestCode == FINE_LOCATION_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            findLocation();
        }
    }
	
	
	/**
	 * Runs one fetch cycle: onPreExecute and onPostExecute run on the UI thread, doInBackground on
	 * a worker thread, and all three share the activity's datalist.
	 */
	private class Tracking extends AsyncTask<String, String, JSONObject> {
    	
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Clearing before the request and notifying the current adapter empties the visible
            // list while the fetch is running.
            datalist.clear();
            img_state	=	(ImageView)findViewById(R.id.img_state);
    		img_in1		=	(ImageView)findViewById(R.id.img_in1);
    		img_in2		=	(ImageView)findViewById(R.id.img_in2);
    		tv_data_date=	(TextView)findViewById(R.id.tv_data_date);
    		tv_plate_no	=	(TextView)findViewById(R.id.tv_plate_no);
    		tv_speed	=	(TextView)findViewById(R.id.tv_speed);
    		lv_tracking =	(ListView)findViewById(R.id.lv_tracking);
    		if(lv_tracking.getAdapter()!=null)
    			((SimpleAdapter)lv_tracking.getAdapter()).notifyDataSetChanged();
    		tv_address	=	(TextView)findViewById(R.id.tv_address);
        }
        
        @Override
        protected JSONObject doInBackground(String... params) {
        	
        	// Checked again here because the timer can fire after the user has logged out; a null
        	// result makes onPostExecute return without touching the list.
        	if(session.getUserDetails().get("name") == null){
        		return null;
        	}
        	
        	// Making a request to url and getting response
            JSONObject json = new JSONObject();
            
            // The stored server name and user name are sent as query parameters, together with
            // fixed values for group, sort column and sort direction.
            String server = session.getUserDetails().get("server").toString();
            String username = session.getUserDetails().get("name").toString();
            
            List<NameValuePair> params1 = new ArrayList<NameValuePair>();
            params1.add(new BasicNameValuePair("server", server));
            params1.add(new BasicNameValuePair("Username",username));
            params1.add(new BasicNameValuePair("Group","-1"));
            params1.add(new BasicNameValuePair("Orderby","plate_no"));
            params1.add(new BasicNameValuePair("Direction","asc"));
            
            
            JSONParser jParser = new JSONParser();
            // Whatever makeHttpRequest returns is passed straight to onPostExecute, including
            // null.
            json = jParser.makeHttpRequest(url, "GET", params1);
            
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
        	// A null response leaves datalist as onPreExecute cleared it, so the list stays empty
        	// until the next successful fetch.
        	if(json == null){
        		return;
        	}
        	
            try {
                // A missing Livetracking array, or a JSONException on any later row, ends the
                // loop; rows already added remain in datalist.
                livetracking = json.getJSONArray(TAG_LIVETRACKING);
                String data_date,plate_no,address,lat,lng,state,icon,gps_status,license;
                String input1,input2,fuel_left,temp;
                int speed,heading,diff_minute,power_status;
                datalist.clear();
                // looping through all tracked vehicles
                for (int i = 0; i < livetracking.length(); i++) {
                    JSONObject c = livetracking.getJSONObject(i);
                    
                    // Every field is reset per row so that a key missing from one vehicle never
                    // keeps the value of the previous vehicle.
                    data_date	=	"";
                    plate_no	=	"";
                    speed		=	0;
                    state		=	"";
                    heading		=	0;
                    gps_status	=	"";
                    diff_minute	=	0;
                    icon		=	"";
                    input1		=	"";
                    input2		=	"0";
                    fuel_left	=	"";
                    temp		=	"";
                    address		=	"";
                    lat			=	"";
                    lng			=	"";
                    license		=	"";
                    power_status	=	0;
                    
                    //get data date
                    if(c.has(TAG_DATA_DATE)){
                    	data_date = c.getString(TAG_DATA_DATE);
                    }
                    
                    //get plate number
                    plate_no = c.getString(TAG_PLATE_NO);
                    
                    
                    if(c.has(TAG_SPEED)){
                    	speed = c.getInt(TAG_SPEED);
                    }
                    
                    if(c.has(TAG_STATE)){
                    	state = c.getString(TAG_STATE);
                    }
                    
                    if(c.has(TAG_HEADING)){
                    	heading = c.getInt(TAG_HEADING);
                    }
                    
                    if(c.has(TAG_GPS_STATUS)){
                    	gps_status = c.getString(TAG_GPS_STATUS);
                    }
                    
                    if(c.has(TAG_DIFF_MINUTE)){
                    	diff_minute = c.getInt(TAG_DIFF_MINUTE);
                    }
                    
                    if(c.has(TAG_ICON)){
                    	if(c.getString(TAG_ICON).length()>0)
                    		icon = c.getString(TAG_ICON);
                    }
                    
                    // The battery drawable id is set only when power_status is the string "0";
                    // every other value leaves 0.
                    if(c.has(TAG_POWER_STATUS)){
                    	if(c.getString(TAG_POWER_STATUS).equals("0"))
                    		power_status = R.drawable.battery;
                    }
                    
                    if(c.has(TAG_ADDRESS)){
                    	address = c.getString(TAG_ADDRESS);
                    }
                    
                    if(c.has(TAG_LAT)){
                    	lat = c.getString(TAG_LAT);
                    }
                    
                    if(c.has(TAG_LNG)){
                    	lng = c.getString(TAG_LNG);
                    }
                    
                                        
                    if(c.has(TAG_FUEL_LEFT))
                    	fuel_left = c.getString(TAG_FUEL_LEFT);
                    
                    if(c.has(TAG_LICENSE))
                    	license = c.getString(TAG_LICENSE);
                    
                    if(c.has(TAG_TEMP))
                    	temp = c.getString(TAG_TEMP);
                    
                    if(c.has(TAG_IN1))
                    	input1 = c.getString(TAG_IN1);
                    
                    if(c.has(TAG_IN2))
                    	input2 = c.getString(TAG_IN2);
                    
                    float tmpDistance = 0;
                    
                    // Distance is computed only when both coordinates are present, and then
                    // formatted with three decimals, so 1.23456 becomes "1.235" and a missing
                    // position shows "0.000".
                    if(lat.length()>0 && lng.length()>0){
                    	tmpDistance =	gpsTracker.Distance(Float.valueOf(lat),Float.valueOf(lng));
                    }
                    
                    String Distance =new DecimalFormat("#0.000").format(tmpDistance);
                    
                    int iconBind = BindImgState(icon,state,speed,heading,gps_status,diff_minute);
                    
                    // Only the exact string "1" gives the green circle; anything else, including
                    // an empty value, gives red.
                    int in1 = input1.equals("1") ? R.drawable.circle_green : R.drawable.circle_red;
                    int in2 = input2.equals("1") ? R.drawable.circle_green : R.drawable.circle_red;
                    
                    
                    // temp hash map for a single vehicle
                    HashMap<String, String> data = new HashMap<String, String>();
                    

                    // Add each child node to HashMap key => value
                    data.put(TAG_DATA_DATE, data_date);
                    data.put(TAG_PLATE_NO, plate_no);
                    data.put(TAG_SPEED, String.valueOf(speed));
                    
                    
                    data.put(TAG_STATE, state);
                    
                    // The icon and input circles are stored as drawable resource ids in string
                    // form, which SimpleAdapter binds to the ImageViews and the click handler
                    // parses back with Integer.valueOf.
                    data.put(TAG_ICON, String.valueOf(iconBind));
                    data.put(TAG_FUEL_LEFT, String.valueOf(fuel_left));
                    data.put(TAG_TEMP, String.valueOf(temp));
                    data.put(TAG_IN1, String.valueOf(in1));
                    data.put(TAG_IN2, String.valueOf(in2));
                    data.put(TAG_ADDRESS, address);
                    data.put(TAG_LAT, String.valueOf(lat));
                    data.put(TAG_LNG, String.valueOf(lng));
                    data.put("Distance",Distance);
                    data.put("license",license);
                    data.put(TAG_POWER_STATUS, String.valueOf(power_status));
                    // adding vehicle to the list
                    datalist.add(data);
                    
                    lv_tracking = (ListView)findViewById(R.id.lv_tracking);
                    // The from-keys and to-view ids are paired by position, so adding a column
                    // means adding to both arrays at the same index.
                    SimpleAdapter adapter = new SimpleAdapter(TrackingActivity.this, datalist,
                            R.layout.activity_tracking_lv, new String[] { TAG_DATA_DATE, TAG_PLATE_NO,
                            TAG_SPEED,TAG_ICON,TAG_IN1,TAG_IN2,TAG_FUEL_LEFT,TAG_TEMP,TAG_ADDRESS,"Distance","license","power_status" }, new int[] 
                                    {R.id.tv_data_date,R.id.tv_plate_no,R.id.tv_speed,R.id.img_state,R.id.img_in1,
                            			R.id.img_in2, R.id.tv_fuel, R.id.tv_temp, R.id.tv_address,R.id.tv_distance,R.id.tv_license,R.id.img_battery});
                    lv_tracking.setAdapter(adapter);
                    
                    
                    lv_tracking.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    					@Override
    					public void onItemClick(AdapterView<?> parent, View view,
    							int position, long id) {
    						// A tap opens the map only when both coordinates are non-empty; the
    						// coordinates are parsed back from the strings stored in the row.
    						if(datalist.get(position).get(TAG_LAT).length()>0 && datalist.get(position).get(TAG_LNG).length()>0)
    							OpenMap(json,datalist.get(position).get(TAG_PLATE_NO),Double.valueOf(datalist.get(position).get(TAG_LAT)),Double.valueOf(datalist.get(position).get(TAG_LNG)),Integer.valueOf(datalist.get(position).get(TAG_ICON)));
    					}
    				});
                    
                }
                

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("onPostExecute",e.getMessage());
            }
        }
    }
	
	
	/**
	 * Picks the vehicle's drawable id by priority: data older than 30 minutes shows loss, then a
	 * gps_status of "V" shows gpsv, and only then do state, speed and heading choose a name. Names
	 * are looked up with getIdentifier, which gives 0 when no drawable has that name. Example:
	 * icon "", state "1", speed 20, heading 90 gives "drawable/green_e"; with icon "car", state
	 * "0" it gives "drawable/car_stop".
	 */
	private int BindImgState(String icon,String state , int speed , int heading,String gps_status,int diff_minute){
		
		int iconBind = 0;
		
		
		if(diff_minute>30){
			iconBind=R.drawable.loss;
		}else{
			if(gps_status.equals("V")){
				iconBind=R.drawable.gpsv;
			}else{
				
		    	if(icon.length()==0){
		    		if(state.equals("1")){
		    			if(speed>0){
		    				String key = "drawable/"+"green"+"_"+IconHeading(heading);
		    				iconBind = getResources().getIdentifier(key, null, getPackageName());
		    			}else{
		    				String prefix="";
		    				
		    				// prefix is always empty here, so a running-but-stopped vehicle
		    				// without a custom icon always gets the yellow_n drawable.
		    				if(prefix.length()==0)
		    					prefix="n";
		    				
		    				String key = "drawable/"+"yellow"+"_"+prefix;
		    				iconBind = getResources().getIdentifier(key, null, getPackageName());
		    			}
		    		}else{
		    			String key = "drawable/"+"red"+"_"+"park";
		    			iconBind = getResources().getIdentifier(key, null, getPackageName());
		    		}
		    	}else{
		    		if(state.equals("1")){
		    			if(speed>0){
		    				String key = "drawable/"+icon+"_run"+"_"+IconHeading(heading);
		    				iconBind = getResources().getIdentifier(key, null, getPackageName());
		    			}else{
		    				String key = "drawable/"+icon+"_start";
		    				iconBind = getResources().getIdentifier(key, null, getPackageName());
		    			}
		    			
		    		}else{
		    			String key = "drawable/"+icon+"_stop";
		    			iconBind = getResources().getIdentifier(key, null, getPackageName());
		    		}
		    		
		    	}
			}
		}
		
		return iconBind;
	}
	
	
	private void OpenMap(JSONObject json,String plate_no,double Lat,double Lng,int icon){

		// The whole JSON response is passed along as a string, so the map screen receives every
		// vehicle, not just the tapped one.
		Intent nextScreen = new Intent(getApplicationContext(), MapActivity.class);
		
		nextScreen.putExtra("plate_no", plate_no);
		nextScreen.putExtra("lat", Lat);
		nextScreen.putExtra("lng", Lng);
		nextScreen.putExtra("icon", icon);
		nextScreen.putExtra("jsonStr", json.toString());
        
        startActivity(nextScreen);
        
	}
	
	
	
	@Override
	protected void custom_Logout_Menu(){
		
		// Appends the logged-in user name to the logout item title; menu comes from the base
		// activity.
		HashMap<String,String> user = session.getUserDetails();
		

		if(user!= null){
			if(user.containsKey("name")){
				String username = "";
				if(user.get("name")!= null){
					username = user.get("name").toString();
					
					MenuItem mMenuItem = menu.findItem(R.id.action_logout);
					mMenuItem.setTitle(mMenuItem.getTitle()+" "+username);
				}
			}
		}
		
	}
	
	//tracking refresh button
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	            case R.id.action_tracking_refresh:
	            	refresh();
	                return true;
	        }
	        return super.onOptionsItemSelected(item);
	    }
	  
	 /**
	  * A manual refresh runs one extra fetch and leaves the timer schedule unchanged.
	  */
	 private void refresh(){
		 new Tracking().execute();
	 }
	 
	 @Override
		protected void onPause() {
			super.onPause();
			
			// Stops the repeating fetch while the activity is not in the foreground; onResume
			// posts it again.
			if(handler!=null){
				handler.removeCallbacks(refresh);
	         }
		}
	
	 @Override
	    public void onDestroy() {
	       super.onDestroy();
	       
	         if(handler!=null)
				 handler=null;
	    }
	
	/**
	 * Maps a heading in degrees to one of eight direction suffixes. Because head is an int, the
	 * gaps between ranges never matter: 67 falls in the first range and gives "en", 68 gives "e".
	 * Both 0 to 22 and 338 to 360 give "n", and a value outside 0 to 360 gives "", which builds a
	 * drawable name ending in "_".
	 */
	private String IconHeading(int head){
	    	String iconHead = "";
	    	if(head>=22.6 && head<=67.5){
	    		iconHead = "en";
	    	}else if(head>=67.6 && head<=112.5){
	    		iconHead = "e";
	    	}else if(head>=112.6 && head<=157.5){
	    		iconHead = "es";
	    	}else if(head>=157.6 && head<=202.5){
	    		iconHead = "s";
	    	}else if(head>=202.6 && head<=247.5){
	    		iconHead = "ws";
	    	}else if(head>=247.6 && head<=292.5){
	    		iconHead = "w";
	    	}else if(head>=292.6 && head<=337.5){
	    		iconHead = "wn";
	    	}else if(head>=337.6 && head<=360){
	    		iconHead = "n";
	    	}else if(head>=0 && head<=22.5){
	    		iconHead = "n";
	    	}
	    	
	    	return iconHead;
	    }
}
