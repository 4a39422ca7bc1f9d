/*
 * Takes one snapshot of the phone's position when it is built. It keeps the newest last-known fix
 * across the enabled providers and never asks for updates. Callers check canGetLocation before
 * they trust the coordinates.
 */
package com.ns.gpsthaistar.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

public class GPSTracker {

	private Location location;

	/**
	 * The phone's latest known location from Android's LocationManager
	 */
	public GPSTracker(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Without fine-location permission no provider is read, so location stays null.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				// Of several providers' fixes, the one with the latest time wins.
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		// With no fix these return 0, so Distance would measure from latitude 0, longitude 0.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	/**
	 * Kilometres from the phone to the given point
	 */
	public float Distance(float lat, float lng) {
		float[] results = new float[1];
		Location.distanceBetween(getLatitude(), getLongitude(), lat, lng, results);
		// distanceBetween gives metres; 1982 m becomes 1.982 km.
		return results[0] / 1000;
	}
}
