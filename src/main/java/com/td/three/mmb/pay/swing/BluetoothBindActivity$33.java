package com.td.three.mmb.pay.swing;

import android.os.Bundle;
import android.os.Message;

import com.renlario.minipos.pub.al;
import com.renlario.minipos.pub.d;

class BluetoothBindActivity$33
implements Runnable {
	final BluetoothBindActivity activity;

	BluetoothBindActivity$33(BluetoothBindActivity paramBluetoothBindActivity) {
		this.activity = paramBluetoothBindActivity;
	}

	@Override
	public void run() {
		if (d.j(this.activity.getApplicationContext())) {
			d.i(this.activity.getApplicationContext());
		}
		if (Boolean.valueOf(d.b(this.activity.getApplicationContext(), this.activity.mac, this.activity.deviceName).a)) {
			
			al terminalSnResult = d.c(this.activity.getApplicationContext());
			if (null != terminalSnResult.a) {
				this.activity.xnSn = terminalSnResult.a;
				this.activity.deviceSN = terminalSnResult.a;
				d.a(this.activity.getApplicationContext(), 1, 50, 300, 1000);
				Message localMessage = new Message();
				localMessage.what = 1;
				Bundle localBundle = new Bundle();
				localBundle.putString("msg", "终端连接成功！");
				localMessage.setData(localBundle);
				this.activity.handler.sendMessage(localMessage);
			} else {
				Message localMessage = new Message();
				localMessage.what = 1;
				Bundle localBundle = new Bundle();
				localBundle.putString("msg", "终端连接失败！");
				localMessage.setData(localBundle);
				this.activity.handler.sendMessage(localMessage);
			}
		} else {
			Message localMessage = new Message();
			localMessage.what = 1;
			Bundle localBundle = new Bundle();
			localBundle.putString("msg", "请选择终端！");
			localMessage.setData(localBundle);
			this.activity.handler.sendMessage(localMessage);
		}
	}
}
