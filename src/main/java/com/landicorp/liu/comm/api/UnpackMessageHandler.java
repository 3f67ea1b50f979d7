/*
 * Passes raw byte chunks (what 2, with the array in obj) to the manager's unpackData, using the
 * full array length; other message kinds are ignored. A CommException from unpacking becomes an
 * arg1 7 message to the static ctrlHandler, which CtrlMessageHandler treats as a frame-format
 * error and uses to reset the unpack state.
 */
package com.landicorp.liu.comm.api;

import android.os.Handler;
import android.os.Message;

class UnpackMessageHandler extends Handler {

	final NoAckCommManager.UnpackDataThread outer;

	UnpackMessageHandler(NoAckCommManager.UnpackDataThread sppthread) {
		super();
		outer = sppthread;
	}

	@Override
	public void handleMessage(Message msg) {
		Log2.d("BluetoothCommManager_noAck", "UnpackDataThread handleMessage data len=:" + msg.arg1);

		switch (msg.what) {
		case 2:
			byte[] recvbuf = (byte[]) msg.obj;
			Log2.d("BluetoothCommManager_noAck", "data len="
					+ recvbuf.length);
			// unpack data
			try {
				outer.comm.unpackData(recvbuf,
						recvbuf.length);
			} catch (CommException e) {
				Log2.e("BluetoothCommManager_noAck", e.toString());
				// When ctrlHandler is null, an unpacking error is only logged.
				if (NoAckCommManager.ctrlHandler != null) {
					Message handlerMsg = NoAckCommManager.ctrlHandler
							.obtainMessage();
					handlerMsg.arg1 = 7;
					handlerMsg.obj = null;
					handlerMsg.sendToTarget();
				}
			}

			break;
		}
	}
}
