// Stand-in for the Landi mPOS SDK (outside code): the reader API, driving the simulated reader.
package com.landicorp.android.mpos.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.OnErrorListener;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import readersim.SimulatedReader;

/**
 * Imitates the Landi reader API by forwarding each call to the single SimulatedReader. Most
 * listener callbacks are posted to the main looper, so they arrive after the call returns; the
 * WaitingCardCallback form of waitingCard calls back on its own thread instead. openDevice sets
 * the open flag from SimulatedReader.connect, and most calls check isConnected first, reporting
 * ERROR_NOT_OPEN otherwise. waitingCard and startPBOC keep the simulated card that getPANPlain and
 * getTrackDataCipher read later; cancleTrade and PBOCStop clear it. Card type, hint, timeout and
 * key index arguments are ignored.
 */
public class LandiMPos {
	public static final int ERROR_NOT_OPEN = 0x8A01;
	public static final int ERROR_KEY = 0x8A02;
	public static final int ERROR_NO_CARD = 0x8A03;

	private static LandiMPos instance;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean searching;
	private boolean open;
	private SimulatedReader.Card card;

	public static synchronized LandiMPos getInstance(Context context) {
		if (instance == null) instance = new LandiMPos();
		return instance;
	}

	private SimulatedReader reader() {
		return SimulatedReader.get();
	}

	public boolean isConnected() {
		return open && reader().isConnected();
	}

	public void startSearchDev(final CommunicationManagerBase.DeviceSearchListener listener, boolean bluetooth,
			boolean audio, long timeout) {
		searching = true;
		main.post(new Runnable() {
			public void run() {
				if (!searching) return;
				DeviceInfo info = new DeviceInfo();
				info.setName(reader().name());
				info.setIdentifier(reader().address());
				info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
				listener.discoverOneDevice(info);
				searching = false;
				listener.discoverComplete();
			}
		});
	}

	public void stopSearchDev() {
		searching = false;
	}

	public void openDevice(CommunicationManagerBase.CommunicationMode mode, DeviceInfo info,
			BasicReaderListeners.OpenDeviceListener listener) {
		openDevice(info, listener);
	}

	public void openDevice(final DeviceInfo info, final BasicReaderListeners.OpenDeviceListener listener) {
		main.post(new Runnable() {
			public void run() {
				String id = info == null ? null : info.getIdentifier();
				if (info != null && info.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
					id = null;
				}
				open = reader().connect(id);
				if (open) listener.openSucc(); else listener.openFail();
			}
		});
	}

	public void openDevice(final DeviceInfo info, final MyConnectListener listener) {
		openDevice(info, new BasicReaderListeners.OpenDeviceListener() {
			public void openSucc() {
				listener.onConnected();
			}

			public void openFail() {
				listener.onFailed(ERROR_NOT_OPEN);
			}
		});
	}

	public void getDeviceInfo(final NeptuneTerminal.Callback<DeviceInfoData> callback) {
		main.post(new Runnable() {
			public void run() {
				if (isConnected()) {
					// The version is always 1.0 here rather than the reader's firmware version.
					callback.onSuccess(new DeviceInfoData(reader().serialNumber(), "1.0"));
				} else {
					callback.onFailed(ERROR_NOT_OPEN);
				}
			}
		});
	}

	public void closeDevice(BasicReaderListeners.CloseDeviceListener listener) {
		open = false;
		reader().disconnect();
		if (listener != null) listener.closeSucc();
	}

	private boolean checkOpen(OnErrorListener listener) {
		if (isConnected()) return true;
		error(listener, ERROR_NOT_OPEN, "device not open");
		return false;
	}

	private void error(final OnErrorListener listener, final int code, final String msg) {
		main.post(new Runnable() {
			public void run() {
				listener.onError(code, msg);
			}
		});
	}

	public String getSN() {
		return isConnected() ? reader().serialNumber() : null;
	}

	public void getDeviceInfo(final BasicReaderListeners.GetDeviceInfoListener listener) {
		if (!checkOpen(listener)) return;
		main.post(new Runnable() {
			public void run() {
				MPosDeviceInfo info = new MPosDeviceInfo();
				info.deviceSN = reader().serialNumber();
				listener.onGetDeviceInfoSucc(info);
			}
		});
	}

	/** The key in the clear, optionally followed by its 4-byte check value (the key encrypting eight zero bytes). */
	public void loadMasterKey(byte index, final byte[] key, final BasicReaderListeners.LoadMasterKeyListener listener) {
		if (!checkOpen(listener)) return;
		try {
			int keyLen = key != null && key.length > 16 && key.length < 24 ? 16 : key != null && key.length > 8 && key.length < 16 ? 8 : -1;
			if (keyLen > 0) {
				byte[] k = java.util.Arrays.copyOf(key, keyLen);
				byte[] kcv = SimulatedReader.des(k, new byte[8], true);
				for (int i = keyLen; i < key.length; i++) {
					if (kcv[i - keyLen] != key[i]) {
						error(listener, ERROR_KEY, "master key check failed");
						return;
					}
				}
				reader().loadMasterKey(k);
			} else {
				reader().loadMasterKey(key);
			}
		} catch (IllegalArgumentException e) {
			error(listener, ERROR_KEY, e.getMessage());
			return;
		}
		main.post(new Runnable() {
			public void run() {
				listener.onLoadMasterKeySucc();
			}
		});
	}

