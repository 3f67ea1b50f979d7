/*
 * Sends one command at a time to a card terminal, over either a Bluetooth 2.0 service or a QPP
 * connection, and blocks until the reply arrives, the wait times out or cancel() stops it.
 * sendCommand reads the fields each command needs from the caller's params map in a fixed order
 * and joins them into a payload. MessageFactory frames that payload into a packet, which is then
 * sent. While sending, it installs a listener that writes the transport's reply into the response
 * field, and waitResponse polls that field. The static looping flag and timeoutSeconds are shared
 * with cancel() and setTimeout(), so another thread can end or lengthen a wait that is already
 * running. Results are maps keyed by the KEY_ constants, with a byte status stored under
 * KEY_RESULT.
 */
package com.renlario.minipos.command;

import android.content.Context;
import android.util.Log;

import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.common.AppConfig;
import com.renlario.minipos.common.AppLogger;
import com.renlario.minipos.common.ByteUtils;
import com.renlario.minipos.pub.QppApi;
import com.renlario.minipos.pub.QppConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK API 实现类
 */

public class SdkManager {

	/**
	 * Log tag, also used by both data listeners.
	 */
	public final static String TAG = "XnSDKManager";
	
	/* Result */
	public final static int STATUS_OK = 0; 
	/**
	 * Status codes are stored as a byte under KEY_RESULT; each value fits in a byte, so for
	 * example -104 reads back as -104 after the cast.
	 */
	public final static int ERR_CANCEL = -1; // 取消操作
	public final static int ERR_NOT_SUPPORT = -101;//暂时不支持 
	public final static int ERR_CODE_102 = -102;
	public final static int ERR_CODE_103 = -103;
	public final static int ERR_TIMEOUT = -104;
	public final static int ERR_NOT_CONNECTED = -105;
	public final static int ERR_CODE_106 = -106;
	public final static int ERR_CODE_120 = -120;
	
	/* Key String */
	public static final String KEY_RESULT = "result";

	/**
	 * Command codes are the cmd values accepted by sendCommand and passed to
	 * MessageFactory.buildPacket; each supported code has its own case that chooses the payload
	 * fields.
	 */
	public final static int CMD_DOWNLOAD_KEK = 2; // 下载密钥加密密钥
	public final static int CMD_DOWNLOAD_MKEY = 3; // 下载主密作
	public final static int CMD_DOWNLOAD_WKEY = 4; // 下载工作密钥
	public final static int CMD_SELECT_KEY = 5; // 选持主密密作与工作密钥进行输密密作
	public final static int CMD_INPUT_PASSWORD = 6; // 输入密码
	public final static int CMD_CALC_MAC = 7; // 计算MAC值
	public final static int CMD_GET_PIN_ENCRYPT = 8; // 计算PIN加密的PINBLOCK

	/* Key String */
	public final static String KEY_KEK_LEN = "kek_len";
	/**
	 * These keys name entries in the params map; sendCommand reads them with ByteUtils.getBytes
	 * and sends them in the order its case lists them.
	 */
	public final static String KEY_KEK_D1 = "kek_d1";
	public final static String KEY_KEK_D2 = "kek_d2";
	public final static String KEY_KEK_KVC = "kek_kvc";

	public final static String KEY_RVAL = "rval"; // 随机数
	public final static String KEY_MKEY_ENCRYPT = "mkey_encrypt";
	public final static String KEY_MKEY_INX = "mkey_inx";
	public final static String KEY_MKEY_LEN = "mkey_len";
	public final static String KEY_MKEY_D1 = "mkey_d1";
	public final static String KEY_MKEY_D2 = "mkey_d2";
	public final static String KEY_WKEY_LEN = "wkey_len";
	public final static String KEY_WKEY_PIN_D1 = "wkey_pin_d1";
	public final static String KEY_WKEY_PIN_D2 = "wkey_pin_d2";
	public final static String KEY_WKEY_PIN_KVC = "wkey_pin_kvc";
	public final static String KEY_WKEY_MAC_D1 = "wkey_mac_d1";
	public final static String KEY_WKEY_MAC_D2 = "wkey_mac_d2";
	public final static String KEY_WKEY_MAC_KVC = "wkey_mac_kvc";
	public final static String KEY_WKEY_TRACK_D1 = "wkey_track_d1";
	public final static String KEY_WKEY_TRACK_D2 = "wkey_track_d2";
	public final static String KEY_WKEY_TRACK_KVC = "wkey_track_kvc";
	public final static String KEY_PWD_MAXLEN = "pwd_maxlen";
	public final static String KEY_TIMEOUT = "timeout";
	public final static String KEY_CARDID = "cardid";
	public final static String KEY_RKEY = "rkey";
	public final static String KEY_PWD_LEN = "pwd_len";
	public final static String KEY_ENCRY_PINBLOCK = "encry_pinblock";
	public final static String KEY_MAC_ALGORITHM = "mac_algorithm";
	public final static String KEY_PACKAGE_CALC = "package_cacl";
	public final static String KEY_MAC_VALUE = "mac_value";
	public final static String KEY_USER_PWD = "user_pwd";
	public final static String KEY_CARD_NUM = "card_num";
	public final static String KEY_ENCRYPT_PIN_VALUE = "encrypt_pin_value";

