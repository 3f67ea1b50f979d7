// Stand-in for the Newland ME3x SDK (outside code): hands out SDK loggers (to the Android log).
package com.newland.mtype.log;

import android.util.Log;

public class DeviceLoggerFactory {
	public static DeviceLogger getLogger(final Class<?> owner) {
		return new DeviceLogger() {
			public void debug(String message) {
				Log.d(owner.getSimpleName(), message);
			}

			public void error(String message, Throwable t) {
				Log.e(owner.getSimpleName(), message, t);
			}
		};
	}
}