	/** The key comes encrypted under the master key, optionally followed by a 4-byte check value. */
	public void loadPinKey(byte index, byte[] data, final BasicReaderListeners.LoadPinKeyListener listener) {
		if (!checkOpen(listener)) return;
		int keyLen = data.length >= 24 ? (data.length == 24 ? 24 : 16) : (data.length >= 16 ? 16 : 8);
		byte[] key = java.util.Arrays.copyOf(data, keyLen);
		byte[] kcv = data.length > keyLen ? java.util.Arrays.copyOfRange(data, keyLen, data.length) : null;
		if (!reader().loadPinKey(key, kcv)) {
			error(listener, ERROR_KEY, "pin key check failed");
			return;
		}
		main.post(new Runnable() {
			public void run() {
				listener.onLoadPinKeySucc();
			}
		});
	}

	public void waitingCard(BasicReaderListeners.WaitCardType type, String amount, String hint, int timeout,
			final BasicReaderListeners.WaitingCardListener listener) {
		if (!checkOpen(listener)) return;
		card = reader().card();
		main.post(new Runnable() {
			public void run() {
				listener.onWaitingCardSucc(card.isIc() ? BasicReaderListeners.CardType.IC_CARD
						: BasicReaderListeners.CardType.MAGNETIC_CARD);
			}
		});
	}

	public void cancleTrade() {
		card = null;
	}

	public void getPANPlain(final BasicReaderListeners.GetPANListener listener) {
		if (!checkOpen(listener)) return;
		if (card == null) {
			error(listener, ERROR_NO_CARD, "no card");
			return;
		}
		final String pan = card.pan;
		main.post(new Runnable() {
			public void run() {
				listener.onGetPANSucc(pan);
			}
		});
	}

	public void getTrackDataCipher(final BasicReaderListeners.GetTrackDataCipherListener listener) {
		if (!checkOpen(listener)) return;
		if (card == null) {
			error(listener, ERROR_NO_CARD, "no card");
			return;
		}
		final SimulatedReader.Card c = card;
		main.post(new Runnable() {
			public void run() {
				listener.onGetTrackDataCipherSucc("", c.track2, c.track3, c.expiry);
			}
		});
	}

	/** The card holder types the PIN on the reader; the PIN block is made under the loaded PIN key. */
	public void inputPin(InputPinParameter parameter, final BasicReaderListeners.InputPinListener listener) {
		if (!checkOpen(listener)) return;
		final byte[] block = reader().pinBlock(reader().typedPin(), parameter.getCardNO());
		if (block == null) {
			error(listener, ERROR_KEY, "no pin key");
			return;
		}
		main.post(new Runnable() {
			public void run() {
				listener.onInputPinSucc(block);
			}
		});
	}

	public void encryptPin(EncryptPinData data, final BasicReaderListeners.EncryptPinListener listener) {
		if (!checkOpen(listener)) return;
		final byte[] block = reader().pinBlock(data.getPinData(), data.getCardNO());
		if (block == null) {
			error(listener, ERROR_KEY, "no pin key");
			return;
		}
		main.post(new Runnable() {
			public void run() {
				listener.onEncryptPinSucc(block);
			}
		});
	}

	/** Reads the IC card: the EMV result first, then the IC data (TLV) and the PIN block. */
	public void startPBOC(StartPBOCParam param, final BasicReaderListeners.EMVProcessListener processListener,
			final PBOCStartListener startListener) {
		if (!checkOpen(startListener)) return;
		card = reader().card();
		final SimulatedReader.Card c = card;
		final byte[] pin = reader().pinBlock(reader().typedPin(), c.pan);
		final byte[] tlv = tlv(c, param.getAuthorizedAmount());
		main.post(new Runnable() {
			public void run() {
				processListener.onEMVProcessSucc(new MPosEMVProcessResult(c.pan, c.cardSequence(), c.track2, c.expiry));
				if (pin == null) {
					startListener.onError(ERROR_KEY, "no pin key");
				} else {
					startListener.onPBOCStartSuccess(new StartPBOCResult(tlv, pin));
				}
			}
		});
	}

	public void PBOCStop(final PBOCStopListener listener) {
		card = null;
		main.post(new Runnable() {
			public void run() {
				listener.onPBOCStopSuccess();
			}
		});
	}

	public void printSlip(int copies, ArrayList<MPosPrintLine> lines, int timeout,
			final BasicReaderListeners.PrintSlipListener listener) {
		main.post(new Runnable() {
			public void run() {
				// Nothing is printed: copies, lines and timeout are ignored, and the listener gets
				// SUCCESS even when no reader is open, unlike the SDK, which prints the slip on
				// the reader.
				listener.onPrintSlipComplete(BasicReaderListeners.PrintResult.SUCCESS);
			}
		});
	}