	// 磁卡相关
	public final static int CMD_MAGNETIC_OPEN = 17; // 打开磁卡读卡器
	/**
	 * The open command sends read mode, timeout, data mode, trade type, money and screen info, in
	 * that order.
	 */
	public final static int CMD_MAGNETIC_READ = 18; // 磁条卡读取
	public final static String KEY_CARD_RMODE = "card_rmode"; // 读卡工作模式
	public final static String KEY_TRADE_DMODE = "trade_dmode"; // 交易数据组装模式
	public final static String KEY_TRADE_TYPE = "trade_type"; // 交易类型
	public final static String KEY_TRADE_MONEY = "trade_money"; // 货币类型和结算货币
	public final static String KEY_SCREEN_INFO = "screen_info"; // 屏幕待显示的信息
	public final static String KEY_CARD_RESP_RMODE = "card_resp_rmode"; // 读卡响应工作模式
	public final static String KEY_TRACK_RMODE = "track_rmode"; // 磁道读取模式
	public final static String KEY_MACCOUNT_MASK = "maccount_mask"; // 磁道账号掩码模式
	public final static String KEY_MACCOUNT = "maccount"; // 磁道账号
	public final static String KEY_ATIME = "atime";
	public final static String KEY_SERV_CODE = "serv_code"; // 磁条卡服务码
	public final static String KEY_TRACK2_LEN = "track2_len"; // 二磁道数据长度
	public final static String KEY_TRACK3_LEN = "track3_len"; // 三磁道数据长度
	public final static String KEY_TRACK2_ENCRYPT_DATA = "track2_encrypt_data"; // 二磁道加密数据
	public final static String KEY_TRACK3_ENCRYPT_DATA = "track3_encrypt_data"; // 三磁道加密数据

	// 借记卡相关
	public final static int CMD_SET_ICCARD_PUBKEY = 19; // 设置IC卡相关信息
	/**
	 * These codes are handled by the card cases in sendCommand; END_ICCARD_STD sends no fields.
	 */
	public final static int CMD_SET_AID_PARAMS = 20; // 密钥、限额相关设定
	public final static int CMD_GET_ICCARD_TRADE_DATA = 22; // PBOC第一次交易数据获取
	public final static int CMD_EXEC_ICCARD_STD = 23; // PBOC标准流程执行
	public final static int CMD_SECOND_AUTHORIZATION = 24; // PBOC第二次授权
	public final static int CMD_END_ICCARD_STD = 25; // 指示刷卡结果对数据保存

	public final static String KEY_FUNC_SET = "func_set";
	public final static String KEY_PKEY_INFO = "pkey_info";
	public final static String KEY_RESP_PKEY_INFO = "resp_pkey_info";
	public final static String KEY_AID_INFO = "aid_info";
	public final static String KEY_RESP_AID_INFO = "resp_aid_info";
	public final static String KEY_TRADE_ATTR = "trade_attr";
	public final static String KEY_TRADE_DATA = "trade_data";
	public final static String KEY_RESP_TRADE_DATA = "resp_trade_data";
	public final static String KEY_EXEC_DATA = "exec_data";
	public final static String KEY_CASH_IND = "cash_ind";
	public final static String KEY_PBOC_IND = "pboc_ind";
	public final static String KEY_FORCE_ONLINE = "force_online";
	public final static String KEY_CURRENT_TIME = "current_time";
	public final static String KEY_EXEC_RESULT = "exec_result";
	public final static String KEY_ONLINE_PIN_INPUT = "online_pin_input";
	public final static String KEY_2AUTH_ONLINE_FLAG = "2auth_online_flag";
	public final static String KEY_2AUTH_DATA = "2auth_data";
	public final static String KEY_2AUTH_RESULT = "2auth_result";

