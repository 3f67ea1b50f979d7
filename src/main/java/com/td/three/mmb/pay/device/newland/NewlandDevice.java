/*
 * Declares what the app can ask of a card reader: connecting and closing, the display, magnetic,
 * IC and contactless card reads, EMV flows, PIN entry, key loading and cryptography, printing,
 * storage, parameters and device information. DeviceConnector gets instances from
 * NewlandController.create and casts them to NewlandController. Long-running operations report
 * through CardReadCallback, MasterKeyLoadListener, PinKeyLoadListener or SDK DeviceEventListener
 * types. Other methods return SDK result objects or raw byte arrays directly.
 */
package com.td.three.mmb.pay.device.newland;

import android.content.Context;
import android.graphics.Bitmap;

import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.UpdateAppListener;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvModule;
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

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface NewlandDevice {

	void close();

	void close2();

	/**
	 * DeviceConnector passes the Bluetooth identifier as targetName and a ConnectionCloseListener
	 * bound to the same controller as eventListener.
	 */
	void connect(Context context, String targetName, DeviceConnParams connParams, DeviceEventListener<ConnectionCloseEvent> eventListener);

	void display(String text);

	/** Connects to the reader of the Bluetooth name (or address) with the driver; 0 when connected. */
	int connectBT(Context context, String driverName, String name);

	/** Loads the main key (hex, optionally with its check value) at index; 0 when the reader took it. */
	int loadMainKey(String hex, int index, boolean encrypted);

	/** Loads the PIN key (hex, encrypted under the main key, optionally with its check value); 0 when taken. */
	int downloadWorkingKey_PIN(String hex);

	void disconnect();

	/**
	 * Takes its timeout as a bare int, unlike the methods that pair a long timeout with a
	 * TimeUnit.
	 */
	byte[] readBytes(int timeoutSecond);

	/**
	 * Declares plain Exception, so every caller must catch or rethrow it.
	 */
	void reset() throws Exception;

	byte[] resetIcCard(ICCardSlot slot, ICCardType cardType);

	/**
	 * Declares InterruptedException. swipeCard and swipeCardWithTag take a long timeout with a
	 * TimeUnit instead and declare no checked exception.
	 */
	SwipResult readSwipe(int timeOut) throws InterruptedException;

	SwipResult swipeCard(String tips, long timeout, TimeUnit timeUnit);

	SwipResult swipeCardWithTag(String tag, long timeout, TimeUnit timeUnit);

	/**
	 * Results arrive at cardreadCallback, which carries both the EMV listener events and the
	 * swipe, onQpbocFinished and cancel callbacks. It declares Exception, so callers must handle
	 * it.
	 */
	void startCardRead(Context context, OpenCardType[] cardtype, CardRule cardrule, String tag, long timeout, TimeUnit timeunit, CardReadCallback cardreadCallback) throws Exception;

	/**
	 * Takes the same kinds of arguments as startCardRead plus a BigDecimal amount, but in a
	 * different order: tag and amount come before the timeout, and cardrule comes after the unit.
	 */
	void startCardReadWithAmount(Context context, OpenCardType[] cardtype, String tag, BigDecimal amount, long timeout, TimeUnit timeunit, CardRule cardrule, CardReadCallback cardreadCallback) throws Exception;

	byte[] readResponse(byte[] command, long timeout, TimeUnit timeunit);

	byte[] transceiveIcCard(ICCardSlot slot, ICCardType cardType, byte[] command, long timeout, TimeUnit timeunit);

	byte[] decryptData(WorkingKey workingKey, EncryptType encryptTye, byte[] data);

	/**
	 * Takes the same three arguments as decryptData: a WorkingKey, an EncryptType and the data
	 * bytes.
	 */
	byte[] encryptData(WorkingKey workingKey, EncryptType encryptTye, byte[] data);

	byte[] calcMac(MacAlgorithm macAlgorithm, byte[] data);

	/**
	 * Returns the PinInputEvent directly instead of through a listener.
	 */
	PinInputEvent pollPinEvent(String text1, int position, String text2);

	PinInputResult inputPin(String tag, String priority);

	void clearScreen();

	PrinterResult printLine(String date);

	PrinterResult printBarcode(String date);

	void printBitmap(int height, Bitmap bitmap);

	PrinterStatus getPrinterStatus();

	/**
	 * Returns a KSNLoadResult instead of reporting through a listener.
	 */
	KSNLoadResult loadKsnKey(KSNKeyType ksnType, int sn, byte[] kbpk, byte[] groupId, int kcv, byte[] checkValue);

	/**
	 * Reports through MasterKeyLoadListener, with onLoadMasterKeySucc or onErron, because it
	 * returns nothing.
	 */
	void loadMasterKey(int kek, String text, MasterKeyLoadListener listener);

	/**
	 * Reports through PinKeyLoadListener, with onLoadPinKeySucc or onErron, because it returns
	 * nothing.
	 */
	void loadPinKey(int kek, String ksn, PinKeyLoadListener listener);

	/**
	 * This overload takes no listener; the four-argument overload below reports through
	 * PinKeyLoadListener.
	 */
	void loadWorkingKey(WorkingKeyType workingKeyType, byte[] data1, byte[] data2);

	void loadWorkingKey(WorkingKeyType workingKeyType, byte[] data1, byte[] data2, PinKeyLoadListener listener);

	void updateKek(KekUsingType kekUsingType, int type, byte[] text1, byte[] bytes);

	void cancelOperation();

	/**
	 * Declares InterruptedException and returns the event itself. startPinInput instead hands its
	 * PinInputEvent to a DeviceEventListener and returns nothing.
	 */
	PinInputEvent waitPinInput(AccountInputType inputType, String accno,
			int maxInputLength, boolean displayFdkFlag, String tips,
			long timeout) throws InterruptedException;

	void startPinInput(String accno, int maxInputLength, String tips,
			DeviceEventListener<PinInputEvent> listener);

	/**
	 * saveStorage and writeStorage both return a StorageResult, but writeStorage addresses its
	 * data by index and offset and also takes a password.
	 */
	StorageResult saveStorage(String key, byte[] value);

	StorageResult writeStorage(String index, int offset, String tips, String readBufferSize, byte[] password);

	byte[] getData(String key, int offset, String length, String tips);

	/**
	 * setParam and setIntParam have the same signature, a name and an int; getIntValue reads an
	 * int back by key.
	 */
	void setParam(String name, int value);

	void setIntParam(String name, int value);

	int getIntValue(String key);

	/**
	 * Returns the SDK's DeviceManager.DeviceConnState.
	 */
	DeviceManager.DeviceConnState getConnState();

	DeviceConnParams getConnParams();

	void sendBytes(int length, byte[] data);

	String getSerialNumber();

	DeviceInfo getDeviceInfo();

	void updateApp(String app, UpdateAppListener listener);

	void setTimeout(int timeout);

	DeviceInfo getSystemInfo();

	void writeBlockData(int offset, byte[] data);

	Map<ICCardSlot, ICCardSlotState> getIcCardSlotStates();

	byte[] readBlock(int offset);

	void writeBlock(int offset, byte[] data);

	void activateIcCard(ICCardSlot slot, ICCardType cardType);

	boolean verify(String key, int index, int length, int sn, int offset, int address);

	/**
	 * Takes four separate byte arrays and returns a LoadPKResultCode.
	 */
	LoadPKResultCode loadPublicKey(LoadPKType loadPKType, int index, String name,
			byte[] data1, byte[] data2, byte[] data3, byte[] data4);

	void writeBytes(int length, byte[] data);

	/**
	 * Has the same parameter list and checked exception as startCardRead.
	 */
	void startEmvRead(Context context, OpenCardType[] cardtype, CardRule cardrule, String tag, long timeout, TimeUnit timeunit, CardReadCallback cardreadCallback) throws Exception;

	/**
	 * Has the same parameter order as startCardReadWithAmount: tag and amount come before the
	 * timeout.
	 */
	void startEmvReadWithAmount(Context context, OpenCardType[] cardtype, String tag, BigDecimal amount, long timeout, TimeUnit timeunit, CardRule cardrule, CardReadCallback cardreadCallback) throws Exception;

	/**
	 * Both getters return an EmvModule.
	 */
	EmvModule getEmvModule();

	EmvModule getEmvModuleAlt();

	void setDateTime(Date date);

	// 非接触读卡相关
	RFResult readRfCard(RFCardType cardType, int timeoutSeconds);

	/**
	 * The four RF key setters all take an RFKeyMode first and differ only in the key data after
	 * it.
	 */
	void setRfKeyMode(RFKeyMode rfKeyMode, int byteCount);

	void setRfKeyData(RFKeyMode rfKeyMode, int sector, byte[] key);

	void setRfKeyIndex(RFKeyMode rfKeyMode, byte[] key, int byteCount);

	void setRfKeyFull(RFKeyMode rfKeyMode, byte[] key, int byteCount, byte[] key2);

}
