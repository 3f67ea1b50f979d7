/*
 * Drives a Newland ME3x card reader through the Newland driver's DeviceManager. connect (or
 * connectBT, which first resolves a Bluetooth address) starts the link. After that, each call
 * looks up a module on the connected device: the swiper, the card reader, the PIN pad and key
 * store, or EMV. loadMasterKey records the main key slot, and every later working-key load goes
 * under that slot, so the main key has to be loaded first. emvController holds the running EMV
 * transaction until cancelOperation ends it. Functions the reader lacks either return a FAILED or
 * NONE result or throw UnsupportedOperationException.
 */
package com.td.three.mmb.pay.device.newland;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.UpdateAppListener;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KSNKeyType;
import com.newland.mtype.module.common.pin.KSNLoadResult;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.LoadPKResultCode;
import com.newland.mtype.module.common.pin.LoadPKType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinInputResult;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.rfcard.RFKeyMode;
import com.newland.mtype.module.common.rfcard.RFResult;
import com.newland.mtype.module.common.storage.StorageResult;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The Newland ME3x reader behind NewlandDevice: the driver's device manager opens the link, and
 * each job goes to the device's modules (swiper, card reader, key store and PIN pad, EMV).
 * Working keys sit in slots PIN_KEY_INDEX, MAC_KEY_INDEX and TRACK_KEY_INDEX under the main key.
 */
public class NewlandController implements NewlandDevice {
	private static final String TAG = "NewlandController";
	// The swipe screens encrypt the PIN block with WorkingKey(4), the PIN key's slot.
	static final int PIN_KEY_INDEX = 4;
	/**
	 * calcMac always uses this slot, and loadWorkingKey stores MAC keys here.
	 */
	static final int MAC_KEY_INDEX = 2;
	/**
	 * swipeCard encrypts tracks with this slot; indexOf also sends every working-key type other
	 * than PIN and MAC here.
	 */
	static final int TRACK_KEY_INDEX = 3;
	/**
	 * Both swipe calls ask the swiper for the second and third tracks only.
	 */
	private static final SwiperReadModel[] TRACKS = { SwiperReadModel.READ_SECOND_TRACK,
			SwiperReadModel.READ_THIRD_TRACK };

	/**
	 * There is one manager per controller; connect initialises it, and device() gets every module
	 * through it.
	 */
	private final DeviceManager deviceManager = new DeviceManager();
	/**
	 * Set by the context constructor, or by connect when it is given a non-null context.
	 */
	private Context context;
	private String driverName;
	/**
	 * Set by startEmvReadWithAmount and cleared by cancelOperation, so it holds at most the latest
	 * EMV transaction.
	 */
	private EmvTransController emvController;
	/**
	 * Only the PIN entries read this (startPinInput, pollPinEvent); setTimeout changes it from the
	 * default of 60.
	 */
	private int timeout = 60;
	/**
	 * This is the main key slot that every working-key load is encrypted under. It starts at 1 and
	 * is replaced by a successful loadMasterKey and by every loadPinKey.
	 */
	private int mainKeyIndex = 1;
	/**
	 * Values live only in this map; getIntValue reads them back.
	 */
	private final Map<String, Integer> params = new HashMap<String, Integer>();

	// Bluetooth discovery state, filled by BluetoothDiscoveryReceiver.
	final Map<String, String> nameToAddress = new HashMap<String, String>();
	/**
	 * Holds the devices found during discovery.
	 */
	final List<BluetoothDeviceEntry> entries = new ArrayList<BluetoothDeviceEntry>();
	String targetName = "";
	String targetAddress;
	int discoveryState;
	/**
	 * getDefaultAdapter gives null on a phone without Bluetooth, which is why connectBT checks it.
	 */
	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * With this constructor, context stays null until connect receives one.
	 */
	public NewlandController() {
	}

	public NewlandController(Context context) {
		this.context = context;
	}

	/** A controller for the named driver (DeviceConnector connects it). */
	public static NewlandController create(String driverName) {
		// context stays null here, so the first connect must pass one.
		NewlandController c = new NewlandController();
		c.driverName = driverName;
		return c;
	}

