package com.baidu.location;

import android.location.Location;

/**
 * Stand-in for the Baidu location SDK, a location service that can't be had: a fix taken from
 * Android's own LocationManager.
 */
public class BDLocation {
	private final Location location;

	public BDLocation(Location location) {
		this.location = location;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	/** The city, when the fix's extras carry one. */
	public String getCity() {
		return location.getExtras() == null ? null : location.getExtras().getString("city");
	}
}
