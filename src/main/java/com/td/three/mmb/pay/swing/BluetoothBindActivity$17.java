/*
 * Event listener for the shared JHL card reader controller, where most callbacks only write a log
 * line under the tag JHL. After a Bluetooth connect it requests device info. The info callback
 * stores the "DeviceSn" entry in deviceSN and forwards it to JHLHandler as what 2. Error codes 80
 * and 81, master key and work key setting failures, go to JHLHandler as what 4 with the error text
 * under "errorMsg". Other codes are dropped.
 */
package com.td.three.mmb.pay.swing;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.renritec.controller.CSwiperStateChangedListener;

import java.util.ArrayList;
import java.util.Map;

class BluetoothBindActivity$17 implements CSwiperStateChangedListener {

	BluetoothBindActivity$17(BluetoothBindActivity context) {
		this.context = context;
		// Each forwarded onError call replaces these with a fresh Message and Bundle before sending.
		this.msg = Message.obtain();
		this.bunlde = new Bundle();
	}

	public void onWaitingForCardSwipe() {
		Log.d("JHL", "等待刷卡、插卡、挥卡");
	}

	public void onDeviceFound(ArrayList<BluetoothIBridgeDevice> arg0) {
	}

	public void onScanTimeout() {
		Log.d("JHL", "设备搜索超时");
	}

	public void onConnected() {
		Log.d("JHL", "蓝牙连接成功");
		// Requesting device info here leads to onDeviceInfo and from there to the device check in
		// JHLHandler.
		BluetoothBindActivity.mJHLController.GetDeviceInfo();
	}

	public void onConnectTimeout() {
		Log.d("JHL", "蓝牙连接超时等其它因素");
	}

	public void onBluetoothBounding() {
		Log.d("JHL", "蓝牙正在连接");
	}

	public void onDeviceInfo(Map<String, String> map) {
		Log.d("JHL", "获取设备信息成功");
		// If the map lacks "DeviceSn", deviceSN becomes null, and JHLHandler's what 2 branch then
		// shows a failure instead of checking.
		context.deviceSN = map.get("DeviceSn");
		// The serial is also copied into the bundle because the handler reads the value it checks
		// from there.
		Message m = new Message();
		Bundle b = new Bundle();
		b.putString("DeviceSn", context.deviceSN);
		m.what = 2;
		m.setData(b);
		context.JHLHandler.sendMessage(m);
	}

	public void onDetectTrack() {
		Log.d("JHL", "检测到磁条卡插入");
	}

	public void onDetectIC() {
		Log.d("JHL", "检测到IC卡插入");
	}

	public void onCardNumber(String s, int i, String s1) {
	}

	public void onSwipeCardTimeout() {
		Log.d("JHL", "刷卡超时");
	}

	public void onDecodeICCompleted(Map<String, String> arg0) {
		Log.d("JHL", "刷IC卡成功");
	}

	public void onDecodeCompleted(Map<String, String> arg0) {
		Log.d("JHL", "刷磁条卡成功");
	}

	/**
	 * A true flag logs a fallback swipe; false logs that encryption is in progress.
	 */
	public void swipCardState(String arg0, boolean flag) {
		if (flag)
			Log.d("JHL", "刷卡降级");
		else
			Log.d("JHL", "正在加密");
	}

	public void onError(int errorCode, String errorMsg) {
		// Codes 80 and 81 differ only in their log line. Both send what 4 carrying the
		// controller's error text.
		switch (errorCode) {
		case 80:
			Log.d("JHL", "主密设置失败");
			msg = Message.obtain();
			bunlde = new Bundle();
			bunlde.putString("errorMsg", errorMsg);
			msg.setData(bunlde);
			msg.what = 4;
			context.JHLHandler.sendMessage(msg);
			break;
		case 81:
			Log.d("JHL", "工作密设置失败");
			msg = Message.obtain();
			bunlde = new Bundle();
			bunlde.putString("errorMsg", errorMsg);
			msg.setData(bunlde);
			msg.what = 4;
			context.JHLHandler.sendMessage(msg);
			break;
		}
	}

	public void onTradeCancel() {
		Log.d("JHL", "交易取消");
	}

	final BluetoothBindActivity context;
	Message msg;
	Bundle bunlde;
}