	/**
	 * A null name gives false; otherwise the name must have been seen during discovery.
	 */
	boolean isDeviceNamed(String name) {
		return name != null && nameToAddress.containsKey(name);
	}

	/**
	 * Every module accessor goes through here, so any device call made before a device is
	 * connected fails with this code -1 exception.
	 */
	private Device device() {
		Device d = deviceManager.getDevice();
		if (d == null) throw new DeviceRTException(-1, "device not connected");
		return d;
	}

	/**
	 * The module is looked up afresh on each call, so it always belongs to the device connected
	 * now.
	 */
	private PinInput pinInput() {
		return (PinInput) device().getStandardModule(ModuleType.COMMON_PININPUT);
	}

	private Swiper swiper() {
		return (Swiper) device().getStandardModule(ModuleType.COMMON_SWIPER);
	}

	// ---- link ----

	@Override
	public void connect(Context context, String targetName, DeviceConnParams connParams,
			DeviceEventListener<ConnectionCloseEvent> eventListener) {
		// A null context keeps the context already stored.
		if (context != null) this.context = context;
		// targetName serves as the driver name given to the manager, and it replaces the one set
		// by create.
		this.driverName = targetName;
		// init must run before connect; connectBT then reads getConnState to see whether the link
		// came up.
		deviceManager.init(this.context, targetName, connParams, eventListener);
		deviceManager.connect();
	}

	@Override
	public void close() {
		// Unlike close2, this leaves any EMV transaction uncancelled.
		deviceManager.disconnect();
	}

	@Override
	public void close2() {
		// The EMV transaction is cancelled while the device is still reachable, before the link
		// drops.
		cancelOperation();
		deviceManager.disconnect();
	}

	@Override
	public void disconnect() {
		deviceManager.disconnect();
	}

	@Override
	public DeviceManager.DeviceConnState getConnState() {
		return deviceManager.getDeviceConnState();
	}

	@Override
	public DeviceConnParams getConnParams() {
		return deviceManager.getConnParams();
	}

