/*
 * Connection routine for the PosCommands terminal, meant for a worker thread. It drops any
 * existing connection, connects with activity.mac and deviceName and, when a serial number comes
 * back, stores it in xnSn and deviceSN and beeps. Every outcome is sent to activity.handler as
 * what 1, and the outcomes differ only in the text under the bundle key "msg".
 */
package com.td.three.mmb.pay.swing;

import android.os.Bundle;
import android.os.Message;

import com.renlario.minipos.pub.TerminalSnResult;
import com.renlario.minipos.pub.PosCommands;

class BluetoothBindActivity$33
implements Runnable {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$33(BluetoothBindActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Disconnecting first means connectPos is never called while the shown check reports a
		// live connection.
		if (PosCommands.isPosConnected(this.activity.getApplicationContext())) {
			PosCommands.disconnectPos(this.activity.getApplicationContext());
		}
		if (Boolean.valueOf(PosCommands.connectPos(this.activity.getApplicationContext(), this.activity.mac, this.activity.deviceName).connected)) {
			
			TerminalSnResult terminalSnResult = PosCommands.getDeviceInfo(this.activity.getApplicationContext());
			// A connection that returns no serial number is treated as a failure and leaves xnSn
			// and deviceSN unchanged.
			if (null != terminalSnResult.serialNumber) {
				this.activity.xnSn = terminalSnResult.serialNumber;
				this.activity.deviceSN = terminalSnResult.serialNumber;
				PosCommands.beep(this.activity.getApplicationContext(), 1, 50, 300, 1000);
				// A new Message is built for each outcome, with the text in the data bundle rather
				// than obj.
				Message msg = new Message();
				msg.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("msg", "终端连接成功！");
				msg.setData(bundle);
				this.activity.handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("msg", "终端连接失败！");
				msg.setData(bundle);
				this.activity.handler.sendMessage(msg);
			}
		} else {
			Message msg = new Message();
			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("msg", "请选择终端！");
			msg.setData(bundle);
			this.activity.handler.sendMessage(msg);
		}
	}
}
