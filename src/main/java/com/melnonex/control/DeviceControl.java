/*
 * Singleton layer over a CardReaderController that connects to a Bluetooth card reader, runs IC
 * card transactions, loads keys and EMV parameters, and builds encrypted PIN blocks. A connection
 * goes straight to a MAC address, or through a name scan handled by BtDiscoveryListener and
 * BtConnectThread; both paths write the shared connectResult and connected fields. startEmvSwiper
 * must run before getEncryptedPinBlock, because it captures the terminal KSN that PIN encryption
 * needs. destroy clears the singleton and releases the controller, so it must be the last call; a
 * later getInstance builds a fresh one.
 */
package com.melnonex.control;

import android.content.Context;

import com.elvotro.android.bluetooth.BeepResult;
import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.android.config.Logger2;
import com.elvotro.android.config.MacCalculator;
import com.elvotro.android.config.ConfigPrefs;
import com.elvotro.protol.android.CardReaderController;
import com.elvotro.protol.android.CommandResponse;
import com.elvotro.protol.android.DeviceInfo;
import com.elvotro.protol.android.IcCardParams;
import com.elvotro.protol.android.ProtocolType;
import com.elvotro.protol.android.ReaderCallback;

import java.security.SecureRandom;

/**
 * 智能终端外设控制
 *
 */
public class DeviceControl {
	/**
	 * Package-visible so that the connect and discovery helpers log through it as well.
	 */
	static Logger2 LOG = Logger2.getLogger(DeviceControl.class);
	
	/**
	 * Error code passed to every onError call here; it is also the value connectResult holds
	 * before any open attempt.
	 */
	public static final int FAILURE_CODE = -1;
	
	private static final String terminalConfigHex = "319F0608A000000333010102DF0101009F08020030DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000";

	private static final String caPublicKeyHex = "319f0605A0000003339F220103DF050420241231DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26";						
	
	private static byte[] terminalConfigBytes = ByteUtil.hexToBytes(terminalConfigHex);
	
	private static byte[] caPublicKeyBytes = ByteUtil.hexToBytes(caPublicKeyHex);
	
	
	/**
	 * The only instance; set by getInstance and cleared by destroy.
	 */
	private static DeviceControl instance; 
	
	private Context context;
	
	/**
	 * Package-visible so BtDiscoveryListener and BtConnectThread can reset the reader and open it
	 * directly.
	 */
	CardReaderController commClient;
	
	private ReaderCallback protocolConfig;
	
	/**
	 * Hex KSN from the last transaction that reported one; while it is null, getEncryptedPinBlock
	 * returns null.
	 */
	private String ksn;
	
	/**
	 * Result code of the latest openDevice call, 0 meaning success; written by connect() or by
	 * BtConnectThread.
	 */
	int connectResult = FAILURE_CODE;
	
	/**
	 * Set to true by BtDiscoveryListener on a name match, so the end of the scan does not also
	 * report device-not-found; connect() resets it before each scan.
	 */
	boolean connected = false;

	/**
	 * Created lazily under the class lock; while an instance exists, the context and callback of
	 * later calls are ignored.
	 */
	public static synchronized DeviceControl getInstance(Context context, ReaderCallback protocolConfig) {
		LOG.debug("getInstance");
		if(instance == null) {
			LOG.debug("new XfDeviceControl");
			instance = new DeviceControl(context, protocolConfig);
		}
		return instance;
	}
	
	
    private DeviceControl(Context context, ReaderCallback config) {
    	LOG.debug("AcDeviceControl");
    	this.context = context;
    	this.protocolConfig = config;
    	commClient = CardReaderController.getInstance(context, protocolConfig);
    }

    
    
	/**
	 * 连接指定地址的设备
	 * @return
	 */
	public int connectByAddress(String address) {
		// Makes the adapter discoverable, then returns the open result code unchanged, 0 on
		// success.
		commClient.setDiscoverable(true);
		return commClient.openDevice(address);
	}
	
