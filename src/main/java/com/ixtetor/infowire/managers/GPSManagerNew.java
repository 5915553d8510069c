/*
 * Tracks the device's GPS position through one shared instance returned by current().
 * startGettingLocation registers a listener that keeps only fixes at least as accurate as the
 * configured minimum, and stopGettingLocation removes it; both share the location manager, the
 * listener and the searching flag. getLastLocation returns the kept fix, or else the system's last
 * known GPS fix, and returns null once that fix is more than thirty minutes old by age_ms.
 */
package com.ixtetor.infowire.managers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.ixtetor.infowire.IOTApp.Consts;
import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.util.Utils;

public class GPSManagerNew {
	public static GPSManagerNew current() {
		return SharedObjects.getGPSManager();
	}
	
	LocationManager locationManager;
	LocationListener locationListener;
	Location lastLocation;
	
	public boolean isSearchingLocation = false;
	
	public void startGettingLocation(final Activity activity) {
		
		if (!UserPreferencesManager.current().isUseGps()) return;
		
		if (isSearchingLocation) return;
		
		locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		
		// Drops the earlier registration, so the replaced listener stops receiving updates.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}

		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				if (location == null) return;
				// Accuracy is a radius in metres, so a fix that is worse than the constant is
				// ignored and the previous fix stays.
				if (location.getAccuracy() <= getAccuracy()) {
					lastLocation = location;
				}				
			}
			public void onProviderDisabled(String provider) {}
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// A minimum time and distance of zero asks for every update the provider produces.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			isSearchingLocation = true;
			Log.v("infowire", "starting location service");
		}
		else {
			// The flag stays false while GPS is off, so a later call tries again after the message
			// is shown.
			isSearchingLocation = false;
			Utils.showSimpleTextForm(activity, StringTableManager.stringForCode("PM8030"));
		}
		
	}
	
	public void stopGettingLocation() {
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		isSearchingLocation = false;
		Log.v("infowire", "stopping location service");
	}
	
	private float getAccuracy(){
		return Consts.LOCATION_MINIMUM_ACCURACY_IN_METERS;
	}
	
	/* return the data age in milliseconds */
	public long age_ms(Location loc) {		
		if (Build.VERSION.SDK_INT >= 17) {
			return age_ms_api_17(loc);
		} else {
			return age_ms_api_pre_17(loc);
		}
	}
	
	/* return the data age in milliseconds - API-17 version */
	@TargetApi(17)
	private long age_ms_api_17(Location loc) {
		// Both values come from the boot-time clock, so changes to the wall clock do not affect
		// the age; dividing by 1,000,000 turns nanoseconds into milliseconds.
		return (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1000000;
	}
	
	/* return the data age in milliseconds - Pre-API-17 version */
	@SuppressWarnings("deprecation")
	private long age_ms_api_pre_17(Location loc) {
		// This uses the wall clock, so changing the system time shifts the age.
		return System.currentTimeMillis() - loc.getTime();
	}
	
	/* return the last location if it is not older than 30 minutes, else null  */
	public Location getLastLocation() {
		if (lastLocation == null) {
			if (locationManager != null) lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastLocation == null) return null;
		}
		int locationAge = (int)(age_ms(lastLocation) / 1000);
		// For example, an age of 1,900,000 ms gives 1900 s, which is above 1800, so null is
		// returned; the stale fix itself is kept.
		if (locationAge > 60 * 30) return null;
		Log.v("shay", "got location:" + lastLocation);
		return lastLocation;
	}
	
	
	
	
}
