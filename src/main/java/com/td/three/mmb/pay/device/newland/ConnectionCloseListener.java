/*
 * Listens for the reader's connection-close event on behalf of a NewlandController and only logs
 * it, once for a close the event marks as success and once for one it marks as failed. It changes
 * no state on its owner and supplies no UI handler.
 */
package com.td.three.mmb.pay.device.newland;

import android.os.Handler;
import android.util.Log;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;

/**
 * 连接关闭事件监听类
 */
class ConnectionCloseListener implements DeviceEventListener {

	final NewlandController owner;

	ConnectionCloseListener(NewlandController owner) {
		this.owner = owner;
	}

	/**
	 * 连接关闭事件处理方法
	 */
	@Override
	public void onEvent(DeviceEvent event, Handler handler) {
		// The cast means this listener must only be registered for ConnectionCloseEvent; any other
		// event type throws ClassCastException here.
		ConnectionCloseEvent closeEvent = (ConnectionCloseEvent) event;
		handleCloseEvent(closeEvent, handler);
	}

	public void handleCloseEvent(ConnectionCloseEvent event, Handler handler) {
		// The two checks are independent, so an event reporting both flags logs both lines.
		if (event.isSuccess()) {
			Log.e("备被客户主动断开！", "备被客户主动断开！");
		}
		if (event.isFailed()) {
			Log.e("设备链接异常断开！", "设备链接异常断开！");
		}
	}

	@Override
	@Deprecated
	public Handler getUIHandler() {
		return null;
	}
}