	public final static int CMD_CODE_16 = 16;
	
	public final static int CMD_CODE_21 = 21;

	/* Info */
	public final static int CMD_CODE_256 = 256;
	/**
	 * GET_DEVINFO, GET_RANDOM, GET_MTCODE, GET_DATETIME, RESET and BATTERY send an empty payload;
	 * the other codes here carry fields.
	 */
	public final static int CMD_GET_DEVINFO = 257; // 获取硬件设备信息
	public final static int CMD_GET_RANDOM = 258; // 获取随机数
	public final static int CMD_SET_MTCODE = 259; // 设置M/T盎要
	public final static int CMD_GET_MTCODE = 260; // 获取M/T盎要
	public final static int CMD_BEEP = 261; // 蜂鸣器鸣叫
	public final static int CMD_SET_DATETIME = 262; // 设置时间
	public final static int CMD_GET_DATETIME = 263; // 获取时间
	
	/* Info String */
	public final static String KEY_SN = "sn";
	public final static String KEY_INIT_STATUS = "init_status";
	public final static String KEY_VER = "ver";
	public final static String KEY_VINFO = "vinfo";
	public final static String KEY_RANDOM = "random";
	public final static String KEY_MCODE = "mcode";
	public final static String KEY_TCODE = "tcode";
	public final static String KEY_BEEP_COUNT = "beep_count";
	public final static String KEY_BEEP_FREQ = "beep_freq";
	public final static String KEY_BEEP_TIME = "beep_time";
	public final static String KEY_BEEP_INTERVAL = "beep_interval";
	public final static String KEY_DATETIME = "datetime";

	/* system code */
	public final static int CMD_RESET = 264; // 系统重启/关机
	public final static int CMD_SHUTDOWN = 265; // 系统重启/关机
	public final static int CMD_UPDATE = 266; // 升级指令,升级部分
	public final static int CMD_BATTERY = 267; // 获取电池值
	public final static int CMD_SIGN_FILE = 268; // 提交签名文件
	public final static int CMD_PUBKEY_FILE = 269; // 提交公钥文件
	
	/* system String */
	public final static String KEY_RESET_STATUS = "reset_status";
	public final static String KEY_SHUTDOWN_STATUS = "shutdown_status";
	public final static String KEY_SIGN_FILE_CONTENT = "sign_file_content";
	public final static String KEY_PUBKEY_FILE_CONTENT = "pubkey_file_content";
	public final static String KEY_PUBKEY_SIGN_FILE_CONTENT = "pubkey_sign_file_content";
	public final static String KEY_BATTERY_STATUS = "battery_status";
	public final static String KEY_BATTERY_VOLTAGE = "battery_voltage";
	public final static String KEY_BATTERY_LEVEL = "battery_level";

	
	/* UPDATE START */
	public final static String KEY_REQUEST_STATUS = "request_status"; // 请求状态指示
	public final static String KEY_CONTENT_OFFSET = "content_offset"; // 本次升级的偏移位置
	public final static String KEY_CONTENT = "content"; // 升级内容
	public final static String KEY_UPDATE_CHECKSUM = "update_checksum"; // update_checksum首次升级时待升级文件校验和
	public final static String KEY_RESP_STATUS = "resp_status"; // 本次升级的响应状态
	public final static String KEY_RESP_CODE = "resp_code"; // 升级结果返回码
	/* UPDATE END */

	public final static int VALUE_1 = 1;

	/**
	 * Static, so it counts UPDATE commands across all instances; it is only used in a log line.
	 */
	private static int updateCount = 0; // 升级包

	
	/**
	 * Static and shared by all instances: sendCommand sets it true before each send, cancel()
	 * clears it, and waitResponse stops polling once it is false.
	 */
	private static boolean looping = true; // 收数循环
	/**
	 * Static wait limit in seconds, shared by all instances; waitResponse turns it into 100 ms
	 * polls, so 60 gives 600 polls.
	 */
	private static int timeoutSeconds = 60; // 超时时间

