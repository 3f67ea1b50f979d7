/*
 * Drives a Bluetooth card reader through BluetoothIBridgeAdapter: it finds and connects to the
 * reader, frames and sends commands, puts the reply chunks back together and turns each reply into
 * listener callbacks. Nearly all state is static and shared: the adapter, connectDevice,
 * bConnDevice, the receive buffer, two timers and the listeners. sharedJHLEMV or getInstance must
 * run first, because they fetch the adapter and register the single mInstance for data and events.
 * Outgoing payloads start with a command byte and go through WriteCmdData. Incoming chunks pass
 * through onDataReceived to onReceive, which dispatches on the first byte to DisCmdData,
 * DisBrushCmdData or EMVReturnDeviceInfo.
 */
package com.renritec.controller;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.util.Log;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeAdapter;
import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both adapter callback interfaces, but only the instance held in mInstance is
 * registered with the adapter. Callbacks therefore arrive on that instance, while the state they
 * touch is static and seen by every instance.
 */
public class JHLSwiperController implements BluetoothIBridgeAdapter.DataReceiver, BluetoothIBridgeAdapter.EventReceiver {
	public static final String TEST_ACTION = "TEST_ACTION";
	public static final String TOAST = "toast";
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Null, so scanBTDevice adds nothing to FilterList and deviceFileter lets every named device
	 * through.
	 */
	public static final String[] DEVICE_ADDRESS_FILETER = null;
	/**
	 * Set by sharedJHLEMV or getInstance and cleared by setBluetoothAdapter(null). Every send,
	 * connect and discovery call goes through it.
	 */
	static BluetoothIBridgeAdapter mAdapter = null;
	/**
	 * Devices seen during discovery. clearDevices replaces it with a new list that holds only
	 * devices that are still connected.
	 */
	static ArrayList<BluetoothIBridgeDevice> mDevices = null;
	/**
	 * The device that WriteCmdData, disconnectBT and DisConnectBlueDevice talk to. Connect calls
	 * and onDeviceConnected overwrite it.
	 */
	static BluetoothIBridgeDevice  connectDevice=null;
	/**
	 * When true, frames and device events are dumped to the log or stdout.
	 */
	public static boolean PrintLog = false;
	static CSwiperStateChangedListener mCallBackData = null;
	private static LoadJHLMasterKeyListener mCalLoadMaster = null;
	private static LoadJHLPinKeyListener mCalLoadPin = null;
	/**
	 * True from onDeviceConnected until a disconnect, a failed connect, a power-off reply or a
	 * disconnect call. WriteCmdData refuses to send while it is false.
	 */
	public static boolean bConnDevice = false;
	/**
	 * True while a scan started by scanBTDevice runs. connectName checks it so that it does not
	 * start a second scan.
	 */
	public static boolean bScanbt = false;//扫描蓝牙
	/**
	 * With btConnectName, asks onDeviceFound to connect as soon as a device with exactly that name
	 * shows up.
	 */
	public static boolean bScanbtName = false;
	public static String btConnectName = "";
	/**
	 * Stored by connectName; the shown code does not read it back.
	 */
	public static int btTimeout = 10;
	/**
	 * Set true only in onConnectBluetooth; isBTConnecting reports it.
	 */
	public static boolean bConnting = false;
	/**
	 * The command methods hold this monitor while they build and send, and onReceive holds it
	 * while it dispatches. A reply is therefore never processed in the middle of sending a
	 * command.
	 */
	private static Object mWaitLock = new Object();
	private static ArrayList<BluetoothIBridgeDevice> mDevicesList = null;
	/**
	 * Mode bytes copied into payloads. The track and password modes fill bytes 4 and 5 of swipe
	 * commands. GetMac appends TRACK_MAC_DATA and MAC_3DES_DATA. The work and master key modes
	 * follow the key bytes. SetEncryMode changes all of them except the password and master key
	 * modes.
	 */
	private static int TRACK_ENCRY_MODEM = 2;
	private static int PASSWORD_ENCRY_MODEM = 0;
	private static int TRACK_MAC_DATA = 3;
	private static int MAC_3DES_DATA = 1;
	private static int WORK_ENCRY_MODEM = 0;
	private static int MAINKEY_ENCRY_MODEM = 0;
	/**
	 * Scan timeout in milliseconds; scanBTDevice overwrites it with Timeout*1000.
	 */
	private static int WAIT_SCANTIMEO   = 10000;
	/**
	 * Scan mode. In mode 1, onDeviceFound reports each new device on its own and may connect to it
	 * by name.
	 */
	static int nSacnTypes =0;
	/**
	 * Scan timer, cancelled by the next scan, by stopScanBT or by its own task.
	 */
	static Timer mExTimer=null;

	/**
	 * Result codes passed to the listener's onError, followed by the command bytes the device
	 * protocol uses.
	 */
	public static final int BLUE_SCAN_NODEVICE = -1;// 蓝牙设备没有搜索到
	public static final int BLUE_CONNECT_FAIL = 0;// 连接失败
	public static final int BLUE_CONNECT_SUCESS = 1;// 连接成功
	public static final int BLUE_DISCONNECTD = 2;// 连接断开
	public static final int BLUE_POWER_STATE_ON = 3;// 蓝牙电源开
	public static final int BLUE_POWER_STATE_OFF = 4;// 蓝牙电源关
	public static final int BLUE_BONDING = 5;// 配对中
	public static final int BLUE_BONDED = 6;// 配对成功
	public static final int BLUE_WRITE_FAILD = 7;
	public static final int BLUE_SDK_ERROR = 71;
	public static final int BLUE_DEVICE_ERROR = 72;
	public static final int Battery = 0x45;
	public static final int BLUE_POWER_OFF = 70;
	public static final int GETMAC = 0x37;
	public static final int WORKEY = 0x38;
	public static final int CLEARAID = 0x3A;
	public static final int ClEARPUBKEY = 0x39;
	public static final int MAINKEY = 0x34;
	public static final int SETAIDPAMR = 0x33;
	public static final int SETPUBKEYPARM = 0x32;
	public static final int BRUSHDATA = 0x12;
	public static final int IC_GETSTATUS = 0x13;
	public static final int SUCCESS = 0x00;
	public static final int EXCHANGE_NOT_OPEN = -1;
	public static final int SWIPREAD = 0xA0;
	public static final int GETTRACKDATA_CMD = 0x22;
	public static final int ProofIcParm = 0x23;
	public static final int GETTRACKDATA_XYFCMD = 0x25;
	public static final int IC_OPEN = 0x14;
	public static final int ICBRUSH = 0x18;
	public static final int SWIPE_SUCESS = 0x00;
	public static final int SWIPE_CANCEL = -31;//用户取消刷卡
	public static final int SWIPE_TIMEOUT_STOP = -30;
	public static final int SWIPE_IC_FAILD = -29;
	public static final int SWIPE_NOICPARM = -28;
	public static final int SWIPE_STOP = -27;
	public static final int SWIPE_IC_REMOVE = -26;
	public static final int SWIPE_DOWNGRADE = 0xB0;
	public static final int SWIPE_ICCARD_INSETR = 0xB1;
	public static final int SWIPE_ICCARD_SWINSETR = 0xB2;
	public static final int SWIPE_LOW_POWER = 0x4C;
	public static final int GETCARDDATA = 0x20;
	public static final int GETENCARDDATA = 0xFF;
	
	public static final int onYJEMVBTConnected = 0x01;
	public static final int onYJEMVBTDisconnected = 0x02;
	public static final int onYJEMVBTScanTimeout = 0x05;
	public static final int onYJEMVBTConnectTimeout = 0x06;
	public static final int onYJEMVBluetoothPowerOff = 0x07;
	public static final int onYJEMVBTFindNewPeripheral = 0x08;
	public static final int onYJEMVWaitingForCard = 0xB3;
	
	public static final int YJEMVState_CommLinkUninitialized = 1;
	public static final int YJEMVState_Busy = 2;
	public static final int YJEMVState_Idle = 3;
	public static final int YJEMVState_WaitingForResponse = 4;
	public static final int YJEMVState_Printing = 5;
	public static final int YJEMVBatteryStatus_Low = 0x06;
	public static final int YJEMVBatteryStatus_CriticallyLow = 0x07;
	/**
	 * The 0xe1 to 0xe6 values match the 0x22 reply codes in onReceive. onReceive passes 227, 228
	 * and 230 as decimal numbers, which equal 0xe3, 0xe4 and 0xe6.
	 */
	public static final int JHLEMVErrorType_DATAERROR = 0x52;
	public static final int JHLEMVErrorType_MAINKEYFAIL = 0x50;
	public static final int JHLEMVErrorType_WORKKEYFAIL = 0x51;
	public static final int JHLEMVErrorType_BadSwipe = 0x49;
	public static final int JHLEMVErrorType_SWIPE_CANCEL =0xe1;//用户取消刷卡
	public static final int JHLEMVErrorType_SWIPE_TIMEOUT_STOP = 0xe2;
	public static final int JHLEMVErrorType_SWIPE_IC_FAILD = 0xe3;
	public static final int JHLEMVErrorType_SWIPE_NOICPARM = 0xe4;
	public static final int JHLEMVErrorType_SWIPE_SWIPE_STOP = 0xe5;
	public static final int JHLEMVErrorType_SWIPE_IC_REMOVE = 0xe6;
	public static final int JHLEMVErrorType_INTSTOP = 0x68;
	public static final int JHLEMVErrorType_SWIPE_POWER_OFF = 70;
	public static final int JHLEMVBatteryStatus_Low = 71;
	
	public static final int SETTERNO = 0x42;
	public static final int GETTERNO = 0x41;
	public static final int GETSNVERSION = 0x40;
	public static final int GAINPARAMETER = 0x50;
	public static final int IC_WRITEAPDU = 0x16;
	public static final int CHECK_IC = 0x24;
	public static final int IC_CLOSE = 0x15;
	/**
	 * Reply timeout in milliseconds. WriteCmdData recomputes it for every command.
	 */
	private static int WAIT_TIMEOUT = 3000;
	/**
	 * Filled by setAmount and read by onStartCSwiper.
	 */
	private static int itransactType;
	private static long lcash;// 交易金额

	private static final int TRACK_ENCRY_DATA = 0;
	private static final int MAIN_KEY_ID = 1;	 
	private static final int MAC_KEY_ID = 4;// mac密钥
	private static final int PASSWORD_INPUT_FLAG = 25;

	/**
	 * Returns the position of c in the uppercase hex digit string, so 'B' gives 11. Lowercase
	 * letters and any other character give -1.
	 */
	private static byte toByte(char c) {
		byte b = (byte) "0123456789ABCDEF".indexOf(c);
		return b;
	}