	// ---- the callback-style SDK version (DeviceOpenCallback, WaitingCardCallback, InputInfoCallback, PrintCallback) ----

	public void openDevice(CommunicationManagerBase.CommunicationMode mode, final DeviceInfo info,
			final com.landicorp.mpos.reader.DeviceOpenCallback callback) {
		main.post(new Runnable() {
			public void run() {
				String id = info == null ? null : info.getIdentifier();
				if (info != null && info.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
					id = null;
				}
				open = reader().connect(id);
				if (open) callback.onOpenSuccess(reader().address());
				else callback.onOpenFail(new com.landicorp.mpos.reader.ErrInfo(ERROR_NOT_OPEN, "device not open"));
			}
		});
	}

	/** Waits for the card and reads it: a swiped card as track data, a chip card as its EMV result and IC data. */
	public void waitingCard(BasicReaderListeners.WaitCardType type, final String amount, String hint, int timeout,
			final com.landicorp.mpos.reader.WaitingCardCallback callback) {
		if (!isConnected()) {
			main.post(new Runnable() {
				public void run() {
					callback.onFail(new com.landicorp.mpos.reader.ErrInfo(ERROR_NOT_OPEN, "device not open"));
				}
			});
			return;
		}
		card = reader().card();
		final SimulatedReader.Card c = card;
		new Thread(new Runnable() {
			public void run() {
				if (c.isIc()) {
					callback.onReadCard(new com.mf.mpos.pub.result.StartEmvResult(c.pan, c.track2.replace('=', 'D'),
							c.track3, c.expiry, c.cardSequence(), SimulatedReader.hex(tlv(c, amount))));
				} else {
					com.mf.mpos.pub.result.ReadMagcardResult r = new com.mf.mpos.pub.result.ReadMagcardResult();
					r.sPan = c.pan;
					r.sTrack2 = c.track2;
					r.sTrack3 = c.track3;
					r.sExpData = c.expiry;
					callback.onReadMagneticCard(r);
				}
			}
		}, "LandiWaitCard").start();
	}

	public void encryptPin(EncryptPinData data, final com.landicorp.mpos.reader.InputInfoCallback callback) {
		final byte[] block = isConnected() ? reader().pinBlock(data.getPinData(), data.getCardNO()) : null;
		main.post(new Runnable() {
			public void run() {
				if (block == null) callback.onFail(new com.landicorp.mpos.reader.ErrInfo(ERROR_KEY, "no pin key"));
				else callback.onSuccess(new com.landicorp.mpos.reader.InputInfoResult(SimulatedReader.hex(block)));
			}
		});
	}

	public void printSlip(int copies, ArrayList<MPosPrintLine> lines, int timeout,
			final com.landicorp.mpos.reader.PrintCallback callback) {
		main.post(new Runnable() {
			public void run() {
				if (isConnected()) callback.onPrintSuccess();
				else callback.onPrintFail(ERROR_NOT_OPEN, "device not open");
			}
		});
	}

	public void openDevice(final DeviceInfo info, final com.landicorp.mpos.reader.BaseMposListener listener) {
		main.post(new Runnable() {
			public void run() {
				open = reader().connect(info == null ? null : info.getIdentifier());
				if (open) listener.onConnectionSucess();
				else listener.onConnectionFailed(new Error("device not open"), "device not open");
			}
		});
	}

	public void getDeviceInfo(final com.landicorp.mpos.reader.BaseMposListener listener) {
		main.post(new Runnable() {
			public void run() {
				if (isConnected()) listener.onGetDeviceInfoSucess(reader().serialNumber());
				else listener.onGetDeviceInfoFailed(new Error("device not open"), "device not open");
			}
		});
	}

	/** Tag 5A (PAN), 57 (track 2 equivalent), 5F24 (expiry), 5F34 (sequence), 9F02 (amount). */
	static byte[] tlv(SimulatedReader.Card c, String amount) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		put(out, new byte[] { 0x5A }, bcd(c.pan));
		put(out, new byte[] { 0x57 }, bcd(c.track2.replace('=', 'D')));
		put(out, new byte[] { 0x5F, 0x24 }, bcd(c.expiry + "31"));
		put(out, new byte[] { 0x5F, 0x34 }, bcd(c.cardSequence().substring(c.cardSequence().length() - 2)));
		if (amount != null && amount.length() > 0) {
			String a = amount;
			while (a.length() < 12) a = "0" + a;
			put(out, new byte[] { (byte) 0x9F, 0x02 }, bcd(a));
		}
		return out.toByteArray();
	}

	private static void put(ByteArrayOutputStream out, byte[] tag, byte[] value) {
		out.write(tag, 0, tag.length);
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	private static byte[] bcd(String digits) {
		if (digits.length() % 2 != 0) digits = digits + "F";
		return SimulatedReader.hex(digits);
	}
}