	@Override
	public void reset() throws Exception {
		// Only the EMV transaction is cancelled; the link stays up.
		cancelOperation();
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	// ---- identity ----

	@Override
	public String getSerialNumber() {
		// Throws the not-connected exception from device() when no reader is connected.
		return device().getDeviceInfo().getSN();
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return device().getDeviceInfo();
	}

	@Override
	public DeviceInfo getSystemInfo() {
		// Returns the same device info as getDeviceInfo.
		return device().getDeviceInfo();
	}

	// ---- cards ----

	@Override
	public SwipResult readSwipe(int timeOut) throws InterruptedException {
		// Plain tracks with the account and expiry, which the swipe screens read from it.
		return swiper().readSimposResult(TRACKS, TrackSecurityPaddingType.NONE, null, null, null, null);
	}

	/**
	 * Unlike readSwipe, this gives the driver the track key slot (3) for the read.
	 */
	@Override
	public SwipResult swipeCard(String tips, long timeout, TimeUnit timeUnit) {
		return swiper().readSimposResult(TRACKS, TrackSecurityPaddingType.NONE, new WorkingKey(TRACK_KEY_INDEX), null,
				null, null);
	}

	@Override
	public SwipResult swipeCardWithTag(String tag, long timeout, TimeUnit timeUnit) {
		// The tag is passed on in the tips position.
		return swipeCard(tag, timeout, timeUnit);
	}

	@Override
	public void startCardRead(Context context, OpenCardType[] cardtype, CardRule cardrule, String tag, long timeout,
			TimeUnit timeunit, CardReadCallback cardreadCallback) throws Exception {
		// No amount is given, so the callback receives null as the amount.
		startCardReadWithAmount(context, cardtype, tag, null, timeout, timeunit, cardrule, cardreadCallback);
	}

	/**
	 * Waits for a card: a swiped card is read from the swiper and reported through
	 * onSwipMagneticCard; a chip card runs the EMV process, whose steps reach the callback.
	 */
	@Override
	public void startCardReadWithAmount(Context context, OpenCardType[] cardtype, String tag, BigDecimal amount,
			long timeout, TimeUnit timeunit, CardRule cardrule, CardReadCallback cardreadCallback) throws Exception {
		// openCardReader blocks until a card is presented or the wait ends, and returns how the
		// card came in.
		CardReader reader = (CardReader) device().getStandardModule(ModuleType.COMMON_CARDREADER);
		OpenCardType presented = reader.openCardReader(tag, cardtype, timeout, timeunit);
		// Only a swipe goes to the swiper, and the callback gets the amount and 0. Any other
		// opening type is read by the EMV process.
		if (presented == OpenCardType.SWIPER) {
			cardreadCallback.onSwipMagneticCard(swipeCard(tag, timeout, timeunit), amount, 0);
		} else {
			startEmvReadWithAmount(context, cardtype, tag, amount, timeout, timeunit, cardrule, cardreadCallback);
		}
	}

	@Override
	public void startEmvRead(Context context, OpenCardType[] cardtype, CardRule cardrule, String tag, long timeout,
			TimeUnit timeunit, CardReadCallback cardreadCallback) throws Exception {
		// Runs EMV with a null amount.
		startEmvReadWithAmount(context, cardtype, tag, null, timeout, timeunit, cardrule, cardreadCallback);
	}

	@Override
	public void startEmvReadWithAmount(Context context, OpenCardType[] cardtype, String tag, BigDecimal amount,
			long timeout, TimeUnit timeunit, CardRule cardrule, CardReadCallback cardreadCallback) throws Exception {
		// Each start replaces the stored controller, so cancelOperation reaches only the newest
		// transaction.
		emvController = getEmvModule().getEmvTransController(cardreadCallback);
		// The second amount is always zero; the first may be null when the call comes through
		// startEmvRead.
		emvController.startEmv(amount, BigDecimal.ZERO, true);
	}

	@Override
	public EmvModule getEmvModule() {
		return (EmvModule) device().getStandardModule(ModuleType.COMMON_EMV);
	}

	@Override
	public EmvModule getEmvModuleAlt() {
		// Returns the same EMV module as getEmvModule.
		return getEmvModule();
	}

	@Override
	public void cancelOperation() {
		// Clearing the field makes a second cancel, from reset or close2, do nothing.
		if (emvController != null) {
			emvController.cancelEmv();
			emvController = null;
		}
	}

	/**
	 * The address starts as the name itself, then a bonded device's address replaces it, then a
	 * discovered address replaces that. If "ME30" is bonded at address A and was discovered at
	 * address B, the link goes to B.
	 */
	@Override
	public int connectBT(Context context, String driverName, String name) {
		String address = name;
		if (adapter != null && name != null) {
			for (android.bluetooth.BluetoothDevice d : adapter.getBondedDevices()) {
				// There is no break, so when several bonded devices share the name, the last one
				// listed wins.
				if (name.equals(d.getName())) address = d.getAddress();
			}
		}
		// The discovered address takes precedence over any bonded match.
		if (nameToAddress.containsKey(name)) address = nameToAddress.get(name);
		try {
			connect(context, driverName, new com.newland.mtypex.bluetooth.BlueToothV100ConnParams(address),
					new ConnectionCloseListener(this));
			// Gives 0 only when the link reports CONNECTED right after connect. Anything else
			// gives -1, and so does a RuntimeException from the driver.
			return getConnState() == DeviceManager.DeviceConnState.CONNECTED ? 0 : -1;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * Relies on loadMasterKey calling its listener before it returns, which it does on every path,
	 * so ret[0] holds the outcome. index is passed as the KEK slot.
	 */
	@Override
	public int loadMainKey(String hex, int index, boolean encrypted) {
		final int[] ret = { -1 };
		loadMasterKey(index, hex, new MasterKeyLoadListener() {
			public void onLoadMasterKeySucc() {
				ret[0] = 0;
			}

			public void onErron(int code, String comment) {
				// An error code of 0 is turned into -1 so a failure can never read as success.
				ret[0] = code == 0 ? -1 : code;
			}
		});
		return ret[0];
	}

	@Override
	public int downloadWorkingKey_PIN(String hex) {
		final int[] ret = { -1 };
		// The PIN key goes under the current mainKeyIndex, which is 1 unless a main key has been
		// loaded.
		loadPinKey(mainKeyIndex, hex, new PinKeyLoadListener() {
			public void onLoadPinKeySucc() {
				ret[0] = 0;
			}

			public void onErron(int code, String comment) {
				ret[0] = code == 0 ? -1 : code;
			}
		});
		return ret[0];
	}

	// ---- keys and PIN ----

	/** text: the main key in hex, optionally followed by its 4-byte check value. */
	@Override
	public void loadMasterKey(int kek, String text, MasterKeyLoadListener listener) {
		// Every failure in this block, including bad hex or no device, reaches the listener
		// instead of being thrown.
		try {
			byte[] data = HexUtil.hexToBytes(text);
			// 16 or more bytes give a 16-byte key, and anything shorter gives an 8-byte key.
			// Arrays.copyOf pads input under 8 bytes with zeros.
			byte[] key = Arrays.copyOf(data, data.length >= 16 ? 16 : 8);
			// The bytes after the key become the check value. For example, 40 hex digits make 20
			// bytes, split into a 16-byte key and a 4-byte check value; 32 digits give no check
			// value.
			byte[] kcv = data.length > key.length ? Arrays.copyOfRange(data, key.length, data.length) : null;
			// A null result from the key store is reported as KEY_FAIL.
			if (pinInput().loadMainKey(KekUsingType.MAIN_KEY, kek, key, kcv) == null) {
				listener.onErron(Constants.KeyLoadStatus.KEY_FAIL, "主密钥校验值错误");
				return;
			}
			// The slot is recorded only on success, so later working keys are loaded under it.
			mainKeyIndex = kek;
			listener.onLoadMasterKeySucc();
		} catch (RuntimeException e) {
			// String.valueOf turns a null exception message into "null".
			listener.onErron(Constants.KeyLoadStatus.KEY_FAIL, String.valueOf(e.getMessage()));
		}
	}

	/** ksn: the PIN key encrypted under the main key, in hex, optionally with its check value. */
	@Override
	public void loadPinKey(int kek, String ksn, PinKeyLoadListener listener) {
		// This parse sits outside any try, so anything hexToBytes throws reaches the caller
		// instead of the listener. The key and check value split the same way as in loadMasterKey.
		byte[] data = HexUtil.hexToBytes(ksn);
		byte[] key = Arrays.copyOf(data, data.length >= 16 ? 16 : 8);
		byte[] kcv = data.length > key.length ? Arrays.copyOfRange(data, key.length, data.length) : null;
		// The slot is changed before the load, even if the load then fails.
		mainKeyIndex = kek;
		loadWorkingKey(WorkingKeyType.PININPUT, key, kcv, listener);
	}

	@Override
	public void loadWorkingKey(WorkingKeyType workingKeyType, byte[] data1, byte[] data2) {
		// The slot comes from indexOf, and a null result from the key store becomes a KEY_FAIL
		// exception.
		if (pinInput().loadWorkingKey(workingKeyType, mainKeyIndex, indexOf(workingKeyType), data1, data2) == null) {
			throw new DeviceRTException(Constants.KeyLoadStatus.KEY_FAIL, "working key check failed");
		}
	}

	@Override
	public void loadWorkingKey(WorkingKeyType workingKeyType, byte[] data1, byte[] data2, PinKeyLoadListener listener) {
		// Turns the throwing load into listener calls, reporting any RuntimeException as KEY_FAIL.
		try {
			loadWorkingKey(workingKeyType, data1, data2);
			listener.onLoadPinKeySucc();
		} catch (RuntimeException e) {
			listener.onErron(Constants.KeyLoadStatus.KEY_FAIL, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * PININPUT maps to 4 and MAC to 2; every other type maps to 3.
	 */
	private static int indexOf(WorkingKeyType type) {
		return type == WorkingKeyType.PININPUT ? PIN_KEY_INDEX : type == WorkingKeyType.MAC ? MAC_KEY_INDEX
				: TRACK_KEY_INDEX;
	}

	@Override
	public byte[] encryptData(WorkingKey workingKey, EncryptType encryptTye, byte[] data) {
		// The caller chooses the key slot here, unlike calcMac.
		return pinInput().encrypt(workingKey, encryptTye, data);
	}

	@Override
	public byte[] decryptData(WorkingKey workingKey, EncryptType encryptTye, byte[] data) {
		return pinInput().decrypt(workingKey, encryptTye, data);
	}

	@Override
	public byte[] calcMac(MacAlgorithm macAlgorithm, byte[] data) {
		return pinInput().calcMac(macAlgorithm, new WorkingKey(MAC_KEY_INDEX), data);
	}

	@Override
	public PinInputEvent waitPinInput(AccountInputType inputType, String accno, int maxInputLength,
			boolean displayFdkFlag, String tips, long timeout) throws InterruptedException {
		// Uses the PIN slot with the caller's timeout instead of the stored one.
		return pinInput().startStandardPinInput(new WorkingKey(PIN_KEY_INDEX), inputType, accno, maxInputLength, tips,
				timeout);
	}

	@Override
	public void startPinInput(final String accno, final int maxInputLength, final String tips,
			final DeviceEventListener<PinInputEvent> listener) {
		// The blocking PIN entry runs on its own thread. Its result goes to the listener together
		// with the listener's UI handler.
		new Thread(new Runnable() {
			public void run() {
				PinInputEvent event;
				try {
					event = pinInput().startStandardPinInput(new WorkingKey(PIN_KEY_INDEX),
							AccountInputType.USE_ACCOUNT, accno, maxInputLength, tips, timeout);
				} catch (RuntimeException e) {
					// A RuntimeException becomes a FAILED event, so the listener still gets
					// exactly one event.
					event = new PinInputEvent(PinInputEvent.ProcessState.FAILED, e);
				}
				listener.onEvent(event, listener.getUIHandler());
			}
		}, "NewlandPin").start();
	}

	/** text1: the card number; text2: the prompt. */
	@Override
	public PinInputEvent pollPinEvent(String text1, int position, String text2) {
		// Blocks for up to 6 digits, using the stored timeout.
		return pinInput().startStandardPinInput(new WorkingKey(PIN_KEY_INDEX), AccountInputType.USE_ACCOUNT, text1, 6,
				text2, timeout);
	}

	/** tag: the card number; priority: the prompt. */
	@Override
	public PinInputResult inputPin(String tag, String priority) {
		PinInputEvent e = pollPinEvent(tag, 0, priority);
		// On success, returns the encrypted PIN with length 6; otherwise returns null.
		return e.isSuccess() ? new PinInputResult(e.getEncrypPin(), 6) : null;
	}

	@Override
	public KSNLoadResult loadKsnKey(KSNKeyType ksnType, int sn, byte[] kbpk, byte[] groupId, int kcv,
			byte[] checkValue) {
		// Returns FAILED without calling the reader.
		return KSNLoadResult.FAILED;
	}

	@Override
	public void updateKek(KekUsingType kekUsingType, int type, byte[] text1, byte[] bytes) {
		throw new UnsupportedOperationException("KEK update is not supported by this reader");
	}

	// ---- parameters ----

	@Override
	public void setParam(String name, int value) {
		// setParam and setIntParam write to the same map.
		params.put(name, value);
	}

	@Override
	public void setIntParam(String name, int value) {
		params.put(name, value);
	}

	@Override
	public int getIntValue(String key) {
		Integer v = params.get(key);
		// A name that was never set reads as 0.
		return v == null ? 0 : v;
	}

	@Override
	public void setDateTime(Date date) {
		Log.i(TAG, "setDateTime " + date);
	}

	// ---- screen ----

	@Override
	public void display(String text) {
		Log.i(TAG, "display: " + text);
	}

	@Override
	public void clearScreen() {
		Log.i(TAG, "clearScreen");
	}

	// ---- functions the ME3x does not have (no printer, storage, raw link, IC/RF card access) ----

	private static UnsupportedOperationException unsupported(String what) {
		// This only builds the exception; each caller throws it.
		return new UnsupportedOperationException(what + " is not supported by this reader");
	}

	@Override
	public PrinterResult printLine(String date) {
		// The printer calls give FAILED or NONE results instead of throwing, so callers must check
		// what comes back.
		return PrinterResult.FAILED;
	}

	@Override
	public PrinterResult printBarcode(String date) {
		return PrinterResult.FAILED;
	}

	@Override
	public void printBitmap(int height, Bitmap bitmap) {
		throw unsupported("printing");
	}

	@Override
	public PrinterStatus getPrinterStatus() {
		return PrinterStatus.NONE;
	}

	@Override
	public StorageResult saveStorage(String key, byte[] value) {
		// Storage writes report FAILED, while storage reads throw.
		return StorageResult.FAILED;
	}

	@Override
	public StorageResult writeStorage(String index, int offset, String tips, String readBufferSize, byte[] password) {
		return StorageResult.FAILED;
	}

	@Override
	public byte[] getData(String key, int offset, String length, String tips) {
		throw unsupported("storage");
	}

	@Override
	public byte[] readBytes(int timeoutSecond) {
		throw unsupported("raw reading");
	}

	@Override
	public void sendBytes(int length, byte[] data) {
		throw unsupported("raw sending");
	}

	@Override
	public void writeBytes(int length, byte[] data) {
		throw unsupported("raw sending");
	}

	@Override
	public byte[] readResponse(byte[] command, long timeout, TimeUnit timeunit) {
		throw unsupported("raw commands");
	}

	@Override
	public byte[] resetIcCard(ICCardSlot slot, ICCardType cardType) {
		throw unsupported("IC card access");
	}

	@Override
	public byte[] transceiveIcCard(ICCardSlot slot, ICCardType cardType, byte[] command, long timeout,
			TimeUnit timeunit) {
		throw unsupported("IC card access");
	}

	@Override
	public void activateIcCard(ICCardSlot slot, ICCardType cardType) {
		throw unsupported("IC card access");
	}

	@Override
	public Map<ICCardSlot, ICCardSlotState> getIcCardSlotStates() {
		throw unsupported("IC card access");
	}

	@Override
	public void updateApp(String app, UpdateAppListener listener) {
		// The failure reaches the listener instead of being thrown.
		listener.onUpdateAppFailed(unsupported("firmware update"));
	}

	@Override
	public void writeBlockData(int offset, byte[] data) {
		throw unsupported("M1 card access");
	}

	@Override
	public byte[] readBlock(int offset) {
		throw unsupported("M1 card access");
	}

	@Override
	public void writeBlock(int offset, byte[] data) {
		throw unsupported("M1 card access");
	}

	@Override
	public boolean verify(String key, int index, int length, int sn, int offset, int address) {
		throw unsupported("M1 card access");
	}

	@Override
	public LoadPKResultCode loadPublicKey(LoadPKType loadPKType, int index, String name, byte[] data1, byte[] data2,
			byte[] data3, byte[] data4) {
		// Returns FAILED without calling the reader.
		return LoadPKResultCode.FAILED;
	}

	@Override
	public RFResult readRfCard(RFCardType cardType, int timeoutSeconds) {
		throw unsupported("contactless card access");
	}

	@Override
	public void setRfKeyMode(RFKeyMode rfKeyMode, int byteCount) {
		throw unsupported("contactless card access");
	}

	@Override
	public void setRfKeyData(RFKeyMode rfKeyMode, int sector, byte[] key) {
		throw unsupported("contactless card access");
	}

	@Override
	public void setRfKeyIndex(RFKeyMode rfKeyMode, byte[] key, int byteCount) {
		throw unsupported("contactless card access");
	}

	@Override
	public void setRfKeyFull(RFKeyMode rfKeyMode, byte[] key, int byteCount, byte[] key2) {
		throw unsupported("contactless card access");
	}
}
