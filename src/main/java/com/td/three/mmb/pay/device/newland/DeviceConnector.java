/*
 * Creates a reader through NewlandController.create for a Bluetooth identifier, then connects it
 * with a ConnectionCloseListener bound to that same object. The last device created is kept in a
 * field and returned.
 */
package com.td.three.mmb.pay.device.newland;

import android.content.Context;

import com.newland.mtype.conn.DeviceConnParams;

public class DeviceConnector {
	private Context context;

	private NewlandDevice device;

	public DeviceConnector(Context context) {
		this.context = context;
	}

	public NewlandDevice connect(final String bluetooth,
			DeviceConnParams targetName) {
		device = NewlandController.create(bluetooth);
		// The cast requires create() to return a NewlandController. The same bluetooth string is
		// passed as the target name, with targetName going in as the connection parameters.
		device.connect(context, bluetooth, targetName, new ConnectionCloseListener((NewlandController) device));
		return device;
	}
}
