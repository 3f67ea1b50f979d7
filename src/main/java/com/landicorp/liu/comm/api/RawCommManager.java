/*
 * Moves raw command bytes over a caller's stream pair and collects the answer. open starts three
 * threads: the control thread, a reply HandlerThread, and a reader that forwards each chunk it
 * reads to the control handler with arg1 0, or 20 if the read fails. sendCmd writes a command and
 * arms a timer that posts 14. communicate clears the reply queue, sends with a 5 s timer and
 * blocks until the queue holds answer bytes or a CommError from fail. open must run before any
 * send, and closeResource stops the threads.
 */
package com.landicorp.liu.comm.api;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The raw Bluetooth link to a Landi reader: bytes go out as given and whatever the device sends
 * back within the timeout is the answer. The state machine is CtrlThreadHandler on CtrlThread.
 * Device states: 0 closed, 2 connected, 4 receiving, 6 shut down.
 */
public class RawCommManager {
	/**
	 * Serializes sendCmd, so two commands never interleave their state change, timer and write.
	 */
	final Lock lock = new ReentrantLock();
	Timer recvTimer;
	Handler recvHandler;
	int commMode;
	volatile boolean isExchanging;
	boolean isDownloading;
	private volatile int deviceState;
	private CtrlThread ctrlThread;
	private HandlerThread replyThread;
	private Handler replyHandler;
	/**
	 * The reply handler fills this with each message object and fail adds errors to it;
	 * communicate takes the first entry.
	 */
	private final LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();
	private InputStream in;
	private OutputStream out;
	private Thread reader;
	private volatile boolean opened;

	int getDeviceState() {
		return deviceState;
	}

	/** The answer is in: back to connected. */
	void finishRecv() {
		deviceState = 2;
	}

	/** Opens the link to the device at the address (kept in Objects.address). */
	public synchronized void open(String address, InputStream input, OutputStream output) throws IOException {
		in = input;
		out = output;
		Objects.address = address;
		// open blocks until CtrlThread counts this latch down. An interrupt becomes an
		// IOException, with the control thread already started.
		CountDownLatch ready = new CountDownLatch(1);
		ctrlThread = new CtrlThread(this, ready);
		ctrlThread.start();
		try {
			ready.await();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		replyThread = new HandlerThread("RawReply");
		replyThread.start();
		replyHandler = new Handler(replyThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(msg.obj);
			}
		};
		recvHandler = replyHandler;
		opened = true;
		deviceState = 2;
		reader = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[1024];
				try {
					while (opened) {
						int n = in.read(buf);
						if (n < 0) {
							throw new IOException("link closed");
						}
						// buf is reused on every read, so each chunk is copied to its exact
						// length: a 3-byte read posts a 3-byte array.
						post(0, Arrays.copyOf(buf, n));
					}
				} catch (IOException e) {
					// A failure that comes after closeResource has cleared opened is dropped
					// instead of being posted as 20.
					if (opened) {
						post(20, null);
					}
				}
			}
		}, "RawRead");
		reader.setDaemon(true);
		reader.start();
	}

	private void post(int arg1, Object obj) {
		// The field is read once, so a concurrent closeResource that nulls it cannot slip between
		// the check and the use. With no handler, the message is dropped.
		CtrlThread t = ctrlThread;
		if (t != null && t.handler != null) {
			t.handler.obtainMessage(0, arg1, 0, obj).sendToTarget();
		}
	}

	/** Sends the command and waits timeoutSec seconds at most for the answer. */
	void sendCmd(byte[] cmd, int len, int timeoutSec) throws CommError {
		lock.lock();
		try {
			if (!opened) {
				throw new CommError(1, "device not open");
			}
			deviceState = 4;
			if (recvTimer != null) {
				recvTimer.cancel();
			}
			recvTimer = new Timer();
			recvTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					post(14, null);
				}
			}, timeoutSec * 1000L);
			out.write(cmd, 0, len);
			out.flush();
		} catch (IOException e) {
			// A failed write puts the state back to connected before the code-9 error is thrown.
			deviceState = 2;
			throw new CommError(9, "send failed: " + e.getMessage());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Sends the command (hex) and returns the device's answer (hex). The answer goes to the
	 * given handler instead when one is given (null is returned then).
	 */
	public String communicate(String hexCommand, Handler answerHandler) throws CommError {
		// Each byte takes two hex digits. An odd trailing digit is ignored, so "0A1" gives {0x0A},
		// and a non-hex pair makes parseInt throw NumberFormatException.
		byte[] cmd = new byte[hexCommand.length() / 2];
		for (int i = 0; i < cmd.length; i++) {
			cmd[i] = (byte) Integer.parseInt(hexCommand.substring(2 * i, 2 * i + 2), 16);
		}
		// Drops answers or errors left over from an earlier exchange.
		replies.clear();
		recvHandler = answerHandler != null ? answerHandler : replyHandler;
		isExchanging = commMode == 0;
		sendCmd(cmd, cmd.length, 5);
		if (answerHandler != null) {
			return null;
		}
		Object r;
		try {
			// Waits one second longer than the 5 s send timer. A null result means nothing
			// arrived, and it becomes code 14 here.
			r = replies.poll(6, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new CommError(14, "interrupted");
		}
		if (r instanceof CommError) {
			throw (CommError) r;
		}
		if (r == null) {
			throw new CommError(14, "no answer");
		}
		StringBuilder sb = new StringBuilder();
		// For example, {0x90, 0x00} returns "9000".
		for (byte b : (byte[]) r) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/** The exchange failed: a waiting communicate gets the error, which is also thrown here. */
	void fail(CommError error) throws CommError {
		// The error is queued before it is thrown, so a communicate blocked in poll on another
		// thread gets the same error.
		replies.add(error);
		throw error;
	}

	/** Ends the link: the device is left and the link closed. */
	void shutdown() throws CommError {
		if (!opened) {
			throw new CommError(1, "device not open");
		}
		closeResource();
	}

	public synchronized void closeResource() {
		// opened is cleared first, so the reader loop stops and a read error caused by the
		// teardown is not posted.
		opened = false;
		deviceState = 0;
		if (recvTimer != null) {
			recvTimer.cancel();
			recvTimer = null;
		}
		if (reader != null) {
			reader.interrupt();
		}
		// Each resource is null-checked, so a call before open only resets the flags. The streams
		// given to open are left open.
		if (ctrlThread != null && ctrlThread.handler != null) {
			ctrlThread.handler.getLooper().quit();
		}
		ctrlThread = null;
		if (replyThread != null) {
			replyThread.quit();
			replyThread = null;
		}
	}
}
