/*
 * Receives the card reader controller's callbacks for the key reset screen and forwards the ones
 * that matter to the activity's JHLHandler. When a connection succeeds it asks the reader for
 * device info. The reply, through onDeviceInfo, sends what=1 with the serial number. Error codes
 * 80 and 81 send what=3 with the error text. All other callbacks only log. The msg and bundle
 * fields are shared between calls to onError and are replaced on each send.
 */
package com.td.three.mmb.pay.view;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.renritec.controller.CSwiperStateChangedListener;

import java.util.ArrayList;
import java.util.Map;

class ResetSecretKeyActivity$7 implements CSwiperStateChangedListener {
	ResetSecretKeyActivity$7(ResetSecretKeyActivity resetSecretKeyActivity) {
		this.activity = resetSecretKeyActivity;
		// This Message and Bundle are placeholders; onError replaces both before anything is sent.
		msg = Message.obtain();
		bundle = new Bundle();
	}

	final ResetSecretKeyActivity activity;
	Message msg;
	Bundle bundle;
	
	@Override
	public void onCardNumber(String arg0, int arg1, String arg2) {
	}

	@Override
	public void onConnectTimeout() {
		Log.d("JHL", "蓝牙连接超时等其它因素");
	}

	@Override
	public void onConnected() {
		Log.d("JHL", "蓝牙连接成功");
		// The answer arrives asynchronously in onDeviceInfo, which starts the key writing chain
		// through the handler.
		ResetSecretKeyActivity.mJHLController.GetDeviceInfo();
	}

	@Override
	public void onDecodeCompleted(Map<String, String> arg0) {
		Log.d("JHL", "刷磁条卡成功");
	}

	@Override
	public void onDecodeICCompleted(Map<String, String> arg0) {
		Log.d("JHL", "刷IC卡成功");
	}

	@Override
	public void onDetectIC() {
		Log.d("JHL", "检测到IC卡插入");
	}

	@Override
	public void onDetectTrack() {
		Log.d("JHL", "检测到磁条卡插入");
	}

	@Override
	public void onDeviceFound(ArrayList<BluetoothIBridgeDevice> arg0) {
	}

	@Override
	public void onDeviceInfo(Map<String, String> arg0) {
		Log.d("JHL", "获取设备信息成功");
		// If the map has no "DeviceSn" entry this stores null, and handler case 1 then shows the
		// failure dialog.
		activity.deviceSn = arg0.get("DeviceSn");
		// These locals shadow the msg and bundle fields, so this path leaves the shared fields
		// untouched.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("DeviceSn", activity.deviceSn);
		msg.what = 1;
		msg.setData(bundle);
		activity.JHLHandler.sendMessage(msg);
	}

	@Override
	public void onError(int arg0, String arg1) {
		// Only codes 80 and 81 reach the handler, both as what=3 carrying arg1 under "errorMsg";
		// any other code is silently ignored.
		switch (arg0) {
		case 80:
			Log.d("JHL", "主密设置失败");
			// A new Message is obtained for every send, because a Message already handed to the
			// queue must not be sent again.
			msg = Message.obtain();
			bundle = new Bundle();
			bundle.putString("errorMsg", arg1);
			msg.setData(bundle);
			msg.what = 3;
			activity.JHLHandler.sendMessage(msg);
			break;
		case 81:
			Log.d("JHL", "工作密设置失败");
			msg = Message.obtain();
			bundle = new Bundle();
			bundle.putString("errorMsg", arg1);
			msg.setData(bundle);
			msg.what = 3;
			activity.JHLHandler.sendMessage(msg);
			break;
		default:
			break;
		}
	}

	@Override
	public void onScanTimeout() {
		Log.d("JHL", "设备搜索超时");
	}

	@Override
	public void onBluetoothBounding() {
		Log.d("JHL", "蓝牙正在连接");
	}

	@Override
	public void onSwipeCardTimeout() {
		Log.d("JHL", "刷卡超时");
	}

	@Override
	public void onTradeCancel() {
		Log.d("JHL", "交易取消");
	}

	@Override
	public void onWaitingForCardSwipe() {
		Log.d("JHL", "等待刷卡、插卡、挥卡");
	}

	@Override
	public void swipCardState(String arg0, boolean arg1) {
		// A true flag logs the fallback state and false logs the encrypting state; neither reaches
		// the handler.
		if (arg1) {
			Log.d("JHL", "刷卡降级");
		} else {
			Log.d("JHL", "正在加密");
		}
	}
}
