package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the location SDK (a device service, not rebuilt): the fixes come from Android's LocationManager.
 * start() hands the listeners the last known GPS fix, if there is one, and then each new fix, until stop().
 */
public class LocationClient {
	private final LocationManager manager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private final LocationListener updates = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null) {
			deliver(last);
		}
		// Any scan span keeps updates coming here, while the SDK locates only once when the span
		// is under 1000 ms.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, updates, Looper.getMainLooper());
	}

	public void stop() {
		manager.removeUpdates(updates);
	}

	private void deliver(Location fix) {
		// The address text is just the coordinates, not the street address the SDK gives when one
		// is asked for.
		BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(),
				String.format(Locale.US, "%.6f,%.6f", fix.getLatitude(), fix.getLongitude()));
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(location);
		}
	}
}
