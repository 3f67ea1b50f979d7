/*
 * Runs one card payment through whichever card reader SDK PayConstants.sdkFlag (or the saved
 * SDK_FLAG preference) selects. It opens that reader, reads a swiped, inserted or tapped card,
 * gets a PIN block, and then hands everything to a signing screen. The reader paths fill shared
 * fields (acNo, cardTrack2, cardTrack3, icCardData, panSerial, expireData, paytType, pwdData) that
 * cashIn and the payload builders read later, so those fields must be set before cashIn runs.
 * Reader results arrive on worker threads or SDK callbacks, and the Handler fields pass them to
 * the main thread by message code.
 */
package com.td.three.mmb.pay.swing;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnonex.control.BtConnectListener;
import com.melnonex.control.DeviceControl;
import com.elvotro.protol.android.IcCardParams;
import com.elvotro.protol.android.CommandResponse;
import com.elvotro.protol.android.ReaderCallback;
import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.android.config.Logger2;
import com.renritec.controller.CSwiperStateChangedListener;
import com.renritec.controller.JHLSwiperController;
import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosPrintTextLine;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.beans.DataInfo;
import com.td.three.mmb.pay.beans.Order;
import com.td.three.mmb.pay.callback.DeviceEventDelegate;
import com.td.three.mmb.pay.device.newland.DeviceConnector;
import com.td.three.mmb.pay.device.newland.MyApplication;
import com.td.three.mmb.pay.device.newland.NewlandController;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.JsonFilterAsyncHttpResponseHandler;
import com.td.three.mmb.pay.tool.SharedPref;
import com.td.three.mmb.pay.utils.AmountUtils;
import com.td.three.mmb.pay.utils.ByteArrayUtils;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.utils.Utils;
import com.td.three.mmb.pay.view.BaseActivityWithKeyBoard;
import com.td.three.mmb.pay.view.SignedActivity;
import com.td.three.mmb.pay.view.activity.SignaturePadActivity;
import com.td.three.mmb.pay.view.activity.SignaturePadHtml5Activity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.cylalix.mpos.api.DeviceApi;
import com.renlario.minipos.pub.BluetoothCommEnum;
import com.renlario.minipos.pub.SwipeCardMessage;
import com.renlario.minipos.pub.ReadCardTrackResult;
import com.renlario.minipos.pub.PosCommands;
import com.renlario.minipos.pub.EmvFlowResult;
import com.renlario.minipos.pub.EncryptPinResult;
import com.renlario.minipos.pub.PinResult;
import com.xyf.app.ts.pay.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the Handler fields below, which are anonymous inner classes and so
 * each keeps a reference to this activity. Two modes exist: with no JSON in DataInfo the intent
 * extras drive the flow and cashIn ends at SignaturePadActivity or SignedActivity; with JSON
 * present a server request supplies device and rate data first, and cashIn ends at
 * SignaturePadHtml5Activity.
 */
@SuppressLint("HandlerLeak") public class SwintCardForCreditcardActivity extends BaseActivityWithKeyBoard {

    /**
     * Message code 15 for mHandler; the message's obj must be the String shown by alertAuth.
     */
    private static final int HANDLERSHOW = 0x0f;
	/**
	 * Driver class name passed to DeviceConnector.connect in openNewLandDevice together with the
	 * Bluetooth connection parameters built from the stored MAC.
	 */
	private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";
    private TextView accountHintText, accountText;
    TextView contentText;
    ImageView contentImv;
    private LinearLayout btn_back;
    private LinearLayout cashLayout;
    /**
     * Codes START_PBOC, INPUT_PIN, PBOC_STOP, GET_PAN_PLAIN, GET_TRACKDATA_PLAIN and END_EMV are
     * what newlandHandler switches on, and AUTH is what mHandler switches on; the values must stay
     * distinct within each handler, and GET_TRACKDATA_PLAIN being 0 is only safe because no other
     * newlandHandler case uses 0.
     */
    private final static int START_PBOC = 1;
    private static final int INPUT_PIN = 2;
    private static final int PBOC_STOP = 3;
    private static final int GET_PAN_PLAIN = 4;
    private static final int GET_TRACKDATA_PLAIN = 0;
    private static final int WAIT_SWING = 5;
    private static final int START_EMV = 6;
    private static final int END_EMV = 7;
    private static final int AUTH = 13;
    private static final int AUTH_CARD = 14;

    /**
     * Static, so one controller from JHLSwiperController.getInstance is shared by every instance
     * of this screen; initJHL sets it and onKeyDown and onDestroy disconnect through it.
     */
    static JHLSwiperController mJHLController;
    // IC卡55域需要打包的EMV标签
    private static List<Integer> L_55TAGS = new ArrayList<Integer>();

    static {
		// The whole list is passed to setExternalInfoPackage in getNewLandICCardInfo and
		// getNewLandRFCardInfo, and the packed TLV it yields becomes icCardData, so adding or
		// removing a tag here changes what those reads send as IC data.
		L_55TAGS.add(0x9F26);
		L_55TAGS.add(0x9F27);
		L_55TAGS.add(0x9F10);
		L_55TAGS.add(0x9F37);
		L_55TAGS.add(0x9F36);
		L_55TAGS.add(0x95);
		L_55TAGS.add(0x9A);
		L_55TAGS.add(0x9C);
		L_55TAGS.add(0x9F02);
		L_55TAGS.add(0x5F2A);
		L_55TAGS.add(0x82);
		L_55TAGS.add(0x9F1A);
		L_55TAGS.add(0x9F03);
		L_55TAGS.add(0x9F33);
		L_55TAGS.add(0x9F74);
		L_55TAGS.add(0x9F34);
		L_55TAGS.add(0x9F35);
		L_55TAGS.add(0x9F1E);
		L_55TAGS.add(0x84);
		L_55TAGS.add(0x9F09);
		L_55TAGS.add(0x9F41);
		L_55TAGS.add(0x91);
		L_55TAGS.add(0x71);
		L_55TAGS.add(0x72);
		L_55TAGS.add(0x9F63);
		L_55TAGS.add(0x8A);
    }
    
    /**
     * The amount is kept as a decimal string; each reader path converts it its own way (BigDecimal
     * for NewlandController, AmountUtils.changeY2F for PosCommands, AmountUtils.change12 for
     * LandiMPos), so it must parse as a number before any read starts.
     */
    String amount = "";//交易金额
    String expireData = "";//卡有效期
    String panSerial = "";//IC卡序列号
    String cardTrack2 = "";//二磁道数据
    String cardTrack3 = "";//三磁道数据
    /**
     * Holds the PIN block as hex; every path that accepts an empty keypad entry stores
     * "ffffffffffffffff" instead, and cashIn, signatureActivity and the JSON builders send
     * whatever is here.
     */
    String pwdData = "";//密码数据
    /**
     * Hex TLV data from a chip or contactless read; stays empty for a magnetic swipe, which is how
     * waitingTYcard decides paytType.
     */
    String icCardData = "";//IC卡数据域
    String posId = "";//终端号
    private String rateType = "";//费率类型
    String acNo = "";//卡号
    private String readCardNo = "";
    /**
     * When this extra is "1", swingCard and signatureActivity return card number, type and expiry
     * to the caller with result code 2 and finish, so no payment is made.
     */
    String getCardNoFlag;
    
    private PagerAdapter pagerAdapter;
    private String content = "";//蓝牙链接提示
    private String action = "";
    /**
     * "01" marks a chip or contactless card and "02" a magnetic swipe; cashIn chooses its checks
     * by it and the JSON builders map it to AppCardType 1 or 0.
     */
    String paytType = "";
    
    private String tratyp = "";
    protected ConnectPosResult rc;
    private String mposHint = "";
    protected ReadMagcardResult magcardResult;
    protected StartEmvResult resultStartEmv;
    protected String sn;
    Order order = new Order();
    
    private AudioBroastCast audioBroastCast;
	String SDK_FLAG;
	String SDK_FLAG_TYPE;
	/**
	 * Set false when the JSON mode runs with device type "03", so valueSetFun does not show the
	 * start alert and the reader is opened by the headset broadcast instead.
	 */
	private boolean _isTag = true;
	private boolean MF_TAG;
    
    ProgressDialog progressDialog;
    ProgressDialog pd;
	com.calmeza.paysafeinputlib.PayPasswordPopup pop;
    private HandlerThread handlerThread;
	com.newland.mtype.DeviceInfo newLandDeviceInfo;
	EmvTransInfo emvTransInfo;
	byte emvTradeType;
	BasicReaderListeners.CardType mCardType;
	LandiMPos reader;
	/**
	 * Read only by signatureActivity: when set and its "cardType" entry is "非接卡", the FF08, FF06
	 * and FF07 entries are copied into signFlag, noSignAmount and noPinAmount.
	 */
	Map<String,String> result;
	/**
	 * These flags and limits come from the downloadBinInfo response in updateBinInfo and are
	 * written to the reader by setNFCDeviceControlData after both BIN tables load.
	 */
	private String noSignFlag;
	private String fastTransFlag;
	private String cDCVMFlag;
	private String noPinLimit;
	private String noSignLimit;
	private String binBFlag;
	String binB;
	String binC;
	String binTag = "";
	boolean updateBinB = false;
	String updateTime;
	 
	DeviceApi deviceApi;
	DeviceControl mBluetoothMposDevice;
	DeviceInfo deviceInfo;
	BtConnectListener mBtConnectListener;
	IcCardParams info;
	String mac;
	String deviceName;
	/**
	 * Set true once signatureActivity runs or the back key is pressed on SDK "07";
	 * ITCommunicationCallBack then treats error -2 as a user cancel that finishes the screen and
	 * stops showing timeout toasts.
	 */
	boolean dialogTag;
	/**
	 * Becomes true only after connectBT succeeds in openTYDevice; it blocks a second connection
	 * attempt and makes onDestroy disconnect and free deviceApi.
	 */
	boolean deviceConnected;
	private DeviceEventDelegate delegate;
	public String deviceSn;
	SweetAlertDialog alertDialog;
	/**
	 * These two flags tell onDestroy which reader to disconnect; onDestroy checks deviceConnected
	 * first, then the NewlandController flag, then the JHL flag, and disconnects only the first
	 * that is true.
	 */
	boolean JHLDevice_isConnect = false;
	boolean newlandDevice_isConnect = false;
	List<String> resultB;
	List<String> resultC;
	/**
	 * Created with the activity so it exists before openACDevice passes it to
	 * DeviceControl.getInstance.
	 */
	ITCommunicationCallBack cccallback = new ITCommunicationCallBack();
	int flag0;
	
	EncryptPinResult getResult;
	boolean cancleTradeTag;
	String pwdPan;
	private String signFlag = "";
	private String noSignAmount = "";
	private String noPinAmount = "";
	private String cardType = "";
	public boolean tag_ = true;
	boolean isTag_ = true;
	private boolean isInput = true;
	private String[] rateTypes = new String[0];
	private String[] rateTypeIDs = new String[0];
	private String[] rateValues = new String[0];
	