	/**
	 * 连接设备
	 * @param bluetoothName 搜索时要匹配的蓝牙设备名称
	 * @param macAddress 蓝牙连接地址
	 * 填入MAC地址，需要连接指定设备，为null时会自动扫描连接
	 * @param listener 连接监听器
	 * @return
	 */
	public int connect(final String bluetoothName, final String macAddress,
			final BtConnectListener listener) {
		try {
			commClient.setDiscoverable(true);
			// With a MAC, the open runs here and the listener is called before this method
			// returns. Without one, a scan starts and the result arrives later through
			// BtDiscoveryListener.
			if(macAddress!=null){
				connectResult = commClient.openDevice(macAddress);
				if (connectResult == 0) {// 连接成功
					LOG.info("BtConnectListener 连接成功");
					listener.onConnectSucc();				
				} else {// 连接失败
					LOG.info("BtConnectListener 连接失败");
					listener.onConnectFail();
				}
			}else
			{
				connected = false;
				commClient.searchDevices(new BtDiscoveryListener(this, bluetoothName, listener));	
			}
		} catch (Exception ex) {
			LOG.info("BtConnectListener 连接失败");
			listener.onConnectFail();
		}
		// In the scan path this returns whatever connectResult held before, because the open has
		// not happened yet; only the listener reports that outcome.
		return connectResult;
	}
	
	
	
	/**
	 * 执行EMV银行卡和IC卡交易
	 * @param icCardParam
	 *            配置参数
	 * @return
	 */
	public CommandResponse startEmvSwiper(int timeLimit, byte[] transTime, String cashAmount, int nSeconds, IcCardParams icCardParam) {
		// The time limit becomes the first byte of the four-byte parameter block, so only 0–255
		// survive the cast; for example, 300 becomes 44.
		CommandResponse response = commClient.doIcTransactionForProtocol((byte)0x20, new byte[]{(byte)timeLimit, (byte)0x83, 0, 0}, transTime, cashAmount , null , nSeconds, icCardParam, ProtocolType.PROTOCOL_36);
		
		// A card type of 2 has its result overwritten with -9, which the log calls a disallowed
		// fallback; the rest of the response is still filled in.
		if(2 == response.cardType){
			LOG.info("startEmvSwiper 不允许降级交易");
			response.result = -9;
		}
		
		if ((null != response.trackData)) {
			//分割
			response.track2 = new byte[response.trackLengths[1]];
			System.arraycopy(response.trackData, 0, response.track2, 0, response.track2.length);
			// track3 stays unset when its length is 0.
			if(response.trackLengths[2] != 0){
				response.track3 = new byte[response.trackLengths[2]];
				System.arraycopy(response.trackData, response.trackLengths[1], response.track3, 0, response.track3.length);
			}
		}
		
		// ksn
		if (null != response.terminalKsn) {
			LOG.info("PSAMNo:" + ByteUtil.toHexString(response.terminalKsn, 0, response.terminalKsn.length)
					+ "\n");
			// Kept for the later PIN encryption in getEncryptedPinBlock.
			ksn = ByteUtil.toHexString(response.terminalKsn, 0, response.terminalKsn.length);

		}
		//有效期
		if (null != response.expiryDate) {

			LOG.info("cardexpiryDate:"
					+ ByteUtil.toHexString(response.expiryDate, 0,
							response.expiryDate.length) + "\n");
			// The expiry date comes back as ASCII hex digits and is packed here into bytes; for
			// example, the text "1234" becomes 0x12 0x34.
			response.expiryDate = ByteUtil.hexToBytes(new String(response.expiryDate));

		}
		return response;
	}
	
	public CommandResponse transmit(String sendString, byte[] bSendCmd) {
		return commClient.writeIcCard(sendString, bSendCmd);
	}
	
    

	public void resetDevice() {
		// BtDiscoveryListener calls this to stop the current transport before it opens a matched
		// device.
		commClient.stopTransport();
	}
	
	public void setListener(final BeepResult listener) {
		LOG.info("xy itcommm: " + commClient);
		LOG.info("xy listener: " + listener);
		// Starts a scan with the caller's callback instead of BtDiscoveryListener, so the
		// connected flag is not updated.
		commClient.searchDevices(listener);
	}

	// 载入mac密钥
	public void loadMacKey(Byte index, byte[] key, final MacKeyLoadListener listener) {
		
		LOG.debug("acI21bLoadMacKey");
		// The index argument is not used; type 1 selects the MAC slot in loadWorkingKey.
		boolean success = loadWorkingKey(1, key);
		if(success){
			listener.onSuccess();
		}else{
			listener.onError(FAILURE_CODE, "更新mac密钥失败");
		}
		
	}

