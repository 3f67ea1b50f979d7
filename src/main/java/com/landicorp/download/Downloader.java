/*
 * Sends one block at a time to a device over a byte link and waits for its reply. open starts a
 * control looper holding a ControlHandler, a resolve looper, and daemon read and write threads.
 * Chunks read from the link go to the resolve looper, whose resolve method parses them into
 * frames, and frames queued on txBuffer leave through the write thread. Timers, parsed frames and
 * link failures reach the control handler only as numbered events through postCtrl. download
 * queues the data frame and then polls until downloadStatus reports an answer or an error, the
 * link closes, or the deadline passes.
 */
package com.landicorp.download;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Downloads data to a POS over a byte link: each block goes out as a data frame that the device
 * must ACK (resent on NAK, wrong ACK or ACK timeout, at most 3 times), and the device's answer
 * comes back as a data frame that is ACKed in turn. The state machine runs in ControlHandler on
 * the control looper; errors are reported to the callback with a negative code.
 * Device states: 0 closed, 1 reconnecting, 2 connected, 3 sending, 4 receiving.
 */
public class Downloader {
	private static final String TAGNAME = "posDownload";

	/** The byte link to the device. */
	public interface Connection {
		InputStream getInputStream() throws IOException;

		OutputStream getOutputStream() throws IOException;

		void close() throws IOException;
	}

	/** Download errors: -8 wrong ACKs / NAKs, -9 send error, -11 no ACK, -12 no answer, -100 other. */
	public interface DownloadCallback {
		void onDownloadError(int code);
	}

	static class DownloadCallbackHolder {
		final Downloader downloader;

		DownloadCallbackHolder(Downloader downloader) {
			this.downloader = downloader;
		}
	}

	enum DownloadStatus {
		DOWNLOAD_ERROR, DOWNLOAD_RECEIVE, DOWNLOAD_SEND_OK, DOWNLOAD_TIMEOUT
	}

	enum SerialState {
		STX, TYPE, NUM_HIGH, NUM_LOW, LEN_HIGH, LEN_LOW, DATA, ETX, LRC
	}

	/**
	 * Set by open. close clears it only while it still points at this instance, so closing an
	 * older downloader leaves a newer one registered.
	 */
	static Downloader activeDownloader;

	/**
	 * Held while download sets up an exchange and while close tears down, so a download never
	 * starts on a half-closed link.
	 */
	final Lock stateLock = new ReentrantLock();
	final Object serialLock = new Object();
	final ConditionVariable sendCondition = new ConditionVariable();
	final ConditionVariable downloadCondition = new ConditionVariable();
	final ConditionVariable reconnectCondition = new ConditionVariable();

	Timer ackTimer;
	Timer nakTimer;
	long ResendDelay = 1000;
	long receiveTimeout = 5000;
	LinkThread readThread;
	LinkThread writeThread;
	Handler handler;
	HandlerThread handlerThread;
	Connection connection;
	private HandlerThread ctrlThread;
	private ControlHandler ctrlHandler;

	int nakCount;
	int wrongAckCount;
	boolean sendPending;
	int commMode;
	int recvFrameNum;
	int lastRecvFrameNum = -1;
	Frame lastSentFrame;
	boolean downloadFlag;
	volatile DownloadStatus downloadStatus;
	boolean conditionWaiting;
	boolean deviceOpened;
	int deviceStateCode;
	boolean lastStateConnected;
	boolean lrcError;
	boolean reconnectPending;
	private int deviceState;

	ReceiveState receiveState = new ReceiveState();
	byte[] receiveBuffer = new byte[65535];
	int receiveLength;
	int receivedLength;
	SerialState serialState = SerialState.STX;
	final List<Byte> rxBuffer = new ArrayList<Byte>();
	final LinkedBlockingQueue<byte[]> txBuffer = new LinkedBlockingQueue<byte[]>();

	DownloadCallback callback;

	public Downloader(DownloadCallback callback) {
		this.callback = callback;
	}

	public void setResendDelay(long ms) {
		ResendDelay = ms;
	}

	public void setReceiveTimeout(long ms) {
		receiveTimeout = ms;
	}

	int getState() {
		return deviceState;
	}

