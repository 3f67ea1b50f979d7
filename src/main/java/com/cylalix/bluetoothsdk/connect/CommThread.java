/*
 * Links one Bluetooth socket to the SDK's framed request/response protocol and runs two directions
 * of traffic over it. ReceiveThread puts raw socket chunks on receiveCache, and CCIDThread uses
 * getResponse to put them back together into frames. For a command the SDK starts (transCommand,
 * pattern SDK_ACTIVE), each reply payload goes to deviceResponseCCIDCache, and getResult waits for
 * one through Protocols. For a request the device starts (pattern SDK_PASSIVE), the payload goes
 * to BlueToothApi, and an SDKResponseThread keeps the device waiting until the app queues a reply
 * in sdkResponseCCIDCache. The threads share the static queues, the current pattern, the request
 * flow number and the active-mode timer, and resetSDKPattern puts the pattern back to NONE so the
 * next exchange can start.
 */
package com.cylalix.bluetoothsdk.connect;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.util.CCID;
import com.cylalix.bluetoothsdk.util.PatternEntity;
import com.cylalix.bluetoothsdk.util.Protocols;
import com.cylalix.bluetoothsdk.util.SDKPattern;
import com.cylalix.bluetoothsdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 蓝牙传输数据线程.
 */
public class CommThread extends Thread {
	private static final String TAG = "CommThread";
	private BluetoothSocket socket;
	private OutputStream out;
	private InputStream in;
	/**
	 * True from a successful constructor until the first disconnect(). Every worker loop checks
	 * it, so clearing it is how all of them stop.
	 */
	private boolean receive_state = false;
	/**
	 * Tracks which side owns the current exchange. NONE is idle, SDK_ACTIVE means transCommand is
	 * waiting for a device reply, and SDK_PASSIVE means the SDK is answering a device request.
	 */
	private SDKPattern sdkCurrentPattern = SDKPattern.NONE;
	/**
	 * Holds byte 6 of the last device request frame. Replies, wait frames, stop frames and error
	 * replies are stamped with it, and replies from the app must carry the same value.
	 */
	private byte sdkRequestFlowNo = 0x00;
	/**
	 * Shared time base for active mode. getResult sets it when a command is sent, and getResponse
	 * moves it forward on each device wait frame, so both timeouts restart while the device asks
	 * the SDK to wait.
	 */
	private long SDK_ACTIVE_timer_start;
	/**
	 * Sleep step in milliseconds for the SDKResponseThread polling loop.
	 */
	public static final long TIME_UNIT_DELAY_IN_COMM = 0x0A;
	/**
	 * getResult timeout in milliseconds. It is static, so the four-argument transCommand changes
	 * it for every instance.
	 */
	public static long timeout = 3000;
	/**
	 * Status bytes sent back to the device when a reply from the app is malformed or has the wrong
	 * flow number. The next field is queued as the reply payload when the device cancels an
	 * exchange.
	 */
	private byte[] SDK_RESPONSE_DATA_ERROR = Utils.str2bytes("9001");
	private byte[] SDK_RESPONSE_DEVICE_CANCEL = Utils.str2bytes("8005");
	/**
	 * Raw socket chunks in arrival order. The queue object is also the monitor that getResponse
	 * waits on and ReceiveThread notifies.
	 */
	private static LinkedBlockingQueue<byte[]> receiveCache = new LinkedBlockingQueue<byte[]>();
	public static LinkedBlockingQueue<byte[]> deviceResponseCCIDCache = new LinkedBlockingQueue<byte[]>();
	public static LinkedBlockingQueue<byte[]> deviceRequestCCIDCache = new LinkedBlockingQueue<byte[]>();
	public static LinkedBlockingQueue<byte[]> sdkResponseCCIDCache = new LinkedBlockingQueue<byte[]>();
    /**
     * Pause in milliseconds between socket reads in ReceiveThread.
     */
    private static long _receive_sleep_time = 10;
    /**
     * If opening either stream fails, receive_state stays false and no worker thread is started,
     * so the object does nothing.
     */
    public CommThread(BluetoothSocket socket) {
        this.socket = socket;
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
            receive_state = true;
            resetSDKPattern();
            new CCIDThread().start();
            new ReceiveThread().start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	/**
	 * Behaves like Arrays.copyOfRange and pads with zeros past the end of the source. For example,
	 * length 5, start 3 and end 6 give a 3-byte result: 2 bytes are copied and the last byte is 0.
	 */
	private static byte[] arraysCopyOfRange(byte[] original, int start, int end) {
        if (start > end) throw new IllegalArgumentException();
        int originalLength = original.length;
        if (start < 0 || start > originalLength) throw new ArrayIndexOutOfBoundsException();
        int resultLength = end - start;
        int copyLength = Math.min(resultLength, originalLength - start);
        byte[] result = new byte[resultLength];
        System.arraycopy(original, start, result, 0, copyLength);
        return result;
    }
	/**
	 * Builds one frame in response_buf, which has a 10-byte header followed by the payload. It
	 * returns the payload length after moving the payload to the start of the buffer, or 10 for a
	 * bare control frame left in place. It returns -99 for data it discards, -1 for unreadable or
	 * bad-length data, and -3 after a timeout.
	 */
	private int getResponse(byte[] response_buf, PatternEntity sdkPattern){
	    int dataLen = 0x00;
	    int dataRemain = 0x00;
	    int index = 0x00;
	    byte[] stopcommand_b = new byte[1024];
	    // Blocks CCIDThread until ReceiveThread queues at least one chunk. The sentinel that
	    // ReceiveThread queues on exit also ends this wait.
	    synchronized(receiveCache){
            try {
                if(receiveCache.size() == 0){
                    receiveCache.wait(); 
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
	    // A false state here means disconnect has run. One chunk is dropped and -1 is returned, so
	    // CCIDThread's loop can see the flag and exit.
	    if(receive_state){
	        Long timer_start = SystemClock.elapsedRealtime();
	        //在当前状态未改变的情况下循环接收响应,最多3S.
	        while(SystemClock.elapsedRealtime() - timer_start <= 3000){
	             index = receiveToResult(response_buf, index,false);
	             //主动模式下跳过等待帧
	             if(getSdkCurrentPattern() == SDKPattern.SDK_ACTIVE){
	                 // In active mode, leading 10-byte wait frames are removed one at a time and
	                 // the payload is shifted down. Each one moves the active timer forward. If
	                 // fewer than 10 bytes remain, the outer loop reads the queue again.
	                 while(index >= 0x0A && response_buf[0x00] == (byte)0x80 && response_buf[7] == (byte)0x80){
	                     Log.d(TAG, "处理等待帧!");
	                     index = index - 0x0A;
	                     System.arraycopy(response_buf, 0x0A, response_buf, 0x00, index);
	                     SDK_ACTIVE_timer_start = SystemClock.elapsedRealtime();
	                 }
	                 if(index < 0x0A){
	                     continue;
	                 }
	             }
	             //终端等待
	             if (getSdkCurrentPattern() == SDKPattern.SDK_ACTIVE && index == 0x0A && response_buf[0x00] == (byte)0x80 && response_buf[7] == (byte)0x80) {
	                 Log.d(TAG, "comeWaitData:" + Utils.bytesToHexString(response_buf, index));
	                 Log.d(TAG, "处理等待帧!");
	                 return 0x0A;
	             }
	             //停止等待
                 else if(getSdkCurrentPattern() == SDKPattern.SDK_ACTIVE && index == 0x0A && response_buf[0] == (byte)0x81){
                     Log.d(TAG, "comeStopData:" + Utils.bytesToHexString(response_buf, index));
                     Log.d(TAG, "处理停止帧!");
                     return 0x0A;
                 }
             // CCID.calDataLen gives the expected payload length from the header and records in
             // sdkPattern which side the frame belongs to. The current pattern is then checked
             // against that result.
             dataLen = CCID.calDataLen(index, stopcommand_b, response_buf, sdkPattern);;
	             //在接受数据的时候如果收到了改变接收状态的命令，则切换至接受状态.
                 if(getSdkCurrentPattern() == SDKPattern.NONE){
                     //主动模式下收到设备主动的数据则丢弃
                     if(sdkPattern.getSdkPattern() == SDKPattern.SDK_ACTIVE){
                         Log.d(TAG, "主动模式下收到设备主动数据，丢弃");
                         return -99;
                     } else{
                         // A new device request while idle puts this object into passive mode, so
                         // transCommand will refuse to send until resetSDKPattern runs.
                         setSdkCurrentPattern(SDKPattern.SDK_PASSIVE);
                     }
                 } else if(getSdkCurrentPattern() == SDKPattern.SDK_PASSIVE){
                     //收到设备停止请求
                     if(index == 0x0A && response_buf[0x00] == (byte)0x72 && sdkRequestFlowNo == response_buf[6]){
                         // During a passive exchange, only a 10-byte stop frame (0x72) whose flow
                         // byte matches the pending request is accepted. Any other frame ends the
                         // call with -1.
                         Log.d(TAG, "comeStopData:" + Utils.bytesToHexString(response_buf, index));
                         Log.d(TAG, "收到设备停止请求");
                         return 0x0A;
                     }else {
                         Log.d(TAG, "SDK被动接收数据的时候收到无法识别的数据");
                         return -1;
                     }                     
                 }
                 if(getSdkCurrentPattern() == SDKPattern.SDK_ACTIVE) {
                     Log.d(TAG, "SDK ACTIVE MODE");
                 } else {
                     Log.d(TAG, "SDK PASSIVE MODE");
                 }
	             // The payload bytes still missing are the expected length minus what is held
	             // after the header. For example, dataLen 20 with index 18 gives 20 - 8 = 12 bytes
	             // still to receive.
	             dataRemain= dataLen - (index - 0x0A);
	             Log.d(TAG, "respected Data Len:" + dataLen + "   dataRemain:" + dataRemain + "  index:" + index);
	             do{
	                 //若已取得数据，退出！
	                 if(dataRemain <= 0){
	                     if(dataRemain < 0){
	                         Log.e(TAG, "Calculate dataRemain error!");
	                         return -1;
	                     }
	                     Log.d(TAG, "comeData:" + Utils.bytesToHexString(response_buf, index));
	                     // Once the frame is complete, dataLen is reset to the payload size
	                     // actually held. A 30-byte buffer gives 20, and 20 bytes are shifted down
	                     // from offset 10.
	                     dataLen = index - 0x0A;
	                     //设定被动模式时设备的请求序号
	                     if(getSdkCurrentPattern() == SDKPattern.SDK_PASSIVE){
	                         // Only device-started frames set the flow number. Replies to SDK
	                         // commands keep the current value.
	                         sdkRequestFlowNo = response_buf[6];
	                     }
	                     System.arraycopy(response_buf, 0x0A, response_buf, 0x00, dataLen);
	                     Log.d(TAG, "RecvData3: " + Utils.bytesToHexString(response_buf, dataLen) + " Len: " + dataLen);
	                     return dataLen;
	                 }
	                 //若未取到全部数据，重新接收并合并!
	                 synchronized(receiveCache){
	                     try {
	                         //长时间未收到数据
                             if(receiveCache.size() == 0){
                                receiveCache.wait(3000);//最多等待观察3S钟 
                             }
                         } catch (InterruptedException e) {
                             e.printStackTrace();
                         }
	                 }
	                 index = receiveToResult(response_buf, index, true);
	                 dataRemain= dataLen - (index - 0x0A);
	                 Log.d(TAG, "respected Data Len::" + dataLen + "   dataRemain:" + dataRemain + "  index:" + index); 
	             //接收数据3S超时
	             }while(SystemClock.elapsedRealtime() - (getSdkCurrentPattern() == SDKPattern.SDK_ACTIVE ? SDK_ACTIVE_timer_start : timer_start) < 3000);
	             Log.d(TAG, "接收数据3S超时");
	             return -3;
	        }
	        // Reached only when active mode kept seeing fewer than 10 bytes for the full 3 s.
	        return -3;
	       
	    }else{
	        //重置接收的数据
	        if(!receiveCache.isEmpty()){
	            receiveCache.remove();
	        }
	        return -1;
	    }
	}
	/**
	 * 在超时时间内根据ccid的内容，加工，获取正确的数据.
	 */
	private int getResult(byte[] response) {
	    int ans_len = 0;
        // Starts the shared active timer, so wait frames that getResponse handles extend this loop
        // as well.
        SDK_ACTIVE_timer_start = SystemClock.elapsedRealtime();
        //超时处理
        while(SystemClock.elapsedRealtime()-SDK_ACTIVE_timer_start <= timeout){
            // Busy-polls Protocols.getNextCCID with no sleep until it gives a positive length or
            // the timeout passes. If the timeout passes, the result is -3.
            ans_len = Protocols.getNextCCID(response);
            if(ans_len > 0){
                return ans_len;
            }
        }
        ans_len = -3;
        return ans_len;
	}

	/**
	 * Error code 101 also queues the data-error reply with the current flow number, so
	 * SDKResponseThread sends that to the device. Every code is then passed to BlueToothApi.
	 */
	private void onError(int errorCode) {
        switch(errorCode){
        case 101:
            sdkResponseCCIDCache.add(CCID.fillResponseCmd( SDK_RESPONSE_DATA_ERROR, SDK_RESPONSE_DATA_ERROR.length, sdkRequestFlowNo));
            break;
        }
        BlueToothApi.onError(errorCode);
    }

    private void onReceiveDeviceRequest(byte[] tlv, byte flowNo) {
        BlueToothApi.onReceiveDeviceRequest(tlv, flowNo);
    }
    private void onStop(boolean receive_ok) {
        BlueToothApi.onStop(receive_ok);
    }
    
    /**
     * Clears the flow number and puts the pattern back to NONE. Only the head element of each of
     * the two queues is removed, not the whole queue.
     */
    private void resetSDKPattern(){
        sdkRequestFlowNo = 0x00;
        if(!sdkResponseCCIDCache.isEmpty()){
            sdkResponseCCIDCache.remove();
        }
        if(!deviceRequestCCIDCache.isEmpty()){
            deviceRequestCCIDCache.remove();
        }
        setSdkCurrentPattern(SDKPattern.NONE);
    }
	 /**
	  * Only the first call acts. Clearing receive_state stops the worker loops, and closing the
	  * socket ends a read that is blocked in ReceiveThread.
	  */
	 public void disconnect() {
	        if (receive_state) {
	        	receive_state = false;
	            if (socket != null) {
	                try {
	                    if (socket != null) {
	                        socket.close();
	                        socket = null;
	                    }
	                    Log.d(TAG, "bluetooth socket closed!");
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	    }
	    @Override
	    protected void finalize() throws Throwable {
	        try {
	            disconnect();
	        } finally {
	            super.finalize();
	        }
	    }
	    /**
	     * Empty on purpose in effect. The constructor starts CCIDThread and ReceiveThread, which
	     * do all the work, so calling start() on this thread adds nothing.
	     */
	    public void run() {
	        
	    }
	    /**
	     * Producer for receiveCache. It reads up to 2048 bytes per cycle, queues a copy trimmed to
	     * the bytes read, and wakes any waiter.
	     */
	    class ReceiveThread extends Thread{
	        ReceiveThread() {
	            this.setName("receiveThread");
	        }
	        
	        public void run() {
	            try {
	                while(receive_state){
	                    byte[] received_b = new byte[2048];
	                    int len = receiveBytes(received_b);
	                    
	                    synchronized(receiveCache){
	                        receiveCache.add(arraysCopyOfRange(received_b, 0, len));
	                        receiveCache.notifyAll();
	                    }
	                    try {
	                        sleep(_receive_sleep_time);
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                        Log.d(TAG, "receive thread died.");
	                    }
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	                disconnect();
	            } finally{
                    try {
                        synchronized(receiveCache){
                            // On exit, a 2-byte sentinel is pushed and waiters are notified. This
                            // wakes a getResponse blocked on an empty queue so that it sees
                            // receive_state is false. The head element is then dropped.
                            receiveCache.add(new byte[]{0x01,0x01});
                            receiveCache.notifyAll();
                        }
                        if(!receiveCache.isEmpty()){
                            receiveCache.remove();
                        }
                    } catch (Exception e) {
                    }
                }
	            
	        }
	        
	    }
	    /**
	     * Writes in chunks of up to 106 bytes and flushes after each one. For example, 250 bytes
	     * are sent as 106, 106 and 38. An IOException is only printed, and the result is always 0.
	     */
	    public int send(byte[] bytes, int start, int size){
	        try {
	        	int max_limit = 106;
	            while (size >= max_limit) {
	                out.write(bytes, start, max_limit);
	                out.flush();
	                
	                start += max_limit;
	                size -= max_limit;
	            }
	            if (size > 0) {
	                out.write(bytes, start, size);
	                out.flush();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return 0;
	    }
	    public int receiveBytes(byte[] receive_bytes) throws IOException {
	        int len = in.read(receive_bytes);
	        if(len > 0){
	            Log.d(TAG, "receive:" + Utils.bytesToHexString(receive_bytes, len));
	        }else{
	            // A return of -1 at end of stream becomes 0, and ReceiveThread then queues an
	            // empty chunk.
	            len = 0;
	        }
	        return len;
	    }
	    /**
	     * 从receiveCache中提取可用的数据进行处理的方法，正常情况下不需要额外的循环.
	     * @param buf 操作的数据缓存
	     * @param offset 需要从第几位开始存储.
	     */
	    public int receiveToResult(byte[] buf, int offset,boolean isConsumeOne) {
	        // Moves whole chunks from the queue into buf at offset until the queue is empty. A
	        // chunk that would run past buf.length stays queued for the next call. The new end
	        // offset is returned.
	        synchronized(receiveCache){
	            //获取queue的数据直到完全消耗，或者缓存放不下下一包数据为止.
	            while(receiveCache.size() > 0){
	                byte[] receive_data = receiveCache.peek();
	                
	                if(receive_data == null || receive_data.length + offset > buf.length){
	                    break;
	                }
	                System.arraycopy(receive_data, 0x00, buf, offset, receive_data.length);
	                offset += receive_data.length;
	                receiveCache.remove();
	            }
	            return offset;
	        }
	    }
	   
	    public SDKPattern getSdkCurrentPattern() {
	        return sdkCurrentPattern;
	    }
	    public void setSdkCurrentPattern(SDKPattern sdkCurrentPattern) {
	        this.sdkCurrentPattern = sdkCurrentPattern;
	    }       
	    
	    /**
	     * The error code must be a hex string of even length. If the flow number does not match
	     * the pending request, code 101 is raised and false is returned. Otherwise the code is
	     * queued as the reply and true is returned.
	     */
	    public boolean notifyError(String errorCode, byte flowNo) {
	        boolean ret = false;
	        if(errorCode != null && errorCode.length() % 2 == 0){
	            if(flowNo != sdkRequestFlowNo){
	                Log.e(TAG, "SDK回复数据的序号与请求不一致.");
	                onError(101);
	            }else{
	                byte[] error_b = Utils.str2bytes(errorCode);
	                sdkResponseCCIDCache.add(CCID.fillResponseCmd(error_b, error_b.length, flowNo));
	                ret = true;
	            }
	        }else{
	            Log.d(TAG, "错误码有误");
	        }
	        return ret;
	    }
	    
	    /**
	     * Converts the app's hex reply into a framed response for SDKResponseThread. An odd-length
	     * string or a wrong flow number raises error 101 instead.
	     */
	    public void onResponseToDevice(String response, byte flowNo) {
	        if(response != null && response.length() % 2 == 0){
	            if(flowNo != sdkRequestFlowNo){
	                Log.e(TAG, "SDK回复数据的序号与请求不一致.");
	                onError(101);
	            }else{
	                byte[] response_b = Utils.str2bytes(response);
	                byte[] response_cmd = CCID.fillResponseCmd(response_b, response_b.length, flowNo);
	                Log.d(TAG, "SDK添加数据到缓冲区,data:" + Utils.bytesToHexString(response_cmd, response_cmd.length));
	                sdkResponseCCIDCache.add(response_cmd);
	            }
	        }else{
	            Log.e(TAG, "SDK回复数据长度有误.");
	            onError(101);
	        }
	    }
	    
	    /**
	     * Synchronized on this object, so only one command is in flight at a time. The pattern
	     * stays SDK_ACTIVE after return, and only the four-argument version resets it.
	     */
	    public synchronized int transCommand(byte[] cmd, int len, byte[] out_data){
	        // While the SDK is answering a device request, new commands are refused with -99.
	        if(getSdkCurrentPattern() == SDKPattern.SDK_PASSIVE){
	            Log.d(TAG, "SDK当前不允许发送指令");
	            return -99;
	        }else if(getSdkCurrentPattern() == SDKPattern.NONE){
	            setSdkCurrentPattern(SDKPattern.SDK_ACTIVE);
	        }
	        // Stale chunks and frames are discarded so that leftovers from an earlier exchange
	        // cannot be taken as the reply to this command.
	        if(!receiveCache.isEmpty()){
	            CommThread.receiveCache.clear();
	        }
	        if(!deviceResponseCCIDCache.isEmpty()){
	            deviceResponseCCIDCache.clear();
	        }
	        if(!deviceRequestCCIDCache.isEmpty()){
	            deviceRequestCCIDCache.clear();
	        }
	        Log.d(TAG, "sendData:" + Utils.bytesToHexString(cmd, len));
	        send(cmd, 0, len);
	        len = getResult(out_data);
	        return len;
	    }
	    public synchronized int transCommand(byte[] cmd, int len, byte[] out_data, long timeOut){
	        int ret = -1;
	        //保证超时时间在进入综合逻辑方法之前设置.
	        CommThread.timeout = timeOut;
	        ret = transCommand(cmd, len, out_data);
	        // Returns to NONE after each command so the device can start a passive exchange.
	        resetSDKPattern();
	        return ret;
	    }
	    
	    /**
	     * Consumer of getResponse. Active-mode payloads go to deviceResponseCCIDCache. A passive
	     * stop frame is answered with a stop reply and a cancel status. Other passive frames are
	     * passed to the app, and a responder thread is started for them.
	     */
	    class CCIDThread extends Thread{
	       
	        CCIDThread() {
	            setName("CCIDThread");
	        }
	        public void run() {
	            while(receive_state){
	                try {
	                    byte[] data_b = new byte[2048];
	                    PatternEntity sdkPattern = new PatternEntity();
	                    int len = getResponse(data_b, sdkPattern);
	                    if(len > 0){
	                        if(sdkPattern.getSdkPattern() == SDKPattern.SDK_ACTIVE){
	                            deviceResponseCCIDCache.add(arraysCopyOfRange(data_b, 0x00, len));
	                        }else if(sdkPattern.getSdkPattern() == SDKPattern.SDK_PASSIVE){
	                            // A 10-byte result starting with 0x72 is the device's stop
	                            // request, returned unshifted by getResponse. Any other passive
	                            // result is a request payload.
	                            if(len == 0x0A && data_b[0x00] == (byte)0x72){
	                                onStop(true);
	                                byte[] stop_cmd = CCID.fillResponseStopCmd(sdkRequestFlowNo);
	                                send(stop_cmd, 0x00, stop_cmd.length);
	                                deviceResponseCCIDCache.add(SDK_RESPONSE_DEVICE_CANCEL);
	                            }else{
	                                deviceRequestCCIDCache.add(arraysCopyOfRange(data_b, 0x00, len));
	                                // The request is queued and then polled straight back, so the
	                                // app gets it together with the flow number that getResponse
	                                // just recorded.
	                                byte[] deviceRequest = deviceRequestCCIDCache.poll();
	                                onReceiveDeviceRequest(deviceRequest, sdkRequestFlowNo);
	                                Long timer_start = SystemClock.elapsedRealtime();
	                                new SDKResponseThread(timer_start).start();
	                            }
	                        }
	                    }
	                    //SDK有可能收到停止等待或者等待帧、异常.
	                    try {
	                        sleep(10);
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                    }
	                } catch (Exception e) {
	                    // Any failure here closes the connection, which also ends this loop.
	                    e.printStackTrace();
	                    disconnect();
	                }
	            }
	            
	        }
	    }
	    /**
	     * Sends a wait frame to the device each second until the app queues a reply, then sends
	     * that one reply and resets the pattern. For example, a reply queued after 2.5 s follows
	     * two wait frames.
	     */
	    private class SDKResponseThread extends Thread{
	        private long startTime;
	        private String tag = SDKResponseThread.class.getSimpleName();
	        SDKResponseThread(long startTime) {
	            this.setName(tag);
	            this.startTime = startTime;
	        }
	        public void run() {
	            byte[] respectedCCID;
	            try {
	                while(receive_state && sdkResponseCCIDCache.isEmpty()){
	                    Long now_time = SystemClock.elapsedRealtime();
	                    if(now_time - startTime >= 1000){
	                        Log.d(TAG, "notify device to wait.");
	                        startTime = now_time;
	                        byte[] waitCmd = CCID.fillResponseWaitCmd(sdkRequestFlowNo);
	                        send(waitCmd, 0, waitCmd.length);
	                    }else{
	                        sleep(TIME_UNIT_DELAY_IN_COMM);
	                    }
	                }
	                
	                Log.d(TAG, "no longer send wait frame.");
	            } catch (Exception e) {
	                e.printStackTrace();
	                disconnect();
	            } finally{
	                // Holds the receiveCache monitor while sending, so this send and the reset
	                // cannot overlap with a chunk being queued or read.
	                synchronized (receiveCache) {
	                     //如果在一次事件中只取一次数据
	                     if(receive_state && !sdkResponseCCIDCache.isEmpty()){
	                         respectedCCID = sdkResponseCCIDCache.poll();
	                         if(respectedCCID == null || respectedCCID.length == 0x00){
	                             Log.e(TAG, "返回数据缓存中未取到数据.");
	                         }else{
	                             try {
	                                 send(respectedCCID, 0, respectedCCID.length);
	                                 Log.e(TAG, "SDK发送响应数据完成.Data:" + Utils.bytesToHexString(respectedCCID, respectedCCID.length));
	                             } catch (Exception e) {
	                                 Log.e(tag, "回复数据出现异常");
	                             }
	                         }
	                     }
	                     // Runs even when no reply was sent, so the passive exchange always ends
	                     // and transCommand is allowed again.
	                     resetSDKPattern();
	                }
	            }
	        }
	    }
}