	/**
	 * Packs pairs of uppercase hex characters into bytes; an odd trailing character is dropped
	 * because len rounds down. For example "1A2" becomes {0x1A}: 1<<4 | 10 = 26.
	 */
	private static byte[] hexStringToByte(String hex) {
		int len = (hex.length() / 2);
		byte[] result = new byte[len];
		char[] achar = hex.toCharArray();
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
		}
		return result;
	}
	
	/**
	 * Parses each pair through Integer.decode with a "0x" prefix, so both letter cases are
	 * accepted. "9F" becomes 159, which is stored as the byte -97. A non-hex pair throws
	 * NumberFormatException, an odd last character is dropped and the byte count is printed to
	 * stdout.
	 */
	private static byte[] hexStr2Bytes(String src){
		int m=0, n=0;
		int l=src.length()/2;
		System.out.println(l);
		byte[] ret = new byte[l];
		for (int i = 0; i < l; i++) {
		m=i*2+1;
		n=m+1;
		String loStr ="0x"+src.substring(i*2, m)+src.substring(m,n);
		Integer loInteger = Integer.decode(loStr);
		ret[i] = Byte.valueOf((byte) loInteger.intValue());
		}
		return ret;
	}

	/**
	 * A non-null argument registers mInstance as event receiver on the current mAdapter. A null
	 * argument unregisters it and clears mAdapter.
	 */
	final void setBluetoothAdapter(BluetoothIBridgeAdapter adapter) {
		if (adapter != null) {
			mAdapter.registerEventReceiver(mInstance);
		} else if (mAdapter != null) {
			mAdapter.unregisterEventReceiver(mInstance);
			mAdapter = null;
		}
	}

	private static Context mContext;
	private static ServiceBinder mBinder;
	static JHLSwiperController mInstance;

	/**
	 * Each call replaces the context, the listener and the ServiceBinder. The singleton is created
	 * only once.
	 */
	public static JHLSwiperController sharedJHLEMV(
			CSwiperStateChangedListener cSwiperStateChangedListener,
			Context context) {
		mContext = context;
		if (mInstance == null) {
			mInstance = new JHLSwiperController();
		}
		mCallBackData = cSwiperStateChangedListener;
		mBinder = new ServiceBinder(mContext);
		mAdapter = BluetoothIBridgeAdapter.sharedInstance(mContext);
		// Switches Bluetooth on if it is off; the adapter call decides whether that finishes
		// before discovery starts.
		if (!mAdapter.isEnabled()) {
			mAdapter.setEnabled(true);
		}
		// API level 10 and above connects without requiring an authenticated link key.
		if (Build.VERSION.SDK_INT >= 10)
			mAdapter.setLinkKeyNeedAuthenticated(false);
		else {
			mAdapter.setLinkKeyNeedAuthenticated(true);
		}
		// Both receivers must be registered before any scan or connect, otherwise found devices
		// and reply data never reach this class.
		mAdapter.registerDataReceiver(mInstance);
		mAdapter.registerEventReceiver(mInstance);
		if (mDevices == null)
			mDevices = new ArrayList<BluetoothIBridgeDevice>();
		if (mDevicesList == null) {
			mDevicesList = new ArrayList<BluetoothIBridgeDevice>();
		}
		mBinder.registerBluetoothAdapterListener(serviceListener);
		mBinder.doBindService();
		// Dropping any half-received frame here keeps a leftover chunk from an earlier session
		// from being joined to the first new reply.
		mRxBytes=0;//收到的数据位
		nTotallen=0;//总的收到数据位
		Arrays.fill(Readbuffer, (byte) 0x00);//清空buffer
		return mInstance;
	}

	/**
	 * Sets the track encryption mode, the MAC mode and the MAC data mode.
	 * 
	 * @return false if the track mode is negative
	 */
	public static boolean SetEncryMode(int track, int macData,int macModel) {
		boolean bSucess = true;
		// A negative track mode changes nothing and returns false.
		if (track < 0) {
			bSucess = false;
		} else {
			TRACK_ENCRY_MODEM = track;
			MAC_3DES_DATA = macData;
			// macData 1 selects work key mode 0, and any other value selects 1. For example
			// SetEncryMode(2, 1, 3) stores track mode 2, MAC_3DES_DATA 1, work key mode 0 and
			// TRACK_MAC_DATA 3.
			if(macData==1)
				WORK_ENCRY_MODEM=0;
			else
				WORK_ENCRY_MODEM=1;
			TRACK_MAC_DATA=macModel;
		}
		return bSucess;
	}

	/**
	 * Keeps only devices that report isConnected, so the next scan reports everything else as new
	 * again.
	 */
	private void clearDevices() {
		if (mDevices != null) {
			ArrayList<BluetoothIBridgeDevice> tmpdevices=new ArrayList<BluetoothIBridgeDevice>();
			for (BluetoothIBridgeDevice d : mDevices) {
				if(d!=null){
					if(d.isConnected()){
						tmpdevices.add(d);
					}
				}
			}
		    if(tmpdevices!=null){
		    	// The swap happens while holding the monitor of the old list, which is the same
		    	// object onDeviceFound locks while it adds to it.
		    	synchronized (mDevices){
		    		mDevices=tmpdevices;
		    	}
		    }
		} else {
			// With no list yet, starts from an empty one.
			mDevices = new ArrayList<BluetoothIBridgeDevice>();
		}
	}

	/**
	 * Linear search with equals, so how two devices compare is up to BluetoothIBridgeDevice. A
	 * null device counts as absent. A match is printed to stdout.
	 */
	private boolean deviceExisted(BluetoothIBridgeDevice device) {
		boolean bExisted = false;
		if (device != null) {
			for (BluetoothIBridgeDevice d : mDevices) {
				if (d != null) {
					if (d.equals(device)) {
						bExisted = true;
						System.out.println(""+d);
						break;
					}
				}
			}
		} else {
			bExisted = false;
		}
		return bExisted;
	}

	private static ArrayList<String> FilterList = new ArrayList<String>();

	// Returns true when the device matches none of the name prefixes in FilterList.
	private boolean deviceFileter(BluetoothIBridgeDevice device) {
		boolean bFilter = false;
		if (device == null) {
			bFilter = false;
		} else {
			// An empty prefix list filters nothing.
			if (FilterList.size() == 0) {
				bFilter = false;
			} else {
				if (FilterList != null) {
					bFilter = true;
					for (String fliter : FilterList) {
						// One empty prefix in the list turns filtering off for every device.
						if (fliter.length() <= 0) {
							bFilter = false;
							break;
						}
						// Case-insensitive prefix match: prefix "ab" matches name "ABC1". A null
						// name or address, or a name shorter than the prefix, never matches, so
						// such a device is filtered out whenever the list is non-empty.
						if ((device.getDeviceName() != null)
								&& (device.getDeviceAddress() != null)
								&& device.getDeviceName().length() != 0
								&& device.getDeviceName().length() >= fliter
										.length()
								&& device != null
								&& device.getDeviceName().toUpperCase()
										.subSequence(0, fliter.length())
										.equals(fliter.toUpperCase())) {
							bFilter = false;
							break;
						}
					}
				} else {
					bFilter = false;
				}
			}
		}
		return bFilter;
	}

	/**
	 * Discovery end is not used; the scan timer in scanBTDevice handles the end of a scan.
	 */
	@Override
	public void onDiscoveryFinished() {
	}

	/**
	 * Acts only while bConnDevice is true. A zero-length send goes out before the adapter
	 * disconnect, and the result is 0 in every case.
	 */
	public int DisConnectBlueDevice(){
		if (bConnDevice) {
			if (mAdapter != null) {
				byte[] bData = {};
				mAdapter.send(connectDevice, bData, bData.length);
				mAdapter.disconnectDevice(connectDevice);
			}
			bConnDevice = false;
		}
		return 0;
	}

	/**
	 * A new device must pass deviceExisted, deviceFileter and the non-null name check before it is
	 * stored.
	 */
	@Override
	public void onDeviceFound(BluetoothIBridgeDevice device) {
		if(PrintLog)
			System.out.println(""+device.getDeviceName()+"==="+device.getDeviceAddress());
		boolean bExisted = deviceExisted(device);
		if (!bExisted) {
			boolean bFilter = false;
			// Locks the current list so that clearDevices cannot swap it while the device is
			// added.
			synchronized (mDevices) {
				bFilter = deviceFileter(device);
				if (!bFilter) {
					if (device.getDeviceName() != null) {
						mDevices.add(device);
						// In mode 1, mDevicesList is reused as a one-element list, so the listener
						// receives just the latest device on each call.
						if (nSacnTypes == 1) {
							mDevicesList.clear();
							mDevicesList.add(device);
							if (mCallBackData != null) {
								mCallBackData.onDeviceFound(mDevicesList);
							}
							if (bScanbtName) {
								// Case-sensitive exact match. Discovery is stopped first and both
								// scan flags are cleared, so neither onDeviceFound nor the scan
								// timer reports this scan again.
								if (device.getDeviceName().equals(btConnectName)) {
                                    stopScanBT();
									if (mAdapter != null) {
										bScanbt = false;
										bScanbtName = false;
										connectDevice=device;
										mAdapter.connectDevice(device);
										if (mCallBackData != null) {
											mCallBackData.onBluetoothBounding();
										}
										// Returning here releases the list lock and skips the log
										// line below.
										return;
									}
								}
							}
						}
						if(PrintLog)
							System.out.println("增加到返回列表: ==="+device.getDeviceName()+"==="+device.getDeviceAddress());

					}
				}
			}
		}
	}

	/**
	 * Bonding events cause no state change; only connect and disconnect events update bConnDevice.
	 */
	@Override
	public void onDeviceBondNone(BluetoothIBridgeDevice device) {

	}

	@Override
	public void onDeviceBonding(BluetoothIBridgeDevice device) {

	}

	/**
	 * A failed write is not reported here. If no reply follows, the reply timer armed by
	 * WriteCmdData fires onConnectTimeout and onScanTimeout.
	 */
	@Override
	public void onWriteFailed(BluetoothIBridgeDevice device, String Message) {

	}

	@Override
	public void onLeServiceDiscovered(BluetoothIBridgeDevice device,
			String status) {

	}

	@Override
	public void onDeviceBonded(BluetoothIBridgeDevice device) {

	}

	/**
	 * Records the connected device so that later sends go to it.
	 */
	@Override
	public void onDeviceConnected(BluetoothIBridgeDevice device) {
		connectDevice=device;
		if(PrintLog)
			System.out.println(""+device.getDeviceName()+"==="+device.getDeviceAddress());
		if (mCallBackData != null) {
			bConnDevice = true;
			mCallBackData.onConnected();
		}
		// Set again outside the listener check, so the flag becomes true even when no listener is
		// registered.
		bConnDevice = true;
	}

	@Override
	public void onDeviceDisconnected(BluetoothIBridgeDevice device,String Message) {
		if(PrintLog)
			System.out.println(""+device.getDeviceName()+"==="+device.getDeviceAddress());
		bConnDevice = false;
		// onYJEMVBTDisconnected is 2, the same value as BLUE_DISCONNECTD.
		if (mCallBackData != null)
			mCallBackData.onError(onYJEMVBTDisconnected, "");
	}

	@Override
	public void onDeviceConnectFailed(BluetoothIBridgeDevice device,
			String Message) {
		if(PrintLog)
			System.out.println(""+device.getDeviceName()+"==="+device.getDeviceAddress());
		// A failed connect reaches the listener as onConnectTimeout.
		if (mCallBackData != null) {
			bConnDevice = false;
			mCallBackData.onConnectTimeout();
		}
		bConnDevice = false;
	}

	@Override
	public void onBluetoothOn() {
		// When a listener is registered, Bluetooth power coming on disconnects the remembered
		// device and clears the connection flag.
		if (mCallBackData != null) {
			if (mAdapter != null)
				mAdapter.disconnectDevice(connectDevice);
			bConnDevice = false;
		}
	}

	@Override
	public void onBluetoothOff() {
	}

	/**
	 * Turns each two-character hex pair into a byte and decodes the bytes as UTF-8, so "4142"
	 * becomes "AB". A bad pair is logged and leaves a 0 byte, and an odd trailing character is
	 * ignored.
	 */
	public static String toStringHex(String hexString) {
		byte[] baKeyword = new byte[hexString.length() / 2];
		for (int i = 0; i < baKeyword.length; i++) {
			try {
				baKeyword[i] = (byte) (0xff & Integer.parseInt(
						hexString.substring(i * 2, i * 2 + 2), 16));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			hexString = new String(baKeyword, "utf-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return hexString;
	}

	/**
	 * 解析刷卡数据
	 * @param data
	 * @return 0 when done, 2 when the data is incomplete or invalid
	 */
	public synchronized int DisBrushCmdData(byte[] data){
		Map<String,String> SendDatas=new HashMap<String,String>();
        SendDatas.clear();
		// Copies into a fixed 1024-byte buffer, so reads beyond the real data but inside 1024 see
		// zeros. Input longer than 1024 bytes makes arraycopy throw.
		byte[] bBuf=new byte[1024];
		Arrays.fill(bBuf, (byte)0x00);
		int ndatalen=data.length;
		StringBuilder buffer = new StringBuilder();
		System.arraycopy(data, 0, bBuf, 0, data.length);
		if(PrintLog){
			for (int i = 0; i < bBuf.length; i++) {
				buffer.append(String.format("",
						(byte) bBuf[i]));
			}
			Log.e("StandbySALEBrushCard", buffer.toString());
		}
		buffer.setLength(0);
        // Byte 0 must be 0x25, the command byte onReceive routes here. Any other value gives
        // DATAERROR and returns 0.
        if(data[0]!=0x25){
        	if (mCallBackData != null)
				mCallBackData.onError(JHLEMVErrorType_DATAERROR, "");
        	return 0;
        }
		// Short input returns 2 without notifying the listener.
		if(ndatalen<4){
			return 2;
		}
		//dataheader
		int cardpos=2;
		String tmpData="";
		for (int i = 0; i <4; i++) {
			tmpData=tmpData+String.format("",
					(byte) bBuf[i+cardpos]);
		}
		if(!tmpData.equals("")){
			if (mCallBackData != null)
				mCallBackData.onError(JHLEMVErrorType_DATAERROR, "");
			return 0;
		}
		cardpos=cardpos+4;
		// Bytes 6 and 7 give the entry-mode text, which later decides the pinblock, cardtype and
		// serverentrymode values.
		String typedata="";
		for (int i = 0; i < 2; i++) {
			typedata=typedata+String.format("",
					(byte) bBuf[i+cardpos]);
		}
		cardpos=cardpos+2;
		String snid="";
		if(ndatalen<9){
			return 2;
		}
		// Byte 8 is the length of the card field and must be 1 to 64. Because the byte is signed,
		// lengths of 0x80 and above read as negative and fail the <= 0 check.
		byte nSnLen=bBuf[cardpos];
		if ((nSnLen > 64) || (nSnLen <= 0)) {
			if (mCallBackData != null)
				mCallBackData.onError(JHLEMVErrorType_DATAERROR, "");
			return 2;
		}
		// Needs the 9 fixed bytes plus the whole card field before reading it.
		if(ndatalen<(9+nSnLen)){
			return 2;
		}
		cardpos++;
		for (int i = 0; i < nSnLen; i++) {
			snid=snid+String.format("",
					(byte) bBuf[i+cardpos]);
		}
		if(snid.length()<=0){
			if (mCallBackData != null)
				mCallBackData.onError(JHLEMVErrorType_DATAERROR, "");
			return 2;
		}
		if(snid.length()<=0){
			if (mCallBackData != null)
				mCallBackData.onError(JHLEMVErrorType_DATAERROR, "");
			return 2;
		}
		// The card field's text is rewritten and decoded to characters by toStringHex. npos is the
		// separator before the expiry date, with '=' as the fallback; a separator at index 0 or
		// none at all means no card number, which gives DATAERROR.
		String hexData = snid.toUpperCase().replaceAll("","44");
		String newString = toStringHex(hexData);
		int npos=newString.indexOf("");
		if(npos<=0){
			npos=newString.indexOf("=");
		}
		if((npos<=0)){
			if (mCallBackData != null)
				mCallBackData.onError(JHLEMVErrorType_DATAERROR, "");
			return 2;
		}
		// After the separator come 4 expiry characters and then a service code, whose first digit
		// '2' or '6' marks a chip card. For example "123=2512201" gives card "123", expiry "2512"
		// and digit '2', so bIC is true. Text shorter than npos+8 throws.
		String cardno=newString.substring(0, npos);
		String expdate=newString.substring(npos+1, npos+5);
		String tmpcarno=newString.substring(npos+5, npos+8);
		tmpcarno=tmpcarno.substring(0,1);
		boolean bIC=false;
		if((tmpcarno.equals("2"))||(tmpcarno.equals("6"))){
			bIC=true;
		}
		SendDatas.put("", cardno.toUpperCase());
		SendDatas.put("expiredate", expdate.toUpperCase());
		cardpos=cardpos+nSnLen;
		//
		String track2data="";
		// Every later length-prefixed field is checked the same way. The length byte must fit
		// within the received data and may not exceed 128.
		if(ndatalen<cardpos+1){
			return 2;
		}
		nSnLen=bBuf[cardpos];
		if ((nSnLen > 128)) {
			return 2;
		}
		cardpos++;
		if(ndatalen<cardpos+nSnLen){
			return 2;
		}
		for (int i = 0; i < nSnLen; i++) {
			track2data=track2data+String.format("",
					(byte) bBuf[i+cardpos]);
		}
		cardpos=cardpos+nSnLen;
		// A magnetic card stores this field's text. A chip card stores the decoded card field
		// instead.
		if(bIC==false)
			SendDatas.put("", track2data.toUpperCase());
		else{
			SendDatas.put("",toStringHex(hexData).toUpperCase());
		}
		// field that is read but not returned
		String skippeddata="";
		if(ndatalen<cardpos+1){
			return 2;
		}
		nSnLen=bBuf[cardpos];
		if ((nSnLen > 128)) {
			return 2;
		}
		cardpos++;
		if(ndatalen<cardpos+nSnLen){
			return 2;
		}
		for (int i = 0; i < nSnLen; i++) {
			skippeddata=skippeddata+String.format("",
					(byte) bBuf[i+cardpos]);
		}
		cardpos=cardpos+nSnLen;
		//
		String track3data="";
		if(ndatalen<cardpos+1){
			return 2;
		}
		nSnLen=bBuf[cardpos];
		if ((nSnLen > 128)) {
			return 2;
		}
		cardpos++;
		if(ndatalen<cardpos+nSnLen){
			return 2;
		}
		for (int i = 0; i < nSnLen; i++) {
			track3data=track3data+String.format("",
					(byte) bBuf[i+cardpos]);
		}
		// The third field is stored as read.
		SendDatas.put("",track3data.toUpperCase());
		cardpos=cardpos+nSnLen;
		//ic data
		if(ndatalen<cardpos+2){
			return 2;
		}else{
			// Two-byte big-endian length of the IC data, at most 1024; bytes 0x01 0x2C give 300.
			int nlen= (bBuf[cardpos]&0xff) << 8 | bBuf[cardpos+1]&0xff;
			if(nlen>1024){
				return 2;
			}
			cardpos=cardpos+2;
			if(ndatalen<cardpos+nlen){
				return 2;
			}
			String icdata="";
			for (int i = 0; i < nlen; i++) {
				icdata=icdata+String.format("",
						(byte) bBuf[i+cardpos]);
			}
			// IC data is stored only for chip cards. A chip card with zero-length IC data gets
			// downgrad "1", and every other case gets "0".
			if(bIC){
			   SendDatas.put("trackicdata", icdata.toUpperCase());
			}
			if((nlen<=0)&&(bIC))
			{
				SendDatas.put("downgrad","1");
			}else
				SendDatas.put("downgrad","0");
			cardpos=cardpos+nlen;
		}
		// pinblock
		if(ndatalen<cardpos+9){
			return 2;
		}
		byte nPinLen= bBuf[cardpos];
		cardpos++;
		String strpin="";
		for (int i = 0; i < nPinLen; i++) {
			strpin=strpin+String.format("",
					(byte) bBuf[i+cardpos]);
		}
		// The pin block is kept only when the entry mode starts with 021, 051 or 071; otherwise
		// sixteen F characters are stored.
		if((typedata.subSequence(0, 3).equals("021"))||(typedata.subSequence(0, 3).equals("051"))||(typedata.subSequence(0, 3).equals("071"))){
			SendDatas.put("pinblock", strpin.toUpperCase());
		}else{
			SendDatas.put("pinblock", "FFFFFFFFFFFFFFFF".toUpperCase());
		}
		// The first two entry-mode characters select cardtype: 02 gives 00, 05 gives 01, 07 gives
		// 02, and anything else gives 00.
		if((typedata.subSequence(0, 2).equals("02")))
		{
			SendDatas.put("cardtype", "00");
		}else if(typedata.subSequence(0, 2).equals("05"))
		{
			SendDatas.put("cardtype", "01");
		}else if(typedata.subSequence(0, 2).equals("07"))
		{
			SendDatas.put("cardtype", "02");
		}else{
			SendDatas.put("cardtype", "00");
		}
		if(typedata.length()>2)
			SendDatas.put("serverentrymode", typedata.substring(0, 3));
		else
			SendDatas.put("serverentrymode", typedata);
		cardpos=cardpos+8;
		if(ndatalen<cardpos+1){
			return 2;
		}
		byte nSeqLen = bBuf[cardpos];
		cardpos=cardpos+1;
		String strseqnum="";
		for (int i = 0; i < nSeqLen; i++) {
			strseqnum=strseqnum+String.format("",
					(byte) bBuf[i+cardpos]);
		}
		// A sequence number of "ff" in any letter case is left out of the map.
		if (!strseqnum.toLowerCase().equals("ff")) {
			SendDatas.put("seqno", strseqnum.toUpperCase());
		}
		if (mCallBackData != null) {
			// Magnetic results go to onDecodeCompleted and chip results to onDecodeICCompleted,
			// both with the same map.
			if(bIC==false)
			   mCallBackData.onDecodeCompleted(SendDatas);
			else{
				mCallBackData.onDecodeICCompleted(SendDatas);
			}
		}
		return 0;
	}

	// Parses the device info reply (name, versions, model, battery, serial number).
	private void EMVReturnDeviceInfo(byte[] data){
		int ndatalen=data.length;
		Map<String, String> SendDatas=new HashMap<String, String>();
		String tmpDeviceName = "";
		int cardpos=1;
		int nSnlen = 0;
		// Byte 1 is the status and must be 0. After it come length-prefixed fields: Bluetooth
		// name, app version, boot version, model, battery, serial number and one more field. An
		// early stop still delivers the map, with DeviceSn set empty in most cases.
		if(data[cardpos]!=0 || ndatalen < 2){
			SendDatas.put("DeviceSn", "");
			mCallBackData.onDeviceInfo(SendDatas);
			return;
		}
		cardpos++;
		// bluetooth name
		nSnlen = data[cardpos];
		cardpos++;
		if (ndatalen < cardpos + nSnlen) {
			SendDatas.put("DeviceSn", "");
			mCallBackData.onDeviceInfo(SendDatas);
			return;
		}
		for (int i = 0; i < nSnlen; i++) {
			tmpDeviceName = tmpDeviceName + String.format("",
					(byte) data[i+cardpos]);
		}
		SendDatas.put("BlueName", toStringHex(tmpDeviceName));
		cardpos+=nSnlen;
		tmpDeviceName = "";
		nSnlen = data[cardpos];
		cardpos++;
		if (ndatalen < cardpos+nSnlen) {
			SendDatas.put("DeviceSn", "");
			mCallBackData.onDeviceInfo(SendDatas);
			return;
		}
		for (int i = 0; i < nSnlen ; i++) {
			tmpDeviceName = tmpDeviceName + String.format("",
					(byte) data[cardpos+i]);
		}
		SendDatas.put("AppVersion", toStringHex(tmpDeviceName));
		cardpos+=nSnlen;
		// If fewer than 2 bytes are left, the boot version, model and serial number are all set
		// empty.
		if (ndatalen < cardpos+2) { // bootname
			nSnlen = 0;
			SendDatas.put("BootVersion", "");
			SendDatas.put("Model", "");
			SendDatas.put("DeviceSn", "");
		}else{
			tmpDeviceName = "";
			nSnlen = data[cardpos];
			cardpos++;
			if (ndatalen < cardpos+nSnlen) {
				SendDatas.put("DeviceSn", "");
				mCallBackData.onDeviceInfo(SendDatas);
				return;
			}
			for (int i = 0; i < nSnlen ; i++) {
				tmpDeviceName = tmpDeviceName + String.format("",
						(byte) data[cardpos+i]);
			}
			// Stored under the key Bootversion. The value is empty when the first two characters
			// of the built text are "00", and otherwise it is decoded with toStringHex.
			SendDatas.put("Bootversion", "00".equals(tmpDeviceName.substring(0,2))?"":toStringHex(tmpDeviceName));
			cardpos+=nSnlen;
			if (ndatalen < cardpos) {
				SendDatas.put("Model", "");
				SendDatas.put("DeviceSn", "");
				mCallBackData.onDeviceInfo(SendDatas);
				return;
			}
			
			// If fewer than 2 bytes are left, the model is set empty and the battery field is read
			// next.
			if (ndatalen < cardpos+2) {
				nSnlen = 0;
				SendDatas.put("Model", "");
			}else{
				tmpDeviceName = "";
				nSnlen = data[cardpos];
				cardpos++;
				if (ndatalen < cardpos+nSnlen) {
					mCallBackData.onDeviceInfo(SendDatas);
					return;
				}
				for (int i = 0; i < nSnlen ; i++) {
					tmpDeviceName = tmpDeviceName + String.format("",
							(byte) data[cardpos+i]);
				}
				SendDatas.put("Model", toStringHex(tmpDeviceName));
			}
		}
		// battery
		cardpos+=nSnlen;
		nSnlen = data[cardpos];
		cardpos++;
		// Uses <= rather than <, because a serial number field must still follow the battery
		// field.
		if (ndatalen <= cardpos+nSnlen) {
			SendDatas.put("DeviceSn", "");
			mCallBackData.onDeviceInfo(SendDatas);
			return;
		}
		tmpDeviceName = "0";
		for (int i = 0; i < nSnlen; i++) {
			tmpDeviceName = tmpDeviceName + String.format("",
					(byte) data[cardpos+i]);
		}
		SendDatas.put("Battery", String.format("",Integer.parseInt(tmpDeviceName.toString(),16)));
		// serial number
		cardpos+=nSnlen;
		nSnlen = data[cardpos];
		cardpos++;
		if (ndatalen <= cardpos+nSnlen) {
			SendDatas.put("DeviceSn", "");
			mCallBackData.onDeviceInfo(SendDatas);
			return;
		}
		String deviceSn = "";
    	// A serial number longer than 20 bytes is stored as empty.
    	if(nSnlen<=20){
    		tmpDeviceName = "";
			for (int i = 0; i < nSnlen; i++) {
				tmpDeviceName = tmpDeviceName + String.format("",
						(byte) data[cardpos+i]);
			}
			deviceSn = toStringHex(tmpDeviceName);
    	}
		SendDatas.put("DeviceSn", deviceSn);
		cardpos+=nSnlen;
		nSnlen = data[cardpos];
		cardpos++;
		// The last field is decoded but not placed in the map.
		if (ndatalen >= cardpos+nSnlen) {
			tmpDeviceName = "";
			for (int i = 0; i < nSnlen; i++) {
				tmpDeviceName = tmpDeviceName + String.format("",
						(byte) data[cardpos+i]);
			}
			toStringHex(tmpDeviceName);
		}
		mCallBackData.onDeviceInfo(SendDatas);
	}

	/**
	 * Looks up each pair in an uppercase digit table, so "4F" gives 4*16+15 = 79. A character
	 * outside the table adds -1, and the bytes are decoded with the platform default charset.
	 */
	public static String hexStr2Str(String hexStr) {
		String str = "0123456789ABCDEF";
        char[] hexs = hexStr.toCharArray();
        byte[] bytes = new byte[hexStr.length() / 2];
        int n;
        for (int i = 0; i < bytes.length; i++) {
            n = str.indexOf(hexs[2 * i]) * 16;
            n += str.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        return new String(bytes);
    }
	
	private void DisCmdData(byte[] data){
		// Called only from onReceive after it has checked that a listener exists. Cases without a
		// callback only read the reply.
		switch (data[0]) {
		case (byte) 0xA0:
			// Status 0x03 means the device is waiting for a card. Status 0x99 clears the
			// connection flag, reports BLUE_DISCONNECTD and calls disconnectBT, which also clears
			// the scan-by-name state.
			if (data[1] == 0x03) {
				if (mCallBackData != null) {
					mCallBackData.onWaitingForCardSwipe();
				}
			} else if (data[1] == (byte) 0x99) {
				bConnDevice = false;
				if (mCallBackData != null)
					mCallBackData.onError(BLUE_DISCONNECTD, "");
				disconnectBT();
			}
			break;
		case 0x12:
			// Reply layout: status, number length at index 2 and the number, info length and info,
			// a length-prefixed field that is skipped, a reserved byte, then the card flag. With a
			// 16-byte number and 4-byte info, the skipped field's length sits at 16+3+4+1 = 24.
			if(data[1]==0){
				int nNumberLen = data[2];
				if(data.length>=nNumberLen+3){
					String cardNumber="";
					String cardInfo="";
					for(int i=0;i<nNumberLen;i++){
						cardNumber=cardNumber+String.format("",(byte)data[i+3]);
					}
					if(cardNumber.length()>0){
						cardNumber=hexStr2Str(cardNumber);
					}
					int nInfoLen = data[nNumberLen+3];
					for(int i=0;i<nInfoLen;i++){
						cardInfo=cardInfo+String.format("",(byte)data[nNumberLen+3+1+i]);
					}
					if(cardInfo.length()>0){
						cardInfo=hexStr2Str(cardInfo);
					}
					int cardpos=nNumberLen+3+nInfoLen+1;
					// Each step checks against data.length before indexing, and a short reply
					// gives BadSwipe.
					if(data.length<cardpos){
						if (mCallBackData != null)
							mCallBackData.onError(JHLEMVErrorType_BadSwipe, "");
						break;
					}
					cardpos=cardpos+(data[cardpos]+1);
					if(data.length<cardpos){
						if (mCallBackData != null)
							mCallBackData.onError(JHLEMVErrorType_BadSwipe, "");
						break;
					}
					byte reserved=data[cardpos];
					cardpos++;
					if(data.length<cardpos){
						if (mCallBackData != null)
							mCallBackData.onError(JHLEMVErrorType_BadSwipe, "");
						break;
					}
					byte cardFlag=data[cardpos];
					int cardType=2;
					// Card flag 1, 0 or negative gives type 2; 2 and 112 give type 1; any other
					// value is passed on as it is, so flag 5 gives type 5.
					if(cardFlag>0 && cardFlag!=1){
						if(cardFlag==2){
							cardType=1;
						}else if(cardFlag==112){
							cardType=1;
						}else{
							cardType=cardFlag;
						}
					}
					if (mCallBackData != null)
						mCallBackData.onCardNumber(cardNumber, cardType, cardInfo);
				}
			}else{
				if (mCallBackData != null)
					mCallBackData.onError(JHLEMVErrorType_BadSwipe, "");
			}
			break;
		case 0x13:
		case 0x15:
		case 0x32:
		case 0x33:
		case 0x35:
		case 0x39:
		case 0x3A:
		case 0x42:
			{
				byte nstatus=data[1];
			}
			break;
		case 0x14:
		case 0x16:
			if(data[1]==0){
				String tmpDeviceName = "";
				int nSnLen = data[2];
				for(int i = 2; i < nSnLen + 3; i++) {
					tmpDeviceName += String.format("", (byte) data[i]);
				}
			}
			break;
		case 0x18:
			// 刷卡设备状态
			if(data[1]==0){
				// Label length at index 2 and label bytes from index 3. The flag byte after the
				// label decides swipCardState: 0 gives false and anything else gives true. A
				// 4-byte label puts the flag at index 7.
				if(data.length>=3+data[2]){
					String tmpLable="";
					for(int i=0;i<((byte)data[2]);i++){
						tmpLable=tmpLable+String.format("",(byte)data[3+i]);
					}
					tmpLable=hexStr2Str(tmpLable);
					if(data[2+data[2]+1]==0){
						mCallBackData.swipCardState(tmpLable, false);
					}else
						mCallBackData.swipCardState(tmpLable, true);
				}
			}else{
				if (mCallBackData != null)
					mCallBackData.onError(JHLEMVErrorType_BadSwipe, "");
			}
			break;
		case 0x23:
			if(data[1]==0){
				StringBuilder buffer = new StringBuilder();
				for (int i = 2; i < data.length; i++) {
					buffer.append(String.format("",
							(byte) data[i]));
				}
				String tmpdata = buffer.toString();
			}
			break;
		case (byte) 0x24:
			mCallBackData.onDetectIC();
			break;
		// The master key result goes to the listener stored by loadMasterKey or
		// setMasterChangedListener; with no such listener it is dropped.
		case 0x34:
			if(data[1]==0){
				if(mCalLoadMaster!=null)
					mCalLoadMaster.LoadMasterKeySucc();
			}else{
				if(mCalLoadMaster!=null)
					mCalLoadMaster.onError(JHLEMVErrorType_MAINKEYFAIL, "主密钥设置失败");
			}
			break;
		case 0x37:
		{
			StringBuilder buffer = new StringBuilder();
			byte nstatus=data[1];
			buffer.setLength(0);
			if(data[1]==0){
				for (int i = 2; i <10; i++) {					
					buffer.append(String.format("",
						(byte) data[i]));
				}
				String tmpdata = buffer.toString();
			}
		}break;
		// The work key result goes to the listener stored by loadPinKey or
		// setLoadPinChangedListener.
		case 0x38:
			if(data[1]==0){
				if(mCalLoadPin!=null)
					mCalLoadPin.LoadPinKeySucc();
			}else{
				if(mCalLoadPin!=null)
					mCalLoadPin.onError(JHLEMVErrorType_WORKKEYFAIL, "工作设置失败");
			}
			break;
		case 0x41:
			// The 23 terminal number bytes are decoded but not passed on.
			if(data[1]==0){
				int cardpos=2;
				int nSnlen=23;
				String tmpDeviceName="";
				for(int i=0;i<nSnlen;i++){
					tmpDeviceName=tmpDeviceName+String.format("",data[cardpos+i]);
				}
				tmpDeviceName=toStringHex(tmpDeviceName);
			}
			break;
		case 0x45:
			if(data[1]==0){
				StringBuilder buffer = new StringBuilder();
				for (int i = 0; i < 1; i++) {
					buffer.append(String.format("", (byte) data[2]));
				}
				String.valueOf(Integer.parseInt(buffer.toString(), 16));
			}
			break;
		case 0x50:
			if(data[1]==0){
				StringBuilder buffer = new StringBuilder();
				for (int i = 2; i < data[1]+2; i++) {
					buffer.append(String.format("",
							(byte) data[i]));
				}
				String tmpdata = buffer.toString();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Receives one complete frame from onDataReceived with the 2-byte length header removed. Byte
	 * 0 is the command byte of the reply.
	 */
	public void onReceive(byte[] data) {
		if(PrintLog){
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < data.length; i++) {
				buffer.append(String.format("",
						(byte) data[i]));
			}
			Log.e("onReceive Bluetooth", buffer.toString());			
		}
		// Dispatch waits until no command method holds mWaitLock. Nothing is processed while no
		// listener is registered.
		synchronized (mWaitLock) {
			if (mCallBackData != null) {
				switch (data[0]) {
				case (byte)0xA0:
				case 0x12:
				case 0x13:
				case 0x14:
				case 0x15:
				case 0x16:
				case 0x18:
				case 0x19:
				case 0x23:
				case 0x24:
				case 0x34:
				case 0x37:
				case 0x38:
				case 0x41:
				case 0x45:
				case 0x50:
					DisCmdData(data);
					break;
				// Status replies to 0x20 and 0xFF are read and ignored.
				case (byte)0xFF:
				case 0x20:
				{
					byte nstatus=data[1];
				}
					break;
				case 0x22:
				{
				    // n masks the status to 0 to 255 so it can be compared with values such as
				    // 0xe1. Status 0x00 means a device that does not match this SDK, and codes not
				    // listed produce no callback.
				    int n = data[1] & 0xff;
					if (data[1] == 0x00) {
						if (mCallBackData != null)
							mCallBackData.onError(BLUE_DEVICE_ERROR, "设备非法 不匹配当前SDK");
					}else if(n== 0x46){
						bConnDevice = false;
						DisConnectBlueDevice();
						if (mCallBackData != null)
							mCallBackData.onError(BLUE_POWER_OFF, "");
					}else if(n== 0xe1){
						if (mCallBackData != null)
							mCallBackData.onTradeCancel();
					}else if(n== 0xe2){
						if (mCallBackData != null)
							mCallBackData.onSwipeCardTimeout();
					}else if(n== 0xe3){
						if (mCallBackData != null)
							mCallBackData.onError(227, "");
					}else if(n== 0xe4){
						if (mCallBackData != null)
							mCallBackData.onError(228, "");
					}else if(n== 0xe5){
						if (mCallBackData != null)
							mCallBackData.onSwipeCardTimeout();
					}else if(n== 0xe6){
						if (mCallBackData != null)
							mCallBackData.onError(230, "");
					}else if(n== 0x4C){
						if (mCallBackData != null)
							mCallBackData.onError(JHLEMVBatteryStatus_Low, "");
					}else if(n== 0x68){
						if (mCallBackData != null)
							mCallBackData.onError(JHLEMVErrorType_INTSTOP, "");
					}
				}
					break;
				// Only a success status is parsed. The return value of DisBrushCmdData is not
				// used.
				case 0x25:
					if(data[1]==0){
						DisBrushCmdData(data);
					}
				    break;
				case 0x3B:
					if (mCallBackData != null)
						mCallBackData.onDetectTrack();
					break;
				case 0x40:
					EMVReturnDeviceInfo(data);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Bytes collected so far for the current frame, counting its 2-byte header.
	 */
	private static int mRxBytes = 0;
    private static byte[] Readbuffer = new byte[1024];
    /**
     * Payload length taken from the first two bytes of a frame; 0 means no frame has started.
     */
    private static int nTotallen=0;

	// Collects the length-prefixed frame and hands it to onReceive once complete.
	@Override
	public void onDataReceived(BluetoothIBridgeDevice device, byte[] data, int len) {
		// Bad arguments, or a chunk that would overflow the 1024-byte buffer, throw away the frame
		// in progress instead of writing past the buffer.
		if (data == null || len < 0 || len > data.length
				|| len > Readbuffer.length - mRxBytes) {
			mRxBytes=0;
			nTotallen=0;
			Arrays.fill(Readbuffer, (byte) 0x00);
			return;
		}
		System.arraycopy(data, 0, Readbuffer, mRxBytes, len);
		// The header is read only from the first chunk of a frame, so that chunk must carry at
		// least 2 bytes.
		if(mRxBytes==0){
			nTotallen=(data[0]&0xff);
			nTotallen<<=8;
			nTotallen|=data[1]&0xff;
		}
		mRxBytes += len;
		// A frame is complete once header plus declared length have arrived. Header 0x00 0x05
		// gives nTotallen 5, completed at 7 buffered bytes. Everything after the header goes to
		// onReceive, including any extra bytes in the last chunk.
		if((nTotallen!=0)&&(nTotallen+2<=mRxBytes)){
			byte[] newdata=new byte[mRxBytes-2];
			System.arraycopy(Readbuffer, 2, newdata, 0, mRxBytes-2);
			onReceive(newdata);
			mRxBytes=0;
			nTotallen=0;
			Arrays.fill(Readbuffer, (byte) 0x00);//清除已经完成的buffer
			// A complete reply cancels the reply timer so that its timeout callbacks never fire.
			if(mExchangeTimer!=null){
				mExchangeTimer.cancel();
				mExchangeTimer = null;
			}
		}
	}

	/**
	 * Order: send an empty payload to and disconnect each connected device, unregister both
	 * receivers, destroy the adapter, then unbind the service. The mDevices reference is read
	 * once, so a swap by clearDevices during the loop does not affect it.
	 */
	public void closeResource() {
		ArrayList<BluetoothIBridgeDevice> tmpdevices = mDevices;
		for (BluetoothIBridgeDevice d : tmpdevices) {
			if (d != null) {
				if (d.isConnected()) {
					if (mAdapter != null) {
						byte[] bData = {};
						mAdapter.send(d, bData, bData.length);
						mAdapter.disconnectDevice(d);
					}
				}
			}
		}
		if (mAdapter != null) {
			mAdapter.unregisterDataReceiver(this);
			mAdapter.unregisterEventReceiver(this);
		}
		mAdapter.destroy();
		mBinder.doUnbindService();
		mBinder.unregisterBluetoothAdapterListener(serviceListener);
	}

	/**
	 * Exposes the shared static adapter to code holding this binder.
	 */
	public class LocalBinder extends Binder {
		BluetoothIBridgeAdapter getBluetoothAdapter() {
			return mAdapter;
		}
	}

	/**
	 * Registered with every new ServiceBinder and removed in closeResource. Both callbacks do
	 * nothing.
	 */
	private static ServiceBinder.BluetoothAdapterListener serviceListener = new ServiceBinder.BluetoothAdapterListener() {
		@Override
		public void onServiceDisconnected() {
		}

		@Override
		public void onServiceConnected() {
		}

	};

	// XOR of all bytes of the buffer
	private static byte LrcCompute(byte[] data, int len) {
		byte lrc = 0;
		for (int i = 0; i < data.length; i++) {
			lrc = (byte) (lrc ^ data[i]);
		}
		return lrc;
	}

	/**
	 * Reply timer: armed after each send and cancelled by the next WriteCmdData or by a completed
	 * frame.
	 */
	static Timer mExchangeTimer = null;

	// Frames the command with a 2-byte length header and LRC, sends it and starts the reply timer.
	public static synchronized int WriteCmdData(byte[] data) {
		int result = -1;
		int ndatalen=data.length;
		int ninx=0;
		// Frame size is payload + 2 header bytes + 1 LRC byte, and the header value counts the
		// LRC. Payload {0x40} becomes 00 02 40 42, since 0x00^0x02^0x40 = 0x42.
		byte[] databuf=new byte[ndatalen+2+1];
		databuf[ninx++]=(byte) ((ndatalen+1)/256); //高8位
		databuf[ninx++]=(byte) ((ndatalen+1)%256); //低8位
		System.arraycopy(data, 0, databuf, ninx, ndatalen);
		ninx+=ndatalen;	
		// Without a connection nothing is sent: the listener gets BLUE_DISCONNECTD and the result
		// is -1.
		if (!bConnDevice) {
			if (mCallBackData != null) {
				mCallBackData.onError(BLUE_DISCONNECTD, "");
			}
		} else {
			// The LRC slot is still 0 when LrcCompute runs, so the XOR covers exactly the header
			// and payload.
			byte bLrc = LrcCompute(databuf,ninx);
			databuf[ninx] = bLrc;
		    if(PrintLog){
		    	StringBuilder buffer = new StringBuilder();
		        for (int i = 0; i < databuf.length; i++) {
			       buffer.append(String.format("",(byte) databuf[i]));
		       }
		       Log.e("WriteCmdData", buffer.toString());
		    }
			if(mExchangeTimer!=null){
				mExchangeTimer.cancel();
				mExchangeTimer = null;
			}
			// Any partial reply is dropped before sending, so leftovers from an earlier command
			// cannot be joined to the new reply.
			mRxBytes=0;
			nTotallen=0;
			Arrays.fill(Readbuffer, (byte) 0x00);//清除已经完成的buffer
			WAIT_TIMEOUT=3000;
			// If connectDevice reports not connected, nothing is sent and the result stays -1.
			if (connectDevice.isConnected()) {
				if (mAdapter != null) {
					mAdapter.send(connectDevice, databuf, databuf.length);
					// databuf[2] is the command byte. Swipe command 0x22 waits 3000*20 = 60000 ms,
					// 0x40 waits 3000 ms and everything else 4000 ms. With an empty payload
					// databuf[2] is the LRC byte 0x01, so the wait is 4000 ms.
					if((databuf.length>0)&&((databuf[2]&0xff)==0x22)){
						WAIT_TIMEOUT=WAIT_TIMEOUT*20;
					}else if((databuf.length>0)&&((databuf[2]&0xff)==0x40)){
						WAIT_TIMEOUT=3000;
					}else
						WAIT_TIMEOUT=4000;
					// Daemon timer. If no complete frame arrives in time, the listener gets
					// onConnectTimeout and then onScanTimeout.
					mExchangeTimer = new Timer(true);
					mExchangeTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (mCallBackData != null) {
								mCallBackData.onConnectTimeout();
								mCallBackData.onScanTimeout();
							}
						}
					}, WAIT_TIMEOUT);
				}
				result = 0;
			}
		}		
		return result;
	}

	/**
	 * Sends command 0x40, the same as GetDeviceInfo and getDeviceInfo. The reply is parsed by
	 * EMVReturnDeviceInfo and delivered through onDeviceInfo.
	 */
	public synchronized int GetSnVersion() {
		int nerror = 0;
		
		synchronized (mWaitLock) {
			byte[] data = new byte[] { 0x40 };
			nerror=WriteCmdData(data);
		}
		return nerror;
	}

	public synchronized int GetDeviceInfo() {
		int nerror = 0;
		synchronized (mWaitLock) {
			byte[] data = new byte[] { 0x40 };
			nerror=WriteCmdData(data);
		}
		return nerror;
	}

	/**
	 * The payload is empty, so the frame is just header 00 01 and the LRC 0x01. This applies to
	 * GainParameter, TrackParameter, PINParameter and MACParameter alike.
	 */
	public synchronized int GainParameter() {
		int nerror = 0;
		synchronized (mWaitLock) {
			byte[] data = new byte[] {};
			nerror=WriteCmdData(data);
		}
		return nerror;
	}

	public synchronized int TrackParameter() {
		int nerror = 0;
		synchronized (mWaitLock) {
			byte[] data = new byte[] {};
			nerror=WriteCmdData(data);
		}
		return nerror;
	}

	public synchronized int PINParameter() {
		int nerror = 0;
		synchronized (mWaitLock) {
			byte[] data = new byte[] {};
			nerror=WriteCmdData(data);
		}
		return nerror;
	}

	public synchronized int MACParameter() {
		int nerror = 0;
		synchronized (mWaitLock) {
			byte[] data = new byte[] {};
			nerror=WriteCmdData(data);
		}
		return nerror;
	}
	
	public synchronized int MagnAmountPasswordCard(long timeOut, long amount) {
		// Payload: 0x22, an amount flag, a password flag, 0x01, the track and password modes, two
		// zeros, 12 bytes of amount text at 8, 3 bytes from the formatted current date at 20, and
		// the timeout in seconds at 23.
		byte[] data = new byte[24];
		int nerror = 0;
		data[0] = 0x22;
		data[1] = 0x01;
		data[2] = 0x01;
		data[3] = 0x01;
		data[4] = (byte) TRACK_ENCRY_MODEM;
		data[5] = (byte) PASSWORD_ENCRY_MODEM;
		data[6] = 0;
		data[7] = 0;
		Formatter fmt = new Formatter();
		fmt.format("", amount);
		System.arraycopy(fmt.toString().getBytes(), 0, data, 8, 12);
		String tmpServerEntryMode = new SimpleDateFormat("").format(new Date());
		System.arraycopy(hexStringToByte(tmpServerEntryMode), 0, data, 20, 3);
		// Timeouts outside 20000 to 60000 ms become 60000. 30000 is sent as 30, and 5000 as 60.
		if ((timeOut < 20000) || timeOut > 60000) {
			timeOut = 60000;
		}
		data[23] = (byte) (timeOut / 1000);
		if(PrintLog){
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < data.length; i++) {
			buffer.append(String.format("",(byte) data[i]));
			}
			Log.e("MagnAmountPasswordCard", buffer.toString());
		}
		nerror=WriteCmdData(data);
		return nerror;
	}
	
	public synchronized int MagnAmountNoPasswordCard(long timeOut, long amount) {
		byte[] data = new byte[24];
		int nerror = 0;
		data[0] = 0x22;
		data[1] = 0x01;
		// Same layout as the method above, with the password flag at byte 2 set to 0.
		data[2] = 0x00;
		data[3] = 0x01;
		data[4] = (byte) TRACK_ENCRY_MODEM;
		data[5] = (byte) PASSWORD_ENCRY_MODEM;
		data[6] = 0;
		data[7] = 0;
		Formatter fmt = new Formatter();
		fmt.format("", amount);
		System.arraycopy(fmt.toString().getBytes(), 0, data, 8, 12);
		String tmpServerEntryMode = new SimpleDateFormat("").format(new Date());
		System.arraycopy(hexStringToByte(tmpServerEntryMode), 0, data, 20, 3);
		if ((timeOut < 20000) || timeOut > 60000) {
			timeOut = 60000;
		}
		data[23] = (byte) (timeOut / 1000);
		if(PrintLog){
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < data.length; i++) {
			buffer.append(String.format("",(byte) data[i]));
			}
			Log.e("MagnAmountNoPasswordCard", buffer.toString());
		}
		nerror=WriteCmdData(data);
		return nerror;
	}

	public synchronized int MagnNoAmountPasswordCard(long timeOut, long amount) {
		byte[] data = new byte[24];
		int nerror = 0;
		data[0] = 0x22;
		// Same layout with the amount flag at byte 1 set to 0.
		data[1] = 0x00;
		data[2] = 0x01;
		data[3] = 0x01;
		data[4] = (byte) TRACK_ENCRY_MODEM;
		data[5] = (byte) PASSWORD_ENCRY_MODEM;
		data[6] = 0;
		data[7] = 0;
		Formatter fmt = new Formatter();
		fmt.format("", amount);
		System.arraycopy(fmt.toString().getBytes(), 0, data, 8, 12);
		String tmpServerEntryMode = new SimpleDateFormat("").format(new Date());
		System.arraycopy(hexStringToByte(tmpServerEntryMode), 0, data, 20, 3);
		if ((timeOut < 20000) || timeOut > 60000) {
			timeOut = 60000;
		}
		data[23] = (byte) (timeOut / 1000);
		if(PrintLog){
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < data.length; i++) {
			buffer.append(String.format("",(byte) data[i]));
			}
			Log.e("MagnNoAmountPasswordCard", buffer.toString());
		}
		nerror=WriteCmdData(data);
		return nerror;
	}

	public synchronized int MagnNoAmountNoPasswordCard(long timeOut, long amount) {
		byte[] data = new byte[24];
		int nerror = 0;
		data[0] = 0x22;
		// Both flags are 0. Only the first 16 of the 24 bytes are logged.
		data[1] = 0x00;
		data[2] = 0x00;
		data[3] = 0x01;
		data[4] = (byte) TRACK_ENCRY_MODEM;
		data[5] = (byte) PASSWORD_ENCRY_MODEM;
		data[6] = 0;
		data[7] = 0;
		Formatter fmt = new Formatter();
		fmt.format("", amount);
		System.arraycopy(fmt.toString().getBytes(), 0, data, 8, 12);
		String tmpServerEntryMode = new SimpleDateFormat("").format(new Date());
		System.arraycopy(hexStringToByte(tmpServerEntryMode), 0, data, 20, 3);
		if ((timeOut < 20000) || timeOut > 60000) {
			timeOut = 60000;
		}
		data[23] = (byte) (timeOut / 1000);
		if(PrintLog){
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < 16; i++) {
			buffer.append(String.format("",(byte) data[i]));
			}
			Log.e("MagnNoAmountNoPasswordCard", buffer.toString());
		}
		nerror=WriteCmdData(data);
		return nerror;
	}

	/**
	 * Uses the no-amount, with-password swipe. The timeout is in milliseconds, so a small value
	 * such as 60 is raised to 60000.
	 */
	public synchronized int waitForSwipe(long timeout, long amount) {
		return MagnNoAmountPasswordCard(timeout, amount);
	}

	public synchronized int MagnCancel() {
		int nerror = 0;
		// 0x99 is the cancel command, also sent by cancelWaitForCard and cancelPinInput.
		byte[] data = new byte[] { (byte) 0x99 };
		nerror=WriteCmdData(data);
		return nerror;
	}

	public synchronized int InputPassword(String passwordS, int len) {
		synchronized (mWaitLock) {
			byte[] data = new byte[10];
			byte[] tmpdata = new byte[8];
			byte[] tmpPin = new byte[8];
			// Payload: 0x19, 8, then an 8-byte PIN block. All 8 bytes are 0xFF when the PIN is
			// sixteen F characters, empty or len is 0.
			data[0] = 0x19;
			data[1] = 8;
			String card = passwordS.toUpperCase();
			String pin = card;
			if(pin.equals("FFFFFFFFFFFFFFFF")||(len==0)||(pin.length()==0)){
				Arrays.fill(tmpdata, (byte)0xff);
				System.arraycopy(tmpdata, 0, data, 2, 8);
			}else{
			int nLen = len;
			// An odd digit count is rounded up to whole bytes. The block is the length byte, the
			// packed digits, then 0xFF, so "1234" with len 4 gives 04 12 34 FF FF FF FF FF.
			if ((len % 2) != 0) {
				pin = pin + "";
				nLen++;
			}
			Arrays.fill(tmpdata, (byte)0xff);
			Arrays.fill(tmpPin, (byte)0xff);
			byte[] TmpPin=hexStr2Bytes(pin);
			tmpPin[0]=(byte) len;
			System.arraycopy(TmpPin, 0, tmpPin, 1, (nLen/2));
			System.arraycopy(tmpPin, 0, data, 2, 8);
			}
			return WriteCmdData(data);
		}
	}

	public synchronized int WriteMainKey(byte[] Key) {
		synchronized (mWaitLock) {
			int nerror = 0;
			int n=0;
			// Payload: 0x34, 0x01, key length, key, a flag byte that is 0x81 when the password
			// mode is 3 and 0x01 otherwise, then the master key mode. A 16-byte key gives 21
			// bytes.
			byte[] data = new byte[3+Key.length+1+1];
			data[n++] = 0x34;
			data[n++]=0x01;
			data[n++]=(byte) Key.length;
			System.arraycopy(Key, 0, data, n, Key.length);
			n+=Key.length;
			if(PASSWORD_ENCRY_MODEM==0x03)
				data[n++]=(byte) 0x81;
			else
				data[n++] = 0x01;
			data[n++]=(byte) MAINKEY_ENCRY_MODEM;
			nerror=WriteCmdData(data);
			return nerror;
		}
	}
	
	public synchronized int WriteWorkKey(byte[] Key) {
		synchronized (mWaitLock) {
			int nerror = 0;
			// Payload: 0x38, the key bytes, then the work key mode.
			byte data[] = new byte[Key.length + 1 + 1];
			data[0] = (byte) 0x38;
			System.arraycopy(Key, 0, data, 1, Key.length);
			data[1 + Key.length] = (byte) WORK_ENCRY_MODEM;
			nerror=WriteCmdData(data);
			return nerror;
		}
	}

	public synchronized int loadMasterKey(byte mKeyID,
			byte[] mKey, LoadJHLMasterKeyListener l) {
		synchronized (mWaitLock) {
			int nerror = 0;
			int n=0;
			// Same layout as WriteMainKey plus a trailing 0. The listener is stored before sending
			// so that the 0x34 reply reaches it.
			byte[] data = new byte[3+mKey.length+1+1+1];
			data[n++] = 0x34;
			data[n++]=0x01;
			data[n++]=(byte) mKey.length;
			System.arraycopy(mKey, 0, data, n, mKey.length);
			n+=mKey.length;
			if(PASSWORD_ENCRY_MODEM==0x03)
				data[n++]=(byte) 0x81;
			else
				data[n++] = 0x01;
			data[n++]=(byte) MAINKEY_ENCRY_MODEM;
			data[n++]=0;
			mCalLoadMaster=l;
			nerror=WriteCmdData(data);
			return nerror;
		}
	}

	public synchronized int loadPinKey(byte mKeyID,
			byte[] mKey, LoadJHLPinKeyListener l) {
		synchronized (mWaitLock) {
			int nerror = 0;
			// Payload: 0x38, the key, the work key mode, then mKeyID. The listener is stored
			// before sending so that the 0x38 reply reaches it.
			byte data[] = new byte[2 + mKey.length + 1];
			data[0] = (byte) 0x38;
			System.arraycopy(mKey, 0, data, 1, mKey.length);
			data[1+mKey.length] = (byte) WORK_ENCRY_MODEM;
			data[2+mKey.length] = mKeyID;
			mCalLoadPin=l;
			nerror=WriteCmdData(data);
			return nerror;
		}
	}

	public synchronized int GetMac(byte[] macData) {
	    synchronized (mWaitLock) {	
			int len = macData.length;
			// Payload: 0x37, 0x04, a 2-byte big-endian length, the data, then TRACK_MAC_DATA and
			// MAC_3DES_DATA. A length of 300 is written as 0x01 0x2C. The 0x37 reply is read but
			// not passed on.
			byte[] data = new byte[len+3+3];
			data[0] = 0x37;
			data[1] = 0x04;
			data[2] = (byte) (len / 256); // 高8位
			data[3] = (byte) (len % 256); // 低8位
			System.arraycopy(macData, 0, data, 4, len);
			data[len + 4] = (byte) TRACK_MAC_DATA;
			data[len + 5] = (byte) MAC_3DES_DATA;
			int nerror = 0;
			nerror=WriteCmdData(data);
			return nerror;
		}
	}
	
	public synchronized int WriteTernumber(byte[] data) {
		synchronized (mWaitLock) {
			byte[] data1 = new byte[24];
			data1[0] = 0x42;
		    // Copies exactly 23 bytes after the 0x42 command byte; a shorter array throws.
		    System.arraycopy(data, 0, data1, 1, 23);
			int nerror = 0;
			nerror=WriteCmdData(data1);
			return nerror;
		}
	}
	
	public synchronized int ReadTernumber() {
	    synchronized (mWaitLock) {
			// The 0x41 reply carries 23 bytes, which DisCmdData decodes without a callback.
			byte[] data = new byte[] {0x41};
			int nerror = 0;
			nerror=WriteCmdData(data);
			return nerror;
		}
	}

	public synchronized int WriteEmvCapkParm(int datalen, byte[] inputEmvParm) {
	    synchronized (mWaitLock) {
			// Sends the first datalen bytes of the parameter array after command 0x32;
			// WriteEmvAidParm does the same with 0x33.
			byte[] data = new byte[datalen+1];
			data[0] = 0x32;
		    System.arraycopy(inputEmvParm, 0, data, 1, datalen);
			int nerror = 0;
			nerror=WriteCmdData(data);
			return nerror;
		}
	}

	public synchronized int WriteEmvAidParm(int datalen, byte[] inputEmvParm) {
	    synchronized (mWaitLock) {
			byte[] data = new byte[datalen+1];
			data[0] = (byte) 0x33;
		    System.arraycopy(inputEmvParm, 0, data, 1, datalen);
			int nerror = 0;
			nerror=WriteCmdData(data);
			return nerror;
		}
	}
	
	public synchronized int ClearEmvAidParm() {
		synchronized (mWaitLock) {
			// Sends 0x3A followed by one zero byte. ClearCapkParm sends only 0x39.
			byte data[] = new byte[2];
			data[0] = (byte) 0x3A;
			int nerror = 0;
			nerror=WriteCmdData(data);
			return nerror;
		}
	}

	public synchronized int ClearCapkParm() {
		synchronized (mWaitLock) {
		   byte data[] = new byte[1];
		   data[0] = (int) 0x39;
		   int nerror=WriteCmdData(data);
		   return nerror;
		}
	}
	
	// Extracts tags 89, 91, 71 and 72 from the TLV data and sends them to the device.
	public synchronized int ProofIcData(int nLen, byte[] ICbyteData) {
		synchronized (mWaitLock) {
			int nerror = 0;
			StringBuilder buffer = new StringBuilder();
			// Builds text from the first nLen bytes and removes one leading "00" pair.
			for (int i = 0; i < nLen; i++) {
				buffer.append(String.format("",
						(byte) ICbyteData[i]));
			}
			String field = buffer.toString();
			if (field.substring(0, 2).equals("00")) {
				field = field.substring(2);
			}
			String f89="";
			String f91="";
			String f71="";
			String f72="";
		    
			String tmpTag;
			String tmpLen;
			int nnext = 0;
			int value = 0;
			// Walks the text two characters per byte until 2 or fewer are left. Tags 91, 89, 71,
			// 72, 95 and 82 use one tag byte and one length byte, parsed as hex. Tags not listed
			// are treated as two tag bytes with one length byte. A length that runs past the text
			// throws.
			while(field.length() > 2) {
				tmpTag = field.substring(0,2).toUpperCase();
				if(tmpTag.equals("")) {
					nnext = 4;
					tmpTag = field.substring(0,nnext);
					tmpLen = field.substring(4, 6);
					value = Integer.parseInt(Integer.valueOf(tmpLen, 16).toString());
					field = field.substring(2*value+6);
				}
				else if(tmpTag.equals("91")) {
					nnext = 2;
					tmpTag = field.substring(0,nnext);
					tmpLen = field.substring(2, 4);
					value = Integer.parseInt(Integer.valueOf(tmpLen, 16).toString());
					// The stored value starts at the length pair. "910A" followed by 20 characters
					// stores 22 characters and skips 24.
					f91 = field.substring(2,2*value+4);
					field = field.substring(2*value+4);
				}
				else if(tmpTag.equals("89")) {
					nnext = 2;
					tmpTag = field.substring(0,nnext);
					tmpLen = field.substring(2, 4);
					value = Integer.parseInt(Integer.valueOf(tmpLen, 16).toString());
					f89 = field.substring(2,2*value+4);
					field = field.substring(2*value+4);
				}
				else if(tmpTag.equals("71")) {
					nnext = 2;
					tmpTag = field.substring(0,nnext);
					tmpLen = field.substring(2, 4);
					value = Integer.parseInt(Integer.valueOf(tmpLen, 16).toString());
					f71 = field.substring(2,2*value+4);
					field = field.substring(2*value+4);
				}
				else if(tmpTag.equals("72")) {
					nnext = 2;
					tmpTag = field.substring(0,nnext);
					tmpLen = field.substring(2, 4);
					value = Integer.parseInt(Integer.valueOf(tmpLen, 16).toString());
					f72 = field.substring(2,2*value+4);
					field = field.substring(2*value+4);
				}
				else if(tmpTag.equals("95")) {
					nnext = 2;
					tmpTag = field.substring(0,nnext);
					tmpLen = field.substring(2, 4);
					value = Integer.parseInt(Integer.valueOf(tmpLen, 16).toString());
					field = field.substring(2*value+4);
				}
				else if(tmpTag.equals("")) {
					nnext = 2;
					tmpTag = field.substring(0,nnext);
					tmpLen = field.substring(2, 4);
					value = Integer.parseInt(Integer.valueOf(tmpLen, 16).toString());
					field = field.substring(2*value+4);
				}
				else if(tmpTag.equals("")) {
					nnext = 2;
					tmpTag = field.substring(0,nnext);
					tmpLen = field.substring(2, 4);
					value = Integer.parseInt(Integer.valueOf(tmpLen, 16).toString());
					field = field.substring(2*value+4);
				}
				else if(tmpTag.equals("")) {
					nnext = 2;
					tmpTag = field.substring(0,nnext);
					tmpLen = field.substring(2, 4);
					value = Integer.parseInt(Integer.valueOf(tmpLen, 16).toString());
					field = field.substring(2*value+4);
				}
				else if(tmpTag.equals("82")) {
					nnext = 2;
					tmpTag = field.substring(0,nnext);
					tmpLen = field.substring(2, 4);
					value = Integer.parseInt(Integer.valueOf(tmpLen, 16).toString());
					field = field.substring(2*value+4);
				}
				else {
					nnext = 4;
					tmpTag = field.substring(0,nnext);
					tmpLen = field.substring(4, 6);
					value = Integer.parseInt(Integer.valueOf(tmpLen, 16).toString());
					field = field.substring(2*value+6);
				}
			}
				
			// A missing tag is sent as the single pair "00".
			if (f89.length() == 0) {
				f89 ="00";
			}
			if (f91.length() == 0) {
				f91 ="00";
			}
			if (f71.length() == 0) {
				f71 ="00";
			}
			if (f72.length() == 0) {
				f72 ="00";
			}

			// The payload is 0x23, then 0x30 0x30, then the four stored tags, converted by
			// hexStr2Bytes.
			String sb = new StringBuilder("3030")
			.append(f89)
			.append(f91)
			.append(f71)
			.append(f72)
			.toString();
			byte[] dataLen = hexStr2Bytes(sb);
			int Len = dataLen.length;
			byte[] data = new byte[Len + 1];
			data[0] = (byte) 0x23;
			System.arraycopy(dataLen, 0, data, 1, Len);
			nerror=WriteCmdData(data);
			return nerror;
		}
	}

	public synchronized int ReadBattery() {
		synchronized (mWaitLock) {
		    // The 0x45 reply is read but its value is not passed on.
		    byte[] data = new byte[] { 0x45 };
		    int nerror = 0;
		    nerror=WriteCmdData(data);
		    return nerror;
		}
	}
	
	public synchronized int IC_GetStatus()
	{
		synchronized (mWaitLock){
			int nerror=0;
			byte[] data = new byte[]{0x13};
			nerror=WriteCmdData(data);
			return nerror;
		}
	}
	
	/** 激活ic卡*/
	public synchronized int IC_Open()
	{
		synchronized (mWaitLock){
			// The 0x14 reply is read without a callback; IC_WriteApdu's 0x16 reply is treated the
			// same way.
			byte[] data = new byte[]{0x14};
			int nerror=WriteCmdData(data);
			return nerror;
		}
		
	}
	
	public synchronized int IC_WriteApdu(byte[] data)
	{
		synchronized (mWaitLock){
			int nerror=0;
			// Payload: 0x16, a length byte, then the APDU. The length is cast to a byte, so 300 is
			// sent as 44 while all 300 bytes follow.
			byte[] cmd = new byte[data.length+2];
			cmd[0]=0x16;
			cmd[1]=(byte)data.length;
			System.arraycopy(data, 0, cmd, 2, data.length);
			nerror=WriteCmdData(cmd);
			return nerror;
		}
	}
	
	//Disable IC 
	public synchronized int IC_Close()
	{
		synchronized (mWaitLock){
			int nerror=0;
			byte[] data = new byte[]{0x15};
			nerror=WriteCmdData(data);
			return nerror;
		}
	}

	private synchronized void GetRanDom(int numlimit,int arraylen,int limit,byte[] bAarray){
        // Writes limit random values into the array, each nextInt(arraylen) %
        // (arraylen-numlimit+1) + numlimit, and prints each one. With (0, 255, 16), values run
        // from 0 to 254.
        for(int j=0;j<limit;j++){
		int numrange = arraylen;
		  Random r = new Random();
         int num = r.nextInt(numrange)%(numrange-numlimit+1)+numlimit;
         bAarray[j]=(byte)num;
		 System.out.println(num);
        }
	}

	public synchronized int DeviceEncryData(byte[] dataA, long timeOut){
		int nerror=0;
        synchronized (mWaitLock) {
       	    // Draws 16 random bytes into a fresh array and drops it. Nothing is sent and the
       	    // result is 0.
       	    GetRanDom(0,255,16,new byte[16]);
        }
		return nerror;
	}

	public static String str2HexStr(String str) {
	    
		char[] chars = "0123456789ABCDEF".toCharArray();         
	    
		StringBuilder sb = new StringBuilder("");          
		// Each byte of the default-charset encoding becomes two uppercase hex digits, joined by
		// spaces, so "AB" becomes "41 42".
		byte[] bs = str.getBytes();         
		int bit;         
	    
	    for (int i = 0; i < bs.length; i++) {           
	        bit = (bs[i] & 0x0f0) >> 4;                   
	        sb.append(chars[bit]);             
	        bit = bs[i] & 0x0f;             
	        sb.append(chars[bit]);             
	        sb.append(' ');         
	    }         
	    return sb.toString().trim();     
	 }

	public synchronized String getApiVersion() {

		synchronized (mWaitLock) {

		}
		return "";
	}

	public synchronized int getJHLEMVState() {
		synchronized (mWaitLock) {
			// 1 equals YJEMVState_CommLinkUninitialized, whatever the real link state is.
			return 1;
		}
	}

	// 发送显示
	public synchronized void lcdDisplay(String str) {
		synchronized (mWaitLock) {
		}
	}

	public synchronized void getDeviceInfo() {
		synchronized (mWaitLock) {
			byte data[] = new byte[] { 0x40 };
			WriteCmdData(data);
		}

	}

	public synchronized void getCardNumber() {
		synchronized (mWaitLock) {
			// onWaitingForCardSwipe fires right after the send, whether or not WriteCmdData
			// succeeded.
			byte data[] = new byte[] { 0x12};
			WriteCmdData(data);
			if (mCallBackData != null)
				mCallBackData.onWaitingForCardSwipe();
		}
		
	}

	public synchronized void startPOS(String cardNumber, String panword,
			long amount, int panwordlen) {
		synchronized (mWaitLock) {
			// Fixed 63-byte swipe payload with a 60-second timeout. A 16-byte card number goes at
			// 25, 6 panword bytes at 42, the 12 marker at 48, amount text at 49, then 0x01 and
			// panwordlen. A shorter card number or panword throws.
			byte[] data = new byte[63];
			data[0] = 0x22;
			data[1] = 0x01;
			data[2] = 0x00;
			data[3] = 0x01;
			data[4] = (byte) TRACK_ENCRY_MODEM;
			data[5] = (byte) PASSWORD_ENCRY_MODEM;
			data[6] = 0;
			data[7] = 0;
			Formatter fmt = new Formatter();
			fmt.format("", 0L);
			System.arraycopy(fmt.toString().getBytes(), 0, data, 8, 12);
			String tmpServerEntryMode = new SimpleDateFormat("")
					.format(new Date());
			System.arraycopy(hexStringToByte(tmpServerEntryMode), 0, data, 20,
					3);
			data[23] = 60;
			data[24] = (byte) 16;
			System.arraycopy(cardNumber.getBytes(), 0, data, 25, 16);
			data[41] = (byte) 6;
			System.arraycopy(panword.getBytes(), 0, data, 42, 6);
			data[48] = (byte) 12;
			Formatter fmt2 = new Formatter();
			fmt2.format("", amount);
			System.arraycopy(fmt2.toString().getBytes(), 0, data, 49, 12);
			data[61] = 0x01;
			data[62] = (byte) panwordlen;
			if(PrintLog){
				StringBuilder buffer = new StringBuilder();
				for (int i = 0; i < data.length; i++) {
				buffer.append(String.format("",(byte) data[i]));
				}
				Log.e("startPOS", buffer.toString());
			}
			WriteCmdData(data);
		}

	}

	public synchronized void sendPayResult(String str, boolean succLamp) {
		synchronized (mWaitLock) {

		}
	}

	public synchronized void cancelWaitForCard() {
		synchronized (mWaitLock) {
			MagnCancel();
		}
	}

	public synchronized void cancelPinInput() {
		synchronized (mWaitLock) {
			MagnCancel();
		}
	}

	public synchronized boolean buleToothIsEnable() {
		// Reports false when no adapter has been obtained yet.
		return (mAdapter != null) ? mAdapter.isEnabled() : false;
	}

	/*
	 * 判断CSwiper是否连接
	 */
	public synchronized boolean isBTConnected() {
		return bConnDevice;
	}

	/**
	 * 扫描蓝牙
	 * 
	 * @param Timeout
	 *            seconds
	 * @return 0
	 */
	public int scanBTDevice(int Timeout, int mesType) {
		String[] deviceFilter = DEVICE_ADDRESS_FILETER;
		nSacnTypes=mesType;
		// Clears any half-received frame before scanning, as connecting to a new device starts a
		// new byte stream.
		mRxBytes = 0;
		nTotallen=0;
	    bScanbt=true;
	    Arrays.fill(Readbuffer, (byte) 0x00);//清除已经完成的buffer

		// Switching Bluetooth on here blocks the calling thread for one second before discovery.
		if (mAdapter != null && !mAdapter.isEnabled()) {
			mAdapter.setEnabled(true);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		if(mExTimer!=null){
			mExTimer.cancel();
			mExTimer.purge();
			mExTimer=null;
		}
		// Leaves only connected devices in mDevices, so every other device is reported again, and
		// rebuilds the prefix filter.
		clearDevices();
		FilterList.clear();
		if (deviceFilter != null) {
			for (String dev : deviceFilter) {
				FilterList.add(dev);
			}
		}
		// Timeout is in seconds, so 10 gives 10000 ms.
		WAIT_SCANTIMEO = Timeout*1000;
		mExTimer = new Timer(true);
		mExTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(mExTimer!=null){
					mExTimer.cancel();
					mExTimer.purge();
					mExTimer=null;
				}
				if (mCallBackData != null){
					// The timer acts only for a scan-by-name. If connectDevice does not carry the
					// wanted name, it reports onScanTimeout and clears the scan flags; in either
					// case it then stops discovery. A plain scan only cancels the timer.
					if(bScanbtName){
						   if(btConnectName==null || btConnectName.length()==0
								   || connectDevice==null
								   || !btConnectName.equals(connectDevice.getDeviceName())){
								bScanbtName=false;
								bScanbt=false;
								mCallBackData.onScanTimeout();
						   }
						   stopScanBT();
					}
				}
			}
		}, WAIT_SCANTIMEO);
		
        nSacnTypes=mesType;
		if (mAdapter != null) {
			mAdapter.startDiscovery();
		}
		return 0;
	}

	/**
	 * 停止扫描蓝牙
	 * 
	 * @return 0: 成功
	 */
	public int stopScanBT() {
			// Stops discovery and cancels the scan timer; the result is 0 in every case.
			if (mAdapter != null) {
				mAdapter.stopDiscovery();
			}
			if(mExTimer!=null){
				mExTimer.cancel();
				mExTimer=null;
			}
		return 0;
	}

	public int connectBT(BluetoothDevice address, int nType) {
		int result = -1;
		jftransLogo = "";
		// When already connected, only onConnected is repeated. Otherwise a classic device is
		// built from the address, and the result arrives later through onDeviceConnected or
		// onDeviceConnectFailed. The result is -1 only when there is no adapter.
		if(bConnDevice){//已经连接
			if (mCallBackData != null) {
				mCallBackData.onConnected();
			}
		}else{
		  if (mAdapter != null) {
			  connectDevice= BluetoothIBridgeDevice.createBluetoothIBridgeDevice(address.getAddress(), BluetoothIBridgeDevice.DEVICE_TYPE_CLASSIC); 
			  mAdapter.connectDevice(connectDevice);
		  } else {
			  return result;
		  }
		}	
		return 0;
	}

	public int connectName(int scanTime, String name) {
		int result = -1;
		jftransLogo = "";
		btConnectName = name;
		btTimeout = scanTime;
		if(bConnDevice){//已经连接
			if (mCallBackData != null) {
				mCallBackData.onConnected();
			}
		}else{
		  if (mAdapter != null) {
			  // Looks for an exact name match among devices already found and connects to the
			  // first one. If none matches, onScanTimeout is reported.
			  if (mDevices != null) {
			     if (mDevices.size() > 0) {
				     ArrayList<BluetoothIBridgeDevice> devices = mDevices;
				     for (BluetoothIBridgeDevice d : devices) {
					    if (d.mDevice.getName().equals(name)) { 
					    	connectDevice=d;
					    	mAdapter.connectDevice(d); 
							if (mCallBackData != null) {
								mCallBackData.onBluetoothBounding();
							}
	                        return 0;
						}
				     }
						if(mCallBackData!=null){
						    bConnDevice=false;
							mCallBackData.onScanTimeout();
						}
				  }else{
					  // With no devices stored, a scan in progress gives onScanTimeout. Otherwise
					  // a mode-1 scan starts with bScanbtName set, so onDeviceFound connects when
					  // the name appears.
					  if(bScanbt){
						  if(mCallBackData!=null){
							  bConnDevice=false;
							  mCallBackData.onScanTimeout();
						  }  
					  }else{
						  bScanbtName=true;
						  scanBTDevice(scanTime, 1);
					  }
				  }
			  }else{
				  // With no list yet, only an empty list is created; no scan starts.
				  mDevices = new ArrayList<BluetoothIBridgeDevice>();
			  }
		  } else {
			  return result;
			  }
		  }
		  return 0;
	    }

	    /**
	     * Same setup as sharedJHLEMV, but it keeps the application context and leaves the listener
	     * unchanged.
	     */
	    public static synchronized JHLSwiperController getInstance(Context context) {
	       	
		mContext = context.getApplicationContext();
		if (mInstance == null) {
			mInstance = new JHLSwiperController();
		}
		mBinder = new ServiceBinder(mContext);
		mAdapter = BluetoothIBridgeAdapter.sharedInstance(mContext);
		if (!mAdapter.isEnabled()) {
			mAdapter.setEnabled(true);
		}
		if (Build.VERSION.SDK_INT >= 10)
			mAdapter.setLinkKeyNeedAuthenticated(false);
		else {
			mAdapter.setLinkKeyNeedAuthenticated(true);
		}
		mAdapter.registerDataReceiver(mInstance);
		mAdapter.registerEventReceiver(mInstance);
		if (mDevices == null)
			mDevices = new ArrayList<BluetoothIBridgeDevice>();

		if (mDevicesList == null) {
			mDevicesList = new ArrayList<BluetoothIBridgeDevice>();
		}
		mBinder.registerBluetoothAdapterListener(serviceListener);
		mBinder.doBindService();
		mRxBytes=0;
		nTotallen=0;
	    Arrays.fill(Readbuffer, (byte) 0x00);//清除已经完成的buffer

		return mInstance;
	}

	public void setCSwiperStateChangedListener(CSwiperStateChangedListener l) {
		mCallBackData = l;

	}

	/** The listener-style callers: the same events through SwiperStateChangedListener. */
	public void setCSwiperStateChangedListener(SwiperStateChangedListener l) {
		setCSwiperStateChangedListener(new SwiperStateChangedListener.Forward(l));
	}

	/** Starts the wait for a swipe without amount; true when the command went out. */
	public boolean startCheckCard() {
		// 60 is below the 20000 ms minimum, so the device is given 60 seconds, with amount 0.
		return waitForSwipe(60, 0) == 0;
	}

	public void setMasterChangedListener(LoadJHLMasterKeyListener l) {
		mCalLoadMaster=l;

	}

	public void setLoadPinChangedListener(LoadJHLPinKeyListener l) {
		mCalLoadPin=l;

	}

	public synchronized boolean isBTConnecting() {
		return bConnting;
	}

	/**
	 * Marks the connection as in progress, reports onBluetoothBounding, then asks the adapter to
	 * connect to a classic device at ntAddr.
	 */
	public void onConnectBluetooth(int nType, String ntAddr) {
		if (mAdapter != null) {
			bConnting = true;
			BluetoothIBridgeDevice device = BluetoothIBridgeDevice.createBluetoothIBridgeDevice(
					ntAddr,BluetoothIBridgeDevice.DEVICE_TYPE_CLASSIC);
			connectDevice=device;
			if (mCallBackData != null) {
				mCallBackData.onBluetoothBounding();
			}
			mAdapter.connectDevice(device);
		}
	}

	/**
	 * Sends the 0x40 request and returns before any reply. The device data arrives later through
	 * onDeviceInfo.
	 */
	public String onGetKsn() {
		String szbtKSN = "";
		GetSnVersion();
		return szbtKSN;
	}

	public boolean isDevicePresent() {
		return bConnDevice;
	}

	/**
	 * Cleared by connectBT and connectName, and set by onStartCSwiper from s2.
	 */
	private String jftransLogo = "";

	public void setAmount(String amount, String tip, String pin, int posCode) {
		// Only the amount is used, and it must parse as a long or parseLong throws. The
		// transaction type is always set to 1.
		lcash = Long.parseLong(amount);
		itransactType = 1;
	}

	public boolean onPrintData(String printData) {
		return false;
	}

	public void onStartCSwiper(int type, byte[] s2, byte[] s3, int time) {
		synchronized (mWaitLock) {
			String tmp = "";
			jftransLogo = "";
			for (int i = 0; i < s2.length; i++)
				tmp += String.format("", (byte) s2[i]);
			// A single byte of s2 is too short to decode, so jftransLogo stays empty.
			if (tmp.length() > 1) {
				jftransLogo = toStringHex(tmp);
			}

			byte[] data = new byte[63];
			data[0] = 0x22;
			data[1] = 0x01;
			data[2] = 0x00;
			data[3] = 0x01;
			data[4] = (byte) TRACK_ENCRY_MODEM;
			data[5] = (byte) PASSWORD_ENCRY_MODEM;
			data[6] = 0;
			data[7] = 0;
			Formatter fmt = new Formatter();
			fmt.format("", 0L);
			System.arraycopy(fmt.toString().getBytes(), 0, data, 8, 12);
			String tmpServerEntryMode = new SimpleDateFormat("")
					.format(new Date());
			System.arraycopy(hexStringToByte(tmpServerEntryMode), 0, data, 20,
					3);
			// Timeouts outside 10000 to 60000 ms become 60000.
			if ((time < 10000) || time > 60000) {
				time = 60000;
			}
			byte timeout = (byte) (time / 1000);
			 data[23] = timeout;
			// Layout: s3 length at 24 with s3 after it, s2 length with s2, the 12 marker, 12 bytes
			// of lcash text, 0x01, then itransactType. A 16-byte s3 and 6-byte s2 fill all 63
			// bytes exactly as in startPOS; more than 22 bytes together throws.
			data[24] = (byte) s3.length;
			System.arraycopy(s3, 0, data, 25, (byte) s3.length);
			data[s3.length + 25] = (byte) s2.length;
			System.arraycopy(s2, 0, data, s3.length + 25 + 1, (byte) s2.length);
			data[s3.length + s2.length + 26] = (byte) 12;
			Formatter fmt2 = new Formatter();
			fmt2.format("", lcash);
			System.arraycopy(fmt2.toString().getBytes(), 0, data, s3.length
					+ s2.length + 27, 12);

			data[s3.length + s2.length + 27 + 12] = 0x01;
			data[s3.length + s2.length + 27 + 12 + 1] = (byte) itransactType;
			if(PrintLog){
				StringBuilder buffer = new StringBuilder();
				for (int i = 0; i < data.length; i++) {
				buffer.append(String.format("",(byte) data[i]));
				}
				Log.e("startPOS", buffer.toString());
			}
			WriteCmdData(data);
		}
	}

	public void stopCSwiper() {
		

	}

	public int disconnectBT() {
		// Clears the scan-by-name state first, so a running name scan will not connect later.
		// Without a connection the listener gets BLUE_DISCONNECTD; otherwise an empty payload is
		// sent before the adapter disconnect.
		bScanbt=false;
		bScanbtName=false;
		btConnectName="";
		if (!bConnDevice) {
			if (mCallBackData != null) {
				mCallBackData.onError(BLUE_DISCONNECTD, "");
			}
		} else {
			if (mAdapter != null) {
				byte[] bData = {};
				mAdapter.send(connectDevice, bData, bData.length);
				mAdapter.disconnectDevice(connectDevice);
			}
			bConnDevice = false;
		}
		return 0;
	}

	public void release() {
		try {
			// Runs closeResource, then pauses the calling thread for 300 ms.
			closeResource();
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
