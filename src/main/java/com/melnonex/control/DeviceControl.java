package com.melnonex.control;

import android.content.Context;

import com.elvotro.android.fsk.a;
import com.elvotro.android.config.b;
import com.elvotro.android.config.d;
import com.elvotro.android.config.g;
import com.elvotro.protol.android.ProtocolType;
import com.elvotro.protol.android.ae;
import com.elvotro.protol.android.c_2;
import com.elvotro.protol.android.o;
import com.elvotro.protol.android.q;

import java.security.SecureRandom;

/**
 * 智能终端外设控制
 *
 */
public class DeviceControl {
	static b LOG = b.a(DeviceControl.class);
	
	public static final int FAILURE_CODE = -1;
	
	private static final String terminalConfigHex = "319F0608A000000333010102DF0101009F08020030DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000";

	private static final String caPublicKeyHex = "319f0605A0000003339F220103DF050420241231DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26";						
	
	private static byte[] terminalConfigBytes = a.g(terminalConfigHex);
	
	private static byte[] caPublicKeyBytes = a.g(caPublicKeyHex);
	
	
	private static DeviceControl instance; 
	
	private Context context;
	
	c_2 commClient;
	
	private q protocolConfig;
	
	private String ksn;
	
	int connectResult = FAILURE_CODE;
	
	boolean connected = false;

	public static synchronized DeviceControl getInstance(Context context, q protocolConfig) {
		LOG.d("getInstance");
		if(instance == null) {
			LOG.d("new XfDeviceControl");
			instance = new DeviceControl(context, protocolConfig);
		}
		return instance;
	}
	
	
    private DeviceControl(Context context, q config) {
    	LOG.d("AcDeviceControl");
    	this.context = context;
    	this.protocolConfig = config;
    	commClient = c_2.a(context, protocolConfig);
    }

    
    
