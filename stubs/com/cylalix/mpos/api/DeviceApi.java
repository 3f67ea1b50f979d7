// Stand-in for the Cylalix mPOS SDK (outside code): the reader's API object, driving the simulated reader,
// and the TY reader's printer, which keeps what it printed (printed()).
package com.cylalix.mpos.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cylalix.mpos.api.util.LoadMacKeyListener;
import com.cylalix.mpos.api.util.LoadMasterKeyListener;
import com.cylalix.mpos.api.util.LoadPinKeyListener;
import com.cylalix.mpos.api.util.UpgradeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import readersim.SimulatedReader;

public class DeviceApi {
	private final Handler main = new Handler(Looper.getMainLooper());
	private IDeviceDelegate delegate;
	private boolean initialised;
	private boolean connected;
	private final HashMap<String, Object> controlParams = new HashMap<String, Object>();
	private final List<String> binB = new ArrayList<String>();
	private final List<String> binC = new ArrayList<String>();

	public DeviceApi(Context context, int type) {
	}

	private SimulatedReader reader() {
		return SimulatedReader.get();
	}

	public boolean initDevice() {
		initialised = true;
		return true;
	}

	public void setDelegate(IDeviceDelegate delegate) {
		this.delegate = delegate;
	}

	private void connected(final boolean ok) {
		connected = ok;
		if (delegate != null) {
			main.post(new Runnable() {
				public void run() {
					delegate.onConnectedDevice(ok);
				}
			});
		}
	}

	/** Searches for the named reader and connects to it. */
	public boolean openSearchDev(String name) {
		if (!initialised) return false;
		boolean ok = reader().connect(name);
		connected(ok);
		return ok;
	}

	public boolean openDevice(String name) {
		return openSearchDev(name);
	}

	public boolean connectBT(String address, int timeout) {
		return openSearchDev(address);
	}

	public void connectByName(String name, int timeout) {
		openSearchDev(name);
	}

	public boolean isConnected() {
		return connected;
	}

	/** Connects to the named reader (the link comes up before the call returns). */
	public void doConnectBlueTooth(String name, int timeout) {
		openSearchDev(name);
	}

	public void logoff() {
		disconnectDevice();
	}

	/** The master key in hex, optionally followed by its check value; 0 when the reader took it. */
	public int downloadMainKey(String hex, int index, boolean encrypted, final LoadMasterKeyListener listener) {
		byte[] data = hex == null ? null : readersim.SimulatedReader.hex(hex);
		final boolean ok = connected && data != null && data.length >= 8;
		if (ok) reader().loadMasterKey(key(data));
		main.post(new Runnable() {
			public void run() {
				if (ok) listener.onLoadMasterKeySucc(); else listener.onError(-1, "导入主密钥失败");
			}
		});
		return ok ? 0 : -1;
	}

	/** The PIN key encrypted under the master key, in hex, optionally with its check value. */
	public int downloadWorkingKey_PIN(String hex, int index, final LoadPinKeyListener listener) {
		byte[] data = readersim.SimulatedReader.hex(hex);
		final boolean ok = connected && reader().loadPinKey(key(data), kcv(data));
		main.post(new Runnable() {
			public void run() {
				if (ok) listener.onLoadPinKeySucc(); else listener.onError(-1, "导入pin密钥失败");
			}
		});
		return ok ? 0 : -1;
	}

	public int downloadWorkingKey_MAC(String hex, int index, final LoadMacKeyListener listener) {
		byte[] data = readersim.SimulatedReader.hex(hex);
		final boolean ok = connected && reader().loadMacKey(key(data), kcv(data));
		main.post(new Runnable() {
			public void run() {
				if (ok) listener.onLoadMacKeySucc(); else listener.onError(-1, "导入mac密钥失败");
			}
		});
		return ok ? 0 : -1;
	}

	/** Connects straight to the reader at the address (no search, so no initDevice first). */
	public void connectDevice(String address) {
		connected(reader().connect(address));
	}

	public String getDeviceSN() {
		return connected ? reader().serialNumber() : null;
	}

	public void loadMasterKey(byte index, byte[] key, final LoadMasterKeyListener listener) {
		final boolean ok = connected && key != null && (key.length == 8 || key.length == 16 || key.length == 24);
		if (ok) reader().loadMasterKey(key);
		main.post(new Runnable() {
			public void run() {
				if (ok) listener.onLoadMasterKeySucc(); else listener.onError(-1, "导入主密钥失败");
			}
		});
	}

