/*
 * Callbacks for a Bluetooth card reader covering device scanning and connection, card detection,
 * decoded card data, timeouts, cancellation and numbered errors.
 */
package com.renritec.controller;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.util.ArrayList;
import java.util.Map;

/**
 * 芯片卡公共回调
 * 
 */
public interface CSwiperStateChangedListener {

	
	public void onWaitingForCardSwipe();
	public void onDeviceFound(ArrayList<BluetoothIBridgeDevice> arrDevice);
	public void onDeviceInfo(Map<String, String> mapResultData);
	/**
	 * Signalled once a connection to a device whose name matches the requested name has been
	 * started.
	 */
	public void onBluetoothBounding();
	public void onConnected();
	public void onDecodeICCompleted(Map<String, String> decodeData);
	public void onDecodeCompleted(Map<String, String> decodeData);
	public void onConnectTimeout();
	public void onError(int error, String errorMessage);
	/**
	 * Raised when a scan ends with no devices, or with none matching the requested connection
	 * name.
	 */
	public void onScanTimeout();
	public void onTradeCancel();
	/**
	 * 刷卡超时
	 */
	public void onSwipeCardTimeout();
	
	public void onDetectIC();
	public void onDetectTrack();
	public void swipCardState(String cardNO, boolean blIsIc);
	
	public void onCardNumber(String strMsg, int nSign, String strCardNumber);

}
