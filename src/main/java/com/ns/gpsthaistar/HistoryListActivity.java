/*
 * Shows one vehicle's recorded track for a date and time range as a list. onCreate reads the
 * plate, IMEI and range from the launching Intent and starts HistoryTracking. That task fetches
 * the history with a GET request on a worker thread, then on the UI thread turns each record of
 * the "Historytracking" array into a row map for a SimpleAdapter. BindImgState and IconHeading
 * pick each row's status icon from its state, speed, heading and GPS flag. Tapping a row calls
 * OpenMap, which hands that row's point and icon, plus the whole response, to HistoryMapActivity.
 */
package com.ns.gpsthaistar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ns.gpsthaistar.json.JSONParser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryListActivity extends BaseActionBarActivity{
	
	/**
	 * Request inputs copied from the Intent extras in onCreate and read later by HistoryTracking
	 * on its worker thread and by the row click handler.
	 */
	String _plate_no,_imei,_date1,_date2,_time1,_time2;
	TextView tv_data_date,tv_plate_no,tv_speed,tv_fuel,tv_temp,txt_plate_no;
	ImageView img_state,img_in1,img_in2;
	/**
	 * One map per history record, keyed by the TAG_ constants plus "ICON". The adapter and the
	 * click handler both index it by list position, so rows and entries must stay in the same
	 * order.
	 */
	ArrayList<HashMap<String, String>> datalist = new ArrayList<HashMap<String, String>>();
	ListView lv_tracking;
	private static String url = "http://203.0.113.14:8080/gpsservlet/Historytracking";
	private static final String TAG_HISTORYTRACKING = "Historytracking";
	private static final String TAG_DATA_DATE = "data_date";
	private static final String TAG_SPEED = "speed";
	private static final String TAG_STATE = "state";
	private static final String TAG_HEADING = "heading";
	private static final String TAG_CAR_STATUS = "car_status";
	private static final String TAG_GPS_STATUS = "gps_status";
	
	private static final String TAG_TEMP = "temp";
	private static final String TAG_IN1 = "input1";
	private static final String TAG_IN2 = "input2";
	private static final String TAG_LAT = "lat";
	private static final String TAG_LNG = "lng";
	private static final String TAG_LICENSE = "license";
	
	private static final String TAG_POWER_STATUS = "power_status";
	private static final String TAG_FUEL_LEFT = "fuel_left";
	private static final String TAG_DIFF_MINUTE = "diff_minute";
	
	JSONArray historyArray = null;
	/**
	 * Holds the whole server response so OpenMap can forward it as a string. It is set in
	 * onPostExecute, before any row exists to be tapped.
	 */
	JSONObject _jsonData ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_history_list);
		 
		datalist = new ArrayList<HashMap<String, String>>();
		
		// The Bundle must be present and hold all six keys; a missing Bundle leaves b null and the
		// reads below throw.
		Bundle b = getIntent().getExtras();
		_plate_no = b.getString("plate_no"); 
		_imei = b.getString("imei"); 
		_date1 = b.getString("date1"); 
		_date2 = b.getString("date2"); 
		_time1 = b.getString("time1"); 
		_time2 = b.getString("time2"); 
		
		
		txt_plate_no = (TextView) findViewById(R.id.tv_plate_no);
		txt_plate_no.setText(_plate_no);
		
		Log.d("imei",_imei);
		Log.d("date1",_date1);
		Log.d("date2",_date2);
		Log.d("Time1",_time1);
		Log.d("Time2",_time2);
		
		new HistoryTracking().execute();
	
	}
	
	private class HistoryTracking extends AsyncTask<String,String,JSONObject>{
		
		private ProgressDialog pDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
			// Clearing here stops a second run of the task from appending to the rows of an
			// earlier run.
			datalist.clear();
		
			img_state=(ImageView) findViewById(R.id.img_state);
			img_in1=(ImageView) findViewById(R.id.img_in1);
			img_in2=(ImageView) findViewById(R.id.img_in2);
			tv_data_date=(TextView) findViewById(R.id.tv_data_date);
			tv_plate_no=(TextView) findViewById(R.id.tv_plate_no);
			tv_speed=(TextView) findViewById(R.id.tv_speed);
			lv_tracking = (ListView) findViewById(R.id.lv_tracking);
			
			pDialog = new ProgressDialog(HistoryListActivity.this);
			pDialog.setMessage("Getting Data ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
			
		}
		
		@Override
		protected JSONObject doInBackground(String... args) {
			JSONObject json_data=new JSONObject();
			
			// Server and name come from the session's user details; only the server value is sent
			// with the request.
			String _server = session.getUserDetails().get("server").toString();
			String _user = session.getUserDetails().get("name").toString();
			// dd/MM/yyyy -> yyyy-MM-dd
			String[] parts = _date1.split("/");
			// Splitting on "/" gives [day, month, year], which are joined in reverse. A date with
			// fewer than two slashes throws ArrayIndexOutOfBoundsException on the worker thread.
			String _ndate1 = parts[2] + "-" + parts[1] + "-" + parts[0]; 
			
			parts = _date2.split("/");
			String _ndate2 = parts[2] + "-" + parts[1] + "-" + parts[0]; 
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("server", _server));
			params.add(new BasicNameValuePair("imei", _imei));
			params.add(new BasicNameValuePair("date1", _ndate1));
			params.add(new BasicNameValuePair("date2", _ndate2));
			params.add(new BasicNameValuePair("time1", _time1));
			params.add(new BasicNameValuePair("time2", _time2));
			
			JSONParser jParser = new JSONParser();
			json_data = jParser.makeHttpRequest(url, "GET", params);
    		
			return json_data;

		}
		
		@Override
		protected void onPostExecute(JSONObject _json) {
			// Stored before parsing, so the full response is forwarded even if a later record
			// fails to parse.
			_jsonData = _json;
			
			pDialog.dismiss();
			try {
				// A missing array, or a record without data_date, speed, state, heading,
				// car_status, gps_status, lat or lng, throws JSONException and ends the loop. Rows
				// added before that point stay in datalist and on screen.
				historyArray = _json.getJSONArray(TAG_HISTORYTRACKING);
				for(int i = 0; i < historyArray.length(); i++){
					
					JSONObject c = historyArray.getJSONObject(i);
					
					String data_date = c.getString(TAG_DATA_DATE);
					int speed = c.getInt(TAG_SPEED);
					String state = c.getString(TAG_STATE);
					int heading = c.getInt(TAG_HEADING);
					String car_status = c.getString(TAG_CAR_STATUS);
					String gps_status = c.getString(TAG_GPS_STATUS);
					String fuel_left = "",power_status="",temp="";
					// Optional fields default to empty, and in2 defaults to "0". Either default
					// draws a red circle, because only "1" turns an input green.
					String	in1 = "",in2="0";
					String	lat = c.getString(TAG_LAT);
					String	lng = c.getString(TAG_LNG);					
					String license = "";
					DecimalFormat df = new DecimalFormat("#0.000");
					
					if(c.has(TAG_FUEL_LEFT)){
						fuel_left = c.getString(TAG_FUEL_LEFT);
					}
					if(c.has(TAG_TEMP)){
						temp = c.getString(TAG_TEMP);
					}
					if(c.has(TAG_IN1)){
						in1 = c.getString(TAG_IN1);
					}
					if(c.has(TAG_IN2)){
						in2 = c.getString(TAG_IN2);
					}
					if(c.has(TAG_LICENSE)){
						license = c.getString(TAG_LICENSE);
					}
						
					
					int image_icon = BindImgState(state,speed,heading,gps_status);
					
					int input1 = (in1.equals("1"))?R.drawable.circle_green:R.drawable.circle_red;
					int input2 = (in2.equals("1"))?R.drawable.circle_green:R.drawable.circle_red;
					
					int _power_status=0;
					
					if (c.has(TAG_POWER_STATUS)) {
						power_status = c.getString(TAG_POWER_STATUS);
						// Only power_status "0" gets the battery drawable; any other value, or a
						// missing key, stores 0.
						_power_status = (power_status.equals("0")) ? R.drawable.battery
								: 0;
					}
					
					HashMap<String, String> map = new HashMap<String, String>();
					 
					map.put(TAG_DATA_DATE, data_date);
					map.put(TAG_SPEED, String.valueOf(speed));
					map.put(TAG_STATE, state);
					// ICON holds a drawable resource id as text; the click handler parses it back
					// to an int for the map screen.
					map.put("ICON", String.valueOf(image_icon));
					map.put(TAG_FUEL_LEFT, String.valueOf(fuel_left));
					map.put(TAG_TEMP, String.valueOf(temp));
					map.put(TAG_IN1, String.valueOf(input1));
					map.put(TAG_IN2, String.valueOf(input2));
					map.put(TAG_LAT, String.valueOf(lat));
					map.put(TAG_LNG, String.valueOf(lng));
					map.put(TAG_LICENSE, license);
					map.put(TAG_POWER_STATUS, String.valueOf(_power_status));
		         
					datalist.add(map);
		             
			        lv_tracking = (ListView) findViewById(R.id.lv_history_tracking);			        
			       
			        // The from and to arrays pair by index, so a key and its view id must be added
			        // or removed together.
			        SimpleAdapter adapter = new SimpleAdapter(HistoryListActivity.this,
									datalist, R.layout.history_tracking_lv, new String[]{ TAG_DATA_DATE, TAG_SPEED, "ICON", TAG_IN1,TAG_IN2,TAG_FUEL_LEFT,TAG_TEMP,TAG_LICENSE,TAG_POWER_STATUS },
									new int[] { R.id.tv_data_date, R.id.tv_speed,R.id.img_state,R.id.img_in1,R.id.img_in2,R.id.tv_fuel,R.id.tv_temp,R.id.tv_license,R.id.img_battery});
			        
			       
			        lv_tracking.setAdapter(adapter);
			        
			    	lv_tracking.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, final long id) {
							// The stored lat and lng strings are parsed with Double.valueOf; a
							// non-numeric value throws NumberFormatException on the UI thread.
							OpenMap(_plate_no,
									Double.valueOf(datalist.get(position).get(TAG_LAT)),
									Double.valueOf(datalist.get(position).get(TAG_LNG)),
									Integer.valueOf(datalist.get(position).get("ICON"))
									);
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
	 * A gps_status of "V" takes precedence and shows gpsv. Otherwise state "1" builds a name from
	 * IconHeading: green_ when speed is above 0, yellow_ when it is not. Any other state shows
	 * red_park. Example: state "1", speed 45, heading 90 gives drawable/green_e. getIdentifier
	 * resolves the name at run time and returns 0 when no such drawable exists.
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
	 * The map screen rebuilds every marker from jsonData and centres on the given lat and lng, so
	 * the tapped row only chooses the focus point.
	 */
	private void OpenMap(String plate_no,double lat,double lng,int icon){
		Intent i = new Intent(getApplicationContext(), HistoryMapActivity.class);
		i.putExtra("activity", "history");
		i.putExtra("plate_no", plate_no); 
		i.putExtra("lat", lat); 
		i.putExtra("lng", lng); 
		i.putExtra("icon", icon); 
		i.putExtra("jsonData",_jsonData.toString()); 
		
		startActivity(i);
		
	}
	
	/**
	 * Maps a heading in degrees to one of eight 45-degree sectors. The int is widened to double,
	 * so each .6 lower bound acts as the next whole degree: 22 gives "n", 23 gives "en", 68 gives
	 * "e". Headings 338 to 360, 0 to 22, and anything negative or above 360 all give "n".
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

}
