// Stand-in for the AMap location SDK (outside code). There is no location service here: a request
// answers once, on the main thread, with the province and city that the system properties
// location.province and location.city name; without them it reports error 12 (no location).
package com.amap.api.location;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Activity activity) {
		return new LocationManagerProxy();
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	/**
	 * This stub ignores the flag, unlike the AMap SDK, where it decides whether GPS is used
	 * alongside network location.
	 */
	public void setGpsEnable(boolean enable) {
	}

	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener l) {
		listener = l;
		final String province = System.getProperty("location.province");
		final String city = System.getProperty("location.city");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onLocationChanged(city == null ? new AMapLocation(null, null, 12)
							: new AMapLocation(province, city, 0));
				}
			}
		});
	}

	public void removeUpdates(AMapLocationListener l) {
		if (listener == l) {
			listener = null;
		}
	}

	public void destroy() {
		listener = null;
	}
}
