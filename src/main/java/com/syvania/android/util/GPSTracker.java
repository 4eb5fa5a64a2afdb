package com.syvania.android.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, read once when made: from the GPS provider, else from the
 * network provider. canGetLocation() is false when neither has one (or location is not allowed).
 */
public class GPSTracker {
	private Location location = null;

	public GPSTracker(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return;
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				location = lm.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				Utility.log("GPSTracker : no permission for " + provider);
			} catch (IllegalArgumentException e) {
				Utility.log("GPSTracker : no provider " + provider);
			}
			if (location != null) break;
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}
}
