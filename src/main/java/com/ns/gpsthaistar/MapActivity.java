/*
 * Shows the logged-in user's fleet vehicles as markers on a map and keeps them up to date.
 * onCreate reads the chosen plate and start coordinates from the launching intent and runs a
 * Tracking task. When the preference interval is not negative, a Handler reposts a Runnable that
 * reruns Tracking every interval seconds, and onPause and onResume stop and restart that loop.
 * Tracking fetches the vehicle list off the UI thread, then redraws one marker per vehicle with an
 * icon from BindImgState and opens a MyinfoWindow for the target plate; that window starts a
 * ReverseGeocoding task whose result arrives through the shared geoAddress field. A
 * GoogleApiClient, connected in onStart and disconnected in onStop, reads the device's last
 * location once fine-location permission is granted.
 */
package com.ns.gpsthaistar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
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
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    UserSessionManager session;
    private MapFragment mapFragment;
    /**
     * _plate_no names the vehicle to follow; _lat and _lng start as the intent's coordinates and
     * are overwritten by each Tracking pass that finds that plate, so the camera follows it.
     */
    String _jsonStr = "", _activity, _plate_no;
    double _lat, _lng;
    Button btn_normal, btn_satellite, btn_terrain;
    ImageButton img_zoomin, img_zoomout;
    /**
     * Zoom level that the zoom buttons step from; onMapReady resets it to 15 before the buttons
     * are wired.
     */
    float zoom_level = 10;
    int _icon;
    Handler handler;
    Runnable refresh;
    MyinfoWindow infoW;
    private GoogleMap mMap;
    /**
     * Maps each marker drawn in the latest Tracking pass to its JSON row. Every Tracking replaces
     * it with an empty map in onPreExecute, so a click on an old marker before the redraw finds
     * null and is ignored.
     */
    HashMap< Marker, JSONObject > markers;
    private final String tracking_url = "http://203.0.113.14:8080/gpsservlet/Livetracking";
    JSONArray livetrackingArray = null;
    private static final int FINE_LOCATION_PERMISSION_REQUEST = 1;
    private static final int CONNECTION_RESOLUTION_REQUEST = 2;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;

    // JSON Node names
    private static final String TAG_LIVETRACKING = "Livetracking";
    private static final String TAG_PLATE_NO = "plate_no";
    private static final String TAG_DATA_DATE = "data_date";
    private static final String TAG_HEADING = "heading";
    private static final String TAG_SPEED = "speed";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_FUEL_LEFT = "fuel_left";
    private static final String TAG_TEMP = "temp";
    private static final String TAG_IN1 = "input1";
    private static final String TAG_IN2 = "input2";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_ICON = "icon_path";
    private static final String TAG_STATE = "state";
    private static final String TAG_GPS_STATUS = "gps_status";
    private static final String TAG_DIFF_MINUTE = "diff_minute";
    private static final String TAG_DRIVER_NAME = "driver_name";
    private static final String TAG_DRIVER_PHONE = "driver_phone";
    private static final String TAG_LICENSE = "license";
    /**
     * Interval in seconds, multiplied by 1000 for postDelayed; onCreate overwrites it from
     * preferences.
     */
    private static int refresh_interval = 30; //รีเฟรชทุก ๆ 30 วินาที

    /**
     * Written by ReverseGeocoding on its background thread and read by the info window on the UI
     * thread; it holds "..." while a lookup is pending and is shared by every info window.
     */
    String geoAddress = "";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_map );
        mapFragment = ( MapFragment ) getFragmentManager().findFragmentById( R.id.map );
        mapFragment.getMapAsync( this );

        // The preference gives seconds, with 60 as the default; a value below zero turns periodic
        // refresh off further down.
        refresh_interval = getSync_frequency(this);

        //ตรวจสอบการ login ของผู้ใช้
        session = new UserSessionManager( this );
        // The extras are read and tracking starts only when checkLogin returns false, so the
        // launching intent must carry these extras in that case.
        if ( session.checkLogin() == false ) {

            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();

            _jsonStr = bundle.getString( "jsonStr" );
            _activity = bundle.getString( "activity" );
            _plate_no = bundle.getString( "plate_no" );
            _lat = bundle.getDouble( "lat" );
            _lng = bundle.getDouble( "lng" );
            _icon = bundle.getInt( "icon" );

            // The first fetch runs at once; the loop's first run comes one full interval later.
            final Tracking te = new Tracking();
            te.execute();

            //Run ตามความถี่ที่ตั้งไว้
            if (refresh_interval > -1) {
                handler = new Handler();
                refresh = new Runnable() {
                    @Override
                    public void run() {
                        new Tracking().execute();
                        handler.postDelayed( this, refresh_interval * 1000 );
                    }
                };
                handler.postDelayed( refresh, refresh_interval * 1000 );
            } else {
                //Stop Current thread
                if(handler!=null)
                    handler.removeCallbacks( refresh );
            }
        }

        // The client must exist before findLocation, which asks it isConnected. It only connects
        // in onStart, which comes after onCreate, so with permission already granted the location
        // is actually read later from onConnected.
        buildGoogleAPIClient();
        findLocation();
    }

    private void buildGoogleAPIClient() {
        // The null check lets onResume call this again without replacing the client that onStart
        // already connected.
        if ( mGoogleApiClient == null ) {
            mGoogleApiClient = new GoogleApiClient.Builder( this )
                    .addConnectionCallbacks( this )
                    .addOnConnectionFailedListener( this )
                    .addApi( LocationServices.API )
                    .build();
        }
    }

    @Override
    public void onConnected( @Nullable final Bundle bundle ) {
        // Second attempt at reading the last location, now that the client is connected.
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
        // handler is non-null only when the login check passed and refresh is on. Removing first
        // keeps a single chain of the runnable, and the next run waits a full interval after
        // resuming.
        if ( handler != null ) {
            handler.removeCallbacks( refresh );
            handler.postDelayed( refresh, refresh_interval * 1000 );
        }
        buildGoogleAPIClient();
    }

    @Override
    public void onConnectionSuspended( int i ) {
        Toast.makeText( this, "Connection suspended", Toast.LENGTH_SHORT ).show();
    }

    @Override
    public void onConnectionFailed( @NonNull final ConnectionResult connectionResult ) {
        // A resolvable failure starts a system flow whose outcome arrives in onActivityResult
        // under CONNECTION_RESOLUTION_REQUEST; if that intent cannot be sent, it simply retries
        // connect. Failures without a resolution show the Play services error dialog.
        if ( connectionResult.hasResolution() ) {
            try {
                connectionResult.startResolutionForResult( this, CONNECTION_RESOLUTION_REQUEST );
            } catch ( IntentSender.SendIntentException e ) {
                mGoogleApiClient.connect();
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog( connectionResult.getErrorCode(), this, CONNECTION_RESOLUTION_REQUEST ).show();
        }
    }

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Reconnects only when the resolution flow reported success.
        if ( requestCode == CONNECTION_RESOLUTION_REQUEST && resultCode == RESULT_OK ) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Without permission it asks for it, and onRequestPermissionsResult calls back here once it is
     * granted; with permission and a connected client it stores the fused provider's last known
     * location, which may be null when there is no fix yet.
     */
    private void findLocation() {
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, FINE_LOCATION_PERMISSION_REQUEST );
        } else if ( mGoogleApiClient.isConnected() ) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation( mGoogleApiClient );
        }
    }

    @Override
    public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults ) {
        if ( requestCode == FINE_LOCATION_PERMISSION_REQUEST ) {
            // grantResults is empty when the request was interrupted, and then nothing happens.
            if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                findLocation();
            }
        }
    }

    /**
     * The preference is stored as text and parsed to whole seconds; text that is not an integer
     * makes Integer.valueOf throw NumberFormatException.
     */
    protected int getSync_frequency(Context c) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        String temp = sharedPrefs.getString("PREF_SYNC_FREQUENCY", "60");
        int freq = Integer.valueOf(temp);
        return freq;
    }

    @Override
    public void onMapReady( GoogleMap googleMap ) {
        mMap = googleMap;

        // The my-location layer needs fine-location permission, so it is only turned on when that
        // permission is already held.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION )
                != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, FINE_LOCATION_PERMISSION_REQUEST );
        } else {
            mMap.setMyLocationEnabled( true );
            mMap.getUiSettings().setMyLocationButtonEnabled( true );
        }

        // Move the camera to the initial position
        LatLng init_latlng = new LatLng( _lat, _lng );

        zoom_level = 15;

        mMap.moveCamera( CameraUpdateFactory.newLatLngZoom( init_latlng, zoom_level ) );

        btn_normal = ( Button ) findViewById( R.id.btn_maptype_normal );
        btn_normal.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                mMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );
            }
        } );

        btn_satellite = ( Button ) findViewById( R.id.btn_maptype_satellite );
        btn_satellite.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                mMap.setMapType( GoogleMap.MAP_TYPE_SATELLITE );
            }
        } );

        btn_terrain = ( Button ) findViewById( R.id.btn_maptype_terrain );
        btn_terrain.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                mMap.setMapType( GoogleMap.MAP_TYPE_TERRAIN );
            }
        } );

        img_zoomin = ( ImageButton ) findViewById( R.id.img_zoomin );
        img_zoomin.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Adds 1 until the level passes 20: 20 goes to 21, and 21 stays at 21.
                zoom_level += ( zoom_level > 20 ) ? 0 : 1;
                mMap.animateCamera( CameraUpdateFactory.zoomTo( zoom_level ) );
            }
        } );

        img_zoomout = ( ImageButton ) findViewById( R.id.img_zoomout );
        img_zoomout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Subtracts 1 while the level is at least 1: 1 goes to 0, and 0 stays at 0.
                zoom_level -= ( zoom_level >= 1 ) ? 1 : 0;
                mMap.animateCamera( CameraUpdateFactory.zoomTo( zoom_level ) );
            }
        } );

    }

    /**
     * Picks a marker drawable by priority: more than 30 minutes since the last report gives the
     * loss icon, and gps_status "V" gives gpsv. Otherwise state "1" with speed above 0 gives a
     * moving icon with a heading suffix, state "1" at speed 0 gives the start or yellow icon, and
     * any other state gives the stop or red icon. An empty icon selects the green, yellow and red
     * set; for example, icon "truck", state "1", speed 40 and heading 90 yields
     * "drawable/truck_run_e".
     */
    private int BindImgState( String icon, String state, int speed, int heading, String gps_status, int diff_minute ) {
        int imgv = 0;
        String imageName;

        if ( diff_minute > 30 ) {
            imgv = R.drawable.loss;
            return imgv;
        }
        if ( gps_status.equals( "V" ) ) {
            imgv = R.drawable.gpsv;
            return imgv;
        }

        if ( icon.length() == 0 ) {
            if ( state.equals( "1" ) ) {
                if ( speed > 0 ) {
                    imageName = "drawable/green_" + IconHeading( heading );
                } else {
                    imageName = "drawable/yellow_n";
                }
            } else {
                imageName = "drawable/red_park";
            }
        } else {
            if ( state.equals( "1" ) ) {
                if ( speed > 0 ) {
                    imageName = "drawable/" + icon + "_run_" + IconHeading( heading );
                } else {
                    imageName = "drawable/" + icon + "_start";
                }
            } else {
                imageName = "drawable/" + icon + "_stop";
            }
        }
        // Looks the name up at run time; getIdentifier returns 0 when no drawable has that name.
        imgv = this.getResources().getIdentifier( imageName, null, this.getPackageName() );
        return imgv;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops the refresh loop while the activity is not in the foreground; onResume starts it
        // again.
        if(handler!=null)
            handler.removeCallbacks( refresh );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(handler!=null)
            handler = null;
    }


    /**
     * Splits the compass into eight 45-degree sectors centred on the eight directions. heading is
     * an int, so the .5 and .6 bounds act as whole-number borders: 22 gives "n" and 23 gives "en".
     * Both 338 to 360 and 0 to 22 give "n", and any value outside 0 to 360 gives an empty suffix,
     * so BindImgState looks up a name ending in an underscore.
     */
    private String IconHeading( int heading ) {
        if ( heading >= ( 22.6 ) && heading <= ( 67.5 ) )
            return "en";
        else if ( heading >= ( 67.6 ) && heading <= ( 112.5 ) )
            return "e";
        else if ( heading >= ( 112.6 ) && heading <= ( 157.5 ) )
            return "es";
        else if ( heading >= ( 157.6 ) && heading <= ( 202.5 ) )
            return "s";
        else if ( heading >= ( 202.6 ) && heading <= ( 247.5 ) )
            return "ws";
        else if ( heading >= ( 247.6 ) && heading <= ( 292.5 ) )
            return "w";
        else if ( heading >= ( 292.6 ) && heading <= ( 337.5 ) )
            return "wn";
        else if ( heading >= ( 337.6 ) && heading <= ( 360 ) )
            return "n";
        else if ( heading >= ( 0 ) && heading <= ( 22.5 ) )
            return "n";
        else
            return "";

    }


    /**
     * Looks up a street address for a latitude and longitude with the geocoding web service and
     * writes it into the outer geoAddress field; it expects two Doubles, latitude first and
     * longitude second.
     */
    private class ReverseGeocoding extends AsyncTask< Double, Void, String > {
        private String GEOCODINGKEY = "&key=YOUR_GEOCODING_API_KEY";
        private String REVERSE_GEOCODING_URL = "https://maps.googleapis.com/maps/api/geocode/json?latlng=";

        Context context;
        private Address address;

        public ReverseGeocoding( Context context ) {
            this.context = context;
        }

        @Override
        protected String doInBackground( Double... params ) {
            String result = "";
            try {
                if ( params[ 0 ] != null ) {
                    // The reply's language follows the device's default locale.
                    String stringUrl = REVERSE_GEOCODING_URL + params[ 0 ] + "," + params[ 1 ] + GEOCODINGKEY + "&language=" + Locale.getDefault().getLanguage();
                    // The assembled address goes through JSONParser.serverUrl before it is opened.
                    URL url = new URL( JSONParser.serverUrl( stringUrl ) );
                    HttpURLConnection connection = ( HttpURLConnection ) url.openConnection();
                    // Waits up to 15 s to connect and 10 s to read; any exception, including a
                    // timeout, is caught below and leaves geoAddress as it was.
                    connection.setReadTimeout( 10000 );
                    connection.setConnectTimeout( 15000 );
                    connection.setDoInput( true );
                    connection.setRequestMethod( "GET" );
                    connection.connect();

                    int response = connection.getResponseCode();

                    if ( response == HttpURLConnection.HTTP_OK ) {
                        InputStream is = connection.getInputStream();
                        result += readResponse( is );
                        // If parsing fails the object stays empty, so getJSONArray throws in the
                        // next block and geoAddress is left unchanged.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject = new JSONObject( result );
                        } catch ( JSONException e ) {
                            e.printStackTrace();
                        }

                        try {
                            // Only the first result's formatted_address is used; an empty results
                            // array makes getJSONObject(0) throw, with the same outcome as a parse
                            // failure.
                            JSONObject elements0 = jsonObject.getJSONArray( "results" ).getJSONObject( 0 );
                            geoAddress = elements0.getString( "formatted_address" );
                            Log.d( "test", "formattted address:" + geoAddress );
                        } catch ( JSONException e ) {
                            e.printStackTrace();
                        }
                    }
                    connection.disconnect();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            // Returns the shared field rather than the local result, and onPostExecute does not
            // read its argument.
            return geoAddress;
        }

        @Override
        protected void onPostExecute( String result ) {
            // Re-shows the window only if this task still belongs to the current info window and
            // that marker's window is still open; showInfoWindow makes the map call
            // getInfoContents again, which then reads the new geoAddress without starting another
            // lookup.
            if ( infoW != null && infoW.task == this && infoW._marker.isInfoWindowShown() ) {
                infoW._marker.showInfoWindow();
            }
        }

        /**
         * Joins lines without their line breaks, which does not change the meaning of a JSON
         * reply.
         */
        private StringBuilder readResponse( InputStream is ) throws IOException, NullPointerException {
            BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
            StringBuilder sb = new StringBuilder();
            String line;
            while ( ( line = br.readLine() ) != null ) {
                sb.append( line );
            }
            br.close();
            return sb;
        }
    }

    private class Tracking extends AsyncTask< String, String, JSONObject > {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            markers = new HashMap< Marker, JSONObject >();
        }

        @Override
        protected JSONObject doInBackground( String... params ) {
            // With no user details it returns null, and onPostExecute then draws nothing.
            if ( session.getUserDetails() == null ) {
                return null;
            }

            JSONObject userTracking = new JSONObject();

            // The server and name from the session are sent as the request's Server and Username
            // parameters.
            String server = session.getUserDetails().get( "server" ).toString();
            String username = session.getUserDetails().get( "name" ).toString();

            // Building Parameters
            List< NameValuePair > params1 = new ArrayList< NameValuePair >();
            params1.add( new BasicNameValuePair( "Server", server ) );
            params1.add( new BasicNameValuePair( "Username", username ) );
            // The remaining parameters are fixed: group "-1", sorted by plate_no ascending.
            params1.add( new BasicNameValuePair( "Group", "-1" ) );
            params1.add( new BasicNameValuePair( "Orderby", "plate_no" ) );
            params1.add( new BasicNameValuePair( "Direction", "asc" ) );

            // getting JSON string from URL
            JSONParser jParser = new JSONParser();
            // A null result from the request is handled in onPostExecute, which then leaves the
            // map as it was.
            JSONObject json = jParser.makeHttpRequest( tracking_url, "GET", params1 );
            return json;
        }

        @Override
        protected void onPostExecute( JSONObject json ) {
            try {
                // If the map is not ready yet, this pass's data is dropped and the next refresh
                // draws it.
                if ( mMap == null || json == null ) {
                    return;
                }

                // Clearing all existing marker
                mMap.clear();
                livetrackingArray = json.getJSONArray( TAG_LIVETRACKING );
                for ( int i = 0; i < livetrackingArray.length(); i++ ) {
                    JSONObject c = livetrackingArray.getJSONObject( i );

                    // Rows without data_date are skipped; a row without plate_no throws
                    // JSONException, which ends the whole loop and skips the camera move.
                    if ( c.has( TAG_DATA_DATE ) == false )
                        continue;

                    // Storing each json item in variable
                    String data_date = c.getString( TAG_DATA_DATE );
                    String plate_no = c.getString( TAG_PLATE_NO );
                    // Missing fields get defaults: speed 0, heading 0, diff_minute 0, and empty
                    // state and gps_status. With an empty state the vehicle is drawn with the stop
                    // or parked icon.
                    int speed = ( c.has( TAG_SPEED ) == true ) ? c.getInt( TAG_SPEED ) : 0;
                    String state = ( c.has( TAG_STATE ) == true ) ? c.getString( TAG_STATE ) : "";
                    int heading = ( c.has( TAG_HEADING ) == true ) ? c.getInt( TAG_HEADING ) : 0;
                    String gps_status = ( c.has( TAG_GPS_STATUS ) == true ) ? c.getString( TAG_GPS_STATUS ) : "";
                    int diff_minute = ( c.has( TAG_DIFF_MINUTE ) == true ) ? c.getInt( TAG_DIFF_MINUTE ) : 0;
                    String icon_path = "";
                    if ( c.has( TAG_ICON ) == true ) {
                        if ( c.getString( TAG_ICON ).length() > 0 ) {
                            icon_path = c.getString( TAG_ICON );
                        }
                    }


                    double lat = 0, lng = 0;
                    // Both coordinates are needed; otherwise the marker is placed at 0,0.
                    if ( c.has( TAG_LAT ) == true && c.has( TAG_LNG ) == true ) {
                        lat = c.getDouble( TAG_LAT );
                        lng = c.getDouble( TAG_LNG );
                    }

                    if ( plate_no.equals( _plate_no ) ) {
                        _lat = lat;
                        _lng = lng;
                    }

                    String address = ( c.has( TAG_ADDRESS ) == true ) ? c.getString( TAG_ADDRESS ) : "";
                    String fuel_left = ( c.has( TAG_FUEL_LEFT ) == true ) ? c.getString( TAG_FUEL_LEFT ) : "";
                    String temp = ( c.has( TAG_TEMP ) == true ) ? c.getString( TAG_TEMP ) : "";
                    String input1 = ( c.has( TAG_IN1 ) == true ) ? c.getString( TAG_IN1 ) : "";
                    String input2 = ( c.has( TAG_IN2 ) == true ) ? c.getString( TAG_IN2 ) : "0";

                    // This row's values decide the icon; see BindImgState for the order of checks.
                    int imgv = BindImgState( icon_path, state, speed, heading, gps_status, diff_minute );
                    boolean _input1 = input1.equals( "1" );
                    boolean _input2 = input2.equals( "1" );


                    LatLng coord = new LatLng( lat, lng );
                    Marker marker = mMap.addMarker( new MarkerOptions()
                            .position( coord )
                            .title( getString( R.string.label_plate_number ) + ": " + plate_no )
                            .snippet( getString( R.string.label_latlng ) + ": " + lat + "," + lng )
                            .icon( BitmapDescriptorFactory.fromResource( imgv ) ) );

                    // Storing each marker with details in Hashmap
                    markers.put( marker, c );

                    // The adapter applies to the whole map and always renders its own row, so a
                    // new MyinfoWindow is installed for each marker whose window opens.
                    if ( plate_no.equals( _plate_no ) ) {
                        // Display Infowindow for target marker
                        infoW = new MyinfoWindow( marker, c );
                        mMap.setInfoWindowAdapter( infoW );
                        marker.showInfoWindow();
                    }

                    //Click event for info window
                    mMap.setOnMarkerClickListener(
                            new GoogleMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick( Marker marker ) {
                                    JSONObject currentMarkerData = markers.get( marker );
                                    if ( currentMarkerData != null ) {
                                        infoW = new MyinfoWindow( marker, currentMarkerData );
                                        mMap.setInfoWindowAdapter( infoW );
                                        marker.showInfoWindow();
                                    }
                                    return false;
                                }
                            }
                    );
                }
                // newLatLng keeps the current zoom, so each refresh recentres on the target
                // without undoing the user's zoom.
                mMap.moveCamera( CameraUpdateFactory.newLatLng( new LatLng( _lat, _lng ) ) );
            } catch ( JSONException e ) {
                e.printStackTrace();
                Log.d( "onPostExecute", e.getMessage() );
            }
        }
    }

    /**
     * Fills the map's standard info-window frame with one vehicle's row. getInfoWindow returns
     * null, so the map calls getInfoContents, and the task field makes sure each window starts at
     * most one address lookup.
     */
    class MyinfoWindow implements GoogleMap.InfoWindowAdapter {
        View _infoWindow;
        JSONObject _jsObj;
        Marker _marker;
        ReverseGeocoding task;

        public MyinfoWindow( Marker marker, JSONObject obj ) {
            _jsObj = obj;
            _marker = marker;
            // The content view is inflated once and refilled on every getInfoContents call.
            _infoWindow = getLayoutInflater().inflate( R.layout.infowindow, null );

            try {
                new LatLng( _jsObj.getDouble( TAG_LAT ), _jsObj.getDouble( TAG_LNG ) );
            } catch ( Exception ex ) {
                Log.d( "Exception", ex.getMessage() );
            }
        }

        @Override
        public View getInfoWindow( Marker marker ) {
            return null;
        }

        @Override
        public View getInfoContents( Marker marker ) {
            try {

                TextView tvTime = ( TextView ) _infoWindow.findViewById( R.id.tv_time );
                TextView tvPlateNo = ( TextView ) _infoWindow.findViewById( R.id.tv_plate_no );
                TextView tvLatLng = ( TextView ) _infoWindow.findViewById( R.id.tv_latlng );
                TextView tvSpeed = ( TextView ) _infoWindow.findViewById( R.id.tv_speed );
                TextView tvDriverName = ( TextView ) _infoWindow.findViewById( R.id.tv_driver_name );
                TextView tvDriverPhone = ( TextView ) _infoWindow.findViewById( R.id.tv_driver_phone );
                TextView tvAddress = ( TextView ) _infoWindow.findViewById( R.id.tv_address );
                TextView tvLicence = ( TextView ) _infoWindow.findViewById( R.id.tv_license );

                // data_date, plate_no, lat, lng and speed must all be in the row. For example, a
                // row without speed gets 0 for its icon in Tracking but throws here, and the
                // window then shows only the fields set before the failure.
                tvTime.setText( ": " + _jsObj.getString( TAG_DATA_DATE ) );
                tvPlateNo.setText( ": " + _jsObj.getString( TAG_PLATE_NO ) );
                tvLatLng.setText( ": " + _jsObj.getString( TAG_LAT ) + ", " + _jsObj.getString( TAG_LNG ) );
                tvSpeed.setText( ": " + _jsObj.getString( TAG_SPEED ) );

                // Driver and licence lines are optional; when absent, those views keep whatever
                // the layout gives them.
                if ( _jsObj.has( TAG_DRIVER_NAME ) == true ) {
                    tvDriverName.setText( ": " + _jsObj.getString( TAG_DRIVER_NAME ) );
                }

                if ( _jsObj.has( TAG_DRIVER_PHONE ) == true ) {
                    tvDriverPhone.setText( ": " + _jsObj.getString( TAG_DRIVER_PHONE ) );
                }

                if ( _jsObj.has( TAG_LICENSE ) == true ) {
                    tvLicence.setText( ": " + _jsObj.getString( TAG_LICENSE ) );
                }


                // Only the first call starts a lookup. Setting "..." overwrites the shared
                // address, so an address shown in an earlier window is replaced.
                if ( task == null ) {
                    geoAddress = "...";
                    LatLng _latlng = new LatLng( _jsObj.getDouble( TAG_LAT ), _jsObj.getDouble( TAG_LNG ) );
                    task = new ReverseGeocoding( getBaseContext() );
                    task.execute( _latlng.latitude, _latlng.longitude );
                }
                // the task's answer shows this window again, with the address
                tvAddress.setText( ": " + geoAddress );

            } catch ( JSONException ex ) {
                Log.d( "Exception", ex.getMessage() );
            }

            return _infoWindow;
        }
    }

}
