/*
 * Runs the control side of a framed link protocol as an Android Handler. Each message's arg1 says
 * whether a parsed frame arrived, the link dropped or an error occurred, and the handler turns
 * that into state changes on the owning manager, ACK/NAK frames, timed resends and notifications.
 * It takes the manager's stateLock on entry, and each handled device state releases it before
 * returning. Several paths release it early so that notification threads and reconnect attempts
 * run without it. Branching goes by arg1, then by device state and commMode, and for frames by the
 * command byte. Results reach callers by opening the manager's condition objects or by starting
 * short-lived thread classes of the manager.
 */
package com.landicorp.liu.comm.api;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;

/**
 * Calls Handler's no-argument constructor implicitly, so it dispatches on the Looper of the thread
 * that creates it. The disconnect path quits that Looper, and after that this instance processes
 * no more messages.
 */
class CommEventWrapper extends Handler {
	/**
	 * The handler keeps no state of its own. Every counter, timer, flag and condition it touches
	 * lives on owner.manager.
	 */
	final BluetoothCommManager.CtrlThread owner;
	/**
	 * 构造方法
	 */
	CommEventWrapper(BluetoothCommManager.CtrlThread ctrlThread){
		owner=ctrlThread;
	}
    /**
     * 处理连接事件
     */
    @Override
    public void handleMessage(Message msg) {
    	// The frame branch reads msg.obj as a PosTransport. The error branch builds commError from
    	// arg1, and only the receiving state forwards it.
    	CommError commError;
    	Log2.e("BluetoothCommManager", "CtrlThread handleMessage result:" + msg.arg1);
    	// Acquired once for the whole message. The branches below either release it at one shared
    	// point or release it early and, where more locked work follows, take it again.
    	owner.manager.stateLock.lock();
    	Log2.e("BluetoothCommManager", "CtrlThread  lock 1");
    	// arg1: 0 = frame received, 20 = disconnected, anything else is an error code
    	if (msg.arg1 == 0) {
    		
    		PosTransport recvCommData;
			
    		// Commands and frame numbers below are read from this object. The payload comes back
    		// from getData() as a list of boxed values.
    		recvCommData = (PosTransport)msg.obj;
    		if (recvCommData == null) {
    			Log2.e("BluetoothCommManager", "recvCommData==null");
			}
			Log2.e("BluetoothCommManager", "Device state:" + owner.manager.getDeviceState());
			// States 0, 1 and 2 drop the frame unread. Only the sending, receiving, canceling and
			// shutdown states act on incoming frames.
			switch (owner.manager.getDeviceState()) {
				case 0: // STATE_DISCONNECTED
				owner.manager.stateLock.unlock();
				break;
				case 1: // STATE_CONNECTING
				owner.manager.stateLock.unlock();
				break;
				case 2: // STATE_CONNECTED
					owner.manager.stateLock.unlock();
				break;
				case 3: // STATE_SENDING
			
				// commMode 1: MODE_DUPLEX; command 68: data frame
				if (((owner.manager.commMode == 1) && (recvCommData.getCommand() == 68))) {
					// In duplex mode a data frame from the peer can arrive while our own send
					// still waits for its ACK. It is acknowledged and delivered without leaving
					// the sending state.
					Log2.d("BluetoothCommManager", "in state_sending--MODE_DUPLEX--receive data");
					
					// recvFrameNum holds the frame just received, and the ACK below is numbered
					// from it. lastRecvFrameNum keeps the last accepted number, which is used to
					// detect repeats.
					owner.manager.recvFrameNum = recvCommData.getFrameNumber();
					Log2.d("BluetoothCommManager", "recvData framNum=" + owner.manager.recvFrameNum);
					// Copies the boxed list into a plain byte array so the delivery thread gets
					// its own buffer. A list of 5 values becomes byte[5].
					byte[] arrayOfByte = new byte[recvCommData.getData().size()];
					for (int i = 0;i < recvCommData.getData().size(); ++i) {
						arrayOfByte[i] = recvCommData.getData().get(i).byteValue();
					}
					PosTransport commData = new PosTransport((byte)65, null);
					// The shared counter is set to recvFrameNum + 1 only around sendFrame and then
					// restored to k, so the ACK leaves the outgoing data sequence untouched. For
					// example, frame 41 received with the counter at 100 sends the ACK while the
					// counter reads 42, then puts 100 back.
					int k = EmvFlowResult.getFrameNumber();
					EmvFlowResult.setFrameNumber((short)(owner.manager.recvFrameNum + 1));
					BluetoothCommManager.sendFrame(owner.manager, commData);
					EmvFlowResult.setFrameNumber((short)k);
					// The ACK is sent even for a repeated frame. Only delivery is skipped when the
					// number equals the last accepted one.
					if (owner.manager.recvFrameNum == owner.manager.lastRecvFrameNum) {
						Log2.d("BluetoothCommManager", "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
	    				
	    			}
	    			else {
	    				owner.manager.lastRecvFrameNum = owner.manager.recvFrameNum;
	    				// Delivery runs on a new thread, so any callback work happens off this
	    				// handler's thread.
	    				new BluetoothCommManager.DuplexReceiveThread(this, arrayOfByte).start();
					}
				}
				else{
				
				
				// 65: ACK
				if (recvCommData.getCommand() == 65) {
					// The log takes the shared counter minus 8 as the number of the last data
					// frame sent, and the match below uses the same relation.
					Log2.d("BluetoothCommManager", "received ACK:FrameNum=" + recvCommData.getFrameNumber() + ",last send data framNUM=" + (EmvFlowResult.getFrameNumber() - 8));
					// Becomes true only when the ACK's frame number is one past the last sent data
					// frame number, which is the counter minus 8.
					boolean 匹配 = false;
					// frame numbers wrap around at 65536
					if ((EmvFlowResult.getFrameNumber() >= 0) && (EmvFlowResult.getFrameNumber() <= 7)) {
						int k = EmvFlowResult.getFrameNumber() + 65536 - 8;
						if ((recvCommData.getFrameNumber() == 0) && (k == 65535)) {
							匹配 = true;
						} 
						else if (recvCommData.getFrameNumber() == k + 1) {
							匹配 = true;
						}
					}
					else if (recvCommData.getFrameNumber() == EmvFlowResult.getFrameNumber() - 8 + 1) {
						匹配 = true;
					}
					if (匹配) {
						// A matching ACK ends the send. Both retry counters are cleared,
						// ackWaiting drops, and the device moves to state 4, where the peer's data
						// or message frames are handled next.
						owner.manager.sendNakCount = 0;
						owner.manager.sendAckErrCount = 0;
						owner.manager.ackWaiting = false;
						BluetoothCommManager.setDeviceState(owner.manager, 4);
						Log2.d("BluetoothCommManager", "time of from send to received ack =" + (System.currentTimeMillis() - owner.manager.sendStartTime));
						
						// Cancelling here stops the ResendTask that was armed for the frame that
						// has just been acknowledged.
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						
						Log2.d("BluetoothCommManager", "send open 2");
						// Wakes the sender blocked on sendCondition. Resetting reconnected and
						// reconnectRetryCount gives the next send the full retry path in the
						// timeout handling further down.
						owner.manager.sendCondition.open();
						owner.manager.reconnected = false;
						owner.manager.sendNakCount = 0;
						owner.manager.reconnectRetryCount = 0;
						
						// During a download the result goes into downloadState, and
						// mDownLoadCondition is opened only if a download call is waiting. Outside
						// a download, success is announced on a separate thread.
						if (owner.manager.downloading) {
							owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_SEND_OK;
							if (owner.manager.downloadWaiting) {
								owner.manager.mDownLoadCondition.open();
								Log2.d("BluetoothCommManager", "mDownLoadCondition open--0");
							}
						}
						else{
							new BluetoothCommManager.AckSuccessThread(this).start();
						}
					}else{
						// A wrong ACK allows three resends. Counts 0, 1 and 2 each resend
						// lastSentFrame and rearm the timer. The fourth wrong ACK, with the count
						// at 3, abandons the send.
						if (owner.manager.sendAckErrCount < 3) {
							Log2.e("BluetoothCommManager", "received wrong ACK, resend data");
							// The counter is stepped back by 8 only while lastSentFrame is sent,
							// so the resend carries the number the ACK check expects, then it is
							// restored. A counter of 20 reads 12 during the resend and 20 again
							// afterwards.
							int k = EmvFlowResult.getFrameNumber();
							EmvFlowResult.setFrameNumber((short)(k - 8));
							Log2.e("BluetoothCommManager", "resend data framNumber=" + EmvFlowResult.getFrameNumber());
							if (owner.manager.resendTimer != null) {
								owner.manager.resendTimer.cancel();
								owner.manager.resendTimer = null;
							}
							// The timer is rearmed before sending, so ResendTask runs
							// resendTimeout milliseconds later unless an ACK cancels it first.
							owner.manager.resendTimer = new Timer();
							owner.manager.resendTimer.schedule(owner.manager.new ResendTask(),owner.manager. resendTimeout);
							BluetoothCommManager.sendFrame(owner.manager, owner.manager.lastSentFrame);
							EmvFlowResult.setFrameNumber((short)k);
							owner.manager.sendAckErrCount += 1;
						}else{
							// Giving up clears the send state and opens sendCondition so the
							// blocked sender returns. A download is marked DOWNLOAD_ERROR. A plain
							// exchange has exchanging cleared before its failure thread starts.
							owner.manager.sendAckErrCount = 0;
							owner.manager.clearSendState();
							Log2.d("BluetoothCommManager", "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
							
							Log2.d("BluetoothCommManager", "send open 9");
							owner.manager.sendCondition.open();
							
							if (owner.manager.resendTimer != null) {
								owner.manager.resendTimer.cancel();
								owner.manager.resendTimer = null;
							}
							if (owner.manager.downloading) {
								owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
								owner.manager.mDownLoadCondition.open();
								Log2.d("BluetoothCommManager", "mDownLoadCondition open--1");
								new BluetoothCommManager.WrongAckErrorThread(this).start();
							}else{
								if (owner.manager.exchanging) {
									owner.manager.exchanging = false;
								}
								new BluetoothCommManager.WrongAckFailThread(this).start();
							}
						}
					}
				}
				// 78: NAK
				else if (recvCommData.getCommand() == 78) {
					// Mirrors the wrong-ACK path but counts in sendNakCount. The sending-state
					// timeout branch uses the same counter, so NAK resends and timeout resends
					// share one budget of three.
					if (owner.manager.sendNakCount < 3) {
						Log2.e("BluetoothCommManager", "received NAK, resend data");
						int k = EmvFlowResult.getFrameNumber();
						EmvFlowResult.setFrameNumber((short)(k - 8));
						Log2.e("BluetoothCommManager", "resend data framNumber=" + EmvFlowResult.getFrameNumber());
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						owner.manager.resendTimer = new Timer();
						owner.manager.resendTimer.schedule(owner.manager.new ResendTask(), owner.manager.resendTimeout);
						BluetoothCommManager.sendFrame(owner.manager, owner.manager.lastSentFrame);
						EmvFlowResult.setFrameNumber((short)k);
						owner.manager.sendNakCount += 1;
					}
					else{
						owner.manager.sendNakCount = 0;
						owner.manager.clearSendState();
						Log2.d("BluetoothCommManager", "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
						Log2.d("BluetoothCommManager", "send open 3");
						owner.manager.sendCondition.open();
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						// Unlike the wrong-ACK give-up, this path also cancels waitTimer.
						if (owner.manager.waitTimer != null) {
							owner.manager.waitTimer.cancel();
							owner.manager.waitTimer = null;
						}
						if (owner.manager.downloading) {
							owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
							owner.manager.mDownLoadCondition.open();
							Log2.d("BluetoothCommManager", "mDownLoadCondition open--2");
							new BluetoothCommManager.NakDownloadErrorThread(this).start();
						}else{
							if (owner.manager.exchanging) {
								owner.manager.exchanging = false;
							}
							new BluetoothCommManager.NakFailThread(this).start();
						}
					}
				}
				// 68: data, 77: message
				else if ((recvCommData.getCommand() == 68) || (recvCommData.getCommand() == 77)) {
					// Data or message frames arriving during an unacknowledged send are never
					// delivered. A data frame repeating the last accepted number gets an ACK
					// numbered from recvFrameNum, which this branch does not update.
					Log2.d("BluetoothCommManager", "received data or message in sending state");
					if (recvCommData.getCommand() == 68) {
						if (owner.manager.lastRecvFrameNum == recvCommData.getFrameNumber()) {
							PosTransport commData = new PosTransport((byte)65, null);
							int k = EmvFlowResult.getFrameNumber();
							EmvFlowResult.setFrameNumber((short)(owner.manager.recvFrameNum + 1));
							BluetoothCommManager.sendFrame(owner.manager, commData);
							EmvFlowResult.setFrameNumber((short)k);
						}
					}
				}
				// 80: parameter frame
				else if (recvCommData.getCommand() == 80) {
					Log2.d("BluetoothCommManager", "receive paramater fram in sending state,abandon");
				}
				else
				{
					Log2.d("BluetoothCommManager", "unknoe commond,abandon...");
				}
				}
				// Single release point for every sending sub-branch above, none of which unlocks
				// on its own.
				owner.manager.stateLock.unlock();
				break;
				
				case 4: // STATE_RECVING
				// The frame number is stored before the command is checked, so ignored ACK, NAK
				// and parameter frames also update recvFrameNum.
				if (recvCommData == null) {
					Log2.d("BluetoothCommManager", "recvCommData==null in ctrl thread");
				}
				if (recvCommData.getData() == null) {
					Log2.d("BluetoothCommManager", "recvCommData.getData()==null in ctrl thread");
				}
				Log2.d("BluetoothCommManager", "SUCCESS STATE_RECVING");
				owner.manager.recvFrameNum = recvCommData.getFrameNumber();
				Log2.d("BluetoothCommManager", "SUCCESS STATE_RECVING,FrameNum= "+owner.manager.recvFrameNum);
				// ACK, NAK and parameter frames carry nothing to deliver while receiving. If
				// lastStateConnected is set, the flag is cleared and the device returns to state
				// 2.
				if ((recvCommData.getCommand() == 65) || (recvCommData.getCommand() == 78) || (recvCommData.getCommand() == 80)) {
					Log2.d("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");
					if (owner.manager.lastStateConnected) {
						Log2.d("BluetoothCommManager", "lastStateIsConnected=true,set it false--1");
						owner.manager.lastStateConnected = false;
						BluetoothCommManager.setDeviceState(owner.manager, 2);
					}
					owner.manager.stateLock.unlock();
				}
				else if (recvCommData.getCommand() == 68) {
					if (owner.manager.lastStateConnected) {
						Log2.d("BluetoothCommManager", "lastStateIsConnected=true,set it false--2");
						owner.manager.lastStateConnected = false;
					}
					// While downloading, the payload is also copied into downloadBuffer, clipped
					// to its length. A 300-byte payload with a 256-byte buffer fills the buffer,
					// and the last 44 bytes exist only in the array.
					byte[] arrayOfByte = new byte[recvCommData.getData().size()];
					for (int i = 0;i < recvCommData.getData().size(); ++i) {
						arrayOfByte[i] = recvCommData.getData().get(i).byteValue();
						if (owner.manager.downloading && i < owner.manager.downloadBuffer.length) {
							owner.manager.downloadBuffer[i] = recvCommData.getData().get(i).byteValue();
						}
					}
					// Every data frame is acknowledged before the repeat test, numbered
					// recvFrameNum + 1, with the shared counter restored afterwards.
					PosTransport commData = new PosTransport((byte)65, null);
					int k = EmvFlowResult.getFrameNumber();
					EmvFlowResult.setFrameNumber((short)(owner.manager.recvFrameNum + 1));
					BluetoothCommManager.sendFrame(owner.manager, commData);
					EmvFlowResult.setFrameNumber((short)k);
					if (owner.manager.recvFrameNum == owner.manager.lastRecvFrameNum) {
						Log2.d("BluetoothCommManager", "received same fram,but we have received it last time,abandon it now");
						// A repeat still clears the send state but delivers and signals nothing.
						owner.manager.clearSendState();	//清除发送状态 
						owner.manager.stateLock.unlock();
					}
					else{
						owner.manager.lastRecvFrameNum = owner.manager.recvFrameNum;
						owner.manager.clearSendState();	//清除发送状态 
						if (owner.manager.waitTimer != null) { // 有超时定时器
							owner.manager.waitTimer.cancel(); // 取消该定时器
							owner.manager.waitTimer = null; // 避免下次执行取消会错误
						}
						// Released before any notification or thread start below, so these all run
						// without stateLock held by this handler.
						owner.manager.stateLock.unlock();
						Log2.d("BluetoothCommManager", "downloadFlag=" + owner.manager.downloading + ",commMode=" + owner.manager.commMode);
						if (owner.manager.downloading) {
							// The length of payload that fits the buffer. A 100-byte frame with a
							// 256-byte buffer gives 100.
							owner.manager.downloadLength = Math.min(arrayOfByte.length, owner.manager.downloadBuffer.length);
							owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_RECEIVE;
							owner.manager.mDownLoadCondition.open();
							Log2.d("BluetoothCommManager", "mDownLoadCondition open--3");
						}else{
							// Master-slave mode delivers only during an exchange and clears
							// exchanging first, so a second data frame for the same exchange is
							// dropped. Duplex mode delivers every new frame.
							if (owner.manager.commMode == 0) {
								Log2.d("BluetoothCommManager", "CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging=" + owner.manager.exchanging);
								if (owner.manager.exchanging) {
									owner.manager.exchanging = false; // 关闭有交互标识
									new BluetoothCommManager.MasterSlaveDataThread(this, arrayOfByte).start(); // 启动新的线程来传送应用数据
								}
							}else if (owner.manager.commMode == 1) {
								Log2.d("BluetoothCommManager", "CtrlThead:commMode=MODE_DUPLEX");
								new BluetoothCommManager.DuplexDataThread(this, arrayOfByte).start(); // 启动新的线程来传送应用数据
							}
						}				
					}
				}
				else if (recvCommData.getCommand() == 77) {
					// During a download, a message frame stops both timers, clears the send state,
					// ends the download with DOWNLOAD_ERROR and starts DownloadCancelThread.
					// Otherwise it is delivered, and master-slave mode leaves exchanging set here.
					if (owner.manager.lastStateConnected) {
						Log2.d("BluetoothCommManager", "lastStateIsConnected=true,set it false--3");
						owner.manager.lastStateConnected = false;
					}
					byte[] arrayOfByte = new byte[recvCommData.getData().size()];
					for (int i = 0;i < recvCommData.getData().size(); ++i) {
						arrayOfByte[i] = recvCommData.getData().get(i).byteValue();
					}
					if (owner.manager.downloading) {
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						if (owner.manager.waitTimer != null) {
							owner.manager.waitTimer.cancel();
							owner.manager.waitTimer = null;
						}
						owner.manager.clearSendState();
						owner.manager.stateLock.unlock();
						owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
						owner.manager.mDownLoadCondition.open();
						Log2.d("BluetoothCommManager", "mDownLoadCondition open--333");
						new BluetoothCommManager.DownloadCancelThread(this).start();
					}else{
						owner.manager.stateLock.unlock();
						if (owner.manager.commMode == 0) {
							if (owner.manager.exchanging) {
								new BluetoothCommManager.MasterSlaveMessageThread(this, arrayOfByte).start();
							}
						}else if (owner.manager.commMode == 1) {
							new BluetoothCommManager.DuplexMessageThread(this, arrayOfByte).start();
						}
					}
				}
				else{
					// Any other command while receiving is handled as an error. Timers and send
					// state are cleared, then either the download fails or the exchange ends
					// through RecvStateErrorThread.
					if (owner.manager.lastStateConnected) {
						Log2.d("BluetoothCommManager", "lastStateIsConnected=true,set it false--4");
						owner.manager.lastStateConnected = false;
					}
					if (owner.manager.resendTimer != null) {
						owner.manager.resendTimer.cancel();
						owner.manager.resendTimer = null;
					}
					if (owner.manager.waitTimer != null) {
						owner.manager.waitTimer.cancel();
						owner.manager.waitTimer = null;
					}
					owner.manager.clearSendState();
					owner.manager.stateLock.unlock();
					if (owner.manager.downloading) {
						owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
						owner.manager.mDownLoadCondition.open();
						Log2.d("BluetoothCommManager", "mDownLoadCondition open--4");
						new BluetoothCommManager.RecvErrorDownloadThread(this).start();
					}
					else{
						if (owner.manager.exchanging) {
							owner.manager.exchanging = false;
						}
						new RecvStateErrorThread(this).start();
					}
				}
				break;
				case 5: // STATE_CANCELING
				// 67: cancel acknowledged
				if (recvCommData.getCommand() == 67) {
					Log2.e("BluetoothCommManager", "cancel success!");
					// A confirmed cancel clears send state and the resend timer. A running
					// download is still reported as DOWNLOAD_ERROR, while an ordinary cancel is
					// reported as success.
					owner.manager.clearSendState();
					if (owner.manager.resendTimer != null) {
						owner.manager.resendTimer.cancel();
						owner.manager.resendTimer = null;
					}
					owner.manager.stateLock.unlock();
					if (owner.manager.downloading) {
						owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
						owner.manager.mDownLoadCondition.open();
						Log2.d("BluetoothCommManager", "mDownLoadCondition open--5");
						new DownloadErrorThread(this).start();
					}else{
						new CancelSuccessThread(this).start();
					}
				}else{
					Log2.e("BluetoothCommManager", "cancell failed!");
					// The count rises before the test, so from 0 the first two wrong replies each
					// resend cancel frame 67 and the third gives up.
					owner.manager.cancelFailCount += 1;
					if (owner.manager.cancelFailCount > 2) {
						owner.manager.clearSendState();
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}

						owner.manager.stateLock.unlock();
						if (owner.manager.downloading) {
							owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
							owner.manager.mDownLoadCondition.open();
							Log2.d("BluetoothCommManager", "mDownLoadCondition open--6");
							new CancelDownloadErrorThread(this).start();
						}else{
							new CancelFailedThread(this).start();
						}
					}else{
						// resendTimeout is overwritten to 1000 ms and stays at that value on the
						// manager, because this handler never sets it back.
						owner.manager.resendTimeout = 1000L;
						PosTransport commData2 = new PosTransport((byte)67, null);
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						owner.manager.resendTimer = new Timer();
						owner.manager.resendTimer.schedule(owner.manager.new ResendTask(), owner.manager.resendTimeout);
						BluetoothCommManager.sendFrame(owner.manager, commData2);		
						owner.manager.stateLock.unlock();
					}
				}
				
				break;
				
				
				case 6: // STATE_SHUTDOWN
				// 83: shutdown acknowledged
				if (recvCommData.getCommand() == 83) {
					Log2.e("BluetoothCommManager", "shutdown success!");
					if (owner.manager.resendTimer != null) {
						owner.manager.resendTimer.cancel();
						owner.manager.resendTimer = null;
					}
					owner.manager.stateLock.unlock();
					
					// Opening mShutdownCondition releases the shutdown waiter, whether the peer
					// confirmed it or the third failure below gave up.
					owner.manager.mShutdownCondition.open();
				}
				else{
					Log2.e("BluetoothCommManager", "shutdown failed!");
					// Counts like the cancel path: from 0, two resends of shutdown frame 83 at
					// 1000 ms, then give up on the third wrong reply.
					owner.manager.shutdownFailCount += 1;
					if (owner.manager.shutdownFailCount > 2) {
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						owner.manager.stateLock.unlock();
						owner.manager.mShutdownCondition.open();
					}else{
						owner.manager.resendTimeout = 1000L;
						PosTransport commData2 = new PosTransport((byte)83, null);
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						owner.manager.resendTimer = new Timer();
						owner.manager.resendTimer.schedule(owner.manager.new ResendTask(), owner.manager.resendTimeout);
						BluetoothCommManager.sendFrame(owner.manager, commData2);
						owner.manager.stateLock.unlock();
					}
				}
				// Runs after either outcome, so a download still flagged when any shutdown reply
				// arrives ends as DOWNLOAD_ERROR.
				if (owner.manager.downloading) {
					owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
					owner.manager.mDownLoadCondition.open();
					Log2.d("BluetoothCommManager", "mDownLoadCondition open--7");
				}
				break;
			}
		}
    	else if (msg.arg1 == 20) {
    		
			Log2.e("BluetoothCommManager", "ctrl thread--disconnect,deviceState=" + owner.manager.getDeviceState());
			// All disconnect handling, including any reconnect, runs under syncLock. Each state
			// case releases stateLock itself, so the code after the switch holds only syncLock.
			synchronized (owner.manager.syncLock) {
				switch (owner.manager.getDeviceState()) {
					case 0: // STATE_DISCONNECTED
						// tempDeviceState records the state at the moment of the drop. The
						// mode-specific code after the switch uses it to choose between
						// reconnecting and shutting down.
						owner.manager.tempDeviceState = 0;
						owner.manager.stateLock.unlock();
					break;
					
					case 1: // STATE_CONNECTING
						// A drop while connecting clears disconnectFlag and opens
						// mDisConnectCondition for its waiter.
						owner.manager.disconnectFlag = false;
						owner.manager.stateLock.unlock();
					owner.manager.mDisConnectCondition.open();
					owner.manager.tempDeviceState = 1;
					break;
					
					case 2: // STATE_CONNECTED
					// deviceOpened false means the device is already closed, so the teardown is
					// not repeated.
					if (owner.manager.deviceOpened == false) {
						Log2.e("BluetoothCommManager", "already closed device");
						owner.manager.stateLock.unlock();
					}
					else{
						// Teardown order: stop the read and write threads, drop both connection
						// references, and remove what-0 messages before quitting the control
						// handler's Looper. Then cancel the resend timer and quit this handler's
						// own Looper, which discards anything still queued for it.
						if (owner.manager.readThread != null) {
							owner.manager.readThread.stop();
							owner.manager.readThread = null;
						}
						if (owner.manager.writeThread != null) {
							owner.manager.writeThread.stop();
							owner.manager.writeThread = null;
						}
						BluetoothCommManager.activeConnection = null;
						owner.manager.connection = null;
						if (owner.manager.ctrlHandler != null) {
							owner.manager.ctrlHandler.removeMessages(0);
							owner.manager.ctrlHandler.getLooper().quit();
							owner.manager.ctrlHandler = null;
							owner.manager.ctrlLooper = null;
						}
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						this.getLooper().quit();
						owner.manager.tempDeviceState = 2;
						owner.manager.stateLock.unlock();
					}
					break;
					// Same teardown as state 2, plus opening sendCondition so a sender blocked on
					// the interrupted send returns.
					case 3: // STATE_SENDING
					if (owner.manager.deviceOpened == false) {
						Log2.e("BluetoothCommManager", "already closed device");
						owner.manager.stateLock.unlock();
					}
					else{
						if (owner.manager.readThread != null) {
							owner.manager.readThread.stop();
							owner.manager.readThread = null;
						}
						if (owner.manager.writeThread != null) {
							owner.manager.writeThread.stop();
							owner.manager.writeThread = null;
						}
						BluetoothCommManager.activeConnection = null;
						owner.manager.connection = null;
						if (owner.manager.ctrlHandler != null) {
							owner.manager.ctrlHandler.removeMessages(0);
							owner.manager.ctrlHandler.getLooper().quit();
							owner.manager.ctrlHandler = null;
							owner.manager.ctrlLooper = null;
						}
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						Log2.d("BluetoothCommManager", "send open 7");
						owner.manager.sendCondition.open();
						this.getLooper().quit();
						owner.manager.stateLock.unlock();
						owner.manager.tempDeviceState = 3;
					}
					break;
					// Same teardown as state 2, without opening sendCondition.
					case 4: // STATE_RECVING
					if (owner.manager.deviceOpened == false) {
						Log2.e("BluetoothCommManager", "already closed device");
						owner.manager.stateLock.unlock();
					}
					else{
						if (owner.manager.readThread != null) {
							owner.manager.readThread.stop();
							owner.manager.readThread = null;
						}
						if (owner.manager.writeThread != null) {
							owner.manager.writeThread.stop();
							owner.manager.writeThread = null;
						}
						BluetoothCommManager.activeConnection = null;
						owner.manager.connection = null;
						if (owner.manager.ctrlHandler != null) {
							owner.manager.ctrlHandler.removeMessages(0);
							owner.manager.ctrlHandler.getLooper().quit();
							owner.manager.ctrlHandler = null;
							owner.manager.ctrlLooper = null;
						}
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						this.getLooper().quit();
						owner.manager.stateLock.unlock();
						owner.manager.tempDeviceState = 4;
					}
					break;
					case 5: // STATE_CANCELING
					if (owner.manager.deviceOpened == false) {
						Log2.e("BluetoothCommManager", "already closed device");
						owner.manager.stateLock.unlock();
					}
					else{
						if (owner.manager.readThread != null) {
							owner.manager.readThread.stop();
							owner.manager.readThread = null;
						}
						if (owner.manager.writeThread != null) {
							owner.manager.writeThread.stop();
							owner.manager.writeThread = null;
						}
						BluetoothCommManager.activeConnection = null;
						owner.manager.connection = null;
						if (owner.manager.ctrlHandler != null) {
							owner.manager.ctrlHandler.removeMessages(0);
							owner.manager.ctrlHandler.getLooper().quit();
							owner.manager.ctrlHandler = null;
							owner.manager.ctrlLooper = null;
						}
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						this.getLooper().quit();
						owner.manager.stateLock.unlock();
						owner.manager.tempDeviceState = 5;
					}
					break;
					// A drop during shutdown completes it: the resend timer stops and
					// mShutdownCondition is opened.
					case 6: // STATE_SHUTDOWN
					if (owner.manager.resendTimer != null) {
						owner.manager.resendTimer.cancel();
						owner.manager.resendTimer = null;
					}
					owner.manager.stateLock.unlock();
					owner.manager.mShutdownCondition.open();
					owner.manager.tempDeviceState = 6;
					break;
				}
				// commMode 0: MODE_MASTERSLAVE
				if (owner.manager.commMode == 0) {
					// Master-slave mode reconnects only if the drop hit a send or receive (state 3
					// or 4). In any other state it reports the disconnect and calls closeResource.
					Log2.d("BluetoothCommManager", "MODE_MASTERSLAVE--mDeviceState_temp ="+owner.manager.tempDeviceState);
					if ((owner.manager.tempDeviceState == 3)||(owner.manager.tempDeviceState == 4)) {
						int tempState = owner.manager.tempDeviceState;				
						owner.manager.prepareReconnect();
						// A negative verifyConnection result is handled as a failed reconnect.
						// Both timers are cancelled, and the failure goes to the download waiter
						// or to an error thread chosen by commMode.
						if (BluetoothCommManager.verifyConnection(owner.manager, owner.manager.reconnectInfo) < 0) {		
							if (owner.manager.resendTimer != null) {
								owner.manager.resendTimer.cancel();
								owner.manager.resendTimer = null;
							}
							if (owner.manager.waitTimer != null) {
								owner.manager.waitTimer.cancel();
								owner.manager.waitTimer = null;
							}
							if(owner.manager.downloading) {							
								owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
								owner.manager.mDownLoadCondition.open();
								Log2.d("BluetoothCommManager", "MODE_MASTERSLAVE--mDownLoadCondition open--8");
								new BluetoothCommManager.ReconnectDownloadErrorThread(this).start();
							}
							else{
								if (owner.manager.commMode == 0) {
									
									if (owner.manager.exchanging) {
										owner.manager.exchanging = false;
									}
									new BluetoothCommManager.ReconnectMasterSlaveErrorThread(this).start();
								}
								else if (owner.manager.commMode == 1) {
									new BluetoothCommManager.ReconnectDuplexErrorThread(this).start();
								}
							}
						}
						else{
							Log2.d("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--not send data again--");
							Log2.d("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState=" + tempState);
							// After reconnecting, the state from before the drop is restored. Only
							// an interrupted send resends lastSentFrame, with the counter stepped
							// back by 8 and restored. It then sets reconnected, so the timeout
							// path allows a single further retry.
							BluetoothCommManager.setDeviceState(owner.manager, tempState);
							if (tempState == 3) {
								try {
									
									if (owner.manager.lastSentFrame == null) {
										Log2.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
									}
									else{
										owner.manager.lastSentFrame.getFrameNumber();
										BluetoothCommManager.setDeviceState(owner.manager, 3);
										Log2.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
										int k = EmvFlowResult.getFrameNumber();
										EmvFlowResult.setFrameNumber((short)(k - 8));
										Log2.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--resend data framNumber=" + EmvFlowResult.getFrameNumber());
										if (owner.manager.resendTimer != null) {
											owner.manager.resendTimer.cancel();
											owner.manager.resendTimer = null;
										}
										owner.manager.resendTimer = new Timer();
										owner.manager.resendTimer.schedule(owner.manager.new ResendTask(), owner.manager.resendTimeout);
										BluetoothCommManager.sendFrame(owner.manager, owner.manager.lastSentFrame);
										EmvFlowResult.setFrameNumber((short)k);
										owner.manager.reconnected = true;
									}
								} catch (NullPointerException   e) {
									// A NullPointerException in the resend is only logged, and the
									// restored device state stays in place.
									Log2.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
								} 
							}
						}
					}
					else{
						if (owner.manager.commMode == 0) {
							if (owner.manager.exchanging) {
								owner.manager.exchanging = false;
							}
							new BluetoothCommManager.DisconnectMasterSlaveThread(this).start();
						}else if (owner.manager.commMode == 1) {
							new BluetoothCommManager.DisconnectDuplexThread(this).start();
						}
						owner.manager.closeResource();							
					}						
				}
				// commMode 1: MODE_DUPLEX
				else if (owner.manager.commMode == 1) {
					// Duplex mode reconnects only when the drop interrupted a send (state 3). A
					// drop while receiving is reported and resources are closed.
					Log2.d("BluetoothCommManager", "MODE_DUPLEX--mDeviceState_temp=" + owner.manager.tempDeviceState);
					if (owner.manager.tempDeviceState == 3) {
						int tempState = owner.manager.tempDeviceState;
						owner.manager.prepareReconnect();
						if (BluetoothCommManager.verifyConnection(owner.manager, owner.manager.reconnectInfo) < 0) {		
							if (owner.manager.resendTimer != null) {
								owner.manager.resendTimer.cancel();
								owner.manager.resendTimer = null;
							}
							if (owner.manager.waitTimer != null) {
								owner.manager.waitTimer.cancel();
								owner.manager.waitTimer = null;
							}
							
							if(owner.manager.downloading) {						
								owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
								owner.manager.mDownLoadCondition.open();
								Log2.d("BluetoothCommManager", "MODE_DUPLEX--mDownLoadCondition open--8");
								new BluetoothCommManager.DuplexReconnectDownloadErrorThread(this).start();
							}
							else{
								if (owner.manager.commMode == 0) {								
									if (owner.manager.exchanging) {
										owner.manager.exchanging = false;
									}
									new BluetoothCommManager.DuplexReconnectMasterSlaveErrorThread(this).start();
								}
								else if (owner.manager.commMode == 1) {
									new BluetoothCommManager.DuplexReconnectDuplexErrorThread(this).start();
								}
							}
						}
						else{
							Log2.d("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--not send data again--");
							Log2.d("BluetoothCommManager", "MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState=" + tempState);
							// Same restore-and-resend sequence as the master-slave branch.
							BluetoothCommManager.setDeviceState(owner.manager, tempState);
							if (tempState == 3) {
								try {									
									if (owner.manager.lastSentFrame == null) {
										Log2.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--1");
									}
									else{
										owner.manager.lastSentFrame.getFrameNumber();
										BluetoothCommManager.setDeviceState(owner.manager, 3);
										Log2.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--timeout, resend data");
										int k = EmvFlowResult.getFrameNumber();
										EmvFlowResult.setFrameNumber((short)(k - 8));
										Log2.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--resend data framNumber=" + EmvFlowResult.getFrameNumber());
										if (owner.manager.resendTimer != null) {
											owner.manager.resendTimer.cancel();
											owner.manager.resendTimer = null;
										}
										owner.manager.resendTimer = new Timer();
										owner.manager.resendTimer.schedule(owner.manager.new ResendTask(), owner.manager.resendTimeout);
										BluetoothCommManager.sendFrame(owner.manager, owner.manager.lastSentFrame);
										EmvFlowResult.setFrameNumber((short)k);
										owner.manager.reconnected = true;
									}
								} catch (NullPointerException   e) {
									Log2.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--2");
								} 
							}
						}
					}
					else{
						// Reports the disconnect through a thread picked by commMode, then calls
						// closeResource.
						if (owner.manager.commMode == 0) {
							if (owner.manager.exchanging) {
								owner.manager.exchanging = false;
							}
							new BluetoothCommManager.DuplexStopThread(this).start();
						}else if (owner.manager.commMode == 1) {
							new BluetoothCommManager.MasterSlaveStopThread(this).start();
						}
						owner.manager.closeResource();						
					}	
				}
			}
		 }
    	else{
    		// Every other arg1 becomes a CommError of type 8 whose error and sub-error codes both
    		// carry arg1.
    		commError = new CommError(8,
					"Unknown Error, call closeResource and open device again.");
			commError.setErrorCode(msg.arg1);
			commError.setSubErrorCode(msg.arg1);
			// k keeps the parser's frame number from before the reset. It stays 0 unless arg1 is
			// 7, and only the arg1 == 7 branches below read it.
			int k = 0;
			// 7: frame format error
			if (msg.arg1 == 7) {
				Log2.e("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,code="+msg.arg1);
				// stateLock is released before recvLock is taken and retaken after recvLock is
				// freed, so this thread never holds both at once. The receive machine restarts at
				// STX with empty buffers, a new FrameParser and recvCount 0, which discards any
				// partial frame.
				owner.manager.stateLock.unlock();
				synchronized (owner.manager.recvLock) {
					owner.manager.recvState = BluetoothCommManager.RecvState.STX;
						owner.manager.recvBuffer.clear();
						owner.manager.recvBufferTemp.clear();
						k = owner.manager.frameParser.getFrameNumber();
						Log2.e("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,frameNum ="+k);
						owner.manager.frameParser = new FrameParser();
						owner.manager.recvCount = 0;
				}
				owner.manager.stateLock.lock();
			}
			Log2.d("BluetoothCommManager", "DeviceState=" + owner.manager.getDeviceState());
			switch (owner.manager.getDeviceState()) {
				case 0: // STATE_DISCONNECTED
				owner.manager.stateLock.unlock();
				break;
				case 1: // STATE_CONNECTING
				owner.manager.stateLock.unlock();
				
				break;
				case 2: // STATE_CONNECTED
				// A format error while connected answers with NAK 78 only when lrcError is set,
				// numbered k + 1, so a bad frame 9 gets NAK 10. Clearing lrcError makes one error
				// produce one NAK.
				if (msg.arg1 == 7) {
					Log2.d("BluetoothCommManager", "STATE_CONNECTED--lrcError=" + owner.manager.lrcError);
					if (owner.manager.lrcError == true) {
						Log2.d("BluetoothCommManager", "STATE_CONNECTED--LRC ERROR,send NAK");
						PosTransport commData2 = new PosTransport((byte)78, null);
						int m = EmvFlowResult.getFrameNumber();
						EmvFlowResult.setFrameNumber((short)(k + 1));
						BluetoothCommManager.sendFrame(owner.manager, commData2);
						EmvFlowResult.setFrameNumber((short)m);
						owner.manager.lrcError = false;
					}
					owner.manager.stateLock.unlock();
				}
				else{
					// Other errors while merely connected stop the resend timer and fail any
					// running download, without starting a thread.
					if (owner.manager.resendTimer != null) {
						owner.manager.resendTimer.cancel();
						owner.manager.resendTimer = null;
					}
					owner.manager.stateLock.unlock();
					if (owner.manager.downloading) {
						owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
						owner.manager.mDownLoadCondition.open();
						Log2.d("BluetoothCommManager", "mDownLoadCondition open--9");
					}
				}
				break;
				case 3: // STATE_SENDING
				 // 14: wait data timeout
				 if (msg.arg1 == 14) {
					// A wait timeout in a master-slave exchange is reported through
					// WaitTimeoutThread first, then still falls through to the resend logic below
					// like any other sending-state error.
					Log2.d("BluetoothCommManager", "wait data timeout--state=STATE_SENDING");
					if ((!owner.manager.downloading) && (owner.manager.commMode == 0)) {						
						if (owner.manager.exchanging) {
							owner.manager.exchanging = false;
							new BluetoothCommManager.WaitTimeoutThread(this).start();
						}
					}
				}
				
				// Three-stage recovery. First, resend while sendNakCount is under 3 and no
				// reconnect has happened. Once that budget is spent, reconnect and resend. After a
				// reconnect, allow one extra resend through reconnectRetryCount before
				// disconnecting.
				if((owner.manager.sendNakCount < 3)&&(owner.manager.reconnected == false))
				{
					Log2.e("BluetoothCommManager", "timeout, resend data");
					// A counter of 50 reads 42 while lastSentFrame is resent, then returns to 50.
					int m = EmvFlowResult.getFrameNumber();
					EmvFlowResult.setFrameNumber((short)(m - 8));
					Log2.e("BluetoothCommManager", "resend data framNumber=" + EmvFlowResult.getFrameNumber());
					if (owner.manager.resendTimer != null) {
						owner.manager.resendTimer.cancel();
						owner.manager.resendTimer = null;
					}
					owner.manager.resendTimer = new Timer();
					owner.manager.resendTimer.schedule(owner.manager.new ResendTask(), owner.manager.resendTimeout);
					BluetoothCommManager.sendFrame(owner.manager, owner.manager.lastSentFrame);
					EmvFlowResult.setFrameNumber((short)m);
					owner.manager.sendNakCount += 1;
				}
				else if (owner.manager.reconnected == false)
				{
					// Budget spent: sendCondition opens, and stateLock is released while
					// prepareReconnect and verifyConnection run under syncLock. The lock is
					// retaken on both outcomes so the single unlock at the end of this case stays
					// balanced.
					owner.manager.sendNakCount = 0;
					owner.manager.clearSendState();
					Log2.d("BluetoothCommManager", "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");
						Log2.d("BluetoothCommManager", "send open 7");
						owner.manager.sendCondition.open();
					owner.manager.stateLock.unlock();
					int i = 0;
					synchronized (owner.manager.syncLock) {									
						owner.manager.prepareReconnect();
						i = BluetoothCommManager.verifyConnection(owner.manager, owner.manager.reconnectInfo);
					}
					if (i < 0) {
						owner.manager.stateLock.lock();
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						if (owner.manager.waitTimer != null) {
							owner.manager.waitTimer.cancel();
							owner.manager.waitTimer = null;
						}
						if (owner.manager.downloading) {
							owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
							owner.manager.mDownLoadCondition.open();
							Log2.d("BluetoothCommManager", "mDownLoadCondition open--10");
							new BluetoothCommManager.TimeoutDownloadErrorThread(this).start();
						}						
						else{
							if (owner.manager.exchanging) {
								owner.manager.exchanging = false;
							}
							new BluetoothCommManager.TimeoutErrorThread(this).start();
						}
					}else{
						owner.manager.stateLock.lock();
						// A successful reconnect resends only if the device is still open. It sets
						// state 3 and reconnected, so the next timeout takes the third branch.
						if (owner.manager.deviceOpened) {
							BluetoothCommManager.setDeviceState(owner.manager, 3);
							Log2.e("BluetoothCommManager", "reconnect successful--timeout, resend data");
							int m = EmvFlowResult.getFrameNumber();
							EmvFlowResult.setFrameNumber((short)(m - 8));
							Log2.e("BluetoothCommManager", "reconnect successful--resend data framNumber=" + EmvFlowResult.getFrameNumber());
							if (owner.manager.resendTimer != null) {
								owner.manager.resendTimer.cancel();
								owner.manager.resendTimer = null;
							}
							owner.manager.resendTimer = new Timer();
							owner.manager.resendTimer.schedule(owner.manager.new ResendTask(), owner.manager.resendTimeout);
							BluetoothCommManager.sendFrame(owner.manager, owner.manager.lastSentFrame);
							EmvFlowResult.setFrameNumber((short)m);
							Log2.d("BluetoothCommManager", "set reconnected=true--1");
							owner.manager.reconnected = true;
						}

					}

				}				
				else if (owner.manager.reconnected == true) {
					// reconnectRetryCount under 1 permits exactly one resend after a reconnect.
					// From 0 it resends and becomes 1, and the next timeout gives up.
					if (owner.manager.reconnectRetryCount < 1) {
						Log2.e("BluetoothCommManager", "reconnect successful--timeout, resend data");
						int m = EmvFlowResult.getFrameNumber();
						EmvFlowResult.setFrameNumber((short)(m - 8));
						Log2.e("BluetoothCommManager", "reconnect successful--resend data framNumber=" + EmvFlowResult.getFrameNumber());
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						owner.manager.resendTimer = new Timer();
						owner.manager.resendTimer.schedule(owner.manager.new ResendTask(), owner.manager.resendTimeout);
						BluetoothCommManager.sendFrame(owner.manager, owner.manager.lastSentFrame);
						EmvFlowResult.setFrameNumber((short)m);
						owner.manager.reconnectRetryCount += 1;
					}
					else{	
						// Final give-up: device state 0, connectThread quit, receiver
						// unregistered, failure reported. closeResource runs with stateLock
						// released, and the lock is retaken only so the unlock after this block
						// stays balanced.
						owner.manager.reconnectRetryCount = 0;
						owner.manager.clearSendState();
						Log2.d("BluetoothCommManager", "STATE_SEND-reconnect--send reach max 2");
							owner.manager.sendCondition.open();
						BluetoothCommManager.setDeviceState(owner.manager, 0);
						owner.manager.reconnected = false;
						if (owner.manager.resendTimer != null) {
							owner.manager.resendTimer.cancel();
							owner.manager.resendTimer = null;
						}
						if (owner.manager.waitTimer != null) {
							owner.manager.waitTimer.cancel();
							owner.manager.waitTimer = null;
						}
						if (owner.manager.connectThread != null) {
							owner.manager.connectThread.quit();
							owner.manager.connectThread = null;
						}else{
							Log2.d("BluetoothCommManager", "broadcastThreadConnect=null");
						}
						Log2.d("BluetoothCommManager", "ctrlThread()--ConnectStateReceiverRegistered="+BluetoothCommManager.connectReceiverRegistered);
						// unregisterReceiver throws IllegalArgumentException for a receiver that
						// is not registered. That and any other exception are only logged, leaving
						// the flag unchanged.
						if (BluetoothCommManager.connectReceiverRegistered) {
							try {
								BluetoothCommManager.context.unregisterReceiver(BluetoothCommManager.connectStateReceiver);
								BluetoothCommManager.connectReceiverRegistered = false;
							} 
							catch (IllegalArgumentException e2) {
								Log2.d("BluetoothCommManager", "Receiver not registered--14--");
							}
							catch (Exception e2) {
								Log2.d("BluetoothCommManager", "--unknown Exception catched--60--");
							}
						}

						Log2.e("BluetoothCommManager", "reconnect--send reach max 2, set STATE_DISCONNECT");

						if (owner.manager.downloading) {
							owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
							owner.manager.mDownLoadCondition.open();
							Log2.d("BluetoothCommManager", "mDownLoadCondition open--11");
							new BluetoothCommManager.ReachMaxDownloadErrorThread(this).start();
						}						
						else{
							if (owner.manager.exchanging) {
								owner.manager.exchanging = false;
							}
							new BluetoothCommManager.ReachMaxErrorThread(this).start();
						}
						
						owner.manager.stateLock.unlock();
						owner.manager.closeResource();
						owner.manager.stateLock.lock();
					}
				}
				owner.manager.stateLock.unlock();
				break;
				case 4: // STATE_RECVING
				// Same LRC-triggered NAK, numbered k + 1, as in the connected state.
				if (msg.arg1 == 7) {
					Log2.d("BluetoothCommManager", "STATE_RECVING--lrcError=" + owner.manager.lrcError);
					if (owner.manager.lrcError == true) {
						Log2.d("BluetoothCommManager", "STATE_RECVING--LRC ERROR,send NAK");
						PosTransport commData2 = new PosTransport((byte)78, null);
						int m = EmvFlowResult.getFrameNumber();
						EmvFlowResult.setFrameNumber((short)(k + 1));
						BluetoothCommManager.sendFrame(owner.manager, commData2);
						EmvFlowResult.setFrameNumber((short)m);
						owner.manager.lrcError = false;
					}
					owner.manager.stateLock.unlock();
				}
				else{					
					// Any other error while receiving ends the receive. Send state and both timers
					// are cleared and the lock is released before reporting.
					owner.manager.clearSendState();
					if (owner.manager.resendTimer != null) {
						owner.manager.resendTimer.cancel();
						owner.manager.resendTimer = null;
					}
					if (owner.manager.waitTimer != null) {
						owner.manager.waitTimer.cancel();
						owner.manager.waitTimer = null;
					}
					owner.manager.stateLock.unlock();
					// A wait timeout sets DOWNLOAD_TIMEOUT for a download. In master-slave mode an
					// active exchange ends through RecvTimeoutThread, and duplex mode reports
					// nothing here.
					if (msg.arg1 == 14) {
						Log2.d("BluetoothCommManager", "wait data timeout--state=STATE_RECVING");
						if (owner.manager.downloading) {
							owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_TIMEOUT;
							owner.manager.mDownLoadCondition.open();
							Log2.d("BluetoothCommManager", "mDownLoadCondition open--12");
						}						
						else{
							Log2.d("BluetoothCommManager", "ctrlThead:timeout,commMode=" + owner.manager.commMode + ",isExchanging=" + owner.manager.exchanging);
							if (owner.manager.commMode == 0) {
								
								if (owner.manager.exchanging) {
									owner.manager.exchanging = false;
									new BluetoothCommManager.RecvTimeoutThread(this).start();
								}
							}
							
						}
						
					}
					else{
						
						// A non-timeout error during a download ends it with DOWNLOAD_ERROR and
						// starts RecvDownloadErrorThread.
						if (owner.manager.downloading) {
							owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
							owner.manager.mDownLoadCondition.open();
							Log2.d("BluetoothCommManager", "mDownLoadCondition open--13");
							new BluetoothCommManager.RecvDownloadErrorThread(this).start();
						}						
						else{
							if (owner.manager.exchanging) {
								owner.manager.exchanging = false;
							}
							// Other errors while receiving reach the exchange as commError,
							// carrying arg1.
							new BluetoothCommManager.RecvCommErrorThread(this, commError).start();
						}
					}
				}	
				break;
				case 5: // STATE_CANCELING
				// Any error while canceling counts as a failed cancel, with the same counting as a
				// wrong cancel reply: two resends of frame 67, then give up on the third.
				Log2.e("BluetoothCommManager", "cancel failed!");
				owner.manager.cancelFailCount += 1;
				if (owner.manager.cancelFailCount > 2) {
					owner.manager.clearSendState();
					if (owner.manager.resendTimer != null) {
						owner.manager.resendTimer.cancel();
						owner.manager.resendTimer = null;
					}
					if (owner.manager.waitTimer != null) {
						owner.manager.waitTimer.cancel();
						owner.manager.waitTimer = null;
					}
					owner.manager.stateLock.unlock();	
					if (owner.manager.downloading) {
						owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
						owner.manager.mDownLoadCondition.open();
						Log2.d("BluetoothCommManager", "mDownLoadCondition open--14");
						new BluetoothCommManager.CancelFailedDownloadThread(this).start();
					}
					else{
						if (owner.manager.exchanging) {
							owner.manager.exchanging = false;
						}
						new BluetoothCommManager.CancelFailedErrorThread(this).start();
					}
				}else{
					// As on the frame path, resendTimeout is forced to 1000 ms before cancel frame
					// 67 is resent.
					owner.manager.resendTimeout = 1000L;
					PosTransport commData2 = new PosTransport((byte)67, null);
					if (owner.manager.resendTimer != null) {
						owner.manager.resendTimer.cancel();
						owner.manager.resendTimer = null;
					}
					owner.manager.resendTimer = new Timer();
					owner.manager.resendTimer.schedule(owner.manager.new ResendTask(), owner.manager.resendTimeout);
					BluetoothCommManager.sendFrame(owner.manager, commData2);
					owner.manager.stateLock.unlock();
				}
				break;
				case 6: // STATE_SHUTDOWN
				// Shutdown errors count like wrong shutdown replies. The third one opens
				// mShutdownCondition and, unlike the frame path, also cancels waitTimer and clears
				// exchanging when no download runs.
				Log2.e("BluetoothCommManager", "shutdown failed!");
				owner.manager.shutdownFailCount += 1;
				if (owner.manager.shutdownFailCount > 2) {
					if (owner.manager.resendTimer != null) {
						owner.manager.resendTimer.cancel();
						owner.manager.resendTimer = null;
					}
					if (owner.manager.waitTimer != null) {
						owner.manager.waitTimer.cancel();
						owner.manager.waitTimer = null;
					}
					owner.manager.stateLock.unlock();
					owner.manager.mShutdownCondition.open();	
					if (owner.manager.downloading) {
						owner.manager.downloadState = BluetoothCommManager.DownloadState.DOWNLOAD_ERROR;
						owner.manager.mDownLoadCondition.open();
						Log2.d("BluetoothCommManager", "mDownLoadCondition open--15");
					}
					else if (owner.manager.exchanging) {
						owner.manager.exchanging = false;
					}
				}else{
					// Earlier failures resend shutdown frame 83 with resendTimeout forced to 1000
					// ms and the timer rearmed first.
					owner.manager.resendTimeout = 1000L;
					PosTransport commData2 = new PosTransport((byte)83, null);
					if (owner.manager.resendTimer != null) {
						owner.manager.resendTimer.cancel();
						owner.manager.resendTimer = null;
					}
					owner.manager.resendTimer = new Timer();
					owner.manager.resendTimer.schedule(owner.manager.new ResendTask(), owner.manager.resendTimeout);
					BluetoothCommManager.sendFrame(owner.manager, commData2);
					owner.manager.stateLock.unlock();
				}
				break;
			}
    	}
    
    }
}
