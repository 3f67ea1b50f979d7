// Stand-in for the Cylalix mPOS SDK (outside code): the events the reader reports to the app.
package com.cylalix.mpos.api;

import java.util.HashMap;

public interface IDeviceDelegate {
	void onReceiveError(String errorCode, int code, String errorMessage);

	void onDisconnectedDevice(boolean disconnected);

	void onConnectedDevice(boolean isConnected);

	void onGetMacWithMKIndex(byte[] mac);

	void onReadCard(HashMap cardInfo);

	void onUpdateWorkingKey(boolean[] results);

	void onOperateCancel();

	void error(int code);

	void PrintFinished(boolean ok);

	void sendTime(boolean ok);

	void getQRAmount(String amount);
}
