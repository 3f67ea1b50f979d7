/*
 * Must be created on a thread with a Looper, because this Handler binds to the creating thread,
 * and only after CameraManager.init and openDriver. The constructor starts a decode thread with
 * its own Looper, waits until its handler exists, starts the preview and asks for a frame. Each
 * failed decode asks for the next frame, so at most one frame is in flight at a time, and the
 * first success ends the loop.
 */
package com.fenletro.app.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenletro.app.zxing.MipcaActivityCapture;
import com.fenletro.app.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the scan of the capture screen: starts the preview, decodes each preview frame on a
 * decoding thread, asks for the next frame while nothing is read, and gives the first code read
 * to the screen (handleDecode).
 */
public final class CaptureActivityHandler extends Handler {
	static final int DECODE = 1;
	static final int DECODE_SUCCEEDED = 2;
	static final int DECODE_FAILED = 3;
	static final int QUIT = 4;

	private final MipcaActivityCapture activity;
	private final Thread decodeThread;
	private Handler decodeHandler;
	private boolean running = true;

	public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		this.activity = activity;
		final Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		// If no formats are given, QR Code, Code 128 and EAN-13 are tried.
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
			decodeFormats.add(BarcodeFormat.CODE_128);
			decodeFormats.add(BarcodeFormat.EAN_13);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		final Object ready = new Object();
		decodeThread = new Thread("decode") {
			@Override
			public void run() {
				// The decode thread needs its own Looper before a Handler can be created on it.
				Looper.prepare();
				final MultiFormatReader reader = new MultiFormatReader();
				reader.setHints(hints);
				// decodeHandler is assigned under the same lock the constructor waits on, so the
				// constructor sees it once notified.
				synchronized (ready) {
					decodeHandler = new Handler() {
						@Override
						public void handleMessage(Message message) {
							if (message.what == DECODE) {
								decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
							} else if (message.what == QUIT) {
								Looper.myLooper().quit();
							}
						}
					};
					ready.notifyAll();
				}
				Looper.loop();
			}
		};
		synchronized (ready) {
			decodeThread.start();
			// The loop guards against spurious wakeups; an interrupt ends the wait early.
			while (decodeHandler == null) {
				try {
					ready.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		// The preview must be running first, because requestPreviewFrame does nothing otherwise.
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
		Result result = null;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					CameraManager.get().buildLuminanceSource(data, width, height))));
		} catch (ReaderException e) {
			// nothing readable in this frame
		} finally {
			// The reader is reset after every frame, whether or not a code was read.
			reader.reset();
		}
		if (result != null) {
			// Results are posted to this handler, so handleDecode and the next frame request run
			// on the creating thread.
			obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
		} else {
			obtainMessage(DECODE_FAILED).sendToTarget();
		}
	}

	@Override
	public void handleMessage(Message message) {
		// After a success or after quit, late results from the decode thread are dropped.
		if (!running) {
			return;
		}
		switch (message.what) {
		case DECODE_SUCCEEDED:
			// The flag is cleared before handleDecode and no new frame is requested, so the scan
			// stops at the first code read.
			running = false;
			activity.handleDecode((Result) message.obj, (Bitmap) null);
			break;
		case DECODE_FAILED:
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
			break;
		}
	}

	public void quit() {
		// The steps run in this order: block further results, stop the preview so no new frame
		// arrives, end the decode Looper, wait up to 500 ms for the thread, then drop any results
		// already queued.
		running = false;
		CameraManager.get().stopPreview();
		decodeHandler.obtainMessage(QUIT).sendToTarget();
		try {
			decodeThread.join(500);
		} catch (InterruptedException e) {
			// leave it
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}

	private void restartPreviewAndDecode() {
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		activity.drawViewfinder();
	}
}