	private Context context;
	/**
	 * Reply slot: sendCommand resets it to null before each send, and the installed listener fills
	 * it from the transport callback; when it is non-null the wait ends.
	 */
	Map<String, Object> response = null;

	/**
	 * Starts true; cancel() only acts while it is true and clears it, and sendCommand sets it
	 * again after each send.
	 */
	private boolean busy = true;

	BluetoothService bluetoothService = null;
	QppConnection qppConnection = null;

	/**
	 * Picks the transport once from AppConfig.connectionType: type 1 uses the BluetoothService
	 * singleton, and any other value uses the QppConnection singleton. sendCommand reads
	 * connectionType again on each call and uses the field that matches it, so the two must agree.
	 */
	public SdkManager(Context context) {
		this.context = context;
		if (AppConfig.connectionType == 1) {
			this.bluetoothService =	bluetoothService = BluetoothService.getInstance(this.context);
		} else {
			qppConnection = QppConnection.getInstance(this.context);
		}
	}

	/**
	 * 设置等待超时时间
	 * 
	 * @param timeout
	 *            超时时间（单位：秒）
	 */
	public void setTimeout(int timeout) {
		// The new value applies from the next wait, and because the field is static it applies to
		// every instance; a value of 0 or less skips the polling, so the command reports
		// ERR_TIMEOUT unless the reply is already in.
		AppLogger.info(TAG, "setTimeout : " + timeout);
		synchronized (this) {
			timeoutSeconds = timeout;
		}
	}

	/**
	 * 结束通讯
	 */
	public void cancel() {
		AppLogger.info(TAG, "Cancel invoke() ...");
		// Clearing looping makes a running waitResponse exit at its next poll, within about 100
		// ms, and sendCommand then returns ERR_CANCEL; clearing busy makes repeated calls do
		// nothing until the next send.
		if (busy) {
			looping = false;
			if (this.bluetoothService != null) {
				// 蓝牙2.0模式
				this.bluetoothService.setConnectAllowed(true);
			}
			busy = false;
		}
	}


	/**
	 * 取SDK 库版本信息
	 * 
	 * @return 版本号
	 */
	public String getVersion() {
		AppLogger.info(TAG, "getVersion invoke() ...");
		// Fixed SDK version string; nothing is queried from the device.
		return "Mpos_Andriod_SDK_v1.0.1_2015122601";
	}

	/**
	 * 等待数据返回
	 */
	private void waitResponse() {

		Log.i("XnSDKManager","################ Force Cancel operation ." + String.valueOf(timeoutSeconds));
		AppLogger.info(TAG, "################ Force Cancel operation .");
		
		// The wait is counted in 100 ms sleeps, so for example a 5 second timeout gives at most 50
		// polls.
		int max = timeoutSeconds * 10;
		int idx = 0;

		AppLogger.info(TAG, "Waitting timeout : " + timeoutSeconds + "(s) , isLoop : " + looping);

		// The loop ends on the first of three things: a reply has been stored, cancel() has
		// cleared looping, or the poll count is used up. The caller tells these apart afterward by
		// checking looping and then response.
		while (idx < max) {
			if (response != null) {
				break;
			}
			if (!looping) {
				break;
			}
			// An interrupt is only logged; the loop goes on and that poll still counts toward the
			// limit.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			idx++;
		}

		AppLogger.info("waitData is OK", "Waitting is timeout " + String.valueOf(idx));

		AppLogger.info(TAG, "Wait end. ");
	}