	/**
	 * Main-thread handler for the SDK "07" path: swingCard posts 0 after a good read to close the
	 * progress dialog and open the keypad, and 1 when the reader returns -9.
	 */
	Handler acHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 读卡完成，弹出密码键盘
				progressDialog.dismiss();
				pop.show(SwintCardForCreditcardActivity.this);
				break;
			case 1:
				T.ss("当前IC卡无效...");
				break;
			case 3:
				// The typed PIN becomes the reader's PIN block (SwintCardForCreditcardActivity$3) before cashIn.
				new Thread(new SwintCardForCreditcardActivity$3(SwintCardForCreditcardActivity.this)).start();
				break;
			}
		}
	};
	String span;
	/**
	 * Handler for the JHL path: onDeviceInfo posts 0 and then 10, so the loading dialog closes
	 * before waitingJHLcard starts the swipe wait; 12 closes the screen.
	 */
	Handler JHLHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				dismissLoadingDialog();
				break;
			case 10:
				waitingJHLcard();
				break;
			case 12:
				finish();
				break;
			}

		}
	};
	/**
	 * Worker threads of the NewlandController path post here so that UI work and the next reader
	 * step happen on the main thread; openNewLandDevice posts START_PBOC, startPBOC posts
	 * GET_TRACKDATA_PLAIN, and doPinInput posts GET_PAN_PLAIN.
	 */
	Handler newlandHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case PBOC_STOP:
				// PBOC_STOP carries its error text in obj, for example "未连接设备" when the MAC is
				// empty or the connect throws; a null obj shows nothing.
				if (msg.obj != null) {
					T.ss((String) msg.obj);
				}
				break;
			case END_EMV:
				try {
					// Reads the emvTransInfo field, so whoever posts END_EMV must have filled it
					// first; openNewLandDevice only creates an empty one.
					getNewLandICCardInfo(emvTransInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case GET_TRACKDATA_PLAIN:
				try {
					// The message shape comes from startPBOC: obj is the SwipResult and the bundle
					// holds the BigDecimal amount under "value" and the int under "emvResult".
					getNewLandMagneticCardInfo((SwipResult) msg.obj,
							(BigDecimal) msg.getData().getSerializable("value"),
							msg.getData().getInt("emvResult"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case GET_PAN_PLAIN:
				// A PIN typed on the phone comes in the bundle: the reader encrypts its block with
				// the PIN key (slot 4), as on the debit-card screen.
				String pwd = msg.getData().getString("pwd");
				// A message with no "pwd" in its bundle comes from doPinInput, which has already
				// stored the reader's encrypted PIN in pwdData, so it goes straight to cashIn.
				if (pwd != null) {
					try {
						// The clear block is built from the PIN and acNo, so the card read must
						// have stored acNo first; the block is then encrypted on the reader by
						// controller, which therefore must still be connected.
						byte[] pinBlock = new ByteUtils.ANSIFormat(pwd, acNo).process(pwd, acNo);
						pwdData = ISOUtils.hexString(controller.encryptData(new WorkingKey(4), EncryptType.ECB, pinBlock));
					} catch (Exception e) {
						e.printStackTrace();
						showMessage("刷卡失败！请重新刷卡！", true);
						// Breaking here skips cashIn, so a failed encryption never sends a payment
						// with a stale or empty PIN block.
						break;
					}
				}
				cashIn();
				break;
			case INPUT_PIN:
				try {
					// Uses the swipRslts field stored by the last readSwipe in startPBOC or
					// getNewLandICCardInfo.
					doPinInput(swipRslts);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case START_PBOC:
				startPBOC();
				break;
			}
		}
	};
	// 插入音频刷卡器时把媒体音量调到最大
	class AudioBroastCast extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
            // Standard headset-plug broadcast: the "state" extra is 1 when a plug goes in and 0
            // when it comes out, with -1 here meaning the extra is missing; only insertion does
            // anything.
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
            {
              if(intent.getIntExtra("state", -1) == 1)
              {
            	// On insertion the music stream goes to its maximum, the start alert closes, and
            	// the reader opens: lDHandler code 0 calls openDevice for any SDK flag but "03",
            	// and "03" calls openMFDevice.
            	AudioManager audioManager =  (AudioManager)AppContext.getInstance().getSystemService(Context.AUDIO_SERVICE);
          		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
          		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
            	if (alertDialog != null && alertDialog.isShowing()) {
    				alertDialog.dismiss();
    			}
              	if(!(PayConstants.sdkFlag.equals("03")))
              	{
           			lDHandler.sendEmptyMessage(0);
              	}else
              	{
    				openMFDevice();
              	}
 	          }
 	          else if(intent.getIntExtra("state", -1) == 0)
 	          {

 	          }
            }			
		}
	}
	
	/**
	 * PosCommands calls in waitingcardXN block until the card is read, so they run on a new
	 * thread; with deviceInfo null only the rebind text is shown.
	 */
	private void openXNDevice() {
		progressDialog.setMessage("正在打开设备");
		progressDialog.show();
		if(deviceInfo == null){
			contentText.setText("设备号丢失，请重新绑定刷卡器。");
		}else{
			new Thread(new Runnable() {				
				@Override
				public void run() {
					waitingcardXN();
				}
			}).start();
		}
	}

	/**
	 * 打开设备
	 */
	final void openDevice(){
		// Opens the LandiMPos reader in duplex mode; success posts 4 to lDHandler, which calls
		// waitingcard, so the card wait starts only after the device is open, and failure only
		// shows text.
		if(deviceInfo == null){
			contentText.setText("设备号丢失，请重新绑定刷卡器。");
		}else{
			progressDialog.setMessage("正在打开设备");
			progressDialog.show();
			reader.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, deviceInfo, new BasicReaderListeners.OpenDeviceListener() {
				@Override
				public void openSucc() {
					progressDialog.dismiss();
					lDHandler.sendEmptyMessage(4);
				}

				@Override
				public void openFail() {
					progressDialog.dismiss();
					contentText.setText("打开设备失败");
				}
			});
		}
	}

	/**
	 * Handler on the "ht" HandlerThread so blocking Controler calls run off the main thread; it is
	 * null until openMFDevice runs, and getKeyBoardText posts PINs to it when sdkFlag is "03".
	 */
	Handler handlerMain;
	
	/**
	 * 打开设备
	 */
	private void openMFDevice(){
		// The background looper is started before anything else so handlerMain exists when
		// MFHandler code 6 begins the read; each call starts another thread.
		handlerThread = new HandlerThread("ht");
		handlerThread.start();
		handlerMain = new Handler(handlerThread.getLooper(), mCallback);
		// Device type "04" or "02" initialises Controler over Bluetooth and "03" over the audio
		// jack; any other type skips Init.
		if (PayConstants.sdkFlagType.equals("04") || PayConstants.sdkFlagType.equals("02")) {
			Controler.Init(this, CommEnum.CONNECTMODE.BLUETOOTH, 3);
		} else if (PayConstants.sdkFlagType.equals("03")) {
			Controler.Init(this, CommEnum.CONNECTMODE.AUDIO, 3);
		}
		pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		// Code 6 shows the swipe prompt in the fresh pd dialog and starts the card read.
		MFHandler.sendEmptyMessage(6);
	}
	// 在后台线程中计算PIN
	private Handler.Callback mCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The card read (0) and the PIN on the reader (2) are SwintCardForCreditcardActivity$43's.
			if (msg.what != 1) return new SwintCardForCreditcardActivity$43(SwintCardForCreditcardActivity.this).handleMessage(msg);
			switch (msg.what) {
			case 1:
				// inputpin returns true for a blank PIN or a successful CalPin; only then does
				// code 2 go to MFHandler, which closes pd and calls cashIn on the main thread, so
				// a failed calculation leaves the prompt up and sends nothing.
				if (inputpin((String) msg.obj)) {
					MFHandler.sendEmptyMessage(2);
				}
				break;
			}
			return true;
		}
	};
	/**
	 * Main-thread side of the SDK "03" path: 2 ends the read with cashIn and 6 shows the prompt;
	 * every other code goes to the same helper as code 6.
	 */
	Handler MFHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				pd.dismiss();
				cashIn();
				break;
			case 6:
				pd.setMessage("请用刷卡器刷卡/插卡...");
				pd.show();
				// 6 also starts the read on handlerMain; the read's other steps are $44's too.
				new SwintCardForCreditcardActivity$44(SwintCardForCreditcardActivity.this).handleMessage(msg);
				break;
			default:
				new SwintCardForCreditcardActivity$44(SwintCardForCreditcardActivity.this).handleMessage(msg);
				break;
			}
		}
	};
	
	/**
	 * Prints a one-line test slip centered in the normal font with a 6000 ms timeout; the
	 * completion result is ignored.
	 */
	final void print() {
		ArrayList<MPosPrintLine> lines = new ArrayList<MPosPrintLine>();
		lines.add(new MPosPrintTextLine(MPosPrintLine.AlignPosition.MID, MPosPrintLine.Font.NORMAL, (byte)0, "测试打印"));
		reader.printSlip(1, lines, 6000,new BasicReaderListeners.PrintSlipListener() {
					 @Override
					 public void onPrintSlipComplete(BasicReaderListeners.PrintResult result) {
					 }
				 }
        );
	}
	
	/**
	 * Must run before any read, because every read path ends in pop.show; onCreate calls it before
	 * init and valueSetFun for that reason.
	 */
	private void keyBoardInit(){
		pop = new com.calmeza.paysafeinputlib.PayPasswordPopup();
		// The keypad's text goes to getKeyBoardText ($2); back and confirm-without-text go to $1.
		pop.setTradePwdListener(new SwintCardForCreditcardActivity$2(this));
		pop.setPayResultListener(new SwintCardForCreditcardActivity$1(this));
		// The title tells the user to press done with no PIN; getKeyBoardText turns that empty
		// text into "ffffffffffffffff".
		pop.setTitle("无密码请按完成键");
		pop.setKeyShuffleDisabled(true);
		pop.setOverlayAlpha(120);
	}
	boolean isTag = true;
	
	/**
	 * Handler for the DeviceApi path, also given to DeviceEventDelegate in openTYDevice. The order
	 * of codes is 1 (connected) reads the serial number and starts updateBinInfo, 8 follows each
	 * BIN table load, 5 follows the control parameters and starts waitingTYcard, 3 runs cashIn, 4
	 * reports a failure and 14 shows show_msg.
	 */
	Handler tyHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			switch (msg.what) {

			case 1:
				Log.i("print", "打开设备成功");
				sn = deviceApi.getDeviceSN();
				updateBinInfo();
				break;
			case 3:
				cashIn();
				break;
			case 4:
				Log.i("print", "操作失败");
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
			case 5:
				Log.i("print", "下载参数成功");
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				// Device type "03" stops here after the parameter download and does not start
				// waitingTYcard from this handler.
				if (!PayConstants.sdkFlagType.equals("03")) {
					waitingTYcard();
				}
				break;
			case 8:
				updateBinInfoCallBack(msg.getData().getString("tag"));
				break;
			case 14:
				T.ss(show_msg);
				break;
			}
		}
	};
	public String show_msg;
	public HashMap<String, Object> pwdMap;

	/**
	 * Writes the downloaded flags to the reader; flags get a "0" prefix and each limit is padded
	 * to 10 digits plus "00". For example noSignLimit "300" becomes "0000000300" and then
	 * "000000030000". A return of 1 posts 5 to start the card wait; anything else posts 4.
	 */
	public void setNFCDeviceControlData() {
		  HashMap<String, Object> map = new HashMap<String, Object>();
		  String bMake = limitComplement(noSignLimit);
		  String bMkae = limitComplement(noPinLimit);
		  // binBFlag "1" gives "02"; any other value gives just "0", since the appended part is
		  // empty.
		  map.put("binFlag", "0" +  (binBFlag.equals("1") ? "2" : ""));
		  map.put("fastTransFlag", "0" +  fastTransFlag);
		  map.put("CDCVMFlag", "0" +  cDCVMFlag);
		  map.put("noSignFlag", "0" +  noSignFlag);//免签名交易
		  map.put("noSignLimit", bMake + "00");//免签名限额
		  map.put("noPinLimit", bMkae + "00");//免密交易限额
		  if (deviceApi.setControlParam(map) == 1) {
			 tyHandler.sendEmptyMessage(5);
		  }else{
			 tyHandler.sendEmptyMessage(4);
		  }
	 }
		
	 // 左侧补0至10位
	 private String limitComplement(String params){
	 	String str = "0000000000";
		// Takes as many zeros as the value lacks, for example "88" keeps 8 zeros and gives
		// "0000000088". A value longer than 10 characters makes the end index negative and
		// substring throws, and a null value throws too.
		String strParams = str.substring(0, 10 - params.length()) + params; 
		return strParams;
		}
	boolean dialog_tag = false;

	/**
	 * The TAG chosen in checkSDK goes into the DeviceApi constructor. initDevice and connectBT are
	 * each retried once, and connectBT blocks, so it runs on a thread that reports back with 1 or
	 * 4.
	 */
	private void openTYDevice() {
		deviceApi = new DeviceApi(getApplicationContext(), TAG);
		initFlag = deviceApi.initDevice();//初始化蓝牙
		delegate = new DeviceEventDelegate(tyHandler);
		deviceApi.setDelegate(delegate);
		progressDialog.setCanceledOnTouchOutside(false);
		// Only ever set to true here; nothing in this class reads it.
		if (!PayConstants.tyDeviceInited) {
			PayConstants.tyDeviceInited = true;
		}
		if (!initFlag) {
			initFlag = deviceApi.initDevice();
			if(!initFlag){
				T.ss("蓝牙初始化失败，请重新连接");
				return;
			}
			
		}
		deviceName = PayConstants.deviceInfo.getName();
		// A connection already made by this instance is not repeated; only a toast appears.
		if (deviceConnected) {
			Toast.makeText(this, "当前已有设备连接:"+deviceName, Toast.LENGTH_SHORT).show();
		} else {
			if (progressDialog != null) {
				progressDialog.setMessage("正在打开设备");
				progressDialog.show();
			}
			if (progressDialog != null) {
				progressDialog.setMessage("正在扫描附近的蓝牙设备，请确定设备已经打开！");
			}
			// The name comes from PayConstants.deviceInfo, so a bound device is needed; an empty
			// name fails at once with a message.
			if (deviceName != null && !"".equals(deviceName)) {
				new Thread() {
					public void run() {
						boolean blestring = deviceApi.connectBT(deviceName, 10);
						if(!blestring){
							blestring = deviceApi.connectBT(deviceName, 10);
						}
						if (blestring) {
							deviceConnected = true;
							tyHandler.sendEmptyMessage(1);
						} else {
							tyHandler.sendEmptyMessage(4);
						}
					}
				}.start();
			} else {
				showMessage("连接设备失败！请重试！", true);
			}
		}
	}

	/**
	 * Shows a modal dialog rather than an Android Toast, with the given SweetAlertDialog type;
	 * checkSDK uses type 1 for lost terminal data.
	 */
	private void showToast(int type, String message) {
		SweetAlertDialog dialog = new SweetAlertDialog(this, type);
		dialog.setTitleText("提示");
		dialog.setContentText(message);
		dialog.setConfirmText("确定");
		dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				sDialog.dismiss();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * "B" loads the table with addBinB and "C" with LoadBinC, using "00" and the start symbol
	 * returned for "03". On a return of 1, message 8 carries the tag so updateBinInfoCallBack
	 * reports that table; otherwise 4 is sent. The message is obtained from handler but
	 * sendMessage on tyHandler retargets it, so it reaches tyHandler.
	 */
	public void updateBinInfoData(String binData, String tag) {
		if (tag.equals("B")) {
			if (deviceApi.addBinB(binData) == 1) {
				Message msg = handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("tag", tag);
				msg.what = 8;
				msg.setData(bundle);
				tyHandler.sendMessage(msg);
			} else {
				tyHandler.sendEmptyMessage(4);
			}
		}
		if (tag.equals("C")) {
			if (deviceApi.LoadBinC("00", binData, String.valueOf(deviceApi.getBinStartSymbol("03"))) == 1) {
				Message msg = handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("tag", tag);
				msg.what = 8;
				msg.setData(bundle);
				tyHandler.sendMessage(msg);
			} else {
				tyHandler.sendEmptyMessage(4);
			}
		}
	}

	/**
	 * Reports to the server that the tagged table was loaded, sending the device serial and the
	 * updateTime from the download. After "B" it loads binC, and after "C" it writes the control
	 * parameters, giving the chain B load, B report, C load, C report, control parameters, card
	 * wait.
	 */
	final void updateBinInfoCallBack(final String tag) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("USRMP", PayConstants.userMobile);
		map.put("TER_NO", deviceApi.getDeviceSN());
		map.put("FLAG", tag);
		map.put("UPDATETIME", updateTime);
		HttpRequests.post(this, "https://mobpay.example/RMobPay/downloadBinInfoCallBack.xml", map,
				new JsonFilterAsyncHttpResponseHandler(this, true) {
					@Override
					public void onSuccess(Map<String, Object> response) {
						if ("B".equals(tag)) {
							updateBinB = true;
							updateBinInfoData(binC, "C");
						} else {
							setNFCDeviceControlData();
						}
					}
				});
	}

	/**
	 * Downloads the BIN tables and control flags for the serial number read on connect, stores
	 * them in fields, and starts the load chain with table B.
	 */
	final void updateBinInfo() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("USRMP", PayConstants.userMobile);
		map.put("TER_NO", sn);
		HttpRequests.post(this, "https://mobpay.example/RMobPay/downloadBinInfo.xml", map,
				new JsonFilterAsyncHttpResponseHandler(this, true) {
					@Override
					public void onSuccess(Map<String, Object> response) {
						binB = StringUtils.toString(response.get("BINB"));
						binC = StringUtils.toString(response.get("BINC"));
						updateTime = StringUtils.toString(response.get("UPDATETIME"));
						binBFlag = StringUtils.toString(response.get("BINBFLAG"));
						fastTransFlag = StringUtils.toString(response.get("FASTTRANSFLAG"));
						cDCVMFlag = StringUtils.toString(response.get("CDCVMFLAG"));
						noSignFlag = StringUtils.toString(response.get("NOSIGNFLAG"));
						noSignLimit = StringUtils.toString(response.get("NOSIGNLIMIT"));
						noPinLimit = StringUtils.toString(response.get("NOPINLIMIT"));
						updateBinInfoData(binB, "B");
					}
				});
	}

	/**
	 * Same modal dialog as showToast but with the default dialog type.
	 */
	private void showToastNormal(String message) {
		SweetAlertDialog dialog = new SweetAlertDialog(this);
		dialog.setTitleText("提示");
		dialog.setContentText(message);
		dialog.setConfirmText("确定");
		dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				sDialog.dismiss();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	 final void checkSDK(){
		// Routes on SDK_FLAG to the matching open method. For "01" with type "03" nothing opens
		// here, because the audio reader is opened by AudioBroastCast when it is plugged in. An
		// unknown flag still tries openDevice and reports the lost terminal data.
		if (SDK_FLAG.equals("01")) {
			// Landi
			if (!(SDK_FLAG_TYPE.equals("03"))) {
				openDevice();
			}
		} else if (SDK_FLAG.equals("02")) {
			// Xino
			openXNDevice();
		} else if (SDK_FLAG.equals("05")) {
			// WHTY
			if ((SDK_FLAG_TYPE.equals("04") || (SDK_FLAG_TYPE.equals("01")))) {
				// TAG stays 0 unless the flag is "05" or "06"; a nonzero TAG later sends
				// getKeyBoardText's empty-PIN case through tyHandler and lets onKeyDown cancel
				// deviceApi.
				TAG = 1;
				
			} else if (SDK_FLAG_TYPE.equals("02")) {
				TAG = 2;
				}

			openTYDevice();
				
		} else if(SDK_FLAG.equals("03")) {
			// MF
			openMFDevice();
		} else if (SDK_FLAG.equals("04")) {
			//NewLand
			openNewLandDevice();
		} else if (SDK_FLAG.equals("06")) {
			// JHL
			if (SDK_FLAG_TYPE.equals("04")) {
				TAG = 1;
			} else if (SDK_FLAG_TYPE.equals("02")) {
				TAG = 2;
			}
			openJHLDevice();
		} else if(SDK_FLAG.equals("07")) {
			// elvotro
			openACDevice();
		} else {//默认
			openDevice();
			showToast(1, "终端信息丢失！");
		}
	
	}

	/**
	 * mac is cleared first, so only the bound device name decides whether the read starts;
	 * swingCard blocks, so it runs on a new thread with a 60 timeout.
	 */
	private void openACDevice() {
		mBluetoothMposDevice = DeviceControl.getInstance(this, cccallback);
		final Logger2 elvotroLog = Logger2.getLogger(SwintCardForCreditcardActivity.class);
		mac = null;
		deviceName = PayConstants.deviceInfo.getName();
		if (mac != null && !"".equals(mac) || deviceName != null && !"".equals(deviceName)) {
			try {
				new Thread(new Runnable() {
					@Override
					public void run() {
						swingCard(info, 60);
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on a worker thread because startEmvSwiper blocks until a card is read. Pending
	 * acHandler code 2 messages are dropped first, and the dialog is shown through runOnUiThread.
	 * Result 0 is a read, -9 an invalid chip card and -1 a timeout.
	 */
	final void swingCard(IcCardParams cardParams, int timeout) {
		acHandler.removeMessages(2);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.setMessage("请用刷卡器刷卡/插卡...");
				progressDialog.show();
			}
		});
		try {
			CommandResponse swipeResult = mBluetoothMposDevice.startEmvSwiper(timeout, "123".getBytes(), "100", 20, cardParams);
			if (swipeResult != null) {
				if (swipeResult.result == 0) {
					cancleTradeTag = true;
					if (swipeResult.cardNumber != null) {
						acNo = new String(swipeResult.cardNumber);
					}
					if (swipeResult.terminalKsn != null) {
						posId = ByteUtil.toHexString(swipeResult.terminalKsn, 0, swipeResult.terminalKsn.length);
					}
					if (swipeResult.track2 != null) {
						cardTrack2 = ByteUtil.toHexString(swipeResult.track2, 0, swipeResult.track2.length);
					}
					if (swipeResult.track3 != null) {
						cardTrack3 = ByteUtil.toHexString(swipeResult.track3, 0, swipeResult.track3.length);
					}
					// For cardType 1, track 2 comes from trackData with every "F" removed, for
					// example "1234D5678F" becomes "1234D5678".
					if (swipeResult.cardType == 1) {
						cardTrack2 = ByteUtil.toHexString(swipeResult.trackData, 0, swipeResult.trackData.length);
						cardTrack2 = cardTrack2.replace("F", "");
					}
					// The type gets a "0" prefix, so cardType 0 gives "00" and 1 gives "01"; "00"
					// is then mapped to the magnetic paytType "02" and everything else to "01".
					if (StringUtils.toString(Integer.valueOf(swipeResult.cardType)) != null) {
						cardType = "0" + StringUtils.toString(Integer.valueOf(swipeResult.cardType));
					}
					// Expiry is copied here only for cardType 1; the getCardNoFlag branch below
					// reads it again whatever the type.
					if (swipeResult.expiryDate != null && swipeResult.cardType == 1) {
						expireData = ByteUtil.toHexString(swipeResult.expiryDate, 0, swipeResult.expiryDate.length);
					}
					if (swipeResult.pan != null) {
						pwdPan = ByteUtil.toHexString(swipeResult.pan, 0, swipeResult.pan.length);
					}
					if (swipeResult.icData != null) {
						icCardData = ByteUtil.toHexString(swipeResult.icData, 0, swipeResult.icData.length);
					}
					if (swipeResult.cardSequenceNumber != null) {
						panSerial = ByteUtil.toHexString(swipeResult.cardSequenceNumber, 0, swipeResult.cardSequenceNumber.length);
					}
					if (cardType.equals("00")) {
						paytType = "02";
					} else {
						paytType = "01";
					}
					progressDialog.dismiss();
					// With getCardNoFlag "1" the card data goes back to the caller under result
					// code 2, and also to PayConstants, and no PIN is asked for.
					if ("1".equals(getCardNoFlag)) {
						expireData = ByteUtil.toHexString(swipeResult.expiryDate, 0, swipeResult.expiryDate.length);
						Intent intentData = new Intent();
						intentData.putExtra("cardNo", acNo);
						intentData.putExtra("cardType", cardType);
						intentData.putExtra("expireData", expireData);
						PayConstants.cardNo = acNo;
						PayConstants.cardType = cardType;
						setResult(2, intentData);
						finish();
					} else {
						acHandler.sendEmptyMessage(0);
					}
				} else if (swipeResult.result == -9) {
					acHandler.sendEmptyMessage(1);
				} else if (swipeResult.result == -1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							T.ss("刷卡超时");
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * initJHL registers the listener before GetDeviceInfo, so the device-info callback can start
	 * the swipe wait. An existing Bluetooth connection is queried on the main thread; a MAC or a
	 * device name leads to the same query on a new thread.
	 */
	private void openJHLDevice() {
		showLoadingDialog("正在连接中...请稍等!");
		initJHL();
		mac = deviceInfo.getIdentifier();
		deviceName = PayConstants.deviceInfo.getName();
		if (mJHLController.isBTConnected()) {
			mJHLController.GetDeviceInfo();
		} else if (mac != null && mac.length() > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					JHLDevice_isConnect = true;
					mJHLController.GetDeviceInfo();
				}
			}).start();
		} else if (deviceName != null && !"".equals(deviceName)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					JHLDevice_isConnect = true;
					mJHLController.GetDeviceInfo();
				}
			}).start();
		} else {
			updateDialogDes("请先扫描选择设备后再连接");
		}
	}

	/**
	 * waitForSwipe runs on a worker thread with the arguments 30 and 0; the cancel flag is cleared
	 * first for the new attempt.
	 */
	protected void waitingJHLcard() {
		new Thread(new Runnable() {
			public void run() {
				JHLDevice_isConnect = true;
				cancleTradeTag = false;
				mJHLController.waitForSwipe(30, 0);
			}
		}).start();
	}
	/**
	 * The listener reaches the main thread only through JHLHandler: onConnected posts 10, and
	 * onDeviceInfo posts 0 and then 10 after storing deviceSn.
	 */
	private void initJHL() {
		mJHLController = JHLSwiperController.getInstance(this);
		mJHLController
				.setCSwiperStateChangedListener(new SwintCardForCreditcardActivity$15(this) {
					@Override
					public void onConnected() {
						JHLHandler.sendEmptyMessage(10);
					}

					public void onJHLReturnSetEmvSupport(boolean isSuccess) {
						Log.i("JHL", "onJHLReturnSetEmvSupport " + isSuccess);
					}

					public void onCSwiperReturnKsn(String KSN) {
					}

					@Override
					public void onDeviceInfo(
							Map<String, String> deviceInfoModelReturn) {
						try {
							// A map without "DeviceSn" makes getString throw; the catch then skips
							// both messages, so the loading dialog stays open and no swipe wait
							// starts.
							deviceSn = new JSONObject(deviceInfoModelReturn).getString("DeviceSn").toString();
							Log.i("JHL", deviceInfoModelReturn.toString());
							JHLHandler.sendEmptyMessage(0);
							JHLHandler.sendEmptyMessage(10);
						 } catch (JSONException e) {
							e.printStackTrace();
						 }
			
					   }


				});
		
	}

	/**
	 * progressDialog is created here, so onCreate must call this before any reader code that shows
	 * or dismisses it.
	 */
	private void initView() {
		cashLayout = (LinearLayout) findViewById(R.id.cashin_step_two_layout);
		accountHintText = (TextView) findViewById(R.id.cashin_content_hint_text);
		accountText = (TextView) findViewById(R.id.cashin_account_text);
		contentText = (TextView) findViewById(R.id.cashin_content_text);
		contentImv = (ImageView) findViewById(R.id.cashin_content_img);
		( (CommonTitleBar)findViewById( R.id.titlebar_swing_ldcard ) ).setCanClickDestory( this,true );  
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		emvTradeType = 0;
		mposHint = "收款";
		accountHintText.setText("收款金额");
		
		btn_back = (LinearLayout) findViewById(R.id.common_title_back);
		btn_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					SwintCardForCreditcardActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

		});
	}
	/**
	 * The reader is not opened here; the alert's confirm button calls checkSDK, so no read starts
	 * until the user confirms, or until the headset broadcast opens an audio reader.
	 */
	private void valueSetFun() {
		accountText.setText(amount + "元");

		cashLayout.setVisibility(View.GONE);

		 if(action!=null&&action.equals("query")){
			cashLayout.setVisibility(View.GONE);
			((CommonTitleBar)findViewById(R.id.titlebar_swing_ldcard)).setActName("余额查询");
		}
		
		SDK_FLAG = PayConstants.sdkFlag;
		SDK_FLAG_TYPE = PayConstants.sdkFlagType;
		// Empty PayConstants flags fall back to the values saved in SharedPref under "SDK_FLAG"
		// and "SDK_FLAG_TYPE".
		if (SDK_FLAG.equals("")) {
			SDK_FLAG = AppContext.sharedPref.getSharePrefString("SDK_FLAG", "");
		}
		if (SDK_FLAG_TYPE.equals("")) {
			SDK_FLAG_TYPE = AppContext.sharedPref.getSharePrefString("SDK_FLAG_TYPE", "");
		}
		// The prompt text is chosen from PayConstants.sdkFlagType, not from the SDK_FLAG_TYPE
		// fallback just read.
		if (PayConstants.sdkFlagType.equals("03")) {
			content = "请插入刷卡器!";
		}else{
			content = "请确保开启刷卡器电源,并保持蓝牙开通!";
		}
		alertDialog = new SweetAlertDialog(this)
		.setContentText(content)
		.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				sweetAlertDialog.dismiss();
				checkSDK();
			}
		}).setConfirmText("确认")
		.setTitleText("提示");
		if(_isTag){
			alertDialog.show();
		}
	}

	private boolean initFlag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swing_card_bluetooth);
		initView();

		// The LandiMPos instance is fetched for every SDK, because dispatchKeyEvent calls it on
		// any back press.
		reader = LandiMPos.getInstance(getApplicationContext());
		SharedPref.getInstance("sharedpref", this);
		
		audioBroastCast = new AudioBroastCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Registered here and unregistered in onDestroy; the pair must stay balanced or
		// unregisterReceiver throws.
		registerReceiver(audioBroastCast, filter);
 		
		 keyBoardInit();
		 // With no JSON in DataInfo the intent extras drive the flow; otherwise the title, amount
		 // and order come from the JSON, and valueSetFun waits for RateTypeAsyncTask to bring
		 // device data.
		 if(DataInfo.getInstance().getJsonObject()==null){
					init();
					valueSetFun();
				}else {
					try {
						((CommonTitleBar)findViewById(R.id.titlebar_swing_ldcard)).setActName(DataInfo.getInstance().getJsonObject().getString("flag_txt"));
						amount= DataInfo.getInstance().getJsonObject().getString("money");
						order.setTXAMT(amount);
				    } catch (JSONException e) {
					    e.printStackTrace();
				    }
					if(PayConstants.sdkFlagType!=null&&PayConstants.sdkFlagType.equals("03")){
						_isTag = false;
						}
					accountText.setText(amount+"元");
					// valueSetFun runs only when this task gets "000000", so a failed request
					// leaves the screen without a start alert.
					new RateTypeAsyncTask().execute(PayConstants.userMobile);
				}
		 
	}
	/**
	 * Reads the payment parameters from the intent and copies the transaction type, amount and
	 * rate type into the Order that signatureActivity sends on.
	 */
	private void init(){
		action = getIntent().getAction();
		amount = getIntent().getStringExtra("TXAMT");
		posId = getIntent().getStringExtra("POSTYPE");
		rateType = getIntent().getStringExtra("rateType");
		tratyp = getIntent().getStringExtra("tratyp");
		readCardNo = getIntent().getStringExtra("readCardNo");
		getCardNoFlag = getIntent().getStringExtra("getCardNoFlag");
		deviceInfo = PayConstants.deviceInfo;
		order.setTratyp(tratyp);
		order.setTXAMT(amount);
		order.setRateType(rateType);
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		// Only the shared progressDialog is closed when the screen stops; pd and the other dialogs
		// are left as they are.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Receives the keypad text. Each SDK turns it into a PIN block its own way, and each branch
	 * ends either by calling cashIn or by posting to the handler that will. The check uses
	 * PayConstants.sdkFlag while the inner branches use SDK_FLAG, so "03" is decided by the
	 * constant alone.
	 */
	final void getKeyBoardText(String pwd) {
			if (!PayConstants.sdkFlag.equals("03")) {
				if (PayConstants.sdkFlag.equals("02")) {
					// SDK "02" accepts up to 6 digits, empty included, since isNumeric matches "";
					// "12345" passes and an empty entry becomes "ffffffffffffffff" in passWord
					// before handler code 16.
					if (pwd.length() > 6 || !isNumeric(pwd)) {
						T.ss("请正确的输入密码...");
					}else{
						passWord = pwd.equals("") ? "ffffffffffffffff" : pwd;
						handler.sendEmptyMessage(16);
					}
				}else if(SDK_FLAG.equals("06")){
					// SDK "06" takes exactly six characters or empty, with no digit check, and
					// passes the text and its length to InputPassword, so an empty entry is sent
					// as sixteen "f" characters with length 16.
					if (pwd.length() != 6&&(!pwd.equals(""))) {
						T.ss("请正确的输入密码...");
					}else{
						pwdData = pwd;
						if (pwd.equals("")) {
							pwdData = "ffffffffffffffff";
						}
						mJHLController.InputPassword(pwdData, pwdData.length());
					}
				}else if(SDK_FLAG.equals("07")){
					if(pwd.length()!=6&&!pwd.equals("")){
						T.ss("请正确的输入密码...");
					}else{
						pwdData = pwd;
						if(pwd.equals("")){
							pwdData = "ffffffffffffffff";
						}
					// Posting from a new thread only queues code 3; acHandler still runs it on the
					// main thread.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							acHandler.sendEmptyMessage(3);
						}
					}).start();
					}
				}else{
					if (pwd.equals("")) {
						pwdData = "ffffffffffffffff";
						// TAG 0 means neither "05" nor "06", so cashIn runs at once; otherwise
						// tyHandler code 3 calls cashIn.
						if (TAG == 0) {
							cashIn();
						}	else {
							tyHandler.sendEmptyMessage(3);
						}
					} else {
						// A non-empty PIN must be exactly six digits, for example "123456";
						// "12345" gets the length message and "12a456" the format message.
						if (pwd.length() != 6) {
							Toast.makeText(this , "请确认密码长度是否正确!", Toast.LENGTH_LONG).show();
						} else {
							if (!isNumeric(pwd)) {

								T.ss("请正确的输入密码...");
							} else {
								if (SDK_FLAG.equals("04")) {
									Message msg = Message.obtain();
									msg.what = GET_PAN_PLAIN;
									Bundle bundle = new Bundle();
									bundle.putString("pwd", pwd);
									msg.setData(bundle);
									newlandHandler.sendMessage(msg);
								} else if (SDK_FLAG.equals("01")) {
									
								
									// The LandiMPos reader encrypts with key index 0 and acNo, so
									// the card number must be read first; success goes through
									// lDHandler code 2 to cashIn, and an error only asks for the
									// PIN again.
									EncryptPinData pinData = new EncryptPinData();
									pinData.setCardNO(acNo);
									pinData.setPinData(pwd);
									pinData.setPinKeyIndex((byte) 0);
									reader.encryptPin(pinData,
											new BasicReaderListeners.EncryptPinListener() {
												@Override
												public void onEncryptPinSucc(byte[] pinBlock) {
													pwdData = ByteArrayUtils.byteArray2HexString(pinBlock);
													lDHandler.sendEmptyMessage(2);
												}

												@Override
												public void onError(int errCode, String errDesc) {
													T.ss("请重输");
												}
											});
									
								} else if (SDK_FLAG.equals("05")) {

									// getPinBlock is called on the main thread; a null block sends
									// nothing, so the payment does not continue.
									pwdData = deviceApi.getPinBlock(pwd);
									if (pwdData != null) {
										tyHandler.sendEmptyMessage(3);
									}
								}else if (SDK_FLAG.equals("07")) {
									if(pwd.length()!=6&&!pwd.equals("")){
										T.ss("请正确的输入密码...");
									}else{
										pwdData = pwd;
										if(pwd.equals("")){
											pwdData = "ffffffffffffffff";
										}
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											acHandler.sendEmptyMessage(3);
										}
									}).start();
								}
									
								}

							}

						}
					}
				
			}
		}else{
			// For sdkFlag "03" the raw text goes to mCallback on the background thread, where
			// inputpin computes the block.
			Message msg = handlerMain.obtainMessage();
			msg.what = 1;
			msg.obj = pwd;
			handlerMain.sendMessage(msg);
		}
		
	}
	/**
	 * Main-thread handler for the LandiMPos path: 0 opens the device, 4 starts the card wait after
	 * the open, and 2 runs cashIn after encryptPin.
	 */
	private Handler lDHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				openDevice();
				break;
			case 2:
				cashIn();
				break;
			case 4:
				waitingcard();
				break;
			}
		};
	};
	
	/**
	 * 0 by default; only checkSDK sets it to 1 or 2.
	 */
	int TAG;
	
	
	/**
	 * The connect runs on a new thread because it blocks; only a RuntimeException is treated as
	 * failure, and both failure cases post PBOC_STOP with "未连接设备".
	 */
	private void openNewLandDevice() {
		progressDialog.setCanceledOnTouchOutside(false);
		if (progressDialog != null) {
			progressDialog.setMessage("正在打开设备");
			progressDialog.show();
		}
		
			// A fresh EmvTransInfo replaces any earlier one before the connect starts.
			emvTransInfo = new EmvTransInfo();
			mac = PayConstants.deviceInfo.getIdentifier();
			if (progressDialog != null) {
				progressDialog.setMessage("正在扫描附近的蓝牙设备，请确定设备已经打开！");
				progressDialog.setCancelable(false);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mac == null || "".equals(mac)) {
						newlandHandler.sendMessage(Message.obtain(newlandHandler, PBOC_STOP, "未连接设备"));
						return;
					}
					try {
						controller = (NewlandController) new DeviceConnector(SwintCardForCreditcardActivity.this).connect(
								ME3X_DRIVER_NAME, new BlueToothV100ConnParams(mac));
					} catch (RuntimeException e) {
						newlandHandler.sendMessage(Message.obtain(newlandHandler, PBOC_STOP, "未连接设备"));
						return;
					}
					newlandDevice_isConnect = true;
					// The connected flag is set before START_PBOC is posted, so onDestroy
					// disconnects even if the read never completes.
					newlandHandler.sendMessage(Message.obtain(newlandHandler, START_PBOC));
				}
			}).start();
		}
	

	
	/**
	 * Shared between the readSwipe threads and the INPUT_PIN and doPinInput paths; each read
	 * replaces it.
	 */
	SwipResult swipRslts = null;
	NewlandController controller = null;


	/**
	 * Fills the card fields from an EMV result: paytType "01", panSerial prefixed with "0" (for
	 * example "1" becomes "01") and track 2 without a trailing f. With readMode other than 1 it
	 * reads the swipe data for the expiry, packs the L_55TAGS TLV into icCardData and asks for a
	 * PIN on the reader for type "04" or on the phone keypad otherwise. With readMode 1 it only
	 * stores the swipe result in MyApplication.
	 */
	public void getNewLandICCardInfo(EmvTransInfo info) throws Exception {

		SwipResult result = null;
		acNo = info.getCardNo();
		paytType = "01";
		panSerial = "0" + info.getCardSequenceNumber();
		cardTrack2 = info.getTrack_2_eqv_data();
		// Only the last character is tested, for example "6222D2412f" becomes "6222D2412"; an
		// empty track makes substring throw.
		String substring = cardTrack2.substring(cardTrack2.length()-1);
		if ((substring.equals("f")) || (substring.equals("F"))) {
			cardTrack2 = cardTrack2.substring(0, cardTrack2.length()-1);
		}
		
		TLVPackage tlvPackage = info.setExternalInfoPackage(L_55TAGS);
		

		if (MyApplication.readMode != 1) {
			try {
				result = controller.readSwipe(1);
				swipRslts = result;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			expireData = result.getValidDate();
			if (result.getSecondTrackData() != null) {
			}
			
			icCardData = ISOUtils.hexString(tlvPackage.pack());
			if (SDK_FLAG_TYPE.equals("04")) {
				doPinInput(swipRslts);
			}else {
				if (SDK_FLAG_TYPE.equals("04")) {
					progressDialog.setMessage("请输入支付密码,选择确认按钮");
				}
				progressDialog.dismiss();
				pop.show(this);	
			}
		
		}else {
			try {
				result = controller.readSwipe(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			MyApplication.swipResult = result;
		}
	}

	/**
	 * Waits on a new thread for the PIN typed on the reader; on success the encrypted block goes
	 * to pwdData and GET_PAN_PLAIN, with no bundle, leads to cashIn. A failed or null event posts
	 * nothing, and an amount that does not parse makes BigDecimal throw, which is only logged.
	 */
	private void doPinInput(final SwipResult swipRslts) throws Exception {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PinInputEvent event = inputPwd(acNo, new BigDecimal(amount), swipRslts, null);
					if (event != null && event.isSuccess()) {
						pwdData = ISOUtils.hexString(event.getEncrypPin());
						newlandHandler.sendEmptyMessage(GET_PAN_PLAIN);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Like getNewLandICCardInfo, but the sequence number gets a trailing "0" (for example "1"
	 * becomes "10"), and only execute results 3 or 15 build icCardData and go on to the reader
	 * PIN; any other result just stores a swipe read in MyApplication.swipResult.
	 */
	protected void getNewLandRFCardInfo(EmvTransInfo info) {

		SwipResult result = null;
		acNo = info.getCardNo();
		paytType = "01";
		panSerial = info.getCardSequenceNumber() + "0";
		cardTrack2 = info.getTrack_2_eqv_data();
		// Any "f" or "F" anywhere causes the last character to be dropped, for example
		// "1234D5678F" becomes "1234D5678".
		if ((cardTrack2.contains("f")) || (cardTrack2.contains("F"))) {
			cardTrack2 = cardTrack2.substring(0, cardTrack2.length() - 1);
		}
		if ((info.getExecuteRslt().intValue() == 3) || (info.getExecuteRslt().intValue() == 15)) {
			icCardData = ISOUtils.hexString(info.setExternalInfoPackage(L_55TAGS).pack());

			if (MyApplication.readMode != 1) {

				try {
					result = controller.readSwipe(1);
					swipRslts = result;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				expireData = result.getValidDate();

				if (result.getSecondTrackData() != null) {
				}
				
				 try {
					doPinInput(swipRslts);
				} catch (Exception e) {
					e.printStackTrace();
					showMessage("刷卡异常，请重新刷卡！", true);
				}

			}
		} else {
			try {
				result = controller.readSwipe(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			MyApplication.swipResult = result;
		}
	}

	 /**
	  * Builds the prompt with the amount formatted by "#.00", so 12.5 shows as "12.50" and 0.5 as
	  * ".50". With no listener it blocks in waitPinInput for a 6-digit entry (timeout argument 60)
	  * and returns the event; with a listener it starts input asynchronously and returns null.
	  */
	 final PinInputEvent inputPwd(String number, BigDecimal value,
			SwipResult swipRslts1, DeviceEventListener<PinInputEvent> listener)
			throws Exception {
		PinInputEvent pinInputEvent = null;
		String tips = "消费金额为:" + new DecimalFormat("#.00").format(value)
				+ "元\n请输入交易密码:";
		if (listener == null) {
			pinInputEvent = controller.waitPinInput(com.newland.mtype.module.common.pin.AccountInputType.USE_ACCOUNT, number, 6, false, tips, 60);
		} else {
			controller.startPinInput(number, 6, tips, listener);
		}
		return pinInputEvent;
	}

	final void getNewLandMagneticCardInfo(SwipResult swipRslts2,
			BigDecimal value, int emvResult) throws Exception {
		paytType = "02";
		
		
		// The first digit of the service code decides: "201" gives "2" and the swipe is refused,
		// while "101" continues.
		String substring = swipRslts2.getServiceCode().substring(0, 1);

		// 服务代码以2或6开头的是IC卡
		if (("2".equals(substring)) || ("6".equals(substring))) {
			// Both buttons close the screen, so a chip card that was swiped must be retried as an
			// insertion.
			progressDialog.dismiss();
			final SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
			dialog.setTitleText("提醒");
			dialog.setContentText("该卡为IC卡，不支持刷卡交易！");
			dialog.setConfirmText("确定");
			dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sDialog) {
							dialog.dismiss();
							finish();
						}
					});
			dialog.setCancelText("取消");
			dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sDialog) {
							dialog.dismiss();
							finish();
						}
					});
			dialog.show();
			return;
		}
		// 卡号
		acNo = swipRslts2.getAccount().getAcctNo();
		cardTrack2 = ByteUtils
				.byteArray2HexString(swipRslts2.getSecondTrackData());
		if(null != swipRslts2.getThirdTrackData()){
			cardTrack3 = ByteUtils.byteArray2HexString(swipRslts2.getThirdTrackData());
		}
        // Type "04" asks for the PIN on the reader with the swipRslts field, which startPBOC set
        // to this same read; other types open the phone keypad.
        if (SDK_FLAG_TYPE.equals("04")) {
         doPinInput(swipRslts);
		 }else {
		  progressDialog.dismiss();
	      pop.show(this);
	     }
	}

	final void startPBOC() {
		// amount must parse as a decimal here; the value is also stored in MyApplication.amount.
		final BigDecimal amount1 = new BigDecimal(amount);
		new DecimalFormat("#.00");
		MyApplication.amount = amount1;

		new Date();
		// readSwipe blocks, so it runs on a new thread and hands the result to newlandHandler as
		// GET_TRACKDATA_PLAIN with emvResult 0.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					swipRslts = controller.readSwipe(1);
					Message msg = Message.obtain(newlandHandler, GET_TRACKDATA_PLAIN, swipRslts);
					Bundle data = new Bundle();
					data.putSerializable("value", amount1);
					data.putInt("emvResult", 0);
					msg.setData(data);
					newlandHandler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
/**
 * Holds the SDK "02" keypad PIN, or sixteen "f" characters when the entry was empty, for the
 * code-16 step.
 */
String passWord="";
/**
 * Main-thread handler for the PosCommands path: 8 shows the prompt to enter the PIN on the reader,
 * 10 closes the dialog and 16 passes on the keypad PIN.
 */
Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 8:
			progressDialog.setMessage("请在刷卡器上输入密码...");
			progressDialog.show();
			break;
		case 10:
			progressDialog.dismiss();
			break;
		case 16:
			// The reader makes the PIN block from passWord and acNo (SwintCardForCreditcardActivity$33).
			new SwintCardForCreditcardActivity$33(SwintCardForCreditcardActivity.this).handleMessage(msg);
			break;
		}
	}
	
};

