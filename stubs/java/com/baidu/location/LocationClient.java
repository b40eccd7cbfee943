package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client: while started, it hands the fixes of Android's
 * own LocationManager to the registered listeners.
 */
public class LocationClient {
	private final LocationManager manager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener updates = new LocationListener() {
		public void onLocationChanged(Location location) {
			BDLocation fix = new BDLocation(location);
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
				l.onReceiveLocation(fix);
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
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	private String provider() {
		return option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}

	public void start() {
		if (started)
			return;
		started = true;
		try {
			manager.requestLocationUpdates(provider(), Math.max(option.scanSpan, 1000), 0, updates, Looper.getMainLooper());
		} catch (SecurityException e) {
			started = false;
		} catch (IllegalArgumentException e) {
			started = false;
		}
	}

	public boolean isStarted() {
		return started;
	}

	public void stop() {
		if (started)
			manager.removeUpdates(updates);
		started = false;
	}

	public BDLocation getLastKnownLocation() {
		try {
			Location last = manager.getLastKnownLocation(provider());
			if (last == null)
				last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			return last == null ? null : new BDLocation(last);
		} catch (SecurityException e) {
			return null;
		}
	}

	/** Asks for one fix; it reaches the listeners like any other. */
	public void requestLocation() {
		try {
			manager.requestSingleUpdate(provider(), updates, Looper.getMainLooper());
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		}
	}
}