	/**
	 * Entering state 4 during a download cancels any earlier nakTimer so only one countdown runs,
	 * then posts event 14 after receiveTimeout, the same event ResendTask posts.
	 */
	void setDeviceState(int state) {
		deviceState = state;
		if (state == 4 && downloadFlag) {
			if (nakTimer != null) nakTimer.cancel();
			nakTimer = new Timer();
			nakTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					postCtrl(14, null);
				}
			}, receiveTimeout);
		}
	}

	/** The ACK (or answer) did not come in time: the control handler resends or gives up. */
	class ResendTask extends TimerTask {
		@Override
		public void run() {
			postCtrl(14, null);
		}
	}

	/**
	 * ctrlHandler is read once into a local, so a close that nulls it between the check and the
	 * use cannot cause a NullPointerException. Every event is dropped while the downloader is
	 * closed. The event number travels in arg1, and what is always 0.
	 */
	private void postCtrl(int arg1, Object obj) {
		Handler h = ctrlHandler;
		if (h != null && deviceOpened) {
			Message m = h.obtainMessage(0, arg1, 0, obj);
			m.sendToTarget();
		}
	}

	/** Leaves the send/receive exchange: back to connected. */
	void stopResolve() {
		sendPending = false;
		deviceState = 2;
	}

	/** Numbers the frame (ACK/NAK carry the number the caller set) and queues it for the link. */
	void sendFrame(Frame frame) {
		// 65 and 78 are 'A' and 'N': those frames keep the counter's current value, while any
		// other frame takes the next number and becomes lastSentFrame.
		if (frame.getType() == 65 || frame.getType() == 78) {
			frame.setNumber(SequenceCounter.getValue());
		} else {
			frame.setNumber(SequenceCounter.next());
			lastSentFrame = frame;
		}
		Log2.d(TAGNAME, "send frame type=" + (char) frame.getType() + " num=" + frame.getNumber());
		txBuffer.add(frame.encode());
	}

	/** Opens the link: starts the control looper, the resolve looper and the read/write threads. */
	public synchronized boolean open(Connection c) throws IOException {
		final InputStream in = c.getInputStream();
		final OutputStream out = c.getOutputStream();
		connection = c;
		ctrlThread = new HandlerThread("DownloadCtrl");
		ctrlThread.start();
		// The ControlHandler is built on the control looper's own thread and open waits for it, so
		// ctrlHandler exists before any reader, writer or timer can post.
		final CountDownLatch made = new CountDownLatch(1);
		new Handler(ctrlThread.getLooper()).post(new Runnable() {
			public void run() {
				ctrlHandler = new ControlHandler(new DownloadCallbackHolder(Downloader.this));
				made.countDown();
			}
		});
		try {
			made.await();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		handlerThread = new HandlerThread("DownloadResolve");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				byte[] chunk = (byte[]) msg.obj;
				for (byte b : chunk) resolve(b);
			}
		};
		deviceOpened = true;
		lastStateConnected = true;
		deviceState = 2;
		activeDownloader = this;
		readThread = new LinkThread("DownloadRead") {
			@Override
			void loop() throws IOException {
				byte[] buf = new byte[512];
				int n = in.read(buf);
				// read returns -1 at end of stream; the exception ends the loop, and failed posts
				// event 20 unless the thread was cancelled.
				if (n < 0) throw new IOException("link closed");
				Handler h = handler;
				if (h != null) h.obtainMessage(0, Arrays.copyOf(buf, n)).sendToTarget();
			}

			@Override
			void failed() {
				postCtrl(20, null);
			}
		};
		writeThread = new LinkThread("DownloadWrite") {
			@Override
			void loop() throws IOException {
				byte[] b;
				try {
					// take blocks until a frame is queued. cancel's interrupt ends the wait, and
					// because running is already false, no failure is posted.
					b = txBuffer.take();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				out.write(b);
				out.flush();
			}

			@Override
			void failed() {
				postCtrl(9, null);
			}
		};
		readThread.start();
		writeThread.start();
		return true;
	}

	/** The serial state machine: one byte of the link at a time. */
	private void resolve(byte b) {
		// Parses the layout Frame.encode writes, one state per byte, and skips anything before
		// STX. Example: 02 'A' 00 08 00 00 03 LRC reads type 'A', number 8 and length 0, jumps
		// from LEN_LOW straight to ETX, then checks the LRC.
		Frame done = null;
		boolean bad = false;
		synchronized (serialLock) {
			int v = b & 0xFF;
			switch (serialState) {
			case STX:
				if (b == Frame.STX) {
					rxBuffer.clear();
					receiveState = new ReceiveState();
					serialState = SerialState.TYPE;
				}
				return;
			case TYPE:
				receiveState.type = v;
				serialState = SerialState.NUM_HIGH;
				break;
			case NUM_HIGH:
				// Number and length are big-endian: the high byte is shifted left 8 and the low
				// byte ORed in, so 01 2C gives 300.
				receiveState.frameNum = v << 8;
				serialState = SerialState.NUM_LOW;
				break;
			case NUM_LOW:
				receiveState.frameNum |= v;
				serialState = SerialState.LEN_HIGH;
				break;
			case LEN_HIGH:
				receiveLength = v << 8;
				serialState = SerialState.LEN_LOW;
				break;
			case LEN_LOW:
				receiveLength |= v;
				serialState = receiveLength == 0 ? SerialState.ETX : SerialState.DATA;
				break;
			case DATA:
				rxBuffer.add(b);
				if (rxBuffer.size() == receiveLength) serialState = SerialState.ETX;
				break;
			case ETX:
				// The byte in the ETX slot is consumed either way. When it is not ETX, the frame
				// is dropped, the parser waits for STX again and the error is flagged.
				serialState = b == Frame.ETX ? SerialState.LRC : SerialState.STX;
				bad = b != Frame.ETX;
				break;
			case LRC:
				// The LRC is checked by re-encoding the parsed frame and comparing the last byte
				// of that encoding, its XOR check, with the received byte.
				Frame f = new Frame((byte) receiveState.type, receiveState.frameNum, new ArrayList<Byte>(rxBuffer));
				byte[] enc = f.encode();
				serialState = SerialState.STX;
				if (enc[enc.length - 1] == b) {
					done = f;
				} else {
					bad = true;
				}
				break;
			}
			// lrcError is set under stateLock while serialLock is still held, so the lock order is
			// serialLock then stateLock. Taking them the other way round elsewhere could deadlock.
			if (bad) {
				stateLock.lock();
				lrcError = true;
				stateLock.unlock();
			}
		}
		// Posting happens after serialLock is released: a complete frame goes out as event 0 and a
		// bad one as event 7.
		if (done != null) postCtrl(0, done);
		if (bad) postCtrl(7, null);
	}

	/**
	 * Sends one block and waits for the device's answer; null when the exchange fails (the
	 * callback has the code) or the time runs out.
	 */
	public byte[] download(byte[] data, long timeoutMs) {
		// Setup runs under stateLock: counters are reset, both condition variables closed, the
		// state set to 3, and ackTimer armed with ResendDelay before the data frame (68, 'D') is
		// queued. Unless something cancels ackTimer first, event 14 follows.
		stateLock.lock();
		try {
			if (!deviceOpened || getState() != 2) return null;
			downloadFlag = true;
			downloadStatus = null;
			conditionWaiting = true;
			nakCount = 0;
			wrongAckCount = 0;
			downloadCondition.close();
			sendCondition.close();
			setDeviceState(3);
			sendPending = true;
			ackTimer = new Timer();
			ackTimer.schedule(new ResendTask(), ResendDelay);
			sendFrame(new Frame((byte) 68, Frame.bytes(data)));
		} finally {
			stateLock.unlock();
		}
		long deadline = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				downloadCondition.block(20);
				DownloadStatus s = downloadStatus;
				// An answer is checked before the deadline, so a reply that lands just as time
				// runs out is still returned.
				if (s == DownloadStatus.DOWNLOAD_RECEIVE) {
					return Arrays.copyOf(receiveBuffer, receivedLength);
				}
				if (s == DownloadStatus.DOWNLOAD_ERROR || s == DownloadStatus.DOWNLOAD_TIMEOUT || connection == null
						|| System.currentTimeMillis() > deadline) {
					return null;
				}
				if (s == DownloadStatus.DOWNLOAD_SEND_OK) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
		} finally {
			// Cleared on every exit path, so a later move to state 4 no longer arms nakTimer.
			downloadFlag = false;
			conditionWaiting = false;
		}
	}

	/** Closes the link and stops the loopers and threads. */
	public synchronized void close() {
		// deviceOpened goes false first, so postCtrl drops events from threads that are still
		// stopping. Timers and threads stop before the loopers quit, and the connection closes
		// last, with any IOException only logged.
		stateLock.lock();
		try {
			deviceOpened = false;
			deviceState = 0;
			if (ackTimer != null) ackTimer.cancel();
			if (nakTimer != null) nakTimer.cancel();
			ackTimer = null;
			nakTimer = null;
			if (readThread != null) readThread.cancel();
			if (writeThread != null) writeThread.cancel();
			readThread = null;
			writeThread = null;
			if (handler != null) handler.getLooper().quit();
			handler = null;
			handlerThread = null;
			if (ctrlHandler != null) ctrlHandler.getLooper().quit();
			ctrlHandler = null;
			Connection c = connection;
			connection = null;
			if (c != null) c.close();
		} catch (IOException e) {
			Log2.e(TAGNAME, "close: " + e);
		} finally {
			if (activeDownloader == this) activeDownloader = null;
			stateLock.unlock();
		}
	}

	/** A read or write loop of the link; cancel stops it. */
	abstract static class LinkThread extends Thread {
		private volatile boolean running = true;

		LinkThread(String name) {
			super(name);
			setDaemon(true);
		}

		abstract void loop() throws IOException;

		abstract void failed();

		/**
		 * loop repeats until cancel clears running. An IOException ends the thread and calls
		 * failed only if cancel was not called first, so a deliberate close reports nothing.
		 */
		@Override
		public void run() {
			try {
				while (running) loop();
			} catch (IOException e) {
				if (running) failed();
			}
		}

		void cancel() {
			running = false;
			interrupt();
		}
	}

}