	// 载入主密钥 
	public void loadMasterKey(Byte index, byte[] key,final MasterKeyLoadListener listener) {
		LOG.debug("loadMasterKey");
		// A null key, or one shorter than 20 bytes, fails without contacting the reader.
		if(key == null || key.length < 20){
			listener.onError(FAILURE_CODE, "灌入主密钥失败");
			return;
		}
		// index is unboxed, so it must not be null.
		CommandResponse response = commClient.sendKeyItem(index.byteValue(), key);
		if(response != null && response.result == 0){
			listener.onLoadMasterKeySucc();
		}else{
			listener.onError(FAILURE_CODE, "灌入主密钥失败");
		}
		
	}
    
    // 载入PIN密钥
	public void loadPinKey(Byte index, byte[] key,final PinKeyLoadListener listener) {
		LOG.debug("loadPinKey");
		// Type 0 selects the PIN case in loadWorkingKey; index is not used.
		boolean success = loadWorkingKey(0, key);
		if(success){
			listener.onLoadPinKeySucc();
		}else{
			listener.onError(FAILURE_CODE, "更新pin密钥失败");
		}
	}


	
	// 载入磁道密钥
	public void loadTrackKey(Byte index, byte[] key, final TrackKeyLoadListener listener) {
		LOG.debug("acI21bLoadTrackKey");
		// Type 2 selects the track key slot in loadWorkingKey; index is not used.
		boolean success = loadWorkingKey(2, key);
		if(success){
			listener.onSuccess();
		}else{
			listener.onError(FAILURE_CODE, "更新磁道密钥失败");
		}
	}
	
	/**
	 * 增加一个aid参数
	 * @param aid
	 * @param listener
	 */
	public void addAid(byte[] aid, final AidLoadListener listener) {
		LOG.debug("addAid");
		// The package number is stored in preferences and advances only after a successful
		// download, so a failed download reuses the same number next time.
		int aidPackageNo = ConfigPrefs.getAidPackageNo(context);
		byte[] b = new byte[aid.length+1];
		// The payload is the AID prefixed with the ASCII character '1'.
		b[0] = (byte)'1';
		System.arraycopy(aid, 0, b, 1, aid.length);
		// The post-increment sends the old number: a stored 5 sends package 5, then logs and saves
		// 6.
		CommandResponse response = commClient.downloadIcParams(1, aidPackageNo++, b);
		if(response != null && response.result == 0){
			LOG.info("AID下载成功: " + aidPackageNo);
			listener.onSuccess();
			ConfigPrefs.setAidPackageNo(context, aidPackageNo);
		}else{
			LOG.info("AID下载失败");
			listener.onError(FAILURE_CODE, "AID下载失败");
		}
		
	}
	
	/**
	 * 增加一个公钥参数
	 * @param pubKey
	 * @param listener
	 */
	public void addPubKey(byte[] pubKey, final PubKeyLoadListener listener) {
		LOG.debug("addPubKey");
		// Same scheme as addAid, but with type 0 and a separate stored counter.
		int pubKeyPackageNo = ConfigPrefs.getPubkeyPackageNo(context);
		byte[] b = new byte[pubKey.length+1];
		b[0] = (byte)'1';
		System.arraycopy(pubKey, 0, b, 1, pubKey.length);
		CommandResponse response = commClient.downloadIcParams(0, pubKeyPackageNo++, b);
		if(response != null && response.result == 0){
			LOG.info("公钥下载成功: " + pubKeyPackageNo);
			listener.onSuccess();
			ConfigPrefs.setPubkeyPackageNo(context, pubKeyPackageNo);
		}else{
			LOG.info("公钥下载失败");
			listener.onError(FAILURE_CODE, "公钥下载失败");
		}
	}
	
	
	/**
	 * 获取密码密文
	 * @param pin 密码明文
	 * @param pan 卡号
	 * @return null为返回密码失败
	 */
	public byte[] getEncryptedPinBlock(String pin, String pan) {
		LOG.debug("acI21bGetEncPinblock");
		// The same random bytes feed the session key derivation below and are sent to the reader
		// with the ciphertext.
		byte[] ranbom = new byte[8];
		new SecureRandom().nextBytes(ranbom);
		LOG.debug("pins: ****");
		LOG.debug("pans: ****");
		LOG.debug("ksndes: "+ksn);
		LOG.debug("ranbom: "+ByteUtil.toHex(ranbom));
		// Requires a KSN from an earlier startEmvSwiper; this check runs only after the random
		// bytes are drawn.
		if(pan == null || ksn == null){
			return null;
		}
		
        // 格式化编码
        String pinText = "0"+pin.length()+pin;
        int len = pinText.length();
        if(len<16){
        	len = 16-len;
        	for (int i=0;i<len;i++)
        		pinText = pinText+"F";
        }
        LOG.info("补位后的密码 ****");
        byte[] bCipherData = ByteUtil.hexToBytes(pinText);
        
        // 与账号异或
        byte[] arrPan = ByteUtil.hexToBytes(pan);
        for (int i = 0; i < arrPan.length; i++) {
            bCipherData[i] = (byte) ((bCipherData[i] ^ arrPan[i]));
        }
        LOG.info("格式化后的pin:****");
        
        // Keeps the first 16 hex digits and writes the shorter value back to the field, so later
        // calls reuse it; the KSN must have at least 16 digits.
        ksn = ksn.substring(0, 16) ;
        LOG.info("ksndes:" + ksn);
        
        // 加密
        MacCalculator acDes = new MacCalculator();
        // The 16-digit KSN is doubled to 32 hex digits (16 bytes) and, with the random bytes,
        // derives the one-time key.
        byte[] tempPin = acDes.deriveSessionKey(ByteUtil.hexToBytes(ksn+ksn), ranbom);
        LOG.info("本次临时密钥:****");
        byte[] bEncData = acDes.encrypt(bCipherData, tempPin);
        LOG.info("加密后的pin" + ByteUtil.toHexString(bEncData, 0, bEncData.length));
        
        //获取返回的密文
        CommandResponse response = commClient.transPin(ranbom, bEncData);
        
        // Returns the reader's pinData only when the result is 0; any other outcome returns null.
        if(response != null && response.result == 0){
        	
        	LOG.debug("pin转加密成功" + ByteUtil.toHexString(response.pinData, 0, response.pinData.length));
        	return response.pinData;
        }
		return null;
	}
	