	/** Each key encrypted under the master key, optionally followed by its 4-byte check value. */
	public void loadPinMacKey(byte index, byte[] pinKey, byte[] macKey, final LoadPinKeyListener pinListener,
			final LoadMacKeyListener macListener) {
		final boolean pinOk = connected && reader().loadPinKey(key(pinKey), kcv(pinKey));
		final boolean macOk = connected && reader().loadMacKey(key(macKey), kcv(macKey));
		main.post(new Runnable() {
			public void run() {
				if (pinOk) pinListener.onLoadPinKeySucc(); else pinListener.onError(-1, "导入pin密钥失败");
				if (macOk) macListener.onLoadMacKeySucc(); else macListener.onError(-1, "导入mac密钥失败");
			}
		});
	}

	private static byte[] key(byte[] data) {
		return java.util.Arrays.copyOf(data, data.length >= 16 ? 16 : 8);
	}

	private static byte[] kcv(byte[] data) {
		int k = data.length >= 16 ? 16 : 8;
		return data.length > k ? java.util.Arrays.copyOfRange(data, k, data.length) : null;
	}

	public int setControlParam(HashMap params) {
		if (!connected) return 0;
		controlParams.putAll(params);
		return 1;
	}

	public int addBinB(String bin) {
		if (!connected) return 0;
		binB.add(bin);
		return 1;
	}

	public int LoadBinC(String index, String bin, String start) {
		if (!connected) return 0;
		binC.add(bin);
		return 1;
	}

	public boolean getBinStartSymbol(String type) {
		return "03".equals(type) ? !binC.isEmpty() : !binB.isEmpty();
	}

	public void autoCheckDevice(boolean auto) {
	}

	/**
	 * Waits for the card and reports it to the delegate: card number, track 2 ("d" separator as
	 * the reader writes it), expiry, sequence number, IC data and the PIN block of the PIN typed
	 * on the reader.
	 */
	public void readCard(String amount, String dateTime, byte timeout, boolean inputPin) {
		if (!connected) {
			if (delegate != null) delegate.onReceiveError("01", -1, "设备未连接");
			return;
		}
		final SimulatedReader.Card card = reader().card();
		final HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("cardType", card.isIc() ? "IC卡" : "磁条卡");
		info.put("cardNumber", card.pan);
		info.put("encTrack2Ex", card.track2.replace('=', 'd'));
		info.put("track2data", card.track2);
		info.put("track3data", card.track3);
		info.put("expiryDate", card.expiry);
		if (card.isIc()) {
			info.put("cardSeqNum", card.cardSequence());
			String pan = card.pan.length() % 2 == 0 ? card.pan : card.pan + "F";
			info.put("icData", "5A" + String.format("%02X", pan.length() / 2) + pan + "5F2403" + card.expiry + "31"
					+ "5F3401" + card.cardSequence().substring(card.cardSequence().length() - 2));
		}
		byte[] pin = inputPin ? reader().pinBlock(reader().typedPin(), card.pan) : null;
		info.put("pin", pin == null ? "" : SimulatedReader.hex(pin));
		main.post(new Runnable() {
			public void run() {
				if (delegate != null) delegate.onReadCard(info);
			}
		});
	}

	public HashMap<String, Object> getICSwipeChipData() {
		SimulatedReader.Card card = reader().card();
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("cardNumber", card.pan);
		m.put("cardSeqNum", card.cardSequence());
		m.put("expiryDate", card.expiry);
		return m;
	}

	/** PIN block (hex) of a PIN typed on the phone, for the card last read. */
	public String getPinBlock(String pin) {
		return SimulatedReader.hex(reader().pinBlock(pin, reader().card().pan));
	}

	/** Waits for the card and reports it as readCard does, with the PIN typed on the reader. */
	public void getBuildInSmartCard() {
		readCard("", "", (byte) 0, true);
	}

	public String upgrade(byte[] firmware, UpgradeListener listener) {
		if (!connected || firmware == null || firmware.length == 0) {
			listener.deviceDownloadFail();
			return "01";
		}
		listener.showProgress(100);
		return "00";
	}

	public void cancel() {
		if (delegate != null) delegate.onOperateCancel();
	}

	public void closeDevice() {
		disconnectDevice();
	}

	public void disconnectDevice() {
		boolean was = connected;
		connected = false;
		reader().disconnect();
		if (was && delegate != null) delegate.onDisconnectedDevice(true);
	}

	public void freeDevice() {
		disconnectDevice();
		initialised = false;
	}

	private static final List<String> PRINTED = java.util.Collections.synchronizedList(new ArrayList<String>());

	/** Prints the text on the reader's printer; false when no reader is connected. */
	public boolean print(String text) {
		final boolean ok = connected;
		if (ok) PRINTED.add(text);
		main.post(new Runnable() {
			public void run() {
				if (delegate != null) delegate.PrintFinished(ok);
			}
		});
		return ok;
	}

	/** Everything printed so far, oldest first. */
	public static List<String> printed() {
		return new ArrayList<String>(PRINTED);
	}
}
