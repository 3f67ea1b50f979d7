// Stand-in for the Baidu location SDK (outside code). There is no location service here: start()
// answers once, on the main thread, with the province and city that the system properties
// location.province and location.city name, or with null (no fix) without them.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		started = true;
		final String province = System.getProperty("location.province");
		final String city = System.getProperty("location.city");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					// Without a fix this stub passes null, unlike the Baidu SDK, which passes a
					// BDLocation whose location type carries the error code.
					listener.onReceiveLocation(city == null ? null : new BDLocation(province, city));
				}
			}
		});
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
