/*
 * open starts two looper threads and waits until both have built their handlers, then starts a
 * daemon reader and writer. The reader posts each read to the unpack handler; unpackData turns the
 * bytes into PosTransport frames and posts each one to the control handler. sendCommand numbers a
 * command, arms a one-shot timer that posts event 14 and queues the encoded bytes for the writer.
 * Read or write failures while open post event 20.
 */
package com.landicorp.liu.comm.api;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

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
 * The Bluetooth link to a Landi reader without ACKs: a command goes out once and the device's
 * answer (a data or message frame) ends the exchange; no answer in waitTimeout ms is a timeout.
 * The state machine is CtrlMessageHandler on the control looper (CtrlThread); received bytes are
 * unpacked by UnpackMessageHandler (UnpackDataThread). Device states as in BluetoothCommManager.
 */
public class NoAckCommManager {
	private static final String TAG = "BluetoothCommManager_noAck";

	/** Data, progress messages and errors of the link. */
	public interface Callback {
		void onReceive(byte[] data);

		void onProgress(byte[] message);

		void onError(int code, String message);
	}

	enum UnpackState {
		STX, COMMAND, NUM_HIGH, NUM_LOW, LEN_HIGH, LEN_LOW, DATA, ETX, LRC
	}

	/**
	 * Static, so all managers share the one set by the last CtrlThread to start; closeResource
	 * sets it to null, which turns post into a no-op.
	 */
	static Handler ctrlHandler;

	/**
	 * Held by exchangeData so the check for state 2 and the move to 3 happen as one step.
	 */
	final Lock stateLock = new ReentrantLock();
	/**
	 * Guards the unpack fields while each byte is handled; a finished frame is posted only after
	 * the lock is released.
	 */
	final Object unpackLock = new Object();
	final ConditionVariable shutdownCondition = new ConditionVariable();

	UnpackState unpackState = UnpackState.STX;
	final List<Byte> recvBytes = new ArrayList<Byte>();
	final List<Byte> frameData = new ArrayList<Byte>();
	RecvFrame currentFrame = new RecvFrame();
	int frameIndex;
	private int frameLength;
	private byte frameCommand;
	int frameNum;
	int lastFrameNum = -1;
	int commMode;
	boolean downloadFlag;
	volatile boolean isExchanging;
	boolean lastStateIsConnected;
	boolean lrcError;
	int cancelCount;
	int shutdownCount;
	/**
	 * Milliseconds; read when sendCommand arms the timer, so a change applies from the next
	 * command on.
	 */
	long waitTimeout = 5000;
	Timer timeoutTimer;
	Callback callback;
	/**
	 * Set here to 0 on close, 2 when idle, 3 while exchangeData queues a frame and 4 after that;
	 * only 2 accepts a new exchange.
	 */
	private volatile int deviceState;
	private boolean opened;
	private Handler unpackHandler;
	private final LinkedBlockingQueue<byte[]> txQueue = new LinkedBlockingQueue<byte[]>();
	private Thread reader;
	private Thread writer;
	private InputStream in;
	private OutputStream out;

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setWaitTimeout(long ms) {
		waitTimeout = ms;
	}

	int getDeviceState() {
		return deviceState;
	}

	void changeState(int state) {
		deviceState = state;
	}

	/** Back to connected: no exchange pending. */
	void resetState() {
		deviceState = 2;
		cancelCount = 0;
		shutdownCount = 0;
	}

