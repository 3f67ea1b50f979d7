/*
 * Runs on a looper thread and turns each message from the link layer into protocol steps for the
 * shared downloader. An arg1 of 0 carries a received Frame, 20 reports a disconnect, and any other
 * value is an error code. Every message first takes the downloader's stateLock and then branches
 * on the device state (2 connected, 3 sending, 4 receiving). From there it acknowledges, resends
 * or gives up, updating the retry counters and the ack and nak timers. Results reach the waiting
 * download code through downloadStatus and by opening downloadCondition or sendCondition, and
 * error callbacks are delivered from newly started threads.
 */
package com.landicorp.download;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;

class ControlHandler extends Handler {

	private static final String TAGNAME = "posDownload";

	/**
	 * Holder through which this handler reaches the downloader whose fields it reads and changes;
	 * the error threads reach the same downloader through this field.
	 */
	final Downloader.DownloadCallbackHolder  outer;
	ControlHandler(Downloader.DownloadCallbackHolder outer){
		 this.outer=outer;
	}
	
	@Override
	public void handleMessage(Message msg) {
        Log2.e(TAGNAME,"CtrlThread handleMessage result:" + msg.arg1);
        // The branches below unlock stateLock themselves, several of them before opening a
        // condition, so any new path must release it exactly once on its way out.
        outer.downloader.stateLock.lock();
        Log2.e(TAGNAME,"CtrlThread  lock 1");
        if (msg.arg1 == 0) {// received data
            Frame recvCommData = (Frame) msg.obj;
            if(recvCommData==null)
            {
            	Log2.e(TAGNAME,"recvCommData==null");
            }
            int i;
            Log2.e(TAGNAME,"Device state:" + outer.downloader.getState());
            // States 0, 1 and 2 drop incoming frames and only release the lock.
            switch (outer.downloader.getState()) {
                case 0:
                    outer.downloader.stateLock.unlock();
                    break;
                case 1:
                    outer.downloader.stateLock.unlock();
                    break;
                case 2: // connected
                    outer.downloader.stateLock.unlock();
                    break;
                case 3: // sending

                    // In duplex mode (commMode 1), a data frame that arrives while sending is
                    // acknowledged and its number tracked without leaving the sending state.
                    if (outer.downloader.commMode == 1
                            && recvCommData.getType() == 68) {
                    	Log2.i(TAGNAME,
                                "in state_sending--MODE_DUPLEX--receive data");
                        outer.downloader.recvFrameNum = recvCommData.getNumber();
                       Log2.i(TAGNAME,"recvData framNum="+outer.downloader.recvFrameNum);
                        byte temp[] = new byte[recvCommData.getData().size()];
                        for (i = 0; i < recvCommData.getData().size(); i++) {
                            temp[i] = recvCommData.getData().get(i).byteValue();
                        }
                        
                        // The ACK goes out while the shared SequenceCounter holds recvFrameNum + 1
                        // (41 for frame 40). Restoring the old value afterwards leaves the
                        // numbering of outgoing data frames unchanged.
                        Frame ackFrame = new Frame((byte) 65, null);
                        int old=SequenceCounter.getValue();
                        SequenceCounter.setValue((short)(outer.downloader.recvFrameNum+1));
                        outer.downloader.sendFrame(ackFrame);
                        SequenceCounter.setValue((short)old);

                        // The ACK was already sent above, so a repeated frame is acknowledged
                        // again but does not change lastRecvFrameNum.
                        if (outer.downloader.recvFrameNum == outer.downloader.lastRecvFrameNum) {
                            // received two same frame, abandon it
                        	Log2.i(TAGNAME,
                                    "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
                        } else {
                            // not the same frame
                            outer.downloader.lastRecvFrameNum = outer.downloader.recvFrameNum;

                        }

                        outer.downloader.stateLock.unlock();
                        break;

                    }
                    // An ACK (type 65) counts only if it carries the number after the last sent
                    // data frame, which the log takes as the counter minus 8.
                    if (recvCommData.getType() == 65) {
                    	Log2.d(TAGNAME,"received ACK:FrameNum="
                                + recvCommData.getNumber()
                                + ",last send data framNUM="
                                + (SequenceCounter.getValue() - 8));
                        // the ACK must carry the number following the last sent data frame, with 16-bit wrap-around
                        boolean framNumEqual = false;
                        // Counter values 0 to 7 mean the last data frame number wrapped below
                        // zero. Counter 3 gives sub 65531, incremented to the expected 65532.
                        // Counter 7 gives 65535, whose successor is accepted as 0.
                        if (SequenceCounter.getValue() >= 0&&SequenceCounter.getValue() <= 7) {
                            int sub = 65536 + (SequenceCounter.getValue()) - 8;
                            if (recvCommData.getNumber() == 0 && sub == 65535) {
                                framNumEqual = true;
                            } else {
                                sub++;
                                if (recvCommData.getNumber() == sub) {
                                    framNumEqual = true;
                                } else {
                                    framNumEqual = false;
                                }

                            }
                        } else {
                            // Example: counter 100 means last data frame 92, so the ACK must carry
                            // 93.
                            int sub = (SequenceCounter.getValue()) - 8 + 1;
                            if (recvCommData.getNumber() == sub) {
                                framNumEqual = true;
                            } else {
                                framNumEqual = false;
                            }
                        }

                        // A matching ACK clears both retry counters, moves to state 4, cancels the
                        // resend timer and opens sendCondition for the sender.
                        if (framNumEqual) {
                            outer.downloader.nakCount = 0;
                            outer.downloader.wrongAckCount = 0;
                            outer.downloader.sendPending = false;
                            outer.downloader.setDeviceState(4);
                            if (outer.downloader.ackTimer != null) {
                                outer.downloader.ackTimer.cancel();
                                outer.downloader.ackTimer = null;
                            }
                            Log2.d(TAGNAME,"send open 2");
                            outer.downloader.sendCondition.open();
                            outer.downloader.nakCount = 0;
                            // downloadStatus is set whenever downloadFlag is on, but
                            // downloadCondition is opened only while conditionWaiting is set.
                            if (outer.downloader.downloadFlag) {
                                outer.downloader.downloadStatus = Downloader.DownloadStatus.DOWNLOAD_SEND_OK;
                                if (outer.downloader.conditionWaiting) {
                                    outer.downloader.downloadCondition.open();
                                   Log2.i(TAGNAME,"mDownLoadCondition open--0");
                                }
                            }
                        } else {
                            // received wrong ACK
                            if (outer.downloader.wrongAckCount >= 3) {
                                // wrongAckCount is checked before it is incremented, so three
                                // resends happen and the fourth wrong ACK aborts. On abort the
                                // count is reset, resolving stops, sendCondition is opened and the
                                // download fails.
                                outer.downloader.wrongAckCount = 0;
                                outer.downloader.stopResolve();
                                Log2.d(TAGNAME,"STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
                                Log2.d(TAGNAME,"send open 9");
                                outer.downloader.sendCondition.open();
                                if (outer.downloader.ackTimer != null) {
                                    outer.downloader.ackTimer.cancel();
                                    outer.downloader.ackTimer = null;
                                }
                                if (outer.downloader.downloadFlag) {
                                    outer.downloader.downloadStatus = Downloader.DownloadStatus.DOWNLOAD_ERROR;
                                    outer.downloader.downloadCondition.open();
                                   Log2.i(TAGNAME,"mDownLoadCondition open--1");
                                   
                                   // Callback code -8 runs on its own thread; stateLock is still
                                   // held here and is released at the end of the sending case.
                                   WrongAckErrorThread t=new WrongAckErrorThread(ControlHandler.this);
                                   t.start();
                                }
                            } else {
                            	Log2.e(TAGNAME,
                                        "received wrong ACK, resend data");
                                // The counter is rolled back by 8 while lastSentFrame is sent
                                // again, then restored. The ack timer is re-armed first, so a
                                // ResendTask is scheduled after ResendDelay unless a matching ACK
                                // cancels it.
                                int old=SequenceCounter.getValue();
                                SequenceCounter.setValue((short)(old-8));
                                // resend data
                                Log2.e(TAGNAME,
                                        "resend data framNumber="+SequenceCounter.getValue());
                                if (outer.downloader.ackTimer != null) {
                                    outer.downloader.ackTimer.cancel();
                                    outer.downloader.ackTimer = null;
                                }
                                outer.downloader.ackTimer = new Timer();
                                outer.downloader.ackTimer.schedule(
                                        outer.downloader.new ResendTask(),
                                        outer.downloader.ResendDelay);
                                outer.downloader.sendFrame(outer.downloader.lastSentFrame);
                                SequenceCounter.setValue((short)old);
                                outer.downloader.wrongAckCount++;

                            }
                        }
                    } else if (recvCommData.getType() == 78) {
                        // received NAK
                        if (outer.downloader.nakCount >= 3) {
                            // This is the same limit as for wrong ACKs, counted in nakCount, which
                            // the error-path timeout resend also increments. The abort here also
                            // cancels the nak timer.
                            outer.downloader.nakCount = 0;
                            outer.downloader.stopResolve();
                            Log2.d(TAGNAME,"STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
                            Log2.d(TAGNAME,"send open 3");
                            outer.downloader.sendCondition.open();
                            if (outer.downloader.ackTimer != null) {
                                outer.downloader.ackTimer.cancel();
                                outer.downloader.ackTimer = null;
                            }
                            if (outer.downloader.nakTimer != null) {
                                outer.downloader.nakTimer.cancel();
                                outer.downloader.nakTimer = null;
                            }
                            
                            if (outer.downloader.downloadFlag) {
                                outer.downloader.downloadStatus = Downloader.DownloadStatus.DOWNLOAD_ERROR;
                                outer.downloader.downloadCondition.open();
                               Log2.i(TAGNAME,"mDownLoadCondition open--2");
                              
                               NakTooManyErrorThread t=new NakTooManyErrorThread(ControlHandler.this);
                               t.start();
                            }

                        } else {
                        	Log2.e(TAGNAME,
                                    "received NAK, resend data");
                            // Same rollback, re-armed timer and resend as for a wrong ACK, counted
                            // in nakCount.
                            int old=SequenceCounter.getValue();
                            SequenceCounter.setValue((short)(old-8));
                            // resend data
                            Log2.e(TAGNAME,
                                    "resend data framNumber="+SequenceCounter.getValue());
                            if (outer.downloader.ackTimer != null) {
                                outer.downloader.ackTimer.cancel();
                                outer.downloader.ackTimer = null;
                            }
                            outer.downloader.ackTimer = new Timer();
                            outer.downloader.ackTimer.schedule(
                                    outer.downloader.new ResendTask(),
                                    outer.downloader.ResendDelay);
                            outer.downloader.sendFrame(outer.downloader.lastSentFrame);
                            SequenceCounter.setValue((short)old);
                            outer.downloader.nakCount++;

                        }
                    } else if (recvCommData.getType() == 68
                            || recvCommData.getType() == 77) {
                        // received data or message in sending state,abandon it...
                        do {
                            // send ACK again for a repeated data frame
                            Log2.i(TAGNAME,
                                    "received data or message in sending state");
                            // Outside duplex mode a data frame is re-acknowledged only when it
                            // repeats lastRecvFrameNum; other type 68 or 77 frames are dropped.
                            // The do/while(false) only gives break a block to leave.
                            if (recvCommData.getType() == 68
                            		&& outer.downloader.lastRecvFrameNum == recvCommData
                                    .getNumber()) {
                                Frame ackFrame = new Frame((byte) 65,null);
                                int old=SequenceCounter.getValue();
                                SequenceCounter.setValue((short)(outer.downloader.recvFrameNum+1));
                                outer.downloader.sendFrame(ackFrame);
                                SequenceCounter.setValue((short)old);
                            }
                            break;

                        } while (false);

                    } else if (recvCommData.getType() == 80) {
                        Log2.i(TAGNAME,
                                "receive paramater fram in sending state,abandon");
                    } else {
                        // normal command, abandon it
                        Log2.i(TAGNAME,
                                "unknoe commond,abandon...");
                    }
                    outer.downloader.stateLock.unlock();
                    break;
                case 4: // receiving
                    // The do/while(false) lets each frame type leave with break. That break ends
                    // only the loop, and the break after the loop leaves the switch.
                    do {
                        if(recvCommData==null)
                        {
                        	Log2.i(TAGNAME,
                            "recvCommData==null in ctrl thread");
                        }
                        if(recvCommData.getData()==null)
                        {
                        	Log2.i(TAGNAME,
                            "recvCommData.getData()==null in ctrl thread");
                        }
                        
                        Log2.i(TAGNAME,
                                "SUCCESS STATE_RECVING");
                        
                        // recvFrameNum is taken from every frame reaching this point, including
                        // control frames that are dropped next.
                        outer.downloader.recvFrameNum = recvCommData.getNumber();
                       Log2.i(TAGNAME,"SUCCESS STATE_RECVING,FrameNum= "+outer.downloader.recvFrameNum);

                        // ACK, NAK and parameter frames are ignored while receiving. If
                        // lastStateConnected is set, it is cleared and the device returns to state
                        // 2.
                        if (recvCommData.getType() == 65
                                || recvCommData.getType() == 78
                                || recvCommData.getType() == 80) {
                        	Log2.i(TAGNAME,
                                    "COMMAND/NAK/PARAMATER ABANDON");
        					  if(outer.downloader.lastStateConnected){
        						Log2.i(TAGNAME,"lastStateIsConnected=true,set it false--1");
        						outer.downloader.lastStateConnected=false;
                              outer.downloader.setDeviceState(2);
        					  }

                        	outer.downloader.stateLock.unlock();
                            break;
                        }
                        if (recvCommData.getType() == 68) {
                            if(outer.downloader.lastStateConnected){
        						Log2.i(TAGNAME,"lastStateIsConnected=true,set it false--2");
        						outer.downloader.lastStateConnected=false;
        					  }
                            byte temp[] = new byte[recvCommData.getData()
                                    .size()];

                            // copy data
                            for (i = 0; i < recvCommData.getData().size(); i++) {
                                temp[i] = recvCommData.getData().get(i);
                                // With downloadFlag set the payload is also copied into
                                // receiveBuffer from index 0, so receiveBuffer must be at least as
                                // long as the frame data.
                                if (outer.downloader.downloadFlag) {
                                    outer.downloader.receiveBuffer[i] = recvCommData.getData().get(i);
                                }
                            }

                            Frame ackFrame = new Frame((byte) 65,
                                        null);
                            int old=SequenceCounter.getValue();
                            SequenceCounter.setValue((short)(outer.downloader.recvFrameNum+1));
                            outer.downloader.sendFrame(ackFrame);
                            SequenceCounter.setValue((short)old);
                            // A repeat of the last frame is acknowledged above, but after stopping
                            // resolve it is not reported to the waiter.
                            if (outer.downloader.recvFrameNum == outer.downloader.lastRecvFrameNum) {
                                // received two same frame, abandon it
                                Log2.i(TAGNAME,
                                        "received same fram,but we have received it last time,abandon it now");
                                outer.downloader.stopResolve();
                                outer.downloader.stateLock.unlock();
                                break;
                            } else {
                                // not the same frame
                                outer.downloader.lastRecvFrameNum = outer.downloader.recvFrameNum;

                            }
                            
                            outer.downloader.stopResolve();
                            
                            if (outer.downloader.nakTimer != null) {
                                outer.downloader.nakTimer.cancel();
                                outer.downloader.nakTimer = null;
                            }
                            
                            // stateLock is released before receivedLength and downloadStatus are
                            // set and downloadCondition is opened.
                            outer.downloader.stateLock.unlock();
                    
                            Log2.i(TAGNAME,"downloadFlag="+outer.downloader.downloadFlag+",commMode="+outer.downloader.commMode);
            	        	if (outer.downloader.downloadFlag) {
            	            	// receivedLength equals the number of bytes just copied into
            	            	// receiveBuffer.
            	            	outer.downloader.receivedLength = temp.length;                    	          
                                outer.downloader.downloadStatus = Downloader.DownloadStatus.DOWNLOAD_RECEIVE;
                                outer.downloader.downloadCondition.open();
                               Log2.i(TAGNAME,"mDownLoadCondition open--3");                              
            	            }
            	        break;
                        }
                        // A message frame (type 77) while receiving fails the download with
                        // callback code -9 when downloadFlag is set. Otherwise the frame is
                        // dropped and only the lock is released.
                        if (recvCommData.getType() == 77) {
                            if(outer.downloader.lastStateConnected){
        						Log2.i(TAGNAME,"lastStateIsConnected=true,set it false--3");
        						outer.downloader.lastStateConnected=false;
        					  }

                            byte temp[] = new byte[recvCommData.getData()
                                    .size()];

                            // copy data
                            for (i = 0; i < recvCommData.getData().size(); i++) {
                                temp[i] = recvCommData.getData().get(i);
                            }

                            if (outer.downloader.downloadFlag) {
                                if (outer.downloader.ackTimer != null) {
                                    outer.downloader.ackTimer.cancel();
                                    outer.downloader.ackTimer = null;
                                }
                                if (outer.downloader.nakTimer != null) {
                                    outer.downloader.nakTimer.cancel();
                                    outer.downloader.nakTimer = null;
                                }
                                outer.downloader.stopResolve();
                                outer.downloader.stateLock.unlock();
                                outer.downloader.downloadStatus = Downloader.DownloadStatus.DOWNLOAD_ERROR;
                                outer.downloader.downloadCondition.open();
                                Log2.i(TAGNAME,"mDownLoadCondition open--333");

                                NakInSendingErrorThread t=new NakInSendingErrorThread(ControlHandler.this);
                                t.start();
                            } else {
                                outer.downloader.stateLock.unlock();
                            }
                            break;
                        }

                            // Any other frame type ends the receive: timers are cancelled and
                            // resolving stops. With downloadFlag set, the download fails with
                            // callback code -9.
                            if(outer.downloader.lastStateConnected){
        						Log2.i(TAGNAME,"lastStateIsConnected=true,set it false--4");
        						outer.downloader.lastStateConnected=false;
        					  }

                            if (outer.downloader.ackTimer != null) {
                                outer.downloader.ackTimer.cancel();
                                outer.downloader.ackTimer = null;
                            }
                            if (outer.downloader.nakTimer != null) {
                                outer.downloader.nakTimer.cancel();
                                outer.downloader.nakTimer = null;

                            }

                           
                            outer.downloader.stopResolve();
                            outer.downloader.stateLock.unlock();

                            if (outer.downloader.downloadFlag) {
                                outer.downloader.downloadStatus = Downloader.DownloadStatus.DOWNLOAD_ERROR;
                                outer.downloader.downloadCondition.open();
                               Log2.i(TAGNAME,"mDownLoadCondition open--4");
                                
                                SendErrorThread t=new SendErrorThread(ControlHandler.this);
                            	t.start();
                            }

                    } while (false);
                    break;

                default:
                    break;
            }

        } 
        else if(msg.arg1==20){// device disconnected
            // The disconnect handling depends on the state the device was in, and deviceStateCode
            // records that state.
            Log2.e(TAGNAME,"ctrl thread--disconnect,deviceState="+outer.downloader.getState());
            switch(outer.downloader.getState()){
                case 0:
                    outer.downloader.deviceStateCode = 0;
                    outer.downloader.stateLock.unlock();
                    break;
                case 1:
                    // In state 1 a pending reconnect is marked finished and reconnectCondition is
                    // opened after stateLock is released.
                    outer.downloader.reconnectPending = false;
                    outer.downloader.stateLock.unlock();
                    outer.downloader.reconnectCondition.open();
                    outer.downloader.deviceStateCode = 1;
                    break;
                case 2:
                    // A false deviceOpened means the device was already closed, so only the lock
                    // is released.
                    if(!outer.downloader.deviceOpened)
                    {
                        //already closed device
                        Log2.e(TAGNAME,"already closed device");
                        outer.downloader.stateLock.unlock();
                    }else
                    {
                        // Teardown for an open device: cancel the read and write threads, clear
                        // the global activeDownloader and the connection, and quit the
                        // downloader's other handler looper. Then cancel the ack timer and quit
                        // this handler's own looper, after which it handles no further messages.
                        if(outer.downloader.readThread!=null){
                            outer.downloader.readThread.cancel();
                            outer.downloader.readThread=null;
                        }
                        if(outer.downloader.writeThread!=null){
                            outer.downloader.writeThread.cancel();
                            outer.downloader.writeThread=null;
                        }
                        Downloader.activeDownloader=null;
                        outer.downloader.connection=null;

                        if(outer.downloader.handler!=null){
                            // Queued messages with what 0 are removed before that looper is quit.
                            outer.downloader.handler.removeMessages(0);
                            outer.downloader.handler.getLooper().quit();
                            outer.downloader.handler=null;
                            outer.downloader.handlerThread=null;
                        }
                        if(outer.downloader.ackTimer!=null){
                            outer.downloader.ackTimer.cancel();
                            outer.downloader.ackTimer=null;
                        }
                        getLooper().quit();
                        outer.downloader.deviceStateCode = 2;
                        outer.downloader.stateLock.unlock();
                    }
                    break;
                case 3:
                    if(!outer.downloader.deviceOpened)
                    {
                        //already closed device
                        Log2.e(TAGNAME,"already closed device");
                        outer.downloader.stateLock.unlock();
                    }else{
                        if(outer.downloader.readThread!=null){
                            outer.downloader.readThread.cancel();
                            outer.downloader.readThread=null;
                        }
                        if(outer.downloader.writeThread!=null){
                            outer.downloader.writeThread.cancel();
                            outer.downloader.writeThread=null;
                        }
                        Downloader.activeDownloader=null;
                        outer.downloader.connection=null;

                        if(outer.downloader.handler!=null){
                            outer.downloader.handler.removeMessages(0);
                            outer.downloader.handler.getLooper().quit();
                            outer.downloader.handler=null;
                            outer.downloader.handlerThread=null;
                        }
                        if(outer.downloader.ackTimer!=null){
                            outer.downloader.ackTimer.cancel();
                            outer.downloader.ackTimer=null;
                        }
                        Log2.i(TAGNAME,
                                        "send open 7");
                        // The sending state also opens sendCondition, as the sending paths above
                        // do when they finish.
                        outer.downloader.sendCondition.open();
                        getLooper().quit();
                        outer.downloader.stateLock.unlock();
                        outer.downloader.deviceStateCode = 3;
                    }
                    break;
                case 4:
                    if(!outer.downloader.deviceOpened)
                    {
                        //already closed device
                        Log2.e(TAGNAME,"already closed device");
                        outer.downloader.stateLock.unlock();
                    }else {
                        if(outer.downloader.readThread!=null){
                            outer.downloader.readThread.cancel();
                            outer.downloader.readThread=null;
                        }
                        if(outer.downloader.writeThread!=null){
                            outer.downloader.writeThread.cancel();
                            outer.downloader.writeThread=null;
                        }
                        Downloader.activeDownloader=null;
                        outer.downloader.connection=null;

                        if(outer.downloader.handler!=null){
                            outer.downloader.handler.removeMessages(0);
                            outer.downloader.handler.getLooper().quit();
                            outer.downloader.handler=null;
                            outer.downloader.handlerThread=null;
                        }
                        if(outer.downloader.ackTimer!=null){
                            outer.downloader.ackTimer.cancel();
                            outer.downloader.ackTimer=null;
                        }
                        getLooper().quit();
                        outer.downloader.stateLock.unlock();
                        outer.downloader.deviceStateCode = 4;
                    }
                    break;
                default:
                    break;
            }
        }
        else//msg.arg1 is an error code
        {
            DeviceError res = new DeviceError(
                    8,
                    "Unknown Error, call closeResource and open device again.");
            res.setCode(msg.arg1);
            res.setSubCode(msg.arg1);

            int old=0;
            // A frame format error (7) resets the receive parser: the state goes back to STX, both
            // buffers are cleared, and receiveLength starts again at zero with a fresh
            // ReceiveState. The broken frame's number is kept in old so a NAK can carry old + 1.
            if (msg.arg1 == 7) {
                Log2.e(TAGNAME,"ctrlThead--FRAMEFORMAT ERROR,code="+msg.arg1);

                // stateLock is released while serialLock is held and taken again afterwards, so
                // this handler never holds both at once. The state switch below runs with
                // stateLock held again.
                outer.downloader.stateLock.unlock();
                synchronized (outer.downloader.serialLock) {
                    outer.downloader.serialState = Downloader.SerialState.STX;
                    outer.downloader.rxBuffer.clear();
                    outer.downloader.txBuffer.clear();
                    int frameNum = outer.downloader.receiveState.getFrameNum();
                    Log2.e(TAGNAME,"ctrlThead--FRAMEFORMAT ERROR,frameNum ="+frameNum);
                    
                    old=frameNum;
                    outer.downloader.receiveState = new ReceiveState();
                    outer.downloader.receiveLength = 0;
                }
                outer.downloader.stateLock.lock();
            }


            Log2.d(TAGNAME,"DeviceState="+outer.downloader.getState());
            // States 0 and 1 ignore the error and only release the lock.
            switch (outer.downloader.getState()) {
                case 0:
                    outer.downloader.stateLock.unlock();
                    break;
                case 1:
                    outer.downloader.stateLock.unlock();
                    break;
                case 2: // connected
                    // A format error while connected is answered with a NAK only if lrcError was
                    // set, numbered one past the broken frame (frame 12 gives NAK 13) through the
                    // same save and restore of SequenceCounter; the flag is then cleared.
                    if (msg.arg1 == 7) {
                        Log2.i(TAGNAME,"STATE_CONNECTED--lrcError="+outer.downloader.lrcError);
                        if (outer.downloader.lrcError) {
                       	Log2.i(TAGNAME,"STATE_CONNECTED--LRC ERROR,send NAK");
                            Frame NAK = new Frame((byte) 78, null);
                            old++;
                            int old2=SequenceCounter.getValue();
                            SequenceCounter.setValue((short)old);
                            outer.downloader.sendFrame(NAK);
                            SequenceCounter.setValue((short)old2);
                            outer.downloader.lrcError = false;
                        }
                        outer.downloader.stateLock.unlock();

                    } else {
                        // Other errors while connected cancel the ack timer and fail the download
                        // without starting a callback thread.
                        if (outer.downloader.ackTimer != null) {
                            outer.downloader.ackTimer.cancel();
                            outer.downloader.ackTimer = null;
                        }

                        outer.downloader.stateLock.unlock();
                        if (outer.downloader.downloadFlag) {
                            outer.downloader.downloadStatus = Downloader.DownloadStatus.DOWNLOAD_ERROR;
                            outer.downloader.downloadCondition.open();
                           Log2.i(TAGNAME,"mDownLoadCondition open--9");
                        }

                    }
                    break;
                case 3: // sending
                    // While sending, every error, including the wait-data timeout (14), is handled
                    // like a NAK: resend while nakCount is below 3, otherwise abort with callback
                    // code -11.
                    if (msg.arg1 == 14) {

                       Log2.i(TAGNAME,"wait data timeout--state=STATE_SENDING");
                    }

                    if (outer.downloader.nakCount >= 3)
                    {
                        outer.downloader.stopResolve();

                        Log2.i(TAGNAME,"STATE_SEND-reconnect--send reach max 2");
                        outer.downloader.sendCondition.open();
                        if (outer.downloader.ackTimer != null) {
                            outer.downloader.ackTimer.cancel();
                            outer.downloader.ackTimer = null;
                        }
                        if (outer.downloader.nakTimer != null) {
                            outer.downloader.nakTimer.cancel();
                            outer.downloader.nakTimer = null;
                        }
                       Log2.e(TAGNAME,"reconnect--send reach max 2, set STATE_DISCONNECT");
                        if (outer.downloader.downloadFlag) {
                            outer.downloader.downloadStatus = Downloader.DownloadStatus.DOWNLOAD_ERROR;
                            outer.downloader.downloadCondition.open();
                           Log2.i(TAGNAME,"mDownLoadCondition open--11");

                           ReconnectSendErrorThread t=new ReconnectSendErrorThread(ControlHandler.this);
                           t.start();
                        }

                    } else {
                        Log2.e(TAGNAME,
                                "timeout, resend data");
                        int old2=SequenceCounter.getValue();
                        SequenceCounter.setValue((short)(old2-8));
                        // resend data
                        Log2.e(TAGNAME,
                                "resend data framNumber="+SequenceCounter.getValue());
                        if (outer.downloader.ackTimer != null) {
                            outer.downloader.ackTimer.cancel();
                            outer.downloader.ackTimer = null;
                        }
                        outer.downloader.ackTimer = new Timer();
                        outer.downloader.ackTimer.schedule(
                                outer.downloader.new ResendTask(),
                                outer.downloader.ResendDelay);
                        outer.downloader.sendFrame(outer.downloader.lastSentFrame);
                        SequenceCounter.setValue((short)old2);
                        outer.downloader.nakCount++;

                    }
                    outer.downloader.stateLock.unlock();
                    break;
                case 4: // receiving
                    // Same lrcError NAK handling as in the connected state.
                    if (msg.arg1 == 7) {
                        Log2.i(TAGNAME,"STATE_RECVING--lrcError="+outer.downloader.lrcError);
                        if (outer.downloader.lrcError) {
                            Log2.i(TAGNAME,"STATE_RECVING--LRC ERROR,send NAK");
                            Frame NAK = new Frame((byte) 78, null);
                            old++;
                            int old2=SequenceCounter.getValue();
                            SequenceCounter.setValue((short)old);
                            outer.downloader.sendFrame(NAK);
                            SequenceCounter.setValue((short)old2);
                            outer.downloader.lrcError = false;
                        }

                        outer.downloader.stateLock.unlock();

                    } else {
                        // Other errors while receiving stop resolve and both timers before the
                        // lock is released. A timeout (14) reports DOWNLOAD_TIMEOUT with callback
                        // code -12, anything else DOWNLOAD_ERROR with -100.
                        outer.downloader.stopResolve();
                        if (outer.downloader.ackTimer != null) {
                            outer.downloader.ackTimer.cancel();
                            outer.downloader.ackTimer = null;
                        }
                        if (outer.downloader.nakTimer != null) {
                            outer.downloader.nakTimer.cancel();
                            outer.downloader.nakTimer = null;

                        }

                        outer.downloader.stateLock.unlock();


                        if (msg.arg1 == 14) {
                            Log2.i(TAGNAME,"wait data timeout--state=STATE_RECVING");
                            if (outer.downloader.downloadFlag) {
                                outer.downloader.downloadStatus = Downloader.DownloadStatus.DOWNLOAD_TIMEOUT;
                                outer.downloader.downloadCondition.open();
                               Log2.i(TAGNAME,"mDownLoadCondition open--12");
                                
                               HandshakeTimeoutThread t=new HandshakeTimeoutThread(ControlHandler.this);
                               t.start();
                            }

                        } else {
                            if (outer.downloader.downloadFlag) {
                                outer.downloader.downloadStatus = Downloader.DownloadStatus.DOWNLOAD_ERROR;
                                outer.downloader.downloadCondition.open();
                               Log2.i(TAGNAME,"mDownLoadCondition open--13");
                              
                               UnknownErrorThread t=new UnknownErrorThread(ControlHandler.this);
                            	t.start();
                            }
                        }

                    }

                    break;
                default:
                    break;
            }
        }
    }
}
