/*
 * Handles status messages from the control thread: arg1 0 brings a received PosTransport frame in
 * obj, 20 reports a disconnect, and any other value is an error code. Frames and errors are
 * handled according to the manager's device state: 2 is connected, 3 sending, 4 receiving, 5
 * cancelling and 6 shutting down. The handler reads and updates shared fields of outer.comm under
 * its stateLock. Notifications for the upper layer are passed to newly started threads. Cancel and
 * shutdown requests are re-sent a limited number of times before the handler gives up.
 */
package com.landicorp.liu.comm.api;

import android.os.Handler;
import android.os.Message;

class CtrlMessageHandler extends Handler {

	/**
	 * Control thread whose comm field gives access to the manager state read and changed
	 * throughout handleMessage.
	 */
	final NoAckCommManager.CtrlThread outer;

	CtrlMessageHandler(NoAckCommManager.CtrlThread poscommwithoutack) {
		super();
		outer = poscommwithoutack;
	}

	@Override
	public void handleMessage(Message msg) {
		Log2.e("BluetoothCommManager_noAck", "CtrlThread handleMessage result:"
				+ msg.arg1);
		// Taken once per message and released inside whichever branch runs below. A change to any
		// branch must keep exactly one net unlock on its path, or later messages will block on
		// this lock.
		outer.comm.stateLock.lock();
		Log2.e("BluetoothCommManager_noAck", "CtrlThread  lock 1");
		if (msg.arg1 == 0) {
			// 收到数据
			PosTransport itemData = (PosTransport) msg.obj;
			if (itemData == null) {
				Log2.e("BluetoothCommManager_noAck", "recvCommData==null");
			}
			Log2.e("BluetoothCommManager_noAck", "Device state:"
					+ outer.comm.getDeviceState());

			// States 0 to 3 drop the frame without looking at it; only the receiving, cancelling
			// and shutdown states act on it.
			switch (outer.comm.getDeviceState()) {
			case 0: {
				outer.comm.stateLock.unlock();
			}
				break;
			case 1: {
				outer.comm.stateLock.unlock();
			}
				break;
			case 2: { // STATE_CONNECTED
				outer.comm.stateLock.unlock();
			}
				break;
			case 3: { // STATE_SENDING
				outer.comm.stateLock.unlock();
			}
				break;
			case 4: { // STATE_RECVING
				// 接收到了数据
				if (itemData == null) {
					Log2.d("BluetoothCommManager_noAck",
							"recvCommData==null in ctrl thread");
				}
				if (itemData.getData() == null) {
					Log2.d("BluetoothCommManager_noAck",
							"recvCommData.getData()==null in ctrl thread");
				}
				Log2.d("BluetoothCommManager_noAck", "SUCCESS STATE_RECVING");
				// Recorded for every frame that arrives in the receiving state, before its command
				// is examined.
				outer.comm.frameNum = itemData.getFrameNum();
				Log2.d("BluetoothCommManager_noAck",
						"SUCCESS STATE_RECVING,FrameNum= " + outer.comm.frameNum);
				// 检查Command
				if ((itemData.getCommand() == 'A') || (itemData.getCommand() == 'N')
						|| (itemData.getCommand() == 'P')) {
					Log2.d("BluetoothCommManager_noAck",
							"COMMAND/NAK/PARAMATER ABANDON");
					// ACK、NAK、PARAMATER必定是丢弃掉
					// 因为是应答，传到上面去没有意义。
					if (outer.comm.lastStateIsConnected) {
						Log2.d("BluetoothCommManager_noAck",
								"lastStateIsConnected=true,set it false--1");
						outer.comm.lastStateIsConnected = false;
						// Only the reply commands move the state back to connected (2) when
						// lastStateIsConnected was set; data, progress and other commands just
						// clear the flag.
						outer.comm.changeState(2);
					}
					outer.comm.stateLock.unlock();

				} else {
					if (itemData.getCommand() == 'D') {
						if (outer.comm.lastStateIsConnected) {
							Log2.d("BluetoothCommManager_noAck",
									"lastStateIsConnected=true,set it false--2");
							outer.comm.lastStateIsConnected = false;
						}
						// Unboxes the frame's Byte list into a byte array for the callback; for
						// example, a three-element list gives byte[3] in the same order.
						byte[] sendc = new byte[itemData.getData().size()];
						for (int i = 0; i < itemData.getData().size(); i++) {
							sendc[i] = (Byte) itemData.getData().get(i);
						}
						// Only 'D' frames update lastFrameNum; progress and other commands leave
						// it unchanged.
						outer.comm.lastFrameNum = outer.comm.frameNum;// 设置最后一帧
						// 重置状态
						outer.comm.resetState();

						// A data frame completes the receive, so the pending timer is cancelled
						// and cleared and a later null check finds none.
						if (outer.comm.timeoutTimer != null) {
							outer.comm.timeoutTimer.cancel();
							outer.comm.timeoutTimer = null;
						}
						// Released before any callback thread is started, so the lock is not held
						// while those threads run.
						outer.comm.stateLock.unlock();
						// 并比较模式
						Log2.d("BluetoothCommManager_noAck",
								"downloadFlag=" + outer.comm.downloadFlag + ",commMode="
										+ outer.comm.commMode);
						// 下载模式下，直接忽略所有接收数据
						if (outer.comm.downloadFlag) {

						} else {
							// In master-slave mode (0), data is delivered only during an exchange,
							// and clearing isExchanging limits each exchange to one delivery. In
							// duplex mode (1), every data frame is delivered.
							if (outer.comm.commMode == 0) {
								Log2.d("BluetoothCommManager_noAck",
										"CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging="
												+ outer.comm.isExchanging);
								if (outer.comm.isExchanging) {// 如果是交换中，才开启接收交换包线程回调
									outer.comm.isExchanging = false;
									new MasterSlaveReceiveThread(this, sendc)
											.start();
								}
							} else if (outer.comm.commMode == 1) {
								Log2.d("BluetoothCommManager_noAck",
										"CtrlThead:commMode=MODE_DUPLEX");
								new ReceiveDataThread(this, sendc).start();
							}
						}
					} else if (itemData.getCommand() == 'M') {
						if (outer.comm.lastStateIsConnected) {
							Log2.d("BluetoothCommManager_noAck",
									"lastStateIsConnected=true,set it false--3");
							outer.comm.lastStateIsConnected = false;
						}
						// 进度包
						byte[] sendc = new byte[itemData.getData().size()];
						for (int i = 0; i < itemData.getData().size(); i++) {
							sendc[i] = (Byte) itemData.getData().get(i);
						}
						// Progress frames neither reset the state nor cancel the timer, so the
						// receiving state continues after them.
						if (outer.comm.downloadFlag) {
							// 下载模式下，直接忽略所有接收数据
							outer.comm.stateLock.unlock();
						} else {
							outer.comm.stateLock.unlock();
							// 要比较模式
							if (outer.comm.commMode == 0) {
								// Unlike data, progress in master-slave mode leaves isExchanging
								// set, so several progress frames can be reported within one
								// exchange.
								if (outer.comm.isExchanging) {
									new ProgressCallbackThread(this, sendc)
											.start();
								}
							} else if (outer.comm.commMode == 1) {
								new DuplexProgressThread(this, sendc).start();
							}
						}
					} else {
						// 需要通知上层的Command
						if (outer.comm.lastStateIsConnected) {
							Log2.d("BluetoothCommManager_noAck",
									"lastStateIsConnected=true,set it false--4");
							outer.comm.lastStateIsConnected = false;
						}

						// Any other command ends the receive the way data does, but carries no
						// payload. Outside download mode the finish callback is started whatever
						// commMode is.
						if (outer.comm.timeoutTimer != null) {
							outer.comm.timeoutTimer.cancel();
							outer.comm.timeoutTimer = null;
						}

						outer.comm.resetState();
						outer.comm.stateLock.unlock();
						if (outer.comm.downloadFlag) {
							// 下载模式下，直接忽略所有接收数据
						} else {
							if (outer.comm.isExchanging) {// 如果是交换中，才开启接收交换包线程回调

								outer.comm.isExchanging = false;
							}

							new ReceiveFinishedThread(this).start();
						}
					}
				}
			}
				break;
			case 5: { // 取消中
				// 取消操作的返回，所以就算是失败，尝试两次后，也要强行收回发送
				if (itemData.getCommand() == 'C') {
					// A 'C' reply confirms the cancel: the state is reset and, outside download
					// mode, the success thread is started.
					Log2.e("BluetoothCommManager_noAck", "cancel success!");
					outer.comm.resetState();
					outer.comm.stateLock.unlock();
					if (outer.comm.downloadFlag) {
						// 下载模式下，没有同步动作
					} else {
						// 异步
						new NoAckCancelSuccessThread(this).start();
					}

				} else {
					Log2.e("BluetoothCommManager_noAck", "cancell failed!");
					// A data frame that arrives instead of the cancel reply is still passed up,
					// but only in duplex mode, and it then counts as a failed cancel attempt.
					if (itemData.getCommand() == 'D') {
						// 是数据
						// 将数据回调给上层
						byte[] rdata = new byte[itemData.getData().size()];
						for (int i = 0; i < itemData.getData().size(); i++) {
							rdata[i] = (Byte) itemData.getData().get(i);
						}
						outer.comm.frameNum = itemData.getFrameNum();
						outer.comm.lastFrameNum = outer.comm.frameNum;
						// 并比较模式
						Log2.d("BluetoothCommManager_noAck",
								"downloadFlag=" + outer.comm.downloadFlag + ",commMode="
										+ outer.comm.commMode);
						// 下载模式下，直接忽略所有接收数据
						if (outer.comm.downloadFlag) {

						} else {
							if (outer.comm.commMode == 0) {
								Log2.d("BluetoothCommManager_noAck",
										"CtrlThead:commMode=MODE_MASTERSLAVE");
							} else if (outer.comm.commMode == 1) {
								Log2.d("BluetoothCommManager_noAck",
										"CtrlThead:commMode=MODE_DUPLEX");
								new DownloadDuplexThread(this, rdata).start();
							}
						}
					}
					outer.comm.cancelCount++;
					// Retry rule: each failed reply increments cancelCount, and another 'C' is
					// sent while the count is 2 or less. Once it exceeds 2 (the third failure if
					// it started at 0), the cancel is abandoned and the state is reset.
					if (outer.comm.cancelCount > 2) {
						// 取消失败，该做的处理还是做

						outer.comm.resetState();
						outer.comm.stateLock.unlock();
						if (outer.comm.downloadFlag) {

						} else {
							new CancelGiveUpThread(this).start();
						}
					} else {
						// Set before re-sending, so the retry waits with this timeout value.
						outer.comm.waitTimeout = 1000;
						PosTransport commandTrans =

						new PosTransport((byte) 'C', null);
						outer.comm.sendCommand(commandTrans);
						outer.comm.stateLock.unlock();
					}
				}
			}
				break;
			case 6: { // 关闭中
				// 正常返回，结束状态
				// 设备的shutdown结束
				if (itemData.getCommand() == 'S') {
					Log2.e("BluetoothCommManager_noAck", "shutdown success!");
					outer.comm.stateLock.unlock();
					outer.comm.shutdownCondition.open();
				} else {
					Log2.e("BluetoothCommManager_noAck", "shutdown failed!");
					// 非正常返回，重新shutdown
					outer.comm.shutdownCount++;
					// Same retry rule as for cancel: 'S' is re-sent while shutdownCount is 2 or
					// less. Beyond that, shutdownCondition is opened anyway, exactly as on
					// success.
					if (outer.comm.shutdownCount > 2) {
						outer.comm.stateLock.unlock();
						outer.comm.shutdownCondition.open();
					} else {
						outer.comm.waitTimeout = 1000;
						PosTransport comddone =
								new PosTransport((byte) 'S', null);
						outer.comm.sendCommand(comddone);
						outer.comm.stateLock.unlock();
					}
				}
			}
				break;
			}
		} else if (msg.arg1 == 20) {
			Log2.e("BluetoothCommManager_noAck",
					"ctrl thread--disconnect,deviceState=" + outer.comm.getDeviceState());
			// On disconnect the lock is released without checking the device state.
			// closeResource() is called on this handler's thread after the notification thread has
			// been started.
			outer.comm.stateLock.unlock();
			if (outer.comm.downloadFlag) {
				Log2.e("BluetoothCommManager_noAck",
						"ctrl thread--disconnect,is download");
				new DisconnectDownloadThread(this).start();
			} else {
				Log2.e("BluetoothCommManager_noAck",
						"ctrl thread--disconnect,is not download");
				new DisconnectNotDownloadThread(this).start();
			}
			outer.comm.closeResource();
		} else {
			// The error code becomes both errorCode and detailCode of a CommError, which only the
			// receive-error path passes on.
			CommError commerror =
					new CommError(
							8,
							"Unknown Error, call closeResource and open device again.");
			commerror.setErrorCode(msg.arg1);
			commerror
					.setDetailCode(msg.arg1);
			// 帧格式错误时重置解包状态
			if (msg.arg1 == 7) {
				Log2.e("BluetoothCommManager_noAck",
						"ctrlThead--FRAMEFORMAT ERROR,code=" + msg.arg1);
				// arg1 7 reports a bad frame. stateLock is dropped while unpackLock is held and
				// retaken afterwards, so the two locks are not held together here. The unpacker
				// restarts from STX with empty buffers and a fresh frame.
				outer.comm.stateLock.unlock();
				synchronized (outer.comm.unpackLock) {
					outer.comm.unpackState =
							NoAckCommManager.UnpackState.STX;
					outer.comm.recvBytes.clear();
					outer.comm.frameData
							.clear();
					Log2.e("BluetoothCommManager_noAck",
							"ctrlThead--FRAMEFORMAT ERROR,frameNum ="
									+ outer.comm.currentFrame.getFrameNum());
					outer.comm.currentFrame =
							 new RecvFrame();
					outer.comm.frameIndex = 0;
				}
				outer.comm.stateLock.lock();
			}

			Log2.d("BluetoothCommManager_noAck", "DeviceState="
					+ outer.comm.getDeviceState());
			switch (outer.comm.getDeviceState()) {
			case 0: {
				// 在这种情况下，什么也不用做
				outer.comm.stateLock.unlock();
			}
				break;
			case 1:
			{
				outer.comm.stateLock.unlock();
			}
				break;
			case 2: { // STATE_CONNECTED
				// In the connected state, a frame error with lrcError set only clears that flag
				// here.
				if (msg.arg1 == 7) {
					Log2.d("BluetoothCommManager_noAck",
							"STATE_CONNECTED--lrcError=" + outer.comm.lrcError);
					if (outer.comm.lrcError) {
						Log2.d("BluetoothCommManager_noAck",
								"STATE_CONNECTED--LRC ERROR,send NAK");
						outer.comm.lrcError = false;
					}
				}
				outer.comm.stateLock.unlock();
			}
				break;
			case 3: { // STATE_SENDING
				// 等待数据时超时
				if (msg.arg1 == 14) {
					// A timeout (arg1 14) while sending is reported only in master-slave mode
					// during an exchange, and the state stays as sending because nothing resets
					// it.
					Log2.d("BluetoothCommManager_noAck",
							"wait data timeout--state=STATE_SENDING");
					if (outer.comm.downloadFlag) {
						// 下载模式下，直接忽略所有接收数据
					} else {
						if (outer.comm.commMode == 0) {
							if (outer.comm.isExchanging) {
								outer.comm.isExchanging = false;
								// 作超时包的回调
								new SendTimeoutThread(this).start();
							}
						}
					}
				}
				outer.comm.stateLock.unlock();
			}
				break;
			case 4: { // STATE_RECVING
				// 区分CRC和read时出错
				if (msg.arg1 == 7) {
					Log2.d("BluetoothCommManager_noAck",
							"STATE_RECVING--lrcError=" + outer.comm.lrcError);
					if (outer.comm.lrcError) {
						Log2.d("BluetoothCommManager_noAck",
								"STATE_RECVING--LRC ERROR,send NAK");
						outer.comm.lrcError = false;
					}
					outer.comm.stateLock.unlock();
				} else {
					// Any error other than a bad frame ends the receive: the state is reset and
					// the timer cleared before a callback is chosen. A timeout is reported only in
					// master-slave exchanges, while other errors are reported in either mode with
					// the CommError.
					outer.comm.resetState();
					if (outer.comm.timeoutTimer != null) {
						outer.comm.timeoutTimer.cancel();
						outer.comm.timeoutTimer = null;
					}
					outer.comm.stateLock.unlock();
					// 等待数据时超时
					if (msg.arg1 == 14) {
						Log2.d("BluetoothCommManager_noAck",
								"wait data timeout--state=STATE_RECVING");
						if (outer.comm.downloadFlag) {
							// 下载模式下，直接忽略所有接收数据
						} else {
							Log2.d("BluetoothCommManager_noAck",
									"ctrlThead:timeout,commMode="
											+ outer.comm.commMode + ",isExchanging="
											+ outer.comm.isExchanging);
							if (outer.comm.commMode == 0) {
								if (outer.comm.isExchanging) {
									outer.comm.isExchanging = false;
									new ReceiveTimeoutThread(this).start();
								}
							}
						}
					} else {
						if (outer.comm.downloadFlag) {
							// 下载模式下，直接忽略所有接收数据
						} else {
							if (outer.comm.isExchanging) {
								outer.comm.isExchanging = false;
							}
							new ReceiveErrorThread(this,
									commerror).start();
						}

					}

				}
			}
				break;
			case 5: { // 取消中
				Log2.e("BluetoothCommManager_noAck", "cancel failed!");
				outer.comm.cancelCount++;
				// Same three-attempt rule as a failed cancel reply above, but giving up here also
				// clears the timer and isExchanging before the failure thread is started.
				if (outer.comm.cancelCount > 2) {
					// 取消失败，该做的处理还是做
					outer.comm.resetState();
					if (outer.comm.timeoutTimer != null) {
						outer.comm.timeoutTimer.cancel();
						outer.comm.timeoutTimer = null;
					}
					outer.comm.stateLock.unlock();
					if (outer.comm.downloadFlag) {
						// 下载模式下，直接忽略所有接收数据
					} else {
						if (outer.comm.isExchanging) {
							outer.comm.isExchanging = false;
						}

						new NoAckCancelFailedThread(
								this).start();
					}
				} else {
					outer.comm.waitTimeout = 1000;
					PosTransport commandTrans2 =
							new PosTransport((byte) 'C', null);
					outer.comm.sendCommand(commandTrans2);
					outer.comm.stateLock.unlock();
				}
			}
				break;
			case 6: { // 关闭中
				Log2.e("BluetoothCommManager_noAck", "shutdown failed!");
				outer.comm.shutdownCount++;
				// When shutdown is given up, shutdownCondition is opened after the lock is
				// released. isExchanging is cleared outside download mode, but no callback thread
				// is started.
				if (outer.comm.shutdownCount > 2) {
					if (outer.comm.timeoutTimer != null) {
						outer.comm.timeoutTimer.cancel();
						outer.comm.timeoutTimer = null;
					}
					outer.comm.stateLock.unlock();
					outer.comm.shutdownCondition.open();
					if (outer.comm.downloadFlag) {
					} else {
						if (outer.comm.isExchanging) {
							outer.comm.isExchanging = false;
						}
					}
				} else {
					outer.comm.waitTimeout = 1000;
					PosTransport comddone =
							new PosTransport((byte) 'S', null);
					outer.comm.sendCommand(comddone);
					outer.comm.stateLock.unlock();
				}
			}
				break;
			}

		}

	}
}