	/**
	 * 连接指定地址的设备
	 * @return
	 */
	public int connectByAddress(String address) {
		commClient.a(true);
		return commClient.d(address);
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
			commClient.a(true);
			if(macAddress!=null){
				connectResult = commClient.d(macAddress);
				if (connectResult == 0) {// 连接成功
					LOG.a("BtConnectListener 连接成功");
					listener.onConnectSucc();				
				} else {// 连接失败
					LOG.a("BtConnectListener 连接失败");
					listener.onConnectFail();
				}
			}else
			{
				connected = false;
				commClient.a(new BtDiscoveryListener(this, bluetoothName, listener));	
			}
		} catch (Exception ex) {
			LOG.a("BtConnectListener 连接失败");
			listener.onConnectFail();
		}
		return connectResult;
	}
	
	
	
	/**
	 * 执行EMV银行卡和IC卡交易
	 * @param icCardParam
	 *            配置参数
	 * @return
	 */
	public o startEmvSwiper(int timeLimit, byte[] transTime, String cashAmount, int nSeconds, ae icCardParam) {
		o response = commClient.a((byte)0x20, new byte[]{(byte)timeLimit, (byte)0x83, 0, 0}, transTime, cashAmount , null , nSeconds, icCardParam, ProtocolType.PROTOCOL_36);
		
		if(2 == response.ah){
			LOG.a("startEmvSwiper 不允许降级交易");
			response.G = -9;
		}
		
		if ((null != response.N)) {
			//分割
			response.T = new byte[response.B[1]];
			System.arraycopy(response.N, 0, response.T, 0, response.T.length);
			if(response.B[2] != 0){
				response.U = new byte[response.B[2]];
				System.arraycopy(response.N, response.B[1], response.U, 0, response.U.length);
			}
		}
		
		// ksn
		if (null != response.J) {
			LOG.a("PSAMNo:" + a.c(response.J, 0, response.J.length)
					+ "\n");
			ksn = a.c(response.J, 0, response.J.length);

		}
		//有效期
		if (null != response.am) {

			LOG.a("cardexpiryDate:"
					+ a.c(response.am, 0,
							response.am.length) + "\n");
			response.am = a.g(new String(response.am));

		}
		return response;
	}
	
	public o transmit(String sendString, byte[] bSendCmd) {
		return commClient.a(sendString, bSendCmd);
	}
	
    

	public void resetDevice() {
		commClient.w();
	}
	
	public void setListener(final com.elvotro.android.c.b listener) {
		LOG.a("xy itcommm: " + commClient);
		LOG.a("xy listener: " + listener);
		commClient.a(listener);
	}

	// 载入mac密钥
	public void loadMacKey(Byte index, byte[] key, final MacKeyLoadListener listener) {
		
		LOG.d("acI21bLoadMacKey");
		boolean success = loadWorkingKey(1, key);
		if(success){
			listener.onSuccess();
		}else{
			listener.onError(FAILURE_CODE, "更新mac密钥失败");
		}
		
	}

	// 载入主密钥 
	public void loadMasterKey(Byte index, byte[] key,final MasterKeyLoadListener listener) {
		LOG.d("loadMasterKey");
		if(key == null || key.length < 20){
			listener.onError(FAILURE_CODE, "灌入主密钥失败");
			return;
		}
		o response = commClient.a(index.byteValue(), key);
		if(response != null && response.G == 0){
			listener.onLoadMasterKeySucc();
		}else{
			listener.onError(FAILURE_CODE, "灌入主密钥失败");
		}
		
	}
    
    // 载入PIN密钥
	public void loadPinKey(Byte index, byte[] key,final PinKeyLoadListener listener) {
		LOG.d("loadPinKey");
		boolean success = loadWorkingKey(0, key);
		if(success){
			listener.onLoadPinKeySucc();
		}else{
			listener.onError(FAILURE_CODE, "更新pin密钥失败");
		}
	}


	
	// 载入磁道密钥
	public void loadTrackKey(Byte index, byte[] key, final TrackKeyLoadListener listener) {
		LOG.d("acI21bLoadTrackKey");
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
		LOG.d("addAid");
		int aidPackageNo = g.a(context);
		byte[] b = new byte[aid.length+1];
		b[0] = (byte)'1';
		System.arraycopy(aid, 0, b, 1, aid.length);
		o response = commClient.a(1, aidPackageNo++, b);
		if(response != null && response.G == 0){
			LOG.a("AID下载成功: " + aidPackageNo);
			listener.onSuccess();
			g.a(context, aidPackageNo);
		}else{
			LOG.a("AID下载失败");
			listener.onError(FAILURE_CODE, "AID下载失败");
		}
		
	}
	
	/**
	 * 增加一个公钥参数
	 * @param pubKey
	 * @param listener
	 */
	public void addPubKey(byte[] pubKey, final PubKeyLoadListener listener) {
		LOG.d("addPubKey");
		int pubKeyPackageNo = g.a(context);
		byte[] b = new byte[pubKey.length+1];
		b[0] = (byte)'1';
		System.arraycopy(pubKey, 0, b, 1, pubKey.length);
		o response = commClient.a(0, pubKeyPackageNo++, b);
		if(response != null && response.G == 0){
			LOG.a("公钥下载成功: " + pubKeyPackageNo);
			listener.onSuccess();
			g.a(context, pubKeyPackageNo);
		}else{
			LOG.a("公钥下载失败");
			listener.onError(FAILURE_CODE, "AID下载失败");
		}
	}
	
	
	/**
	 * 获取密码密文
	 * @param pin 密码明文
	 * @param pan 卡号
	 * @return null为返回密码失败
	 */
	public byte[] getEncryptedPinBlock(String pin, String pan) {
		LOG.d("acI21bGetEncPinblock");
		byte[] ranbom = new byte[8];
		new SecureRandom().nextBytes(ranbom);
		LOG.d("pins: ****");
		LOG.d("pans: "+pan);
		LOG.d("ksndes: "+ksn);
		LOG.d("ranbom: "+a.c(ranbom));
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
        LOG.a("补位后的密码 ****");
        byte[] bCipherData = a.h(pinText);
        
        // 与账号异或
        byte[] arrPan = a.h(pan);
        for (int i = 0; i < arrPan.length; i++) {
            bCipherData[i] = (byte) ((bCipherData[i] ^ arrPan[i]));
        }
        LOG.a("格式化后的pin:****");
        
        ksn = ksn.substring(0, 16) ;
        LOG.a("ksndes:" + ksn);
        
        // 加密
        d acDes = new d();
        byte[] tempPin = acDes.h(a.h(ksn+ksn), ranbom);
        LOG.a("本次临时密钥:****");
        byte[] bEncData = acDes.c(bCipherData, tempPin);
        LOG.a("加密后的pin" + a.c(bEncData, 0, bEncData.length));
        
        //获取返回的密文
        o response = commClient.a(ranbom, bEncData);
        
        if(response != null && response.G == 0){
        	
        	LOG.d("pin转加密成功" + a.c(response.m, 0, response.m.length));
        	return response.m;
        }
		return null;
	}
	
	// 关闭通信
    public void closeChannel() {
    	commClient.b();
    }
    
    // 销毁连接设备
    public void destroy() {
    	LOG.d("destory");
		instance = null;
    	if(commClient != null){  		
    		commClient.c();
    		commClient = null;
    	}
    }
	
	// 检查设备是否已连接
	public boolean isConnected() {
		LOG.d("acI21bIsConnected");
		return commClient.u();
	}

    public o getResponse() {
    	if (commClient == null) {
			return null;
		}
    	return commClient.o();
	}
    
    
    // 取消交易
    public void cancelTrade() {  	
    	LOG.d("acI21bCancleTrade");
    	o response = commClient.p();
		if(response != null && response.G == 0){
			LOG.a("停止成功");	
		}else{
			LOG.a("停止失败");
		}
    }
    
    // 加载工作密钥：0 pin，1 mac，2 磁道
    private boolean loadWorkingKey(int keyType, byte[] keyData) {
		boolean success = false;
		o response = null;
		LOG.d("loadWorkingKey");
		if(keyData == null || keyData.length < 20){
			return success;
		}
		switch(keyType){
		case 0:
			response = commClient.a(keyData, keyData, keyData);
			LOG.a("更新pin工作密钥");
			break;
		case 1:
			response = commClient.a(null, keyData, null);
			LOG.a("更新mac工作密钥");
			break;
		case 2:
			response = commClient.a(null, null, keyData);
			LOG.a("更新磁道工作密钥");
			break;
		}
		if(response != null && response.G == 0){
			success = true;
			LOG.a("更新工作密钥成功");
		}else{
			LOG.a("更新工作密钥失败");
		}
		return success;
	}

}
