// Stand-in for the Cylalix card-reader SDK (outside code): the reader's API object.
// The TY reader's printer: connects to the reader at the address given, prints text, and keeps
// what it printed (printed()); the delegate hears of the connection and of each finished print.
package com.cylalix.mpos.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceApi {
	private static final List<String> PRINTED = Collections.synchronizedList(new ArrayList<String>());
	private final Handler main = new Handler(Looper.getMainLooper());
	private IDeviceDelegate delegate;
	private boolean initialised;
	private volatile boolean connected;

	public DeviceApi(Context context, int type) {
	}

	public boolean initDevice() {
		initialised = true;
		return true;
	}

	public void setDelegate(IDeviceDelegate delegate) {
		this.delegate = delegate;
	}

	/** Connects to the reader whose Bluetooth address is given (any well-formed address answers). */
	public void connectDevice(String address) {
		final boolean ok = address != null && address.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
		connected = ok;
		main.post(new Runnable() {
			public void run() {
				if (delegate != null) delegate.onConnectedDevice(ok);
			}
		});
	}

	/** Prints the text on the reader's printer; false when no reader is connected. */
	public boolean print(String text) {
		final boolean ok = connected;
		if (ok) PRINTED.add(text);
		main.post(new Runnable() {
			public void run() {
				if (delegate != null) delegate.PrintFinished(ok);
			}
		});
		return ok;
	}

	public void disconnectDevice() {
		boolean was = connected;
		connected = false;
		if (was && delegate != null) delegate.onDisconnectedDevice(true);
	}

	/** Everything printed so far, oldest first. */
	public static List<String> printed() {
		return new ArrayList<String>(PRINTED);
	}
}