	/** Sends the frame (numbered from the frame counter) and starts the answer timer. */
	void sendCommand(PosTransport command) {
		command.setFrameNumber(EmvFlowResult.next());
		// Only the newest command's timer stays armed; an older one that is still pending is
		// cancelled.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		timeoutTimer = new Timer();
		// Fires once after waitTimeout ms and posts event 14 unless it is cancelled first.
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				post(14, null);
			}
		}, waitTimeout);
		// Queued after the timer is armed, so the wait starts no later than the write.
		txQueue.add(command.encode());
	}

	/**
	 * Sends message what 0 with the event code in arg1; it is dropped when the control handler is
	 * gone or the link is not open, e.g. a timer firing after closeResource.
	 */
	private void post(int arg1, Object obj) {
		Handler h = ctrlHandler;
		if (h != null && opened) {
			h.obtainMessage(0, arg1, 0, obj).sendToTarget();
		}
	}

	/** Opens the link over the streams in the given mode (0 master-slave, 1 duplex). */
	public synchronized void open(InputStream input, OutputStream output, int mode) throws IOException {
		in = input;
		out = output;
		commMode = mode;
		// One count per looper thread; waiting here means both handlers exist before the reader
		// can post to them.
		CountDownLatch ready = new CountDownLatch(2);
		new CtrlThread(this, ready).start();
		new UnpackDataThread(this, ready).start();
		try {
			ready.await();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		opened = true;
		deviceState = 2;
		reader = new Thread(new Runnable() {
			public void run() {
				// Each read is copied to exactly n bytes, so reuse of buf cannot change a message
				// in flight; a 37-byte read sends a 37-byte array with arg1 37.
				byte[] buf = new byte[512];
				try {
					while (opened) {
						int n = in.read(buf);
						if (n < 0) {
							throw new IOException("link closed");
						}
						Handler h = unpackHandler;
						if (h != null) {
							h.obtainMessage(2, n, 0, Arrays.copyOf(buf, n)).sendToTarget();
						}
					}
				} catch (IOException e) {
					if (opened) {
						post(20, null);
					}
				}
			}
		}, "NoAckRead");
		writer = new Thread(new Runnable() {
			public void run() {
				try {
					while (opened) {
						// Blocks until a frame is queued; the interrupt from closeResource ends
						// the wait, and with opened false nothing is posted.
						byte[] b = txQueue.take();
						out.write(b);
						out.flush();
					}
				} catch (Exception e) {
					if (opened) {
						post(20, null);
					}
				}
			}
		}, "NoAckWrite");
		reader.setDaemon(true);
		writer.setDaemon(true);
		reader.start();
		writer.start();
	}

	/**
	 * Master-slave: sends the data; the answer reaches Callback.onReceive, or a timeout
	 * Callback.onError. Returns -1 when not connected or busy.
	 */
	public int exchangeData(byte[] data) {
		stateLock.lock();
		try {
			// Returns -1 before open and whenever the state is not 2, e.g. while it is still 4
			// after an earlier exchange.
			if (!opened || deviceState != 2) {
				return -1;
			}
			isExchanging = commMode == 0;
			deviceState = 3;
			sendCommand(new PosTransport((byte) 'D', PosTransport.bytes(data)));
			deviceState = 4;
			return 0;
		} finally {
			stateLock.unlock();
		}
	}

	/** Unpacks received bytes into frames for the control handler. */
	void unpackData(byte[] data, int len) throws CommException {
		for (int i = 0; i < len; i++) {
			PosTransport frame = null;
			synchronized (unpackLock) {
				byte b = data[i];
				int v = b & 0xFF;
				// Every byte is appended, but the STX state clears the list and keeps only a real
				// STX, so bytes between frames never build up.
				recvBytes.add(b);
				switch (unpackState) {
				case STX:
					recvBytes.clear();
					if (b == PosTransport.STX) {
						recvBytes.add(b);
						frameData.clear();
						currentFrame = new RecvFrame();
						frameIndex = 0;
						unpackState = UnpackState.COMMAND;
					}
					break;
				case COMMAND:
					frameCommand = b;
					unpackState = UnpackState.NUM_HIGH;
					break;
				case NUM_HIGH:
					// Big-endian: the bytes 0x01 then 0x28 give frame number 0x0128.
					currentFrame.setFrameNum(v << 8);
					unpackState = UnpackState.NUM_LOW;
					break;
				case NUM_LOW:
					currentFrame.setFrameNum(currentFrame.getFrameNum() | v);
					unpackState = UnpackState.LEN_HIGH;
					break;
				case LEN_HIGH:
					frameLength = v << 8;
					unpackState = UnpackState.LEN_LOW;
					break;
				case LEN_LOW:
					frameLength |= v;
					unpackState = frameLength == 0 ? UnpackState.ETX : UnpackState.DATA;
					break;
				case DATA:
					frameData.add(b);
					frameIndex++;
					if (frameIndex == frameLength) {
						unpackState = UnpackState.ETX;
					}
					break;
				case ETX:
					if (b != PosTransport.ETX) {
						unpackState = UnpackState.STX;
						// The state is already back at STX, and the throw also drops the rest of
						// this buffer.
						throw new CommException("no ETX in frame " + currentFrame.getFrameNum());
					}
					unpackState = UnpackState.LRC;
					break;
				// LRC byte: the frame is rebuilt and encoded, and the last encoded byte must equal
				// the received one.
				default:
					unpackState = UnpackState.STX;
					PosTransport t = new PosTransport(frameCommand, new ArrayList<Byte>(frameData));
					t.setFrameNumber(currentFrame.getFrameNum());
					byte[] enc = t.encode();
					if (enc[enc.length - 1] != b) {
						lrcError = true;
						throw new CommException("LRC error in frame " + currentFrame.getFrameNum());
					}
					frame = t;
					break;
				}
			}
			if (frame != null) {
				post(0, frame);
			}
		}
	}

	/** Closes the link and its loopers. */
	public synchronized void closeResource() {
		// Cleared first, so reader, writer and timer events from here on post nothing.
		opened = false;
		deviceState = 0;
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		if (reader != null) {
			reader.interrupt();
		}
		if (writer != null) {
			writer.interrupt();
		}
		if (unpackHandler != null) {
			// Quitting each looper ends its thread's loop; nulling ctrlHandler also makes later
			// posts no-ops.
			unpackHandler.getLooper().quit();
			unpackHandler = null;
		}
		if (ctrlHandler != null) {
			ctrlHandler.getLooper().quit();
			ctrlHandler = null;
		}
	}

	/** The control looper: runs CtrlMessageHandler. */
	static class CtrlThread extends Thread {
		final NoAckCommManager comm;
		private final CountDownLatch ready;

		CtrlThread(NoAckCommManager comm, CountDownLatch ready) {
			super("NoAckCtrl");
			this.comm = comm;
			this.ready = ready;
		}

		@Override
		public void run() {
			Looper.prepare();
			// Assigned before the count-down, so open never proceeds with a null control handler.
			ctrlHandler = new CtrlMessageHandler(this);
			ready.countDown();
			Looper.loop();
		}
	}

	/** The unpack looper: runs UnpackMessageHandler over the received bytes. */
	static class UnpackDataThread extends Thread {
		final NoAckCommManager comm;
		private final CountDownLatch ready;

		UnpackDataThread(NoAckCommManager comm, CountDownLatch ready) {
			super("NoAckUnpack");
			this.comm = comm;
			this.ready = ready;
		}

		@Override
		public void run() {
			Looper.prepare();
			// Assigned before the count-down, so the reader finds the unpack handler already set.
			comm.unpackHandler = new UnpackMessageHandler(this);
			ready.countDown();
			Looper.loop();
		}
	}
}