	// 关闭通信
    public void closeChannel() {
    	// Closes the device link but keeps the controller, unlike destroy.
    	commClient.closeDevice();
    }
    
    // 销毁连接设备
    public void destroy() {
    	LOG.debug("destory");
		// Clearing the instance first means the next getInstance builds a new DeviceControl and a
		// new controller.
		instance = null;
    	if(commClient != null){  		
    		commClient.closeResources();
    		commClient = null;
    	}
    }
	
	// 检查设备是否已连接
	public boolean isConnected() {
		LOG.debug("acI21bIsConnected");
		// Asks the controller rather than reading the connected flag, which only tracks scan
		// matches.
		return commClient.isDeviceReady();
	}

    public CommandResponse getResponse() {
    	// The only method here that accepts a destroyed controller, returning null instead.
    	if (commClient == null) {
			return null;
		}
    	return commClient.getTerminalInfo();
	}
    
    
    // 读取设备序列号（终端号）
    public DeviceInfo getDeviceInfo() {
    	CommandResponse response = getResponse();
    	// A null or failed response gives null rather than an empty DeviceInfo; only serialNumber
    	// is filled in.
    	if (response == null || response.result != 0) {
    		return null;
    	}
    	DeviceInfo info = new DeviceInfo();
    	info.serialNumber = response.terminalNumber;
    	return info;
    }

    // 取消交易
    public void cancelTrade() {  	
    	LOG.debug("acI21bCancleTrade");
    	// The outcome is only logged; the caller gets no result.
    	CommandResponse response = commClient.exitCommand();
		if(response != null && response.result == 0){
			LOG.info("停止成功");	
		}else{
			LOG.info("停止失败");
		}
    }
    
    // 加载工作密钥：0 pin，1 mac，2 磁道
    private boolean loadWorkingKey(int keyType, byte[] keyData) {
		boolean success = false;
		CommandResponse response = null;
		LOG.debug("loadWorkingKey");
		// Same 20-byte minimum as the master key.
		if(keyData == null || keyData.length < 20){
			return success;
		}
		// The argument position picks the slot, in the order PIN, MAC, track; type 0 passes the
		// same key in all three. Any other type leaves response null and returns false.
		switch(keyType){
		case 0:
			response = commClient.sendPinBlock(keyData, keyData, keyData);
			LOG.info("更新pin工作密钥");
			break;
		case 1:
			response = commClient.sendPinBlock(null, keyData, null);
			LOG.info("更新mac工作密钥");
			break;
		case 2:
			response = commClient.sendPinBlock(null, null, keyData);
			LOG.info("更新磁道工作密钥");
			break;
		}
		if(response != null && response.result == 0){
			success = true;
			LOG.info("更新工作密钥成功");
		}else{
			LOG.info("更新工作密钥失败");
		}
		return success;
	}

}