	/**
	 * 发送命令
	 * 
	 * @param cmd
	 *            命令值
	 * @param params
	 *            payload属性
	 * @return 返回结果
	 */
	public synchronized Map<String, Object> sendCommand(int cmd, Map<String, Object> params) {

		// Synchronized, so commands on one instance run one after another; each call resets the
		// shared wait state, sends one packet and blocks until that packet's reply, a timeout or a
		// cancel.
		AppLogger.debug("ceeddds", "------+++++++++++===+++------------ " + String.valueOf(cmd));
		List<byte[]> bufs = new ArrayList<byte[]>();
		int len = 0;
		byte[] send = new byte[1280];
		Map<String, Object> result = new HashMap<String, Object>();

		// 开始接收返回数据
		looping = true;
		response = null;

		// Message ids cycle and skip zero: after 0x7e comes 0x7f, and after 0x7f the next id is
		// 0x01.
		if (AppConfig.messageId == (byte) 0x7f) {
			AppConfig.messageId = 0x01;
		} else {
			AppConfig.messageId++;
		}

		AppLogger.info(TAG, "ID : " + AppConfig.messageId);

		// The listener is installed before the connection check and before the send, so a reply
		// cannot arrive with no listener to store it.
		if (AppConfig.connectionType == 1) {
			// 蓝牙2.0接口
			bluetoothService.setListener(new BluetoothDataListener(this));
			// getState() must return 1 here; for any other state, no packet is sent and the only
			// result is ERR_NOT_CONNECTED.
			if (bluetoothService.getState() != 1) {
				AppLogger.error(TAG, "Bluetooth Service is not connected .");
				ByteUtils.putByte(result, KEY_RESULT, (byte) ERR_NOT_CONNECTED);
				return result;
			}
		} else {
			QppApi.setCallback(new QppDataListener(this));
			if (!QppConnection.connected) {
				AppLogger.error(TAG, "Bluetooth Service is not connected .");
				ByteUtils.putByte(result, KEY_RESULT, (byte) ERR_NOT_CONNECTED);
				return result;
			}
		}

		byte[] temp = null;
		// Each case appends its fields to bufs in a fixed order, and that order is the payload
		// layout, so fields must not be reordered. Cases with no fields leave bufs empty.
		switch (cmd) {
		// 7 is the value of CMD_CALC_MAC: the algorithm field is sent first, then the package to
		// compute over.
		case 7:{
			AppLogger.info(TAG, "############# CALC_MAC ");
			
			temp = ByteUtils.getBytes(params, KEY_MAC_ALGORITHM);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_PACKAGE_CALC);
			bufs.add(temp);
			
			break;
		}
		

		case CMD_GET_PIN_ENCRYPT: {
			AppLogger.info(TAG, "############# GET_PIN_ENCRPYT ");
			
			temp = ByteUtils.getBytes(params, KEY_USER_PWD);
			bufs.add(temp);

			temp = ByteUtils.getBytes(params, KEY_CARD_NUM);
			bufs.add(temp);

			break;
		}

		case CMD_SET_ICCARD_PUBKEY: {
			AppLogger.info(TAG, "############# SET_ICCARD_PUBKEY ");
			
			temp = ByteUtils.getBytes(params, KEY_FUNC_SET);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_PKEY_INFO);
			bufs.add(temp);
			
			break;
		}
		
		case CMD_SET_AID_PARAMS: {
			AppLogger.info(TAG, "############# SET_AID_PARAMS ");
			
			temp = ByteUtils.getBytes(params, KEY_FUNC_SET);
			bufs.add(temp);

			temp = ByteUtils.getBytes(params, KEY_AID_INFO);
			bufs.add(temp);

			break;
		}
		

		case CMD_GET_ICCARD_TRADE_DATA: {
			AppLogger.info(TAG, "############# GET_ICCARD_TRADE_DATA ");
			
			temp = ByteUtils.getBytes(params, KEY_TRADE_DATA);
			bufs.add(temp);
			
			break;
		}
		
