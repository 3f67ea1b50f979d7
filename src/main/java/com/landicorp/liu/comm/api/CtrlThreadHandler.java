/*
 * Handles result messages posted to the control thread, where msg.arg1 is a result code (0 for
 * success, 20 for disconnect, anything else an error) and msg.obj carries received bytes. The
 * manager's lock is taken on entry and released inside the handled branches, so device state and
 * receive fields are read consistently. On success in state 4 the received bytes are copied and
 * forwarded to recvHandler, and a disconnect closes resources. Other codes become a CommError
 * that, depending on state and code, triggers a background retry through communicate or a call to
 * fail.
 */
package com.landicorp.liu.comm.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class CtrlThreadHandler extends Handler{

	/**
	 * Owning control thread; its manager supplies the lock, state, timers and handlers used below.
	 */
	final CtrlThread ctrlThread;

	CtrlThreadHandler(CtrlThread ctrlthread){
		ctrlThread = ctrlthread;
	}

	@Override
	public void handleMessage(Message msg) {
		Log2.e("BluetoothCommManager_raw","CtrlThread handleMessage result:"+msg.arg1);

		// Released per branch rather than in a finally block, because some branches must let go of
		// it before starting background threads.
		ctrlThread.manager.lock.lock();
		Log2.e("BluetoothCommManager_raw","CtrlThread  lock 1");
		if (msg.arg1 == 0) {
			// msg.obj is expected to be a byte array.
			byte recvCommData[] = (byte[]) msg.obj;
			byte nextData[] = null;

			if (recvCommData == null) {
				Log2.e("BluetoothCommManager_raw","recvCommData==null");
			}
			Log2.e("BluetoothCommManager_raw","Device state:"+ctrlThread.manager.getDeviceState());
			// Only state 4 acts on a success result; the other listed states just release the
			// lock.
			switch (ctrlThread.manager.getDeviceState()) {
			case 0:
				ctrlThread.manager.lock.unlock();
				break;

			case 1:
				ctrlThread.manager.lock.unlock();
				break;

			case 2:
				ctrlThread.manager.lock.unlock();
				break;

			case 4: // receiving
				if (recvCommData == null) {
					Log2.d("BluetoothCommManager_raw","recvCommData==null in ctrl thread");
					ctrlThread.manager.lock.unlock();
					break;
				}
				Log.d("BluetoothCommManager_raw","SUCCESS STATE_RECVING");
				// The bytes are copied into a new array, so recvHandler is given nextData rather
				// than recvCommData itself. For a 5-byte frame the message has what 1, arg1 5,
				// arg2 -1 and the 5-byte copy.
				nextData = new byte[recvCommData.length];
				for (int i = 0; i < recvCommData.length; i++) {
					nextData[i] = recvCommData[i];
				}

				ctrlThread.manager.finishRecv();

				// Cancelled and nulled so no receive timer stays pending after the data has
				// arrived.
				if (ctrlThread.manager.recvTimer != null) {
					ctrlThread.manager.recvTimer.cancel();
					ctrlThread.manager.recvTimer = null;
				}

				if (ctrlThread.manager.recvHandler != null) {
					ctrlThread.manager.recvHandler.obtainMessage(1,
							recvCommData.length, -1, nextData).sendToTarget();
				}
				ctrlThread.manager.lock.unlock();
				break;

			case 3: // sending
				ctrlThread.manager.lock.unlock();
				break;

			case 5:
				ctrlThread.manager.lock.unlock();
				break;

			case 6:
				ctrlThread.manager.lock.unlock();
				break;
			}
			
		} else if(msg.arg1 == 20){
			
			Log.e("BluetoothCommManager_raw","ctrl thread--disconnect");
			
			// The lock is released before the background thread starts and before closeResource
			// runs. sendCmd or shutdown runs on a new thread, off the handler thread.
			ctrlThread.manager.lock.unlock();
			
			if(ctrlThread.manager.isDownloading){
				Log2.e("BluetoothCommManager_raw","ctrl thread--disconnect,is download");
				new Thread(new Runnable() {
					@Override
					public void run() {
						byte cmd[] = { (byte) 0xAC };
						try {
							ctrlThread.manager.sendCmd(cmd, cmd.length, 3);
						} catch (CommError e) {
							e.printStackTrace();
						}
					}
				}).start();
			}else{
				Log2.e("BluetoothCommManager_raw","ctrl thread--disconnect,is not download");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ctrlThread.manager.shutdown();
						} catch (CommError e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			
			ctrlThread.manager.closeResource();
		}else{
			// Both the error code and the sub-error code are then overwritten with arg1, so arg1 =
			// 14 yields 14 for both.
			CommError commErr = new CommError(
					8,
					"Unknown Error, call closeResource and open device again."); // 未知错误
			commErr.setErrorCode(msg.arg1);
			commErr.setSubErrorCode(msg.arg1);

			Log.w("BluetoothCommManager_raw","DeviceState="+ctrlThread.manager.getDeviceState());
			switch (ctrlThread.manager.getDeviceState()) {
			case 0:
				ctrlThread.manager.lock.unlock();
				break;

			case 1:
				ctrlThread.manager.lock.unlock();
				break;

			case 2:
				ctrlThread.manager.lock.unlock();
				break;

			case 4: // receiving
				ctrlThread.manager.finishRecv();
				
				if (ctrlThread.manager.recvTimer != null) {
					ctrlThread.manager.recvTimer.cancel();
					ctrlThread.manager.recvTimer = null;
				}
				// The lock is released here, ahead of both the timeout and failure paths, so
				// neither path holds it while starting its thread.
				ctrlThread.manager.lock.unlock();
				// Code 14 is logged as a wait-data timeout. A retry happens only when commMode is
				// 0 and isExchanging is set. isExchanging is cleared first, so one timeout starts
				// at most one retry.
				if (msg.arg1 == 14) {
					Log.d("BluetoothCommManager_raw","wait data timeout--state=STATE_RECVING");
					Log.d("BluetoothCommManager_raw","ctrlThead:timeout,commMode="+ctrlThread. manager.commMode+",isExchanging="+ctrlThread.manager.isExchanging);
					if(ctrlThread.manager.commMode == 0){
						if(ctrlThread.manager.isExchanging){
							ctrlThread.manager.isExchanging = false;
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Dashes are stripped, the first 10 characters are kept and a
									// fixed suffix is added, so "12-34-56-78-90-AB" becomes
									// "1234567890" plus the suffix. The finally block resets the
									// address to "", so a later timeout fails the length check and
									// only logs.
									if(Objects.address != null && Objects.address.replace("-", "").length() >= 10){
										Objects.address = Objects.address.replace("-", "");
										Objects.address = Objects.address.substring(0, 10);
										Objects.address = Objects.address + "05A15000000";
										Log.d("BluetoothCommManager_raw","addr="+Objects.address);
										try {
											String result = ctrlThread.manager.communicate(Objects.address, null);
											Log.d("BluetoothCommManager_raw","communicate,result="+result);
										} catch (CommError e) {
											e.printStackTrace();
										}finally{
											Objects.address = "";
										}
									}else{
										Log.d("BluetoothCommManager_raw","addr=null");
									}
									
								}
							}).start();
						}
					}
					
				} else{
					// Any other error code clears isExchanging and reports commErr through fail on
					// a new thread.
					if(ctrlThread.manager.isExchanging){
						ctrlThread.manager.isExchanging = false;
					}
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								ctrlThread.manager.fail(commErr);
							} catch (CommError e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				break;

			case 3: // sending
				// The sending state uses the same timeout retry. Here the lock is released only
				// afterwards, and non-timeout errors are not reported.
				if (msg.arg1 == 14){
					Log.d("BluetoothCommManager_raw","wait data timeout--state=STATE_SENDING");
					if(ctrlThread.manager.commMode == 0){
						if(ctrlThread.manager.isExchanging){
							ctrlThread.manager.isExchanging = false;
							new Thread(new Runnable() {
								@Override
								public void run() {
									if(Objects.address != null && Objects.address.replace("-", "").length() >= 10){
										Objects.address = Objects.address.replace("-", "");
										Objects.address = Objects.address.substring(0, 10);
										Objects.address = Objects.address + "05A15000000";
										Log.d("BluetoothCommManager_raw","addr="+Objects.address);
										try {
											String result = ctrlThread.manager.communicate(Objects.address, null);
											Log.d("BluetoothCommManager_raw","communicate,result="+result);
										} catch (CommError e) {
											e.printStackTrace();
										}finally{
											Objects.address = "";
										}
									}else{
										Log.d("BluetoothCommManager_raw","addr=null");
									}
									
								}
							}).start();
						}
					}
				}
				
				ctrlThread.manager.lock.unlock();
				break;

			case 5:
				// The cancel and shutdown states only log the failure and release the lock.
				Log.e("BluetoothCommManager_raw","cancel failed!");
				ctrlThread.manager.lock.unlock();
				break;

			case 6:
				Log.e("BluetoothCommManager_raw","shutdown failed!");
				ctrlThread.manager.lock.unlock();
				break;
			}
		}
	}


}
