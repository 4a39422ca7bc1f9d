/*
 * Draws a vehicle's recorded track on a Google map. onCreate takes the response string, plate and
 * focus point passed in by the history list. Once the map is ready, load_marker places one icon
 * per record, joins all points into a blue polyline and centres on the chosen point. Tapping a
 * marker installs a MyinfoWindow for that record, which starts one ReverseGeocoding task. That
 * task writes the shared geoAddress field and reopens the window so the address appears.
 */
package com.ns.gpsthaistar;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ns.gpsthaistar.json.JSONParser;
import com.ns.gpsthaistar.utility.UserSessionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryMapActivity extends FragmentActivity implements OnMapReadyCallback{

	MapFragment mapFragment;
	GoogleMap map;
	/**
	 * Links each placed marker to its JSON record so the click listener can find what to show; it
	 * is rebuilt on every load_marker call.
	 */
	HashMap<Marker, JSONObject> markers;

	String _activity,_plate_no;
	double _lat,_lng;
	int _icon;
	JSONObject _jsonData ;
	
	// history tracking
	JSONArray historyArray = null;
	private static final String TAG_HISTORYTRACKING = "Historytracking";
	private static final String TAG_DATA_DATE = "data_date";
	private static final String TAG_SPEED = "speed";
	private static final String TAG_STATE = "state";
	private static final String TAG_HEADING = "heading";
	private static final String TAG_CAR_STATUS = "car_status";
	private static final String TAG_GPS_STATUS = "gps_status";
	private static final String TAG_LAT = "lat";
	private static final String TAG_LNG = "lng";
	private static final String TAG_LICENSE = "license";
	UserSessionManager session;
	MyinfoWindow infoW;
	/**
	 * Shared between the UI thread and the geocoding worker, which overwrites it; it holds "..."
	 * while a lookup is pending.
	 */
	String geoAddress = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_map);
		mapFragment = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.map);
		// The map callback arrives later, and load_marker reads _jsonData, so the extras below
		// must have been parsed by then.
		mapFragment.getMapAsync(this);
		
		session = new UserSessionManager(this);
		
		// The extras, and so _jsonData, are read only when checkLogin returns false.
		if(session.checkLogin()){
			
		}else{
			Bundle b = getIntent().getExtras();
			_activity = b.getString("activity"); 
			_plate_no = b.getString("plate_no"); 
			_lat = b.getDouble("lat"); 
			_lng = b.getDouble("lng"); 
			_icon = b.getInt("icon"); 
			String j = b.getString("jsonData"); 
			
			try {
				_jsonData =new JSONObject(j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		load_marker();
	}
	protected void load_marker() {
		
    	try{ 
    	    // Clearing the map and the marker table lets load_marker run again without leaving
    	    // duplicate markers.
    	    map.clear();
    	    markers = new HashMap<Marker, JSONObject>();
    	    
			historyArray = _jsonData.getJSONArray(TAG_HISTORYTRACKING);
			
			// add latlng to polyline
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			PolylineOptions lineOptions = new PolylineOptions();
			
			for(int i = 0; i < historyArray.length(); i++){
				
				JSONObject c = historyArray.getJSONObject(i);
				
				int speed = c.getInt(TAG_SPEED);
				String state = c.getString(TAG_STATE);
				int heading = c.getInt(TAG_HEADING);
				String gps_status = c.getString(TAG_GPS_STATUS);
				double lat = c.getDouble(TAG_LAT);
				double lng = c.getDouble(TAG_LNG);
				
				int image_icon = BindImgState(state,speed,heading,gps_status);
				
				LatLng latLng = new LatLng(lat, lng);
			
				Marker mk = map.addMarker(new MarkerOptions()
				.position(latLng)
				.snippet("พิกัด: " + lat + "," + lng)				
				.icon(BitmapDescriptorFactory.fromResource(image_icon)));               
				
				// Records are keyed by the Marker object returned here, which is the same object
				// the click listener receives.
				markers.put(mk, c);
				
				//add point
				points.add(latLng);
				// Each pass installs the same listener, so the last one stays in force. Returning
				// false also lets the map run its default click handling.
				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						JSONObject jsData = markers.get(marker);
						if(jsData != null){
							// A new adapter is created on every click, and its rvgcode_task starts
							// null, so each clicked marker gets its own geocoding task.
							infoW = new MyinfoWindow(marker,jsData);
							map.setInfoWindowAdapter(infoW);
							marker.showInfoWindow();
						}
						return false;
					}
				});
			}
			
			//draw polyline
			lineOptions.addAll(points);
			lineOptions.width(20);
			lineOptions.zIndex(5);
			lineOptions.color(Color.rgb(0, 0, 250));
			map.addPolyline(lineOptions);
	        // Centres on the row tapped in the list, not on the whole track.
	        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(_lat,_lng)));
	    	
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("onPostExecute",e.getMessage());
		}
    
   
   }
	
	/**
	 * Same icon choice as in HistoryListActivity. The id is passed to
	 * BitmapDescriptorFactory.fromResource, so green_, yellow_ and red_park drawables must exist
	 * for every name it can build.
	 */
	private int BindImgState(String State,int Speed,int Heading,String gpsStatus){
		int image;
		if (gpsStatus.equals("V")){
			image = R.drawable.gpsv;
		}else if (State.equals("1")){ //ติดเครื่อง
			
				 String SymbolIcons = IconHeading(Heading);
				 
				 if (Speed > 0){
					 image= getResources().getIdentifier("drawable/green_"+SymbolIcons, null, getPackageName());//แสดงสัญลักษยืการเคลือนที่ 
				 } else {
					 image= getResources().getIdentifier("drawable/yellow_"+SymbolIcons, null,getPackageName());//แสดงสัญลักาย์เจอล์
				 }										
			}else{
				image= getResources().getIdentifier("drawable/red_park", null, getPackageName());//แสดงสัญลักษรถดับเครื่องย์
				
			}
		
		return image;
		
	}
	/**
	 * Same sector mapping as in HistoryListActivity. Integer headings 23 to 67 give "en", 68 to
	 * 112 give "e", and so on around the compass; 338 to 360, 0 to 22 and out-of-range values give
	 * "n".
	 */
	private String IconHeading(int _heading){
		double heading = _heading;
		String symbolicon ="";
   		  
		   	   	 if ( heading >= 22.6 && heading <= 67.5 ){
				 	symbolicon = "en";
			 }else if ( heading >= 67.6 && heading <= 112.5 ){
				 	symbolicon = "e";
			 }else if ( heading >= 112.6 && heading <= 157.5 ){
				 	symbolicon = "es";
			 }else if ( heading >= 157.6 && heading <= 202.5 ){
				 	symbolicon = "s";
			 }else if ( heading >= 202.6 && heading <= 247.5 ){
				 	symbolicon = "ws";
			 }else if ( heading >= 247.6 && heading <= 292.5 ){
				 	symbolicon = "w";
			 }else if ( heading >= 292.6 && heading <= 337.5 ){
				 	symbolicon = "wn";
			 }else if ( heading >= 337.6 && _heading <= 360 ){
					symbolicon = "n";
			 }else if ( _heading >= 0 && heading <= 22.5  ){
					symbolicon = "n";
			 }else {
					symbolicon = "n";
			 }
		  return symbolicon;
	}
	
	/**
	 * Builds the content for one clicked record. It keeps its own geocoding task, so only its
	 * first render starts a lookup.
	 */
	class MyinfoWindow implements GoogleMap.InfoWindowAdapter {

			View _infoWindow;
			JSONObject _jsObj;
			Marker _marker;
			ReverseGeocoding rvgcode_task;
			
			public MyinfoWindow(Marker marker,JSONObject jObj) {
				_jsObj = jObj;
				_marker = marker;
				// Inflated once per adapter and refilled on every redraw.
				_infoWindow = getLayoutInflater().inflate(R.layout.history_infowindow, null);
				try {
					 LatLng latLng = new LatLng(_jsObj.getDouble(TAG_LAT),_jsObj.getDouble(TAG_LNG));
					 
				} catch (Exception e) {
					Log.d("Exception",e.getMessage());
				}
			 
			}  

			@Override
			public View getInfoContents(Marker marker) {
				
				try {
					TextView tv_plate_no = (TextView) _infoWindow.findViewById(R.id.tv_plate_no);
					TextView tv_time = (TextView) _infoWindow.findViewById(R.id.tv_time);
					TextView tv_latlng = (TextView) _infoWindow.findViewById(R.id.tv_latlng);
					TextView tv_speed = (TextView) _infoWindow.findViewById(R.id.tv_speed);
					TextView tv_address = (TextView) _infoWindow.findViewById(R.id.tv_address);
					TextView tv_license = (TextView) _infoWindow.findViewById(R.id.tv_license);
					
					tv_plate_no.setText(": " + _plate_no);
					tv_time.setText(": " + _jsObj.getString(TAG_DATA_DATE));
					tv_latlng.setText(": " + _jsObj.getString(TAG_LAT) + ", " + _jsObj.getString(TAG_LNG));
					tv_speed.setText(": " + _jsObj.getString(TAG_SPEED));
					
					tv_license.setText(": " + _jsObj.getString(TAG_LICENSE));
					
					// The first render shows "..." and starts geocoding. When the task finishes,
					// it calls showInfoWindow, and getInfoContents runs again. This time the task
					// is already set, so no new lookup starts and whatever geoAddress holds is
					// shown.
					if (rvgcode_task == null) {
						geoAddress = "...";
						LatLng lt = new LatLng(_jsObj.getDouble(TAG_LAT),_jsObj.getDouble(TAG_LNG));
						rvgcode_task = new ReverseGeocoding(getBaseContext());
						rvgcode_task.execute(lt.latitude, lt.longitude);
					}
					// the geocoding task's answer shows this window again, with the address
					tv_address.setText(": " + geoAddress);
				} catch (JSONException e) {
					Log.d("Exception",e.getMessage());
					
				}
				return _infoWindow;
			}
			
			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null keeps the default window frame, with getInfoContents supplying
				// what goes inside it.
				return null;
			}
	}

	 /**
	  * Looks up an address for a latitude and longitude pair through the geocoding web service. It
	  * stores the first result's formatted address in geoAddress and asks the window that started
	  * it to redraw.
	  */
	 private class ReverseGeocoding extends AsyncTask<Double, Void, String> {
			 private String REVERSE_GEOCODING_URL = "https://maps.googleapis.com/maps/api/geocode/json?latlng=";
			 private String GEOCODINGKEY = "&key=YOUR_API_KEY";
		    Context context;
		    private Address address;

		    public ReverseGeocoding(Context context) {
		        super();
		        this.context = context;
		    }

		    @Override
		    protected String doInBackground(Double... params) {
		        if (params[0] != null) {
		            try {
		            	
		                // Example: params 1.5 and 2.5 with an English default locale give
		                // latlng=1.5,2.5, then the key, then &language=en. params[1] must be
		                // present.
		                String strUrl = REVERSE_GEOCODING_URL +params[0]+","+params[1]+GEOCODINGKEY+"&language="+Locale.getDefault().getLanguage();
		                URL url = new URL(JSONParser.serverUrl(strUrl));               
		                
		                //Connect to the URL using java's native library
		                HttpURLConnection con = (HttpURLConnection) url.openConnection();
		                // The read times out after 10 seconds and the connect after 15. A timeout
		                // is caught below and leaves geoAddress unchanged.
		                con.setReadTimeout(10000); //milliseconds
		                con.setConnectTimeout(15000); //milliseconds
		                con.setDoInput(true);
		                con.setRequestMethod("GET");
		                con.connect();
		                
		                int responseCode = con.getResponseCode();
		                // Only a 200 reply is parsed. An empty results array or bad JSON is logged
		                // and leaves the previous address in place.
		                if(responseCode == HttpURLConnection.HTTP_OK){ //Response Code 200
		                	String Content = readResponse(con.getInputStream()).toString();
		                	JSONObject JsonContent = new JSONObject();
		                	try {
		                		JsonContent = new JSONObject(Content);
		                	 }
		                	catch (JSONException e) {
		                	            e.printStackTrace();
		                	        }
		                	        
		                	JSONObject firstResult;
		                	try {
		                	    firstResult = JsonContent.getJSONArray("results").getJSONObject(0);
		                	    geoAddress = firstResult.getString("formatted_address");

		                	    Log.d("test","formattted address:"+geoAddress);
		                	}
		                	catch (JSONException e) {
		                	    e.printStackTrace();
		                	}
		                  
		                
		                }             
		                con.disconnect();
		            }
		            catch (final Exception e) {
		                e.printStackTrace();

		            }
		        }

		        // Returns the shared field, which still holds "..." when the lookup failed.
		        return geoAddress;
		    }

		    @Override
		    protected void onPostExecute(String result) {
		        // Re-shows the window only if this task still belongs to the current adapter and
		        // its window is still open. A reply for an earlier marker therefore does not
		        // reopen that marker's window.
		        if (infoW != null && infoW.rvgcode_task == this && infoW._marker.isInfoWindowShown()) {
		            infoW._marker.showInfoWindow();
		        }
		    }

		    /**
		     * Joins the lines without separators, which is enough for JSON parsing.
		     */
		    private StringBuilder readResponse(InputStream inputStream) throws IOException, NullPointerException {
		        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		        StringBuilder builder = new StringBuilder();
		        String line;
		        while ((line = reader.readLine()) != null) {
		            builder.append(line);
		        }
		        reader.close();
		        return builder;
		    }

		}
	 
}
