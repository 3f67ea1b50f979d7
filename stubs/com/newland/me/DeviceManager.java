// Stand-in for the Newland ME3x SDK (outside code): the driver manager that opens the link to a reader.
package com.newland.me;

import android.content.Context;
import android.os.Handler;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

public class DeviceManager {
	public enum DeviceConnState { CONNECTED, DISCONNECTED }

	public static final String ME3X_DRIVER = "com.newland.me.ME3xDriver";

	private String driverName;
	private DeviceConnParams params;
	private DeviceEventListener<ConnectionCloseEvent> closeListener;
	private ME3xDevice device;

	public void init(Context context, String driverName, DeviceConnParams params,
			DeviceEventListener<ConnectionCloseEvent> closeListener) {
		this.driverName = driverName;
		this.params = params;
		this.closeListener = closeListener;
	}

	/** Opens the link; the driver must be the ME3x driver and the address the simulated reader's. */
	public void connect() {
		if (!ME3X_DRIVER.equals(driverName)) {
			throw new DeviceRTException(-1, "no such driver: " + driverName);
		}
		String address = params instanceof BlueToothV100ConnParams ? ((BlueToothV100ConnParams) params).getBtAddr() : null;
		if (!readersim.SimulatedReader.get().connect(address)) {
			throw new DeviceRTException(-1, "device not found: " + address);
		}
		device = new ME3xDevice();
	}

	public void disconnect() {
		if (device == null) return;
		device.close();
		device = null;
		if (closeListener != null) {
			final DeviceEventListener<ConnectionCloseEvent> l = closeListener;
			Handler h = l.getUIHandler();
			l.onEvent(new ConnectionCloseEvent(true), h);
		}
	}

	public Device getDevice() {
		return device;
	}

	public DeviceConnState getDeviceConnState() {
		return device != null && device.isAlive() ? DeviceConnState.CONNECTED : DeviceConnState.DISCONNECTED;
	}

	public DeviceConnParams getConnParams() {
		return params;
	}
}
