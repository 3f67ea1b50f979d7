// Stand-in for the JHL swiper SDK (outside code, the listener-style version): reader events, fed from the
// controller's CSwiperStateChangedListener events by forward().
package com.renritec.controller;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.util.ArrayList;
import java.util.Map;

public interface SwiperStateChangedListener {
	void onCardSwipeDetected();

	void onCardSwipeCancel(int code, String msg);

	void onICReset(boolean success, byte[] data);

	void onICRun(boolean success, byte[] data);

	void onICRemove();

	void onError(CError error, String message);

	void onDeviceHere(boolean isHere);

	void onDeviceConnected();

	void onDeviceDisconnected();

	void onWaitingForDevice();

	void onDeviceInfo(CDeviceInfo deviceInfo);

	void onInputOfflinePIN(boolean success, String data);

	void onInputPassword(boolean success, String data);

	void onSwiperStateChanged(int state);

	void onTransferICData(boolean success, String data1, String data2, String data3);

	void onUpdateMasterKey(boolean success, String data);

	void onUpdateWaitingKey(boolean success, String data);

	void onWaitingInputOfflinePIN();

	boolean CardInfoDetected(CardInfo cardinfo);

	void onBTConnectStateChanged(CONNECT_TYPE type, CONNECT_STATE state);

	/** The controller's events in this listener's terms. */
	class Forward implements CSwiperStateChangedListener {
		private final SwiperStateChangedListener l;

		public Forward(SwiperStateChangedListener l) {
			this.l = l;
		}

		public void onWaitingForCardSwipe() {
			l.onWaitingForDevice();
		}

		public void onDeviceFound(ArrayList<BluetoothIBridgeDevice> arrDevice) {
			l.onDeviceHere(arrDevice != null && !arrDevice.isEmpty());
		}

		public void onDeviceInfo(Map<String, String> mapResultData) {
			l.onDeviceInfo(new CDeviceInfo(mapResultData));
		}

		public void onBluetoothBounding() {
		}

		public void onConnected() {
			l.onDeviceConnected();
			l.onBTConnectStateChanged(CONNECT_TYPE.BLUETOOTH, CONNECT_STATE.CONNECT_SUCCESS);
		}

		/**
		 * decodeData is dropped, so the listener always gets success with an empty byte array.
		 */
		public void onDecodeICCompleted(Map<String, String> decodeData) {
			l.onICRun(true, new byte[0]);
		}

		public void onDecodeCompleted(Map<String, String> decodeData) {
		}

		public void onConnectTimeout() {
			l.onBTConnectStateChanged(CONNECT_TYPE.BLUETOOTH, CONNECT_STATE.CONNECT_FAIL);
		}

		public void onError(int error, String errorMessage) {
			l.onError(new CError(error), errorMessage);
		}

		public void onScanTimeout() {
			l.onDeviceHere(false);
		}

		/**
		 * Cancel and timeout both reach onCardSwipeCancel, as codes 0 and 1.
		 */
		public void onTradeCancel() {
			l.onCardSwipeCancel(0, "cancel");
		}

		public void onSwipeCardTimeout() {
			l.onCardSwipeCancel(1, "timeout");
		}

		public void onDetectIC() {
			l.onCardSwipeDetected();
		}

		public void onDetectTrack() {
			l.onCardSwipeDetected();
		}

		public void swipCardState(String cardNO, boolean blIsIc) {
		}

		/**
		 * Only the card number is passed on; strMsg and nSign are dropped, and the boolean answer
		 * is ignored.
		 */
		public void onCardNumber(String strMsg, int nSign, String strCardNumber) {
			l.CardInfoDetected(new CardInfo(strCardNumber));
		}
	}
}