/**
 * matches() needs the whole string to be digits, so "123456" and "" pass while "12a" fails; a null
 * argument throws.
 */
public static boolean isNumeric(String str) {
	Pattern pattern = Pattern.compile("[0-9]*");
	return pattern.matcher(str).matches();
}

	/**
	 * The "XN_ICPublicKey" preference becomes "true" only after both the key list and the AID list
	 * load without error, so a failure in either leads to another full load on the next chip card.
	 */
	private void checkIsloadKey() {

		Boolean isLoadKey = AppContext.sharedPref.getSharePrefString("XN_ICPublicKey", "").equals("true");
		if (!isLoadKey) {
			boolean blStatus = ICPublicKeyManage();
			if (blStatus) {
				blStatus = ICAidManage();
				if (blStatus) {
					AppContext.sharedPref.putSharePrefString("XN_ICPublicKey", "true");
				}
			}
		}
	}

	/**
	 * Converts each hex entry with string2bcd and sends it with the ADD action in order; the first
	 * result other than NOERROR returns false at once, and entries sent before it are not removed
	 * here.
	 */
	private boolean ICPublicKeyManage() {
		String KeyRids[] = new String[] {
				"9F0605A0000003339F220108DF05083230333031323330DF060101DF070101DF028190B61645EDFD5498FB246444037A0FA18C0F101EBD8EFA54573CE6E6A7FBF63ED21D66340852B0211CF5EEF6A1CD989F66AF21A8EB19DBD8DBC3706D135363A0D683D046304F5A836BC1BC632821AFE7A2F75DA3C50AC74C545A754562204137169663CFCC0B06E67E2109EBA41BC67FF20CC8AC80D7B6EE1A95465B3B2657533EA56D92D539E5064360EA4850FED2D1BFDF040103DF0314EE23B616C95C02652AD18860E48787C079E8E85A", // A000000333
				"9F0605A0000003339F220109DF05083230333031323330DF060101DF070101DF0281B0EB374DFC5A96B71D2863875EDA2EAFB96B1B439D3ECE0B1826A2672EEEFA7990286776F8BD989A15141A75C384DFC14FEF9243AAB32707659BE9E4797A247C2F0B6D99372F384AF62FE23BC54BCDC57A9ACD1D5585C303F201EF4E8B806AFB809DB1A3DB1CD112AC884F164A67B99C7D6E5A8A6DF1D3CAE6D7ED3D5BE725B2DE4ADE23FA679BF4EB15A93D8A6E29C7FFA1A70DE2E54F593D908A3BF9EBBD760BBFDC8DB8B54497E6C5BE0E4A4DAC29E5DF040103DF0314A075306EAB0045BAF72CDD33B3B678779DE1F527", // A000000333
				"9F0605A0000003339F22010ADF05083230333031323330DF060101DF070101DF028180B2AB1B6E9AC55A75ADFD5BBC34490E53C4C3381F34E60E7FAC21CC2B26DD34462B64A6FAE2495ED1DD383B8138BEA100FF9B7A111817E7B9869A9742B19E5C9DAC56F8B8827F11B05A08ECCF9E8D5E85B0F7CFA644EFF3E9B796688F38E006DEB21E101C01028903A06023AC5AAB8635F8E307A53AC742BDCE6A283F585F48EFDF040103DF0314C88BE6B2417C4F941C9371EA35A377158767E4E3", // A000000333
				"9F0605A0000003339F22010BDF05083230333031323330DF060101DF070101DF0281F8CF9FDF46B356378E9AF311B0F981B21A1F22F250FB11F55C958709E3C7241918293483289EAE688A094C02C344E2999F315A72841F489E24B1BA0056CFAB3B479D0E826452375DCDBB67E97EC2AA66F4601D774FEAEF775ACCC621BFEB65FB0053FC5F392AA5E1D4C41A4DE9FFDFDF1327C4BB874F1F63A599EE3902FE95E729FD78D4234DC7E6CF1ABABAA3F6DB29B7F05D1D901D2E76A606A8CBFFFFECBD918FA2D278BDB43B0434F5D45134BE1C2781D157D501FF43E5F1C470967CD57CE53B64D82974C8275937C5D8502A1252A8A5D6088A259B694F98648D9AF2CB0EFD9D943C69F896D49FA39702162ACB5AF29B90BADE005BC157DF040103DF0314BD331F9996A490B33C13441066A09AD3FEB5F66C", // A000000333
		};
		for (int i = 0; i < KeyRids.length; i++) {
			if (!PosCommands.icPublicKeyAction(this, BluetoothCommEnum.ICPUBLICKEYACTION.ADD, ByteArrayUtils.string2bcd(KeyRids[i])).commResult
					.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same loop as ICPublicKeyManage, using icAidAction on the AID entries.
	 */
	private boolean ICAidManage() {
		String KeyRids[] = new String[] {
				"9F0608A000000333010101DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000",
				"9F0608A000000333010102DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500500000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000",
				"9F0608A000000333010103DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000",
				"9F0608A000000333010106DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160120DF170110DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000", };
		for (int i = 0; i < KeyRids.length; i++) {
			if (!PosCommands.icAidAction(this, BluetoothCommEnum.ICAIDACTION.ADD, ByteArrayUtils.string2bcd(KeyRids[i])).commResult
					.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Runs on the thread started by openXNDevice, since every PosCommands call blocks. The swipe
	 * is started with the amount from AmountUtils.changeY2F parsed as a long, and the card type
	 * that comes back picks the branch; an empty type closes the screen.
	 */
	final void waitingcardXN() {
		if (PosCommands.isPosConnected(this)) {
			SwipeCardMessage swipeCardMessage = PosCommands.swipeCardWithMode(this, "消费", Long .parseLong(AmountUtils.changeY2F(amount)), 10, BluetoothCommEnum.OPENCARDTYPE.COMBINED,"开启读卡器",BluetoothCommEnum.TRADEDISMODE.TRADEDISTYPE);	
			if (swipeCardMessage.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
				if (swipeCardMessage.swipeCardType.equals("")) {
					finish();
				} else {
					switch (swipeCardMessage.swipeCardType) {
					case USERCACEL:
					case RFID:
						break;
					case MAGCARD:
						paytType = "02";
						handler.sendEmptyMessage(4);
						ReadCardTrackResult readCardTrackResult = PosCommands.readCardTrack(this, BluetoothCommEnum.READCARDTRACK.COMBINED,BluetoothCommEnum.PANMASK.NOMASK);
						if (readCardTrackResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
							String panData = "";
							// Track 2 is preferred for the card data, with track 3 used only when
							// track 2 is empty.
							if (readCardTrackResult.track2.length() > 0) {
								panData = readCardTrackResult.track2;
							} else if (readCardTrackResult.track3.length() > 0) {
								panData = readCardTrackResult.track3;
							}
							int pos = panData.indexOf("=");
							if (pos > 0) {
								acNo = panData.substring(0, pos);
							}
							acNo = readCardTrackResult.pan;
							order.setCardNo(acNo);
							cardTrack2 = readCardTrackResult.track2;
							cardTrack3 = null;
						}
						// Type "02" takes the PIN on the phone keypad; break ends this branch, and
						// getKeyBoardText continues from there.
						if (PayConstants.sdkFlagType.equals("02")) {
							// 用软键盘输入密码
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									pop.show(SwintCardForCreditcardActivity.this);
								}	
							});
							break;
						}
						handler.sendEmptyMessage(8);
						// The PIN is typed on the reader against the card number; an OK key leads
						// to cashIn, and any other key or an error closes the screen.
						PinResult pinAndSignInt = PosCommands.getPin(this,(byte) 0x06, (byte) 0x3c,readCardTrackResult.pan);
						if (pinAndSignInt.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
							if (pinAndSignInt.keyType == BluetoothCommEnum.POSKEYTYPE.OK) {
								String pin = new String();
								// Each of the first 8 bytes becomes two lowercase hex digits, for
								// example bytes 0x06 and 0xAB give "06ab"; a negative byte such as
								// 0xAB still formats as "ab" because the Formatter treats a byte
								// as unsigned for %x.
								for (int i = 0; i < 8; i++) {
									pin += String.format("%02x", pinAndSignInt.pinBlock[i]);
								}
								pwdData = pin;
								cashIn();
							} else {
								finish();
							}
						} else {
							finish();
						}
						break;
					// A chip read loads the key and AID lists once, then runs the EMV flow with a
					// PIN on the reader; only a flow that succeeds and asks for an online PIN
					// reaches cashIn, and every other outcome closes the screen.
					case ICCARD:
					    paytType = "01";
						if(PosCommands.isPosConnected(this)) {
							checkIsloadKey();
							handler.sendEmptyMessage(8);
							EmvFlowResult icPboc = PosCommands.executeEmvWithPin(this,Long.parseLong(AmountUtils.changeY2F(amount)),0L,BluetoothCommEnum.TRANSTYPE.FUNC_SALE,BluetoothCommEnum.ECASHPERMIT.FORBIT,BluetoothCommEnum.EMVEXECTYPE.FULL,BluetoothCommEnum.FORCEONLINE.YES,null,0x06,0x3c);
							if (icPboc.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
								handler.sendEmptyMessage(6);
								if (icPboc.success) {
									String orderDCdata = new String();
									for (int i = 0; i < icPboc.emvData.data.length; i++) {
										orderDCdata += String.format("%02x", icPboc.emvData.data[i]);
									}
									icCardData = orderDCdata;
									acNo = icPboc.track.pan; 
									// Lowercase "d" separators become "D" so that
									// signatureActivity can cut the card number at indexOf("D"),
									// for example "6222d2412" becomes "6222D2412".
									cardTrack2 = icPboc.track.track2.replaceAll("d", "D");
									if(cardTrack2.contains("f")){
										cardTrack2 = cardTrack2.substring(0, cardTrack2.length()-1);
									}
									cardTrack3 = null;
									expireData = icPboc.track.expiryDate;
									panSerial = icPboc.track.panSerial;
									String pin = new String();
									if (icPboc.startResult.onlinePinInput) {
										if (icPboc.pinResult.keyType == BluetoothCommEnum.POSKEYTYPE.OK) {
											for (int i = 0; i < 8; i++) {
												pin += String.format("%02x",icPboc.pinResult.pinBlock[i]);
											}
										}else{
											finish();
											break;
										}
										pwdData = pin;	
										if(SDK_FLAG == ""){
											AppContext.sharedPref.putSharePrefString("SDK_FLAG", "1");
										}
										handler.sendEmptyMessage(10);
										cashIn();
									} else {
										finish();
									}
								} else {
									finish();
								}
							} else {
								finish();
							}
						}else{
							finish();
						}
						break;
					default:
						finish();
						break;
					}
				}
			}
		 }
	 }

/**
 * 刷卡
 */
final void waitingTYcard() {
	// getICSwipeChipData blocks, so it runs on a new thread. A null map or a "result" other than
	// "success" shows "卡片错误" through tyHandler 14. Otherwise the map's entries fill the card
	// fields and the phone keypad opens on the main thread.
	progressDialog.setMessage("请用刷卡器刷卡/插卡...");
	new Thread() {
	public void run() {
		pwdMap = (HashMap<String, Object>) deviceApi.getICSwipeChipData();
		if (pwdMap == null || !"success".equals(pwdMap.get("result"))) {
			show_msg = "卡片错误";
			tyHandler.sendEmptyMessage(14);
			return;
		}
		acNo = StringUtils.toString(pwdMap.get("CardNumber"));
		cardTrack2 = StringUtils.toString(pwdMap.get("SD")).replaceAll("d", "D");
		cardTrack3 = StringUtils.toString(pwdMap.get("ThreeTD"));
		icCardData = StringUtils.toString(pwdMap.get("DCData"));
		panSerial = StringUtils.toString(pwdMap.get("PSN"));
		expireData = StringUtils.toString(pwdMap.get("Date"));
		// An empty DCData value means no chip data, so the card is treated as magnetic ("02"); any
		// IC data gives "01".
		paytType = TextUtils.isEmpty(icCardData) ? "02" : "01";
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				pop.show(SwintCardForCreditcardActivity.this);
			}
		});
	}
	}.start();
 }
	
	final void waitingcard() {
		progressDialog.setMessage("请用刷卡器刷卡/插卡...");
		// Waits up to 60000 ms for any card kind with the amount from AmountUtils.change12;
		// paytType is set from the card type before the next read step.
		reader.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD, AmountUtils.change12(amount), mposHint, 60000, new BasicReaderListeners.WaitingCardListener() {

				@Override
				public void onWaitingCardSucc(BasicReaderListeners.CardType type) {
					progressDialog.dismiss();
					mCardType = type;
					if (type == BasicReaderListeners.CardType.MAGNETIC_CARD) {
						paytType = "02";
					} else {
						paytType = "01";
					}
					// The card's number, tracks or IC data are read next (SwintCardForCreditcardActivity$42: 4 a
					// swiped card, 1 a chip card), then the PIN is taken.
					new SwintCardForCreditcardActivity$42(SwintCardForCreditcardActivity.this)
							.sendEmptyMessage(type == BasicReaderListeners.CardType.MAGNETIC_CARD ? 4 : 1);
				}

				@Override
				public void onError(int errCode, String errDesc) {
					progressDialog.dismiss();
					T.ss(errDesc);
				}

				@Override
				public void onProgressMsg(String message) {
				}
			});
	 }
	
	 /**
	  * Last step of the no-JSON mode. With getCardNoFlag "1" only the card data goes back to the
	  * caller; otherwise every card field goes both into intent extras and into the Order,
	  * SignedActivity replaces SignaturePadActivity when signedFlag is "1", and this screen
	  * closes.
	  */
	 final void signatureActivity() {
		dialogTag = true;
		if ("1".equals(getCardNoFlag)) {
			Intent intentData = new Intent();
			intentData.putExtra("cardNo", acNo);
			intentData.putExtra("cardType", paytType);
			// expireData must not be null here, because equals is called on it.
			if (!expireData.equals("")) {
				intentData.putExtra("expireData", expireData);
			}
			PayConstants.cardNo = acNo;
			PayConstants.cardType = paytType;
			setResult(2, intentData);
			finish();
		} else {
			if (null != result && result.get("cardType").equals("非接卡")) {
				signFlag = result.get("FF08");
				noSignAmount = result.get("FF06");
				noPinAmount = result.get("FF07");
			}
			Intent it = new Intent(SwintCardForCreditcardActivity.this, SignaturePadActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (PayConstants.signedFlag.equals("1")) {
				it.setClass(SwintCardForCreditcardActivity.this, SignedActivity.class);
			}
			it.putExtra("PINBLK", pwdData);
			it.putExtra("action", action);
			it.putExtra("track2", cardTrack2);
			it.putExtra("track3", cardTrack3);
			it.putExtra("PAY_TYPE", paytType);
			it.putExtra("TXAMT", amount);
			it.putExtra("tratyp", tratyp);
			it.putExtra("DCdata", icCardData);
			it.putExtra("CardNo", acNo);
			it.putExtra("rateType", rateType);
			
			it.putExtra("posId", posId);
			it.putExtra("PERIOD", expireData);
			it.putExtra("ICnumber", panSerial);
			it.putExtra("readCardNo", readCardNo);
			order.setPINBLK(pwdData);
			order.setAction(action);
			order.setTrack2(cardTrack2);
			order.setTrack3(cardTrack3);
			order.setPAY_TYPE(paytType);
			// With no acNo, a chip card number is cut from track 2 before "D", for example
			// "6222021234567890D2412" gives "6222021234567890"; a track without "D" makes
			// substring throw and gives "--". A magnetic card with no acNo leaves the number
			// unset.
			if (null==acNo) {
				if(paytType.equals("01")){
					try {
						String substring = cardTrack2.substring(0,cardTrack2.indexOf("D"));
						order.setCardNo(substring);
					} catch (Exception e) {
						e.printStackTrace();
						order.setCardNo("--");
					}
				}
			}else {
				order.setCardNo(acNo);
			}
			order.setDCdata(icCardData);
			order.setICnumber(panSerial);
			order.setPERIOD(expireData);
			order.setPosId(posId);
			order.setRateType(rateType);
			it.putExtra("data", order);
			startActivity(it);	
			finish(); 	
		}
	    }
	 
	 /**
	  * Main-thread handler for the account checks: AUTH runs the limit check and HANDLERSHOW shows
	  * the String in obj through alertAuth.
	  */
	 Handler mHandler = new Handler() {
				
				public void handleMessage(android.os.Message msg) {
					
					switch (msg.what) {
					case AUTH:
						bank_Limit_CheckFun();
						break;
					case HANDLERSHOW:
						
						String message = (String) msg.obj;
						alertAuth(message);
						break;
					default:
						break;
					}
				};
			};
	 
			/**
			 * Asks the server for the card's authentication state; a "GRP" entry that is a Map
			 * goes to dataHave, and any other response goes to dataHaveNo with the caller's tip
			 * map.
			 */
			final void bank_CardAuthen(final Map<String, Object> QuickPaymentOrderInfo) {

		HashMap<String, Object> checkCardnNo = new HashMap<String, Object>();
		checkCardnNo.put("USRMP", PayConstants.userMobile);
		checkCardnNo.put("BANKCARDCODE", acNo);

		HttpRequests.post ( SwintCardForCreditcardActivity.this ,
				"https://mobpay.example/RMobPay/queryBankCardAuthInfo.xml", checkCardnNo,
				new JsonFilterAsyncHttpResponseHandler(this, true) {

					@Override
					public void onSuccess(Map<String, Object> response) {
						if (response.get("GRP") instanceof Map) {
							dataHave(QuickPaymentOrderInfo, response);
						} else {
							dataHaveNo(QuickPaymentOrderInfo);
						}
					}

				});

	}
			
	final void dataHaveNo(Map<String, Object> tipMap) {

		Message msg = new Message();
		// The tip map must hold TIPMESSAGE1, or toString on the missing value throws.
		msg.obj = tipMap.get("TIPMESSAGE1").toString();
		msg.what = HANDLERSHOW;
		mHandler.sendMessage(msg);

	}

	final void dataHave(Map<String, Object> tipMap, Map<String, Object> grp) {

		// AUTH_STATUS "01" shows TIPMESSAGE2, "02" shows TIPMESSAGE3 in the auth alert, and "03"
		// continues like cashIn; any other status does nothing.
		String isTip = ((Map) grp.get("GRP")).get("AUTH_STATUS").toString();
		String message2 = tipMap.get("TIPMESSAGE2").toString();
		String message3 = tipMap.get("TIPMESSAGE3").toString();

		if ("01".equals(isTip)) {
			showToastNormal(message2);
		} else if ("02".equals(isTip)) {
			Message msg = new Message();
			msg.obj = message3;
			msg.what = HANDLERSHOW;
			mHandler.sendMessage(msg);
		} else if ("03".equals(isTip)) {
				if (getIntent().getIntExtra("payCardTag", 0) == 1) {
					new CheckIsCreditcardAsyncTask().execute();
				} else {
					signatureActivity();
				}
		}

	}

	final void alertAuth(String message) {

		// Both buttons close the dialog and then the screen, so this alert always ends the
		// payment.
		new SweetAlertDialog(SwintCardForCreditcardActivity.this,
				0).setTitleText("提示")
				.setContentText(message) .setConfirmText("立即认证")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						finish();
					}
				}).setCancelText("取消订单")
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismiss();
						finish();
					}
				}).show();

	}
				
	/**
	 * Sends the amount and card number for a quota check; "000000" continues to the credit-card
	 * check or signatureActivity, and any other code shows it in a dialog, which ends the flow on
	 * this screen.
	 */
	final void bank_Limit_CheckFun() {

		HashMap<String, Object> parames = new HashMap<String, Object>();
		parames.put("USRMP", PayConstants.userMobile);
		parames.put("MONEY", amount);
		parames.put("BANKCARDNO", acNo);

		HttpRequests.post ( this , "https://mobpay.example/RMobPay/queryQuota.xml",
				parames, new JsonFilterAsyncHttpResponseHandler(this, true) {

					@Override
					public void onSuccess(Map<String, Object> response) {
						String rspcod = StringUtils.toString(response.get("RSPCOD"));
						if ("000000".equals(rspcod)) {
							if (getIntent().getIntExtra("payCardTag", 0) == 1) {
								new CheckIsCreditcardAsyncTask().execute();
							} else {
								signatureActivity();
							}
						} else {
							showToastNormal("交易失败，错误码:" + rspcod);
						}
					}
				});
	}
	 
	 /**
	  * Builds the transfer payload (YWDM "1001") from the card fields and the DataInfo JSON. Any
	  * exception, such as a missing key, returns null, and cashIn's toString on that null throws
	  * into its own catch, so no signing screen opens.
	  */
	 private JSONObject transferAccountJsonFun() {
			JSONObject JSON = null;
			try{
				JSON = new JSONObject();
				JSONObject bz = new JSONObject();
				bz.put("AppTerminalNo",posId);//终端号
				bz.put("AppCustId", PayConstants.custId);
				bz.put("AppAccount", PayConstants.userMobile);
				bz.put("AppBusinessType", 0);
				bz.put("AppPanSerial", panSerial);
				bz.put("AppAccount", PayConstants.userMobile);
				bz.put("AppType", 0);
				bz.put("AppType_txt", "0是安卓");
				String name = DataInfo.getInstance().getJsonObject().getString("receive_people");
				// The payee name is cut to 10 characters before Base64 encoding, for example
				// "abcdefghijkl" is sent as the encoding of "abcdefghij".
				bz.put("AppCardName", StringUtils.getBASE64(name.length()>10?name.substring(0, 10):name));
				JSON.put("TxnCode", "xpay");
				JSON.put("AgentId", "YOUR_AGENT_ID");
				JSON.put("bz", bz);
				JSON.put("YWDM", "1001");	
				JSON.put("IMSI", "11111111111");	
				if (null == acNo) {
					JSON.put("AppOutCardNo", "");
				}else{
					JSON.put("AppOutCardNo", acNo);
				}
                JSON.put("AppCard2Data", cardTrack2);
                JSON.put("AppCard3Data", cardTrack3);
				// "01" sends card type 1 with the IC data and "02" sends type 0; any other
				// paytType leaves AppCardType out of the payload.
				switch (paytType) {
				case "01"://ic卡
					JSON.put("AppCardType", 1);
					JSON.put("AppICCardData", icCardData);
					break;
				case "02"://磁条卡
					JSON.put("AppCardType", 0);
					break;
				}
				JSON.put("AppInCardNo", DataInfo.getInstance().getJsonObject().getString("bank_code"));
				JSON.put("AppTxnAmt", amount);
				JSON.put("AppPinData", pwdData);
			} catch (Exception e) {
				e.printStackTrace();
				JSON = null;
			}
			return JSON;
	 }
	 
	 /**
	  * Payload for QQ top-up (YWDM "1005"): adds the fixed denomination "1", the amount as
	  * AppChargeNum and charge_type from DataInfo; failure returns null as in
	  * transferAccountJsonFun.
	  */
	 private JSONObject qqPay() {
			JSONObject JSON = null;
			try{
				JSON = new JSONObject();
				JSONObject bz = new JSONObject();
				bz.put("AppBusinessType", 0);
				bz.put("AppPanSerial", panSerial);
				bz.put("AppType", 0);
				bz.put("AppType_txt", "0是安卓");
				bz.put("AppTerminalNo",posId );
				bz.put("AppCustId", PayConstants.custId);
				bz.put("AppAccount", PayConstants.userMobile);
				JSON.put("TxnCode", "xpay");
				JSON.put("AgentId", "YOUR_AGENT_ID");
				JSON.put("bz", bz);
				JSON.put("YWDM", "1005");
				JSON.put("IMSI", "11111111111");	
				JSON.put("AppDenomination", "1");
				JSON.put("AppChargeNum", amount);
				JSON.put("AppChargeType", DataInfo.getInstance().getJsonObject().getString("charge_type"));
				if (null == acNo) {
					JSON.put("AppOutCardNo", "");
				}else{
					JSON.put("AppOutCardNo", acNo);
				}
                JSON.put("AppCard2Data", cardTrack2);
                JSON.put("AppCard3Data", cardTrack3);
				switch (paytType) {
				case "01"://ic卡
					JSON.put("AppCardType", 1);
					JSON.put("AppICCardData", icCardData);
					break;
				case "02"://磁条卡
					JSON.put("AppCardType", 0);
					break;
				}
				JSON.put("AppTxnAmt", amount);
				JSON.put("AppPinData", pwdData);
			} catch (Exception e) {
				e.printStackTrace();
				JSON = null;
			}
			return JSON;
	 }
	 /**
	  * Game top-up payload (YWDM "1004"): the terminal number goes in bz as AppSn, and no customer
	  * or account fields are sent.
	  */
	 private JSONObject gamePay() {
			JSONObject JSON = null;
			try{
				JSON = new JSONObject();
				JSONObject bz = new JSONObject();
				bz.put("AppSn",posId );
				bz.put("AppBusinessType", 0);
				bz.put("AppPanSerial", panSerial);
				bz.put("AppType", 0);
				bz.put("AppType_txt", "0是安卓");
				JSON.put("TxnCode", "xpay");
				JSON.put("AgentId", "YOUR_AGENT_ID");
				JSON.put("bz", bz);
				JSON.put("YWDM", "1004");
				JSON.put("IMSI", "11111111111");	
				if (null == acNo) {
					JSON.put("AppOutCardNo", "");
				}else{
					JSON.put("AppOutCardNo", acNo);
				}
                JSON.put("AppCard2Data", cardTrack2);
                JSON.put("AppCard3Data", cardTrack3);
				switch (paytType) {
				case "01"://ic卡
					JSON.put("AppCardType", 1);
					JSON.put("AppICCardData", icCardData);
					break;
				case "02"://磁条卡
					JSON.put("AppCardType", 0);
					break;
				}
				JSON.put("AppTxnAmt", amount);
				JSON.put("AppPinData", pwdData);
			} catch (Exception e) {
				e.printStackTrace();
				JSON = null;
			}
			return JSON;
	 }
	 
	 /**
	  * Phone top-up payload (YWDM "1003"): adds the supplier id from option_value and the phone
	  * number from mobile_num in DataInfo.
	  */
	 private JSONObject mobilePay() {
		   JSONObject JSON = null;
			try{
				JSON = new JSONObject();
				JSONObject bz = new JSONObject();
				bz.put("AppSn", posId);
				bz.put("AppBusinessType", 0);
				bz.put("AppPanSerial", panSerial);
				bz.put("AppSupplierId", DataInfo.getInstance().getJsonObject().get("option_value").toString());
				bz.put("AppType", 0);
				bz.put("AppType_txt", "0是安卓");
				bz.put("AppAccount", PayConstants.userMobile);
				bz.put("AppTerminalNo",posId );
				bz.put("AppCustId", PayConstants.custId);
				JSON.put("TxnCode", "xpay");
				JSON.put("AgentId", "YOUR_AGENT_ID");
				JSON.put("bz", bz);
				JSON.put("YWDM", "1003");
				JSON.put("IMSI", "11111111111");	
				if (null == acNo) {
					JSON.put("AppOutCardNo", "");
				}else{
					JSON.put("AppOutCardNo", acNo);
				}
                JSON.put("AppCard2Data", cardTrack2);
                JSON.put("AppCard3Data", cardTrack3);
				switch (paytType) {
				case "01"://ic卡
					JSON.put("AppCardType", 1);
					JSON.put("AppICCardData", icCardData);
					break;
				case "02"://磁条卡
					JSON.put("AppCardType", 0);
					break;
				}
				JSON.put("AppTxnAmt", amount);
				JSON.put("AppBusType", "0");
				JSON.put("AppMobileNo", DataInfo.getInstance().getJsonObject().getString("mobile_num"));
				JSON.put("AppPinData", pwdData);
			} catch (Exception e) {
				e.printStackTrace();
				JSON = null;
			}
			return JSON;
	 }
	 
	 /**
	  * Credit-card repayment payload (YWDM "1002"): the target card, holder name and id number
	  * come from DataInfo as credit_num, credit_people and certid.
	  */
	 private JSONObject creditCardPay() {
		 JSONObject JSON = null;
			try{
				JSON = new JSONObject();
				JSONObject bz = new JSONObject();
				bz.put("AppTerminalNo",posId );
				bz.put("AppCustId", PayConstants.custId);
				bz.put("AppBusinessType", 0);
				bz.put("AppPanSerial", panSerial);
				bz.put("AppAccount", PayConstants.userMobile);
				bz.put("AppType", 0);
				bz.put("AppType_txt", "0是安卓");
				JSON.put("TxnCode", "xpay");
				JSON.put("AgentId", "YOUR_AGENT_ID");
				JSON.put("bz", bz);
				JSON.put("YWDM", "1002");
				JSON.put("IMSI", "11111111111");	
				if (null == acNo) {
					JSON.put("AppOutCardNo", "");
				}else{
					JSON.put("AppOutCardNo", acNo);
				}
                JSON.put("AppCard2Data", cardTrack2);
                JSON.put("AppCard3Data", cardTrack3);
				switch (paytType) {
				case "01"://ic卡
					JSON.put("AppCardType", 1);
					JSON.put("AppICCardData", icCardData);
					break;
				case "02"://磁条卡
					JSON.put("AppCardType", 0);
					break;
				}
				JSON.put("AppInCardNo", DataInfo.getInstance().getJsonObject().getString("credit_num"));
				JSON.put("AppTxnAmt", amount);
				JSON.put("AppTelNo", PayConstants.userMobile);
				JSON.put("AppPinData", pwdData);
				String name = DataInfo.getInstance().getJsonObject().getString("credit_people");
				// bz was already put into JSON, and JSONObject.put keeps that same object, so the
				// AppCardName added now still appears in the payload.
				bz.put("AppCardName", StringUtils.getBASE64(name.length()>10?name.substring(0, 10):name));
				JSON.put("CardName", DataInfo.getInstance().getJsonObject().getString("credit_people"));
				JSON.put("AppCertId", DataInfo.getInstance().getJsonObject().getString("certid"));
			} catch (Exception e) {
				e.printStackTrace();
				JSON = null;
			}
			return JSON;
	 }
	 
	 /**
	  * Common end point of the reader paths. With no DataInfo JSON, a magnetic card with no
	  * PayConstants.authResult first runs the limit check, and both card kinds then go to the
	  * credit-card check (payCardTag 1) or straight to signatureActivity; any other paytType does
	  * nothing. With JSON, the "flag" value picks the payload for SignaturePadHtml5Activity.
	  */
	 final void cashIn() {
			if (DataInfo.getInstance().getJsonObject() == null) {
					if ("02".equals(paytType)) {
						if (null == PayConstants.authResult) {
							mHandler.sendEmptyMessage(AUTH);
						} else {
							if (getIntent().getIntExtra("payCardTag",0) == 1) {
								new CheckIsCreditcardAsyncTask().execute();
							} else {
								signatureActivity();
								
							}
						}
				} else if ("01".equals(paytType)) {
					if (getIntent().getIntExtra("payCardTag", 0) == 1) {
						new CheckIsCreditcardAsyncTask().execute();
					} else {
						signatureActivity();
					}
				}
			} else {
				progressDialog.dismiss();
						try {
							// flag must be a number from 1 to 4; another number does nothing, and
							// text that does not parse throws into the catch below.
							switch (Integer.valueOf(DataInfo.getInstance().getJsonObject().getString("flag"))) {
							case 1:// 转账
								Intent intentZ = new Intent(SwintCardForCreditcardActivity.this, SignaturePadHtml5Activity.class);
								intentZ.putExtra("data", transferAccountJsonFun().toString());
								startActivity(intentZ);
								finish();
								break;
							case 2:// 信用卡还款
								Intent intentX = new Intent(SwintCardForCreditcardActivity.this, SignaturePadHtml5Activity.class);
								intentX.putExtra("data", creditCardPay().toString());
								startActivity(intentX);
								finish();
								break;
							case 3:// 手机充值
								Intent intentM = new Intent(SwintCardForCreditcardActivity.this, SignaturePadHtml5Activity.class);
								intentM.putExtra("data", mobilePay().toString());
								startActivity(intentM);
								finish();
								break;
							case 4://游戏、QQ充值
								Intent intentGQ = new Intent(SwintCardForCreditcardActivity.this, SignaturePadHtml5Activity.class);
								// flag_sub "1" sends the QQ payload; any other value sends the
								// game payload.
								if (DataInfo.getInstance().getJsonObject().getString("flag_sub").equals("1")) {
									intentGQ.putExtra("data", qqPay().toString());
								} else {
									intentGQ.putExtra("data", gamePay().toString());
								}
								startActivity(intentGQ);
								finish();
								break;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
				}
		}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// The back key cancels or disconnects the active reader and closes the screen; the "07"
		// reader is closed on a new thread because closeChannel may block. Any other key also
		// returns true, so every key press is consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (SDK_FLAG.equals("04")&&SDK_FLAG_TYPE.equals("04")) {
				if (controller != null) {
					controller.cancelOperation();
				}
				finish();
				   }else 
			if (SDK_FLAG.equals("06")) {
				if (mJHLController != null) {
					mJHLController.disconnectBT();
				}
				finish();
				} else if(SDK_FLAG.equals("07")){
					dialogTag = true;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							if (mBluetoothMposDevice != null) {
								mBluetoothMposDevice.closeChannel();
							}
							finish();
						}
					}).start();
				}else {
				tag_ = false;
			     if (TAG > 0) {
			    	 if (deviceApi != null) {
						deviceApi.cancel();
					}
			     }
			T.ss(this,"取消操作!");
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				// progressDialog is set to null after closing, so nothing may use it once this
				// branch has run.
				progressDialog = null;
			}
			finish();
		}
			}
		return true;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Runs before onKeyDown, so every back press cancels any LandiMPos trade whatever SDK is
		// in use.
		if (event.getAction()==KeyEvent.ACTION_DOWN&&event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			reader.cancleTrade();
		}
		return super.dispatchKeyEvent(event);
	}

	protected boolean inputPinBlue() {
		// The PIN is typed on the reader (arguments 6 and 60) against span; a NOERROR result
		// stores the block as hex and returns true.
		InputPinResult pinResult = Controler.InputPin((byte) 6, (byte) 60, span);
		boolean success;
		if (pinResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
			pwdData = ByteArrayUtils.byteArray2HexString(pinResult.pinBlock);
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	final boolean inputpin(String pwd) {
		// An empty entry becomes "ffffffffffffffff" and returns true without calling the reader;
		// otherwise CalPin computes the block from the PIN bytes and span, and any result other
		// than NOERROR returns false.
		if (!pwd.equals("")) {
			CalPinResult pinResult = Controler.CalPin(pwd.getBytes(), span);
			pwdData = ByteArrayUtils.byteArray2HexString(pinResult.pinBlock);
			if (!pinResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
				return false;
			}
		} else {
			pwdData = "ffffffffffffffff";
		}
		return true;
	}
	
	/**
	 * Fetches the device binding, SDK flags, terminal number and rate list for the user; only
	 * "000000" stores them and calls valueSetFun, which then reads the flags just set. "099990"
	 * goes to checkLogin, and other codes clear the rate arrays and show RSPMSG.
	 */
	class RateTypeAsyncTask extends AsyncTask<String, Integer, Map<String, Object>>{
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> nsMap = new HashMap<String, Object>();
			nsMap.put("USRMP",params[0]);
			nsMap.put("APP_VERSION",getVersion());

			return ApiClient.postForXmlMap("https://mobpay.example/RMobPay/800245.xml", nsMap);
		}

		@Override
		protected void onPostExecute(Map<String, Object> map) {
			if(map != null){//返回数据不为空
				if("000000".equals(map.get("RSPCOD"))){
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.setName(StringUtils.toString(map.get("BLUENAME")));
					deviceInfo.setIdentifier(StringUtils.toString(map.get("BLUEMAC")));
					PayConstants.sdkFlag = map.get("FILED1")==null?"":map.get("FILED1").toString();
					PayConstants.sdkFlagType = map.get("TER_PHONE_TYPE")==null?"":map.get("TER_PHONE_TYPE").toString();//设备类型
					// Device type "03" marks the reader as an audio-jack device; every other type
					// is treated as Bluetooth.
					if(PayConstants.sdkFlagType.equals("03")){ // 判断是否为音频
						deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
					}else{
						deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
					}
					PayConstants.deviceInfo = deviceInfo;
					SwintCardForCreditcardActivity.this.deviceInfo = deviceInfo;
					String termid = map.get("TER_NO") == null ? null : map.get("TER_NO").toString();
					if(!TextUtils.isEmpty(termid)){
						posId=termid;
					}
					// NODE may be a list or a single map; both are turned into parallel arrays, so
					// two nodes give arrays of length 2 and one map gives length 1. Any other
					// value keeps the previous arrays.
					if(map.get("NODE") instanceof List){
						@SuppressWarnings("unchecked")
						List<HashMap<String, Object>> rateTypeList = (List<HashMap<String, Object>>)map.get("NODE");//费率类型
						rateTypes = new String[rateTypeList.size()];
						rateTypeIDs = new String[rateTypeList.size()];
						rateValues = new String[rateTypeList.size()];
						for(int typeIndex = 0;typeIndex<rateTypeList.size();typeIndex++){
							HashMap<String, Object> rateTypeMap = rateTypeList.get(typeIndex);
							// Concatenating with "" turns a missing entry into the text "null"
							// rather than a null element.
							rateTypes[typeIndex] = rateTypeMap.get("CHANNELNAME")+"";
							rateValues[typeIndex] = rateTypeMap.get("CHANNELVALUE")+"";
							rateTypeIDs[typeIndex] = rateTypeMap.get("CHANNELCODE")+"";
						}
					}else if(map.get("NODE") instanceof Map){
						HashMap<String, Object> rateTypeMap = (HashMap<String, Object>)map.get("NODE");
						rateTypes = new String[1];
						rateTypeIDs = new String[1];
						rateValues = new String[1];
						rateTypes[0] = rateTypeMap.get("CHANNELNAME")+"";
						rateTypeIDs[0] = rateTypeMap.get("CHANNELCODE")+"";
						rateValues[0] = rateTypeMap.get("CHANNELVALUE")+"";
					}

					valueSetFun();
				}else if("099990".equals(map.get("RSPCOD"))){
					checkLogin();
				}else{
					rateTypes = new String[0];
					rateValues = new String[0];
					Toast.makeText(getApplicationContext(), Utils.toS(map.get("RSPMSG")), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getApplicationContext(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(map);
			try {
				dismissLoadingDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Asks the server whether acNo is a credit card; IS_CREDIT_CARD "0" continues to
	 * signatureActivity, and any other value shows ERRORMSG and closes the screen when confirmed.
	 */
	class CheckIsCreditcardAsyncTask extends AsyncTask<String, Integer, Map<String, Object>>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> nsMap = new HashMap<String, Object>();
			// The user comes from the "username" preference here, not from PayConstants.userMobile
			// as in the other requests.
			nsMap.put("USRMP",AppContext.sharedPref.getSharePrefString("username"));
			nsMap.put("BALANCE_CARD_NO", acNo);

			return ApiClient.postForXmlMap("https://mobpay.example/RMobPay/checkIsCreditCard.xml", nsMap);
		}

		@Override
		protected void onPostExecute(Map<String, Object> map) {
			if(map != null){//返回数据不为空
				if("000000".equals(map.get("RSPCOD"))){
					String isCreditCard = StringUtils.toString(map.get("IS_CREDIT_CARD"));
					String errormsg = StringUtils.toString(map.get("ERRORMSG"));
					if(!"0".equals(isCreditCard)){
						new SweetAlertDialog(SwintCardForCreditcardActivity.this, SweetAlertDialog.ERROR_TYPE)
							.setTitleText("提示")
							.setContentText(errormsg)
							.setConfirmText("确定")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismiss();
									finish();
								}
							}).show();
					}else{
						signatureActivity();
					}
				}else{
					Toast.makeText(getApplicationContext(), Utils.toS(map.get("RSPMSG")), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getApplicationContext(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(map);
		}
	}
	
	//获取当前软件版本号
	private int getVersion() {
		// Stays 0 if the package lookup fails, and that 0 is what RateTypeAsyncTask sends as
		// APP_VERSION.
		int versionCode = 0;
		try {
			//获取软件版本号，对应AndroidManifest.xml下android:versionCode
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the first true flag of deviceConnected, the NewlandController flag and the JHL flag
		// leads to a disconnect; the DeviceApi release runs on a new thread.
		if (deviceConnected) {
			new Thread() {
				
				@Override
				public void run() {
					deviceApi.disconnectDevice();
					deviceApi.freeDevice();
				}
			}.start();
			   }else if (newlandDevice_isConnect) {
				controller.disconnect();
			}else if(JHLDevice_isConnect){
			mJHLController.disconnectBT();
			
			   }
		// The DeviceControl channel is closed and released whatever else was connected, and the
		// field is cleared.
		if (mBluetoothMposDevice!=null) {
			mBluetoothMposDevice.closeChannel();
			mBluetoothMposDevice.destroy();
			mBluetoothMposDevice = null;
				}
		if (pop != null) {
			pop = null;
		}
		unregisterReceiver(audioBroastCast);
	}

	/**
	 * Receives DeviceControl events for the SDK "07" reader; only onError and onTimeout change the
	 * UI, through runOnUiThread, and the other callbacks only log.
	 */
	final class ITCommunicationCallBack implements ReaderCallback {
		private ITCommunicationCallBack() {
		}

		@Override
		public void onError(int errcode, String errmsg) {
			Log.d("AC", "onError: ");
			switch (errcode) {
			// Code -2001 shows the swipe prompt again.
			case -2001:
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						T.ss("请刷卡");
					}
				});
				break;
			case -2:
					// Code -2 with dialogTag false reports the device as disconnected; after a
					// signing step or a back press it is taken as a cancel and closes the screen.
					if (!dialogTag) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								dismissLoadingDialog();
								T.ss("设备断开");
								contentText.setText("设备断开");
							}
						});
						break;
					}
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							T.ss("取消操作");
							finish();
						}
					});
				break;
			default:
				break;
			}
			
		}

		
		@Override
		public void onWaitingcard() {
			Log.d("AC", "onWaitingcard: ");
		}

		@Override
		public void onWaitingPin() {
			Log.d("AC", "onWaitingPin: ");
		}

		@Override
		public void onWaitingOper() {
			Log.d("AC", "onWaitingOper: ");
		}

		@Override
		public void onShowMessage(String msg) {
			Log.d("AC", "onShowMessage: ");
		}

		@Override
		public void onNfcSwipingcard() {
			
		}


		@Override
		public void onICWaitingOper() {
			Log.d("AC", "onICWaitingOper: ");
		}


		@Override
		public void onTimeout() {
			Log.d("AC", "onTimeout: ");
			// Timeouts are shown only while dialogTag is false, so none appears after a back press
			// or once the payment has moved on.
			if (!dialogTag) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						T.ss("刷卡超时");
					}
				});
			}
			
		}

		@Override
		public void onQueryIcRecord(int code, String record) {
			Log.d("AC", "onQueryIcRecord: ");
			
		}

		@Override
		public void onUploadOfflineTradeRecord(int code, String record) {
			Log.d("AC", "onUploadOfflineTradeRecord: ");
			
		}


		@Override
		public void onRemoveCard(int code, String message) {
			Log.d("AC", "onRemoveCard: ");
			
		}
		
	}

}