		case CMD_EXEC_ICCARD_STD: {
			AppLogger.error(TAG, "############# EXEC_ICCARD_STD ");
			
			temp = ByteUtils.getBytes(params, KEY_EXEC_DATA);
			AppLogger.error(TAG, "^^^^^^^^^^^^ EXEC_ICCARD_STD " + String.valueOf(temp.length));
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_CASH_IND);
			AppLogger.error(TAG, "^^^^^^^^^^^^ EXEC_ICCARD_STD " + String.valueOf(temp.length));
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_PBOC_IND);
			AppLogger.error(TAG, "^^^^^^^^^^^^ EXEC_ICCARD_STD " + String.valueOf(temp.length));
			bufs.add(temp);

			// 强制联机标志
			temp = ByteUtils.getBytes(params, KEY_FORCE_ONLINE);
			AppLogger.error(TAG, "^^^^^^^^^^^^ EXEC_ICCARD_STD " + String.valueOf(temp.length));
			bufs.add(temp);

			temp = ByteUtils.getBytes(params, KEY_CURRENT_TIME);
			AppLogger.error(TAG, "^^^^^^^^^^^^ KEY_CURRENT_TIME " + String.valueOf(temp.length));
			bufs.add(temp);
			
			break;
		}
		
		case CMD_SECOND_AUTHORIZATION: {
			AppLogger.info(TAG, "############# EXEC_ICCARD_SECOND_AUTHORIZATION ");
			
			temp = ByteUtils.getBytes(params, KEY_2AUTH_ONLINE_FLAG);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_2AUTH_DATA);
			bufs.add(temp);
			
			break;
		}
		
		case CMD_MAGNETIC_OPEN: {
			AppLogger.info(TAG, "############# MAGNETIC_OPEN ");
			
			temp = ByteUtils.getBytes(params, KEY_CARD_RMODE);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_TIMEOUT);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_TRADE_DMODE);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_TRADE_TYPE);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_TRADE_MONEY);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_SCREEN_INFO);
			bufs.add(temp);
			
			break;
		}

		case CMD_MAGNETIC_READ: {
			AppLogger.info(TAG, "############# MAGNETIC_READ ");
			
			temp = ByteUtils.getBytes(params, KEY_TRACK_RMODE);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_MACCOUNT_MASK);
			bufs.add(temp);
			
			break;
		}

		case CMD_GET_DEVINFO: {
			AppLogger.info(TAG, "############# GET_DEVINFO ");
			break;
		}

		case CMD_GET_RANDOM: {
			AppLogger.info(TAG, "############# GET_RANDOM ");
			break;
		}

		case CMD_SET_MTCODE: {
			AppLogger.info(TAG, "############# SET_MTCODE ");
			
			temp = ByteUtils.getBytes(params, KEY_MCODE);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_TCODE);
			bufs.add(temp);
			
			break;
		}

		case CMD_GET_MTCODE: {
			AppLogger.info(TAG, "############# GET_MTCODE ");
			break;
		}

		case CMD_BEEP: {

			AppLogger.info(TAG, "############# BEEP ");

			temp = ByteUtils.getBytes(params, KEY_BEEP_COUNT);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_BEEP_FREQ);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_BEEP_TIME);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_BEEP_INTERVAL);
			bufs.add(temp);
			
			break;
		}

		case CMD_SET_DATETIME: {
			AppLogger.info(TAG, "############# SET_DATETIME ");
			
			temp = ByteUtils.getBytes(params, KEY_DATETIME);
			bufs.add(temp);

			break;
		}

		case CMD_GET_DATETIME: {
			AppLogger.info(TAG, "############# GET_DATETIME ");
			break;
		}

		case CMD_DOWNLOAD_KEK: {

			AppLogger.info(TAG, "############# DOWNLOAD_KEK ");
			
			temp = ByteUtils.getBytes(params, KEY_KEK_LEN);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_KEK_D1);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_KEK_D2);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_KEK_KVC);
			bufs.add(temp);

			break;
		}

		case CMD_DOWNLOAD_MKEY: {
			AppLogger.info(TAG, "############# DOWNLOAD_MKEY ");
			
			temp = ByteUtils.getBytes(params, KEY_MKEY_ENCRYPT);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_MKEY_INX);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_MKEY_LEN);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_MKEY_D1);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_MKEY_D2);
			bufs.add(temp);
			
			// The master key download ends with the KEK check value field.
			temp = ByteUtils.getBytes(params, KEY_KEK_KVC);
			bufs.add(temp);
			

			break;
		}

		case CMD_DOWNLOAD_WKEY: {
			AppLogger.info(TAG, "############# DOWNLOAD_WKEY ");

			temp = ByteUtils.getBytes(params, KEY_MKEY_INX);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_WKEY_LEN);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_WKEY_PIN_D1);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_WKEY_PIN_D2);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_WKEY_PIN_KVC);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_WKEY_MAC_D1);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_WKEY_MAC_D2);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_WKEY_MAC_KVC);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_WKEY_TRACK_D1);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_WKEY_TRACK_D2);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_WKEY_TRACK_KVC);
			bufs.add(temp);

			break;
		}

		case CMD_SELECT_KEY: {
			AppLogger.info(TAG, "############# SELECT_KEY ");
			
			temp = ByteUtils.getBytes(params, KEY_MKEY_INX);
			bufs.add(temp);

			break;
		}

		case CMD_INPUT_PASSWORD: {

			AppLogger.info(TAG, "############# INPUT_PASSWORD ");
			
			temp = ByteUtils.getBytes(params, KEY_PWD_MAXLEN);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_TIMEOUT);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_CARDID);
			bufs.add(temp);

			break;
		}

		case CMD_END_ICCARD_STD: {
			AppLogger.info(TAG, "############# END_ICCARD_STD ");
			
			break;
		}

		case CMD_RESET: {
			AppLogger.info(TAG, "############# RESET ");
			break;
		}

		case CMD_SHUTDOWN: {
			AppLogger.info(TAG, "############# SHUTDOWN ");
			
			temp = ByteUtils.getBytes(params, KEY_SHUTDOWN_STATUS);
			bufs.add(temp);
			
			break;
		}

		// The update command sends request status, offset and content, in that order, for each
		// call; the checksum key is not read here.
		case CMD_UPDATE: {
			updateCount++;
			AppLogger.debug(TAG, "############# UPDATE " + updateCount);
			
			temp = ByteUtils.getBytes(params, KEY_REQUEST_STATUS);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_CONTENT_OFFSET);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_CONTENT);
			bufs.add(temp);
			break;
		}

		case CMD_BATTERY: {
			AppLogger.info(TAG, "############# BATTY ");
			break;
		}

		case CMD_SIGN_FILE: {
			AppLogger.debug(TAG, "############# SIGN_FILE ");
			
			temp = ByteUtils.getBytes(params, KEY_SIGN_FILE_CONTENT);
			bufs.add(temp);
			
			break;
		}

		case CMD_PUBKEY_FILE: {
			AppLogger.debug(TAG, "############# PUBKEY_FILE ");
			
			temp = ByteUtils.getBytes(params, KEY_PUBKEY_FILE_CONTENT);
			bufs.add(temp);
			
			temp = ByteUtils.getBytes(params, KEY_PUBKEY_SIGN_FILE_CONTENT);
			bufs.add(temp);
			
			break;
		}

		// Codes without a case, including CMD_CODE_16, CMD_CODE_21 and CMD_CODE_256, return
		// ERR_NOT_SUPPORT with nothing sent.
		default: {
			AppLogger.error(TAG, "############# Command is Not Support .");
			ByteUtils.putByte(result, KEY_RESULT, (byte) ERR_NOT_SUPPORT);
			return result;
		}
		}

		// With params present, the collected fields are joined into one payload; a null params map
		// builds a packet with no payload. buildPacket writes into the 1280-byte send buffer and
		// returns how many bytes it used.
		if (params != null) {
			byte[] pay = ByteUtils.join(bufs);
			AppLogger.error(TAG, "++???????????????? ." + String.valueOf(pay.length));

			len = MessageFactory.buildPacket(cmd, pay, pay.length, send);
		} else {
			len = MessageFactory.buildPacket(cmd, null, 0, send);
		}
		AppLogger.error(TAG, "+++7???????????????? ." + String.valueOf(len));

		// 数据包含密钥和密码，只记录长度
		AppLogger.debug("btservice", "send : " + len + " bytes");

		if (AppConfig.connectionType == 1) {
			// 蓝牙2.0发送数据
			bluetoothService.sendData(cmd, send, len);
		} else {
			// QPP发送数据
			if (!QppApi.qppSendData(QppConnection.bluetoothGatt, cmd, len, send)) {
				Log.e(TAG, "QppApi.qppSendData send data failed");
			}
		}

		// busy is set after the send so cancel() can stop the wait that follows.
		busy = true;

		// 等待返回
		waitResponse();

		// 解析返回数据
		if (!looping) {
			AppLogger.info(TAG, "################ Force Cancel operation .");
			ByteUtils.putByte(result, KEY_RESULT, (byte) ERR_CANCEL);
		} else if (response == null) {
			AppLogger.info(TAG, "############### Get Data timeout .");
			ByteUtils.putByte(result, KEY_RESULT, (byte) ERR_TIMEOUT);
		} else {
			// A non-zero device status is copied alone into a new map. A zero status returns the
			// listener's map itself, with every reply field in it.
			byte resultCode = ByteUtils.getByte(response, KEY_RESULT);
			if (resultCode != STATUS_OK) {
				AppLogger.error(TAG, "############### Sorry, Error code :  " + resultCode);
				ByteUtils.putByte(result, KEY_RESULT, resultCode);
			} else {
				result = response;
			}
		}

		return result;
	}

	/**
	 * DataAvaiable
	 */
	public interface DataCallback {
		/**
		 * Implementations store the map in SdkManager.response; that store is what ends
		 * waitResponse.
		 */
		public void onDataReceived(Map<String, Object> data);
	}

}
