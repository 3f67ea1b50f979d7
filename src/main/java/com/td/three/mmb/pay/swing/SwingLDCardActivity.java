/*
 * Runs one card-reading screen for a payment. It picks a card-reader SDK by the SDK_FLAG code,
 * connects that reader, reads a magnetic, IC or contactless card, collects a PIN, and hands the
 * card data to the next screen. Setup starts in onCreate, either from intent extras (init, then
 * valueSetFun) or from a server query (RateTypeAsyncTask, then valueSetFun); the confirm dialog or
 * a headset plug-in then reaches checkSDK, which opens the chosen reader. Reader work runs on
 * worker threads and comes back through several Handlers keyed by message codes. Each reader path
 * fills the shared card fields (acNo, cardTrack2, icCardData, pwdData, paytType), which cashIn and
 * signatureActivity then read.
 */
package com.td.three.mmb.pay.swing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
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
import com.renritec.controller.CDeviceInfo;
import com.renritec.controller.CError;
import com.renritec.controller.CONNECT_STATE;
import com.renritec.controller.CONNECT_TYPE;
import com.renritec.controller.CardInfo;
import com.renritec.controller.JHLSwiperController;
import com.renritec.controller.SwiperStateChangedListener;
import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.DeviceOpenCallback;
import com.landicorp.mpos.reader.ErrInfo;
import com.landicorp.mpos.reader.InputInfoCallback;
import com.landicorp.mpos.reader.InputInfoResult;
import com.landicorp.mpos.reader.PrintCallback;
import com.landicorp.mpos.reader.WaitingCardCallback;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosPrintTextLine;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.td.three.mmb.pay.beans.DataInfo;
import com.td.three.mmb.pay.beans.Order;
import com.td.three.mmb.pay.callback.DeviceEventDelegate;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.device.newland.DeviceConnector;
import com.td.three.mmb.pay.device.newland.MyApplication;
import com.td.three.mmb.pay.device.newland.NewlandController;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.tool.SharedPref;
import com.td.three.mmb.pay.utils.AmountUtils;
import com.td.three.mmb.pay.utils.ByteArrayUtils;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.utils.Utils;
import com.td.three.mmb.pay.utils.XmlUtils;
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

import org.apache.http.Header;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SwingLDCardActivity extends BaseActivityWithKeyBoard {

    /**
     * Reader for SDK_FLAG "01" and for checkSDK's fallback. dispatchKeyEvent also calls it on
     * every back press, whatever the flag, so onCreate builds it before any other setup that could
     * fail.
     */
    LandiMPos reader;
    /**
     * 交易金额
     */
    String amount = "";
    /**
     * Stays "" on paths that never set it. signatureActivity adds it to a card-number result only
     * when it is not empty.
     */
    String expireData = ""; // 卡有效期
    /**
     * Its format depends on the path. getNewLandICCardInfo puts "0" in front of the reader value
     * and getNewLandRFCardInfo appends "0", so a reader value "1" becomes "01" or "10".
     */
    String panSerial = ""; // 序列号
    /**
     * 刷卡器界面显示消息
     */
    private String mposHint = "";

    /**
     * Kept from waitingcard's magnetic callback; the IC callback keeps resultStartEmv below in the
     * same way.
     */
    protected ReadMagcardResult magcardResult;
    protected StartEmvResult resultStartEmv;

    /**
     * 透传开关信息
     */
    private String binBFlag;// bin表B同步标志
    private String fastTransFlag;// 快速交易开关
    private String cDCVMFlag;// CDCVM开关
    private String noSignFlag;// 免签开关
    /**
     * setNFCDeviceControlData reads noSignLimit and noPinLimit through limitComplement, so both
     * must be non-null digit strings of at most ten characters by then.
     */
    private String noSignLimit;// 免签交易额度
    private String noPinLimit;// 免密交易额度

    public String deviceSn;
    // 银行卡号
    String acNo = "";
    // 设备信息，name,mac
    DeviceInfo deviceInfo;
    private LinearLayout btn_back;

    /**
     * Passed through untouched into order and into the next screen's intent; it is filled from the
     * intent in init.
     */
    private String rateType = "";
    // AC设备通信回调
    ITCommunicationCallBack cccallback = new ITCommunicationCallBack();
    // 当前读卡
    private String readCardNo = "";

    /**
     * 获取卡有效期 和卡号标识
     */
    String getCardNoFlag;

    final private static int GET_TRACKDATA_PLAIN = 0;
    final private static int START_PBOC = 1;
    final private static int INPUT_PIN = 2;
    final private static int PBOC_STOP = 3;
    final private static int GET_PAN_PLAIN = 4;
    final private static int WAIT_SWING = 5;
    final private static int START_EMV = 6;
    final private static int END_EMV = 7;
    final private static int HANDLERSHOW = 15;
    final private static int AUTH = 13;
    final private static int AUTH_CARD = 14;
    /**
     * Driver class name handed to DeviceConnector.connect in connectNewland.
     */
    private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";
    /**
     * 设备终端号
     */
    String posId = "";
    /**
     * Intent action. "query" retitles the screen in valueSetFun and sends signatureActivity to
     * BalanceQueryActivity instead of a signature screen.
     */
    private String action = "";
    /**
     * Empty until a card is read. tyHandler uses a non-empty value to tell a post-read message
     * from a connect result, and cashIn does nothing when it holds neither code.
     */
    String paytType = "";// 01是IC卡 02是磁卡
    private String tratyp = "";

    private LinearLayout cashLayout;
    private TextView accountText;
    TextView contentText;
    ImageView contentImv;
    private TextView accountHintText;
    // 磁道信息
    String cardTrack2 = "";
    String cardTrack3 = "";
    // 密码数据
    String pwdData = "";
    /**
     * PIN keypad. It is shown only after a card read, so acNo and the track fields are filled by
     * the time its text reaches getKeyBoardText.
     */
    com.calmeza.paysafeinputlib.PayPasswordPopup pop;
    // pos 数据回显系列
    private String signFlag = "";
    private String noSignAmount = "";
    private String noPinAmount = "";
    private String cardType = "";

    /**
     * Hex of the reader's PAN bytes; only swingCard sets it.
     */
    String pwdPan;
    // IC 卡数据
    String icCardData = "";
    /**
     * Reader for SDK_FLAG "07". The back key closes its channel on a worker thread, and onDestroy
     * closes and destroys it, then sets it to null.
     */
    DeviceControl mBluetoothMposDevice;

    /**
     * 签购单提交
     */
    Order order = new Order();
    /**
     * One progress dialog shared by every reader path. The generic branch of onKeyDown sets it to
     * null just before finishing.
     */
    ProgressDialog progressDialog;
    private String content = "";
    private PagerAdapter pagerAdapter;
    boolean isTag = true;
    /**
     * False only when the JSON path starts with sdkFlagType "03". valueSetFun then skips the
     * confirm dialog, and a headset plug-in starts the reader instead.
     */
    private boolean _isTag = true;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private AudioBroastCast audioBroastCast;
    // 55域标签
    private static List<Integer> L_55TAGS = new ArrayList<Integer>();
    static {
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
     * Static, so it outlives this screen. initJHL sets the instance and its listener again each
     * time openJHLDevice runs.
     */
    static JHLSwiperController mJHLController;
    private boolean MF_TAG;
    String SDK_FLAG;
    String SDK_FLAG_TYPE;
    /**
     * Set by checkSDK from SDK_FLAG_TYPE, only for SDK_FLAG "05" and "06": type "02" gives 2, type
     * "04" gives 1, and for "05" type "01" also gives 1. Otherwise it stays 0. DeviceApi gets it,
     * and getKeyBoardText and onKeyDown branch on it.
     */
    int TAG;
    SweetAlertDialog alertDialog;
    String binB;
    String binC;
    boolean cancleTradeTag;
    private DeviceEventDelegate delegate;
    DeviceApi deviceApi;
    /**
     * Written on openTYDevice's worker thread from openDevice's result, then read on the main
     * thread by tyHandler and onDestroy.
     */
    boolean deviceConnected;
    String deviceName;
    /**
     * Set by signatureActivity and by the back key on "07". It hides openNewLandDevice's failure
     * message, and it makes the "07" callbacks close the screen instead of just dismissing the
     * dialog.
     */
    boolean dialogTag;
    byte emvTradeType;
    EmvTransInfo emvTransInfo;
    int flag0;
    EncryptPinResult getResult;
    /**
     * Bound to the HandlerThread that openMFDevice starts. It stays null until then, so the "03"
     * branch of getKeyBoardText needs openMFDevice to have run.
     */
    Handler handlerMain;
    private HandlerThread handlerThread;
    IcCardParams info;
    private boolean initFlag;
    BtConnectListener mBtConnectListener;
    BasicReaderListeners.CardType mCardType;
    String mac;
    com.newland.mtype.DeviceInfo newLandDeviceInfo;
    ProgressDialog pd;
    public HashMap<String, Object> pwdMap;
    protected ConnectPosResult rc;
    /**
     * Read by signatureActivity only when it is non-null and its cardType is "非接卡"; then FF06,
     * FF07 and FF08 fill the echo fields.
     */
    Map<String, String> result;
    List<String> resultB;
    List<String> resultC;
    public String show_msg;
    protected String sn;
    /**
     * Card number passed to Controler.CalPin and Controler.InputPin for the "03" reader.
     */
    String span;
    /**
     * Saved by updateBinInfo from the reply's UPDATETIME and sent back by updateBinInfoCallBack.
     */
    String updateTime;
    /**
     * Set by openNewLandDevice's worker thread. onDestroy disconnects controller only when this is
     * true and the deviceApi link is not.
     */
    boolean newlandDevice_isConnect = false;
    /**
     * Swipe result kept by the IC and contactless reads; getNewLandMagneticCardInfo passes this
     * field, not its own argument, to doPinInput.
     */
    SwipResult swipRslts = null;
    NewlandController controller = null;
    /**
     * Makes onCardSwipeCancel's disconnect toast and finish happen at most once.
     */
    boolean dialog_tag = false;
    /**
     * Kept by initJHL's listener callbacks, and decides whether onDestroy calls disconnectBT.
     */
    boolean JHLDevice_isConnect = false;

    // AC设备消息处理
    Handler acHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // All codes come from the "07" path. swingCard posts 0 after a good read (show the
            // keypad) and 1 after result -9 (swipe again). getKeyBoardText posts 6 once the keypad
            // text is in. Code 7 starts swingCard again with info and flag 0 on a new thread,
            // because the read blocks.
            switch (msg.what) {
                case 0:
                    pop.show(SwingLDCardActivity.this);
                    break;
                case 1:
                    T.ss("刷卡失败，请重新刷卡");
                    break;
                case 6:
                    // The typed PIN becomes the reader's PIN block (SwingLDCardActivity$3) before cashIn.
                    new Thread(new SwingLDCardActivity$3(SwingLDCardActivity.this)).start();
                    break;
                case 7:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            swingCard(info, 0);
                        }
                    }).start();
                    break;
                default:
                    break;
            }
        }
    };

    // 锦宏设备消息处理
    Handler JHLHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only code 1 is used, posted from onICRun. This Handler was built on the main thread,
            // so the dialog and keypad calls run there.
            if (msg.what == 1) {
                progressDialog.dismiss();
                pop.show(SwingLDCardActivity.this);
            }
        }
    };

    // 新大陆设备消息处理
    Handler newlandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Case 0 reports a failed connection; 1 follows a successful one. The card events
            // (2 IC, 3 swipe, 4 PIN, 5 submit, 6 contactless, 7 text) go to SwingLDCardActivity$19.
            switch (msg.what) {
                case 0:
                    progressDialog.dismiss();
                    showMessage("连接设备失败！请重试！", true);
                    break;
                case 1:
                    // The link is up, so the card read starts. startPBOC moves the blocking work
                    // onto its own worker thread.
                    startPBOC();
                    break;
                default:
                    new SwingLDCardActivity$19(SwingLDCardActivity.this).handleMessage(msg);
                    break;
            }
        }
    };

    public boolean tag_ = true;
    boolean isTag_ = true;
    String binTag = "";

    // 天喻设备消息处理
    Handler tyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Case 1 follows an open attempt, or the reader's disconnect after a card read (TAG 1),
            // which SwingLDCardActivity$25 takes on to the payment; 5 a successful control-parameter
            // update, 8 a bin load, and 10 or 11 the server's bin acknowledgement. The reader's events
            // (31 a connection or a card read, 2 the card read, 32 and 102 errors) go to $25 too.
            switch (msg.what) {
                case 1:
                    if (!"".equals(paytType)) {
                        new SwingLDCardActivity$25(SwingLDCardActivity.this).handleMessage(msg);
                    } else if (deviceConnected) {
                        waitingTYcard();
                    } else {
                        progressDialog.dismiss();
                        showMessage("连接设备失败！请重试！", true);
                    }
                    break;
                // Code 3 comes from getKeyBoardText once the PIN step is done, so the payment goes
                // on.
                case 3:
                    cashIn();
                    break;
                // Code 4 reports a failed bin load (updateBinInfoData) or a failed
                // control-parameter update (setNFCDeviceControlData).
                case 4:
                    progressDialog.dismiss();
                    T.ss("更新失败，请重试");
                    break;
                case 5:
                    waitingTYcard();
                    break;
                case 8:
                    updateBinInfoCallBack(msg.getData().getString("tag"));
                    break;
                case 10:
                case 11:
                    setNFCDeviceControlData();
                    break;
                default:
                    new SwingLDCardActivity$25(SwingLDCardActivity.this).handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Moves checkSDK onto the main thread. Both the confirm dialog and the headset broadcast send
     * code 0 here, so both reach the reader by the same path.
     */
    private Handler lDHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                checkSDK();
            }
        }
    };

    boolean updateBinB = false;
    String passWord = "";

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 7 follows a good open in openDevice and starts waitingcard. Code 5 follows a
            // failed getSN. Code 9 carries downloaded bin rows: arg1 1 loads table B, and any
            // other arg1 loads table C.
            switch (msg.what) {
                case 5:
                    progressDialog.dismiss();
                    T.ss("获取设备信息失败");
                    break;
                case 7:
                    waitingcard();
                    break;
                case 9:
                    updateBinInfoData((String) msg.obj, msg.arg1 == 1 ? "B" : "C");
                    break;
                default:
                    break;
            }
        }
    };

    private boolean isInput = true;

    // 认证与限额消息处理
    Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Runs the card-check chain that cashIn starts. Code 13 runs the limit query, 0
            // carries its NODE map into bank_CardAuthen, and 15 carries a message text for
            // alertAuth.
            switch (msg.what) {
                case 0:
                    bank_CardAuthen((Map<String, Object>) msg.obj);
                    break;
                case 13:
                    bank_Limit_CheckFun();
                    break;
                case 15:
                    alertAuth((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    // 魔方设备密码计算，运行在 handlerThread 上
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // cashIn is posted to the UI thread only when inputpin succeeds; a failed calculation
            // ends silently. Returning true marks the message as handled. The card read (0) and
            // the PIN on the reader (2) are SwingLDCardActivity$43's.
            if (msg.what != 1) return new SwingLDCardActivity$43(SwingLDCardActivity.this).handleMessage(msg);
            if (msg.what == 1 && inputpin((String) msg.obj)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cashIn();
                    }
                });
            }
            return true;
        }
    };

    Handler MFHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 6 shows pd before the message is passed on, so the dialog is up while the read
            // starts.
            if (msg.what == 6) {
                pd.setMessage("正在打开设备");
                pd.show();
            }
            // The read's steps (6 starts it on handlerMain) are SwingLDCardActivity$44's.
            new SwingLDCardActivity$44(SwingLDCardActivity.this).handleMessage(msg);
        }
    };

    /**
     * RateTypeAsyncTask fills these three arrays from NODE, one entry per rate at the same index
     * in each.
     */
    private String[] rateTypes = new String[0];
    private String[] rateTypeIDs = new String[0];
    private String[] rateValues = new String[0];


    /**
     * Two setups depending on DataInfo. With no JSON order, the intent extras drive the screen and
     * the confirm dialog appears at once. With a JSON order, the title and amount come from the
     * order, and the reader flags come from the server through RateTypeAsyncTask, which then calls
     * valueSetFun.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swing_card_bluetooth);
        initView();
        // reader is built here because dispatchKeyEvent uses it on every back press, whatever the
        // SDK flag.
        reader = LandiMPos.getInstance(getApplicationContext());
        SharedPref.getInstance("sharedpref", SwingLDCardActivity.this);
        // 监听耳机广播
        audioBroastCast = new AudioBroastCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // onDestroy unregisters this receiver. A plug-in can dismiss the prompt dialog and start
        // the reader.
        registerReceiver(audioBroastCast, intentFilter);
        keyBoardInit();

        if(DataInfo.getInstance().getJsonObject() == null){
            init();
            valueSetFun();
        }else {
            try {
                CommonTitleBar title = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
                title.setActName(DataInfo.getInstance().getJsonObject().getString("flag_txt"));
                amount = DataInfo.getInstance().getJsonObject().getString("money");
                order.setTXAMT(amount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // PayConstants.sdkFlagType here still holds its value from before the rate query
            // refreshes it.
            if(PayConstants.sdkFlagType != null && PayConstants.sdkFlagType.equals("03")){
                _isTag = false;
            }
            accountText.setText(amount + "元");

            // 初始化费率
            new RateTypeAsyncTask().execute(PayConstants.userMobile);
        }

    }

    private void init() {
        Intent intent = getIntent();
        action = intent.getAction();
        // A missing extra leaves its field null rather than its "" default. This holds for TXAMT,
        // POSTYPE, rateType, tratyp, readCardNo and getCardNoFlag.
        amount = getIntent().getStringExtra("TXAMT");
        posId = getIntent().getStringExtra("POSTYPE");
        /**
         * 传递的费率类型和交易码
         */
        rateType = getIntent().getStringExtra("rateType");
        tratyp = getIntent().getStringExtra("tratyp");
        readCardNo = getIntent().getStringExtra("readCardNo");
        getCardNoFlag = getIntent().getStringExtra("getCardNoFlag");
        // openDevice and openXNDevice test this for null before opening anything.
        deviceInfo = PayConstants.deviceInfo;
        // 将交易类型,交易金额,费率传进来
        order.setTratyp(tratyp);
        order.setTXAMT(amount);
        order.setRateType(rateType);
    }

    private void keyBoardInit() {
        pop = new com.calmeza.paysafeinputlib.PayPasswordPopup();
        // The keypad's text goes to getKeyBoardText (SwingLDCardActivity$2); back and
        // confirm-without-text go to PayCallbackListener.
        pop.setTradePwdListener(new SwingLDCardActivity$2(this));
        pop.setPayResultListener(new PayCallbackListener(this));
        pop.setTitle("无密码请按完成键");
        pop.setKeyShuffleDisabled(true);
        pop.setOverlayAlpha(120);
    }

    /**
     * Turns keypad text into a PIN for the active reader and moves the payment on. An empty entry
     * means no PIN and becomes sixteen 'f' characters. The outer test reads PayConstants.sdkFlag,
     * while the inner tests read SDK_FLAG, which valueSetFun copied from it or from shared
     * preferences.
     */
    final void getKeyBoardText(String result) {
        if (!PayConstants.sdkFlag.equals("03")) {
            if (PayConstants.sdkFlag.equals("02")) {
                // isNumeric accepts "", so an empty entry passes here and becomes the 'f' string.
                // For example "123" passes, while "12a" and "1234567" do not.
                if (result.length() <= 6 && isNumeric(result)) {
                    passWord = result;
                    passWord = passWord.equals("") ? "ffffffffffffffff" : passWord;
                    handler.sendEmptyMessage(16);
                } else {
                    T.ss("请正确的输入密码...");
                }
            } else if (SDK_FLAG.equals("06")) {
                // Exactly six characters or none. The length passed to InputPassword is then 6 or
                // 16.
                if (result.length() == 6 || result.equals("")) {
                    this.pwdData = result;
                    this.pwdData = this.pwdData.equals("") ? "ffffffffffffffff" : this.pwdData;
                    mJHLController.InputPassword(this.pwdData, this.pwdData.length());
                } else {
                    T.ss("请正确的输入密码...");
                }
            } else if (SDK_FLAG.equals("07")) {
                if (result.length() == 6 || result.equals("")) {
                    this.pwdData = result;
                    this.pwdData = this.pwdData.equals("") ? "ffffffffffffffff" : this.pwdData;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            acHandler.sendEmptyMessage(6);
                        }
                    }).start();
                } else {
                    T.ss("请正确的输入密码...");
                }

            } else {
                // This branch covers "01", "04" and "05". An empty entry skips the reader and goes
                // on by TAG: 0 calls cashIn directly, and 2 goes through tyHandler code 3, which
                // also calls cashIn. Any other TAG does nothing.
                if (result.equals("")) {
                    pwdData = "ffffffffffffffff";
                    if (TAG == 0) {
                        cashIn();
                    } else if (TAG == 2) {
                        tyHandler.sendEmptyMessage(3);
                    }
                } else if (result.length() != 6) {
                    Toast.makeText(SwingLDCardActivity.this, "请确认密码长度是否正确!", Toast.LENGTH_LONG).show();
                } else if (isNumeric(result)) {
                    // A six-digit entry is handed to the reader, which turns it into a PIN block.
                    if (SDK_FLAG.equals("04")) {
                        Message nmsg = Message.obtain();
                        nmsg.what = 4;
                        Bundle bundle = new Bundle();
                        bundle.putString("pwd", result);
                        nmsg.setData(bundle);
                        newlandHandler.sendMessage(nmsg);
                    } else if (SDK_FLAG.equals("01")) {
                        // encryptPin gets the card number in acNo and key index 0. Only onSuccess
                        // sets pwdData and calls cashIn.
                        EncryptPinData encryptPinData = new EncryptPinData();
                        encryptPinData.setCardNO(acNo);
                        encryptPinData.setPinData(result);
                        encryptPinData.setPinKeyIndex((byte) 0x00);
                        reader.encryptPin(encryptPinData, new InputInfoCallback() {

                            @Override
                            public void onSuccess(InputInfoResult inputInfoResult) {
                                pwdData = inputInfoResult.getEncrtptPinString();
                                handler.sendEmptyMessage(10);
                                cashIn();
                            }

                            @Override
                            public void onFail(ErrInfo arg0) {

                            }

                            @Override
                            public void onCancel() {}

                            @Override
                            public void onOrder(int arg0) {}

                            @Override
                            public void onRequestTime(int arg0) {}

                            @Override
                            public void onInputInfo(int arg0) {}
                        });
                    } else if (SDK_FLAG.equals("05")) {
                        // A null block stops the flow here. Only a non-null block moves on through
                        // tyHandler code 3.
                        pwdData = deviceApi.getPinBlock(result);
                        if (pwdData != null) {
                            tyHandler.sendEmptyMessage(3);
                        }
                    } else if (SDK_FLAG.equals("07")) {
                        if (result.length() == 6 || result.equals("")) {
                            pwdData = result;
                            pwdData = pwdData.equals("") ? "ffffffffffffffff" : pwdData;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    acHandler.sendEmptyMessage(6);
                                }
                            }).start();

                        } else {
                            T.ss("请正确的输入密码...");
                        }
                    }

                } else {
                    T.ss("请正确的输入密码...");
                }

            }
        } else {
            // The "03" reader computes the block on handlerMain's background thread (mCallback
            // code 1), so Controler.CalPin stays off the UI thread.
            Message msg = handlerMain.obtainMessage();
            msg.what = 1;
            msg.obj = result;
            handlerMain.sendMessage(msg);
        }
    }

    private void initView() {
        cashLayout = (LinearLayout) findViewById(R.id.cashin_step_two_layout);
        accountHintText=(TextView) findViewById(R.id.cashin_content_hint_text);
        accountText = (TextView) findViewById(R.id.cashin_account_text);
        contentText = (TextView) findViewById(R.id.cashin_content_text);
        contentImv = (ImageView) findViewById(R.id.cashin_content_img);
        CommonTitleBar title = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        title.setCanClickDestory(this, true);
        progressDialog = new ProgressDialog(SwingLDCardActivity.this);
        progressDialog.setCanceledOnTouchOutside(false);
        // Defaults for a collection. waitingcard sends mposHint to the reader as its prompt text.
        emvTradeType = 0x00;
        mposHint = "收款";
        accountHintText.setText("收款金额");
        btn_back = (LinearLayout) findViewById(R.id.common_title_back);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void valueSetFun() {
        accountText.setText(amount + "元");
        cashLayout.setVisibility(View.GONE);
        if (action != null && action.equals("query")) {
            cashLayout.setVisibility(View.GONE);
            CommonTitleBar title = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
            title.setActName("余额查询");
        }
        // SDK_FLAG and SDK_FLAG_TYPE fall back to shared preferences only when the PayConstants
        // value is empty. The PayConstants values must be non-null here, because equals is called
        // on them.
        SDK_FLAG = PayConstants.sdkFlag;
        SDK_FLAG_TYPE = PayConstants.sdkFlagType;
        if (SDK_FLAG.equals("")) {
            SDK_FLAG = AppContext.sharedPref.getSharePrefString("SDK_FLAG", "");
        }
        if (SDK_FLAG_TYPE.equals("")) {
            SDK_FLAG_TYPE = AppContext.sharedPref.getSharePrefString("SDK_FLAG_TYPE", "");
        }
        // The audio-jack type "03" asks the user to plug in the reader; other types ask for power
        // and Bluetooth.
        if (PayConstants.sdkFlagType.equals("03")) {
            content = "请插入刷卡器!";
        } else {
            content = "请确保开启刷卡器电源,并保持蓝牙开通!";
        }
        // Confirming goes through lDHandler to checkSDK. The reader opens only after this confirm
        // or after a headset plug-in.
        alertDialog = new SweetAlertDialog(this).setContentText(content).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                lDHandler.sendEmptyMessage(0);
            }
        }).setConfirmText("确认").setTitleText("提示");
        if (_isTag) {
            alertDialog.show();
            }
    }

    /**
     * Only the dialog is closed. Reader links stay open until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the first matching link in this order is closed. deviceApi.cancel runs on a worker
        // thread, off the main thread.
        if (deviceConnected)
            new Thread() {
                @Override
                public void run() {
                    deviceApi.cancel();
                }
            }.start();
        else if (newlandDevice_isConnect) {
            controller.disconnect();
        }else if(JHLDevice_isConnect){
            mJHLController.disconnectBT();
        }

        // The "07" reader is closed whatever the flags above, and set to null afterwards.
        if (mBluetoothMposDevice != null) {
            mBluetoothMposDevice.closeChannel();
            mBluetoothMposDevice.destroy();
            mBluetoothMposDevice = null;
        }
        unregisterReceiver(audioBroastCast);
    }





    /**
     * Opens the reader that SDK_FLAG names. For "05" and "06" it first sets TAG from
     * SDK_FLAG_TYPE: "05" with type "01" gives TAG 1, while "06" with type "01" leaves TAG at 0.
     * For "01" with type "03" nothing opens here. An unknown flag still tries openDevice, then
     * shows a dialog whose confirm closes the screen.
     */
    final void checkSDK() {
        if (SDK_FLAG.equals("01")) {
            if (!SDK_FLAG_TYPE.equals("03")) {
                openDevice();
            }
        } else if (SDK_FLAG.equals("02")) {
            openXNDevice();
        } else if (SDK_FLAG.equals("05")) {
            if (SDK_FLAG_TYPE.equals("04") || SDK_FLAG_TYPE.equals("01")) {
                TAG = 1;
            } else if (SDK_FLAG_TYPE.equals("02")) {
                TAG = 2;
            }
            openTYDevice();
        } else if (SDK_FLAG.equals("03")) {
            openMFDevice();
        } else if (SDK_FLAG.equals("04")) {
            openNewLandDevice();
        } else if (SDK_FLAG.equals("06")) {
            if (SDK_FLAG_TYPE.equals("04")) {
                TAG = 1;
            } else if (SDK_FLAG_TYPE.equals("02")) {
                TAG = 2;
            }
            openJHLDevice();
        } else if (SDK_FLAG.equals("07")) {
             openACDevice();
        } else {
            openDevice();
            showToast(1, "终端信息丢失！");
        }
    }

    /**
     * 打开AC设备
     */
    private void openACDevice() {
        // cccallback gets the reader's errors and timeouts, and these can dismiss the dialog or
        // close the screen.
        mBluetoothMposDevice = DeviceControl.getInstance(this, cccallback);
        Logger2 logger = Logger2.getLogger(SwingLDCardActivity.class);
        // mac is cleared here, so only deviceName decides. An empty name returns with no message,
        // and the reader stays closed.
        mac = null;
        deviceName = PayConstants.deviceInfo.getName();

        if ((mac == null || "".equals(mac)) && (deviceName == null || "".equals(deviceName)))
            return;
        try {
            new Thread((new Runnable() {
                @Override
                public void run() {
                    // Connects the reader; BtConnectCallback then starts swingCard.
                    new OpenDeviceRunnable(SwingLDCardActivity.this, logger).run();
                }
            })).start();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ac交易
     * @param param
     * @param flag
     */
    final void swingCard(IcCardParams param, int flag) {
        // swingCard runs one blocking read on mBluetoothMposDevice, so it is called off the main
        // thread, and its dialog calls go through runOnUiThread. This line first drops any pending
        // code 2 on acHandler. On result 0x00 it copies the card fields as hex, picks paytType,
        // and either returns the card to the caller or shows the keypad through acHandler.
        acHandler.removeMessages(2);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("请耐心等待...");
                progressDialog.show();
            }
        });

        try {
            CommandResponse response = mBluetoothMposDevice.startEmvSwiper(flag, "123".getBytes(), "100", 20, param);
            if (response != null) {
                if (response != null && response.result == 0x00) {
                    cancleTradeTag = true;
                    if (response.cardNumber != null) acNo = new String(response.cardNumber);
                    if (response.terminalKsn != null) posId = ByteUtil.toHexString(response.terminalKsn, 0, response.terminalKsn.length);
                    if (response.track2 != null)
                        cardTrack2 = ByteUtil.toHexString(response.track2, 0, response.track2.length);
                    if (response.track3 != null)
                        cardTrack3 = ByteUtil.toHexString(response.track3, 0, response.track3.length);
                    // For cardType 1, track 2 is rebuilt from trackData with every 'F' removed,
                    // replacing the value set just above.
                    if (response.cardType == 1) cardTrack2 = ByteUtil.toHexString(response.trackData, 0, response.trackData.length).replace("F", "");
                    // cardType becomes "0" plus the number, so 1 gives "01" and 0 gives "00".
                    // Below, "00" marks a magnetic card (paytType "02") and any other value marks
                    // an IC card ("01").
                    if (StringUtils.toString(response.cardType) != null) cardType = "0" + StringUtils.toString(response.cardType);
                    if (response.expiryDate != null && response.cardType == 1)
                        expireData = ByteUtil.toHexString(response.expiryDate, 0, response.expiryDate.length);
                    if (response.pan != null) pwdPan = ByteUtil.toHexString(response.pan, 0, response.pan.length);
                    if (response.icData != null) icCardData = ByteUtil.toHexString(response.icData, 0, response.icData.length);
                    if (response.cardSequenceNumber != null) panSerial = ByteUtil.toHexString(response.cardSequenceNumber, 0, response.cardSequenceNumber.length);


                    if (cardType.equals("00"))
                        paytType = "02";
                    else
                        paytType = "01";

                    progressDialog.dismiss();
                    // getCardNoFlag "1" means the caller only wants the card. Number, type and
                    // expiry go back with RESULT_OK and into PayConstants, and no PIN is asked.
                    if ("1".equals(getCardNoFlag)) {
                        expireData = ByteUtil.toHexString(response.expiryDate, 0, response.expiryDate.length);
                        Intent intent = new Intent();
                        intent.putExtra("cardNo", acNo);
                        intent.putExtra("cardType", cardType);
                        intent.putExtra("expireData", expireData);
                        PayConstants.cardNo = acNo;
                        PayConstants.cardType = cardType;
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        acHandler.sendEmptyMessage(0);
                    }
                } else if (response.result == -9) {
                    acHandler.sendEmptyMessage(1);
                } else if (response.result == -1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            T.ss("交易已取消");
                            if ("1".equals(getCardNoFlag)) {
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 打开锦宏设备
     */
    private void openJHLDevice() {
        // Connects one of three ways. An already-connected reader goes straight to GetDeviceInfo.
        // Otherwise it connects by Bluetooth address, or by name when there is no address, on a
        // worker thread. onDeviceInfo in initJHL's listener then starts the card wait. With
        // neither address nor name it only updates the dialog text.
        showLoadingDialog("正在连接中...请稍等!");
        initJHL();
        // The address comes from the deviceInfo field and the name from PayConstants.
        // RateTypeAsyncTask and init set both from the same object.
        mac = deviceInfo.getIdentifier();
        deviceName = PayConstants.deviceInfo.getName();
        if(mJHLController.isBTConnected()){
            mJHLController.GetDeviceInfo();
        }else if (mac != null && mac.length() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mJHLController.onConnectBluetooth(0, mac);
                    mJHLController.GetDeviceInfo();

                }

            }).start();
        } else if (deviceName != null && !"".equals(deviceName)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mJHLController.connectName(JHLSwiperController.btTimeout, deviceName);
                    mJHLController.GetDeviceInfo();
                }

            }).start();
        } else {
            updateDialogDes("请先扫描选择设备后再连接");

        }
    }

    /**
     * Gets mJHLController and sets the listener that drives the whole "06" flow. A device-info
     * reply starts the card wait, an IC reply shows the keypad through JHLHandler, and the connect
     * callbacks keep JHLDevice_isConnect up to date for onDestroy.
     */
    private  void initJHL(){
        mJHLController = JHLSwiperController.getInstance(this);

        // 设置刷卡动作监听
        mJHLController.setCSwiperStateChangedListener(new SwiperStateChangedListener() {
            @Override
            public void onCardSwipeDetected() {
                Log.d("AC", " 有人刷卡: ");
                handler.sendEmptyMessage(15);
            }

            @Override
            public void onCardSwipeCancel(int code, String msg) {
                Log.d("AC", " 刷卡取消 code:" + code + "msg=" + msg);
                if ("1".equals(getCardNoFlag)) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                if (dialog_tag)
                    return;
                if(!mJHLController.isBTConnected()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog_tag=true;
                            Toast.makeText(getApplicationContext(),"蓝牙刷卡器已断开，请检查",Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onICReset(final boolean success, final byte[] data) {
            }

            @Override
            public void onICRun(boolean success, final byte[] data) {
                // data是IC交互返回的数据
                if (!success) {
                    return;
                }
                // A failed run or data of two bytes or fewer is ignored. The first byte is read
                // unsigned through & 0xFF, so 0x90 counts as 144 and passes the 0x61 test, and a
                // passing byte shows the keypad.
                if (data == null || data.length <= 2)
                    return;
                if ((data[0] & 0xFF) >= 0x61) {
                    JHLHandler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onICRemove() {
                // IC卡被拔出
                if(!isDestroyed())
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mJHLController.disconnectBT();
                            Toast.makeText(SwingLDCardActivity.this, "IC卡被拔出", Toast.LENGTH_SHORT).show();
                        }
                    });
            }

            @Override
            public void onError(final CError error, final String message) {
                Log.d("AC", " IC卡交易取消 message:" + message);

            }


            @Override
            public void onDeviceHere(boolean isHere) {
                Log.d("SWIP", "设备是否存在：" + isHere);
            }

            @Override
            public void onDeviceConnected() {
                Log.d("AC", " 连接成功:");
                JHLDevice_isConnect = true;

            }

            @Override
            public void onDeviceDisconnected() {
                JHLDevice_isConnect = false;
            }

            @Override
            public void onWaitingForDevice() {
                JHLDevice_isConnect = true;

            }

            @Override
            public void onDeviceInfo(final CDeviceInfo deviceInfo) {
                Log.d("AC", " 获取设备信息");
                JHLDevice_isConnect = true;
                progressDialog.dismiss();
                waitingJHLcard();

            }

            @Override
            public void onInputOfflinePIN(boolean param1, String param2) {
            }

            @Override
            public void onInputPassword(boolean param1, String param2) {
            }

            @Override
            public void onSwiperStateChanged(int arg0) {
            }

            @Override
            public void onTransferICData(boolean param1, String param2, String param3, String param4) {
            }

            @Override
            public void onUpdateMasterKey(boolean param1, String param2) {
            }

            @Override
            public void onUpdateWaitingKey(boolean param1, String param2) {
            }

            @Override
            public void onWaitingInputOfflinePIN() {
            }

            @Override
            public boolean CardInfoDetected(CardInfo cardinfo) {
                return  false;
            }

            @Override
            public void onBTConnectStateChanged(CONNECT_TYPE arg0, CONNECT_STATE arg1) {
                Log.d("AC", " onBTConnectStateChanged");
                // Every state change clears the flag, and only CONNECT_SUCCESS sets it again.
                // onDestroy therefore disconnects only a link last seen as up.
                JHLDevice_isConnect = false;
                if (arg1 == CONNECT_STATE.CONNECT_SUCCESS) {
                    JHLDevice_isConnect = true;
                }
            }
        });
    }

    /**
     * 启动读取卡线程
     */
    protected void waitingJHLcard() {
        // startCheckCard runs on a worker thread. A false return shows an error toast, and the
        // screen stays open with no card wait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mJHLController.startCheckCard())    // 开始寻卡
                {
                    Log.d("AC", " 初始化完成: 开始寻卡");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SwingLDCardActivity.this, "刷卡器初始化错误，请检查", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * 打开新大陆设备
     */
    private void openNewLandDevice() {

        progressDialog.setCanceledOnTouchOutside(false);
        if (progressDialog != null) {
            progressDialog.setMessage("正在打开设备");
            progressDialog.show();
        }
        emvTransInfo = new EmvTransInfo();
        mac = PayConstants.deviceInfo.getIdentifier();

        if (progressDialog != null) {
            progressDialog.setMessage("正在扫描附近的蓝牙设备，请确定设备已经打开！");
            progressDialog.setCancelable(false);
        }
        // connectNewland blocks, so it runs on a worker thread. The outcome returns to the main
        // thread as newlandHandler code 1, which starts the read, or code 0, which shows the
        // failure. Code 0 is not sent once dialogTag is set by signatureActivity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (connectNewland(mac)) {
                    newlandDevice_isConnect = true;
                    newlandHandler.sendEmptyMessage(1);
                } else {
                    newlandDevice_isConnect = false;
                    if (!dialogTag) {
                        newlandHandler.sendEmptyMessage(0);
                    }
                }
            }
        }).start();

    }

    /** Connects the Newland reader at this Bluetooth address; true when the link is up. */
    private boolean connectNewland(String mac) {
        // Any exception while connecting returns false, so callers see only connected or not
        // connected.
        try {
            controller = (NewlandController) new DeviceConnector(this).connect(ME3X_DRIVER_NAME,
                    new com.newland.mtypex.bluetooth.BlueToothV100ConnParams(mac));
            return controller.getConnState() == com.newland.me.DeviceManager.DeviceConnState.CONNECTED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies an IC read into the shared fields: card number, paytType "01", sequence number with a
     * "0" in front, and track 2 without a trailing 'f' or 'F' (so "…D2412F" becomes "…D2412").
     * Outside readMode 1 it reads the swipe result for the expiry, packs the L_55TAGS values as
     * hex into icCardData, and asks for the PIN. Type "04" takes the PIN on the reader; other
     * types show the keypad. In readMode 1 it only stores the swipe result in
     * MyApplication.swipResult.
     */
    public void getNewLandICCardInfo(EmvTransInfo info) throws Exception {
        SwipResult swipResult = null;
        acNo = info.getCardNo();
        paytType = "01";
        panSerial = "0" + info.getCardSequenceNumber();
        cardTrack2 = info.getTrack_2_eqv_data();
        // cardTrack2 must be non-empty here; for "" the index is -1 and substring throws.
        String substring = cardTrack2.substring(cardTrack2.length() - 1);
        if (substring.equals("f") || substring.equals("F")) {
            cardTrack2 = cardTrack2.substring(0, cardTrack2.length() - 1);
        }
        // The TLV is built before the readMode test but only used outside readMode 1.
        TLVPackage tlvPackage = info.setExternalInfoPackage(L_55TAGS);
        if (MyApplication.readMode != 1) {
            try {
                swipResult = controller.readSwipe(1);
                swipRslts = swipResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            expireData = swipResult.getValidDate();
            if (swipResult.getSecondTrackData() != null) {
            }
            icCardData = ISOUtils.hexString(tlvPackage.pack());
            if (SDK_FLAG_TYPE.equals("04")) {
                doPinInput(swipRslts);
            } else {
                if (SDK_FLAG_TYPE.equals("04"))
                    progressDialog.setMessage("请输入支付密码,选择确认按钮");
                // Types other than "04" take the PIN on the phone's keypad, whose text goes to
                // getKeyBoardText.
                progressDialog.dismiss();
                pop.show(this);
            }
        } else {
            try {
                swipResult = controller.readSwipe(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            MyApplication.swipResult = swipResult;
        }

    }

    /**
     * Waits for the reader's PIN entry on a new thread and posts the PinInputEvent as
     * newlandHandler code 5. An exception is only logged, so nothing is posted and the flow stops
     * there.
     */
    private void doPinInput(final SwipResult swipRslt) throws Exception {
        new Thread(new Runnable() {
            public void run() {
                try {
                    PinInputEvent event = inputPwd(swipRslt.getAccount().getAcctNo(), new BigDecimal(amount), swipRslt, null);
                    Message msg = newlandHandler.obtainMessage();
                    msg.what = 5;
                    msg.obj = event;
                    newlandHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Contactless counterpart of getNewLandICCardInfo. The sequence number gets "0" appended, not
     * put in front, so "1" gives "10". Track 2 loses its last character if it contains an 'f' or
     * 'F' anywhere. Only results 3 and 15 from getExecuteRslt fill icCardData and go to the
     * reader's PIN entry, whatever SDK_FLAG_TYPE is, and in readMode 1 they do nothing more. Other
     * results only store the swipe result in MyApplication.swipResult.
     */
    protected void getNewLandRFCardInfo(EmvTransInfo info) {
        SwipResult result = null;
        acNo = info.getCardNo();
        paytType  = "01";
        panSerial = info.getCardSequenceNumber() + "0";// 卡序列号后补0
        cardTrack2 = info.getTrack_2_eqv_data();
        if (cardTrack2.contains("f") || cardTrack2.contains("F")) {
            cardTrack2 = cardTrack2.substring(0, cardTrack2.length() - 1);
        }
        if (info.getExecuteRslt() == 3 || info.getExecuteRslt() == 15) {
            icCardData = ISOUtils.hexString(info.setExternalInfoPackage(L_55TAGS).pack());
            if (MyApplication.readMode != 1) {
                try {
                    result = controller.readSwipe(1);
                    swipRslts = result;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                expireData = result.getValidDate();
                if(null!=result.getSecondTrackData()){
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
     * Builds the prompt shown on the reader from the amount formatted with "#.00", so 12.5 shows
     * as "12.50" and 0.5 as ".50". With no listener it blocks in waitPinInput and returns the
     * event. With a listener it starts the entry and returns null at once.
     */
    final PinInputEvent inputPwd(String cardNO, BigDecimal amount, SwipResult result, DeviceEventListener<PinInputEvent> pinListener) throws Exception {
        PinInputEvent pinData;
        String message;
        String am = new DecimalFormat("#.00").format(amount);
        message = "消费金额为:" + am + "元\n请输入交易密码:";
        if (pinListener == null) {
            pinData = controller.waitPinInput(com.newland.mtype.module.common.pin.AccountInputType.USE_ACCOUNT, cardNO, 6, false, message, 60);
        } else {
            controller.startPinInput(cardNO, 6, message, pinListener);
            pinData = null;
        }
        return pinData;
    }

    /**
     * Handles a magnetic swipe and sets paytType "02" first. A service code starting with 2 or 6
     * only shows a warning whose buttons just close it, and nothing else is read. Any other code
     * copies the card number and tracks as hex and asks for the PIN, on the reader for type "04"
     * or on the keypad otherwise. getServiceCode must return at least one character.
     */
    final void getNewLandMagneticCardInfo(SwipResult result, BigDecimal amount, int time) throws Exception {
        paytType = "02";
        String serviceCodeFirst = result.getServiceCode().substring(0, 1);
        if ("2".equals(serviceCodeFirst) || "6".equals(serviceCodeFirst)) { // IC卡
            progressDialog.dismiss();
            SweetAlertDialog dialog = new SweetAlertDialog(SwingLDCardActivity.this, SweetAlertDialog.WARNING_TYPE);
            dialog.setTitleText("提醒");
            dialog.setContentText("该卡为IC卡，不支持刷卡交易！");
            dialog.setConfirmText("确定");
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }

            });
            dialog.setCancelText("取消");
            dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }

            });
            dialog.show();
        } else {
            acNo = result.getAccount().getAcctNo();
            cardTrack2 = ByteUtils.byteArray2HexString(result.getSecondTrackData());
            if (result.getThirdTrackData() != null)
                cardTrack3 = ByteUtils.byteArray2HexString(result.getThirdTrackData());
            if (SDK_FLAG_TYPE.equals("04")) {
                doPinInput(swipRslts);
            } else {
                progressDialog.dismiss();
                pop.show(this);
            }
        }
    }

    /**
     * 启动PBOC流程
     */
    final void startPBOC() {
        // amount must parse as a BigDecimal. It is stored in MyApplication.amount before the
        // worker thread starts.
        final BigDecimal disAmount = new BigDecimal(amount);
        DecimalFormat df = new DecimalFormat("#.00");
        MyApplication.amount = disAmount;
        new Date();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // In readMode 1 nothing starts here. Otherwise the read runs on this worker
                // thread, and any exception is shown through showMessage.
                if (MyApplication.readMode != 1) {
                    try {
                        new SwingLDCardActivity$23(SwingLDCardActivity.this, disAmount).run();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage("打开开启ic卡口异常!" + e.getMessage(), true);
                    }
                }
            }
        }).start();
    }

    private void openMFDevice() {
        // The HandlerThread must be started before handlerMain uses its looper. From then on
        // mCallback handles every handlerMain message off the UI thread.
        handlerThread = new HandlerThread("ht");
        handlerThread.start();
        handlerMain = new Handler(handlerThread.getLooper(), mCallback);

        // Types "04" and "02" connect by Bluetooth and "03" by the audio jack; any other type
        // skips Controler.Init.
        if (PayConstants.sdkFlagType.equals("04") || PayConstants.sdkFlagType.equals("02")) {
            Controler.Init(this, CommEnum.CONNECTMODE.BLUETOOTH, 3);
        } else if (PayConstants.sdkFlagType.equals("03")) {
            Controler.Init(this, CommEnum.CONNECTMODE.AUDIO, 3);
        }

        pd = new ProgressDialog(SwingLDCardActivity.this);
        pd.setCanceledOnTouchOutside(false);
        // pd must exist before MFHandler code 6, which shows it.
        MFHandler.sendEmptyMessage(6);
    }

    private void openTYDevice() {

        // DeviceApi is built with TAG, so checkSDK sets TAG first. initDevice is tried up to
        // twice, and a second failure shows a toast and stops.
        deviceApi = new DeviceApi(getApplicationContext(), TAG);
        initFlag = deviceApi.initDevice();
        // The delegate wraps tyHandler, which gets the reader's events.
        delegate = new DeviceEventDelegate(tyHandler);
        deviceApi.setDelegate(delegate);
        progressDialog.setCanceledOnTouchOutside(false);

        /**
         * 当第一次连接使用 和初始化
         */
        if (!PayConstants.tyDeviceInited) {
            PayConstants.tyDeviceInited = true;
        }
        if (!initFlag) {
            initFlag = deviceApi.initDevice();
            if (!initFlag) {
                T.ss("蓝牙初始化失败，请重新连接");
                return;
            }
        }

        deviceName = PayConstants.deviceInfo.getName();
        // An already-open reader only shows its name and starts no new connection or card wait.
        if (deviceConnected) {
            Toast.makeText(SwingLDCardActivity.this,
                    "当前已有设备连接:" + deviceName, Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (progressDialog != null) {
                progressDialog.setMessage("正在打开设备");
                progressDialog.show();
            }
            if (progressDialog != null) {
                progressDialog.setMessage("正在扫描附近的蓝牙设备，请确定设备已经打开！");
            }
            if (deviceName == null || "".equals(deviceName)) {
                showMessage("连接设备失败！请重试！", true);
                return;
            }
            // openDevice blocks, so it runs on a worker thread. tyHandler code 1 is sent either
            // way, and with paytType still empty, tyHandler uses deviceConnected to choose the
            // card wait or the failure message.
            new Thread() {
                @Override
                public void run() {
                    deviceConnected = deviceApi.openDevice(deviceName);
                    if (deviceConnected) {
                        deviceApi.autoCheckDevice(true);
                    }
                    tyHandler.sendEmptyMessage(1);
                }
            }.start();
        }

    }

    /**
     * Modal dialog of the given SweetAlertDialog type. setCancelable(false) leaves confirm, which
     * closes the screen, as the way out.
     */
    private void showToast(int id, String msg) {
        SweetAlertDialog dialog = new SweetAlertDialog(this, id);
        dialog.setTitleText("提示");
        dialog.setContentText(msg);
        dialog.setConfirmText("确定");
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Loads downloaded bin rows into the reader: tag "B" through addBinB, and tag "C" through
     * LoadBinC with "00" and the start symbol for "03". A return of 1 sends code 8 with the tag to
     * tyHandler, which posts the server acknowledgement. Any other return sends code 4 (failure
     * toast).
     */
    public void updateBinInfoData(String rows, String tag) {
        if (tag.equals("B")) {
            int rl = deviceApi.addBinB(rows);
            if (rl == 1) {
                // The message is taken from handler's pool but sent through tyHandler, and
                // sendMessage makes tyHandler its target.
                Message userProtocalMessage = handler.obtainMessage();
                Bundle userProtocalBundle = new Bundle();
                userProtocalBundle.putString("tag",tag);
                userProtocalMessage.what = 8;
                userProtocalMessage.setData(userProtocalBundle);
                tyHandler.sendMessage(userProtocalMessage);
            } else {
                tyHandler.sendEmptyMessage(4);
            }
        }

        if(tag.equals("C")){
            int rc = deviceApi.LoadBinC("00", rows, String.valueOf(deviceApi.getBinStartSymbol("03")));
            if (rc == 1) {
                Message userProtocalMessage = handler.obtainMessage();
                Bundle userProtocalBundle = new Bundle();
                userProtocalBundle.putString("tag",tag);
                userProtocalMessage.what = 8;
                userProtocalMessage.setData(userProtocalBundle);
                tyHandler.sendMessage(userProtocalMessage);
            } else {
                tyHandler.sendEmptyMessage(4);
            }
        }
    }

    /**
     * Acknowledges a bin load to the server with deviceApi's serial and the UPDATETIME saved by
     * updateBinInfo. On "000000" it sends tyHandler 10 for B or 11 for C, and both lead to
     * setNFCDeviceControlData. Other reply codes only close the dialog, and a network failure
     * shows a toast.
     */
    final void updateBinInfoCallBack(final String tag) {
        HashMap<String, Object> maps = new HashMap<String, Object>();
        maps.put("USRMP", PayConstants.userMobile);
        maps.put("TER_NO", deviceApi.getDeviceSN());
        maps.put("FLAG", tag);
        maps.put("UPDATETIME", updateTime);
        HttpRequests.post(SwingLDCardActivity.this,
                "https://pay.example/RMobPay/downloadBinInfoCallBack.xml",
                maps, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                        String result = new String(arg2);
                        Map<String, Object> resultMap = XmlUtils.toMap(result.getBytes());
                        String error_code = Utils.toS(resultMap.get("RSPCOD"));
                        if (error_code.equals("000000")) {
                            T.ss("更新成功");
                            if (tag.equals("B")) {
                                tyHandler.sendEmptyMessage(10);
                            }

                            if(tag.equals("C")){
                                tyHandler.sendEmptyMessage(11);

                            }
                        }

                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {

                        T.ss("服务器访问错误,请稍后重试... ...");
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * 下载B C表数据
     */
    final void updateBinInfo() {

        // Downloads one bin table for terminal sn. A "000000" reply with a ROW map saves
        // UPDATETIME and sends the ROWS string as handler code 9, with arg1 1 for TAG "B" and 2
        // for "C". Other reply codes show RSPMSG.
        HashMap<String, Object> maps = new HashMap<String, Object>();
        maps.put("USRMP", PayConstants.userMobile);
        maps.put("TER_NO",sn);
        HttpRequests.post(SwingLDCardActivity.this,
                "https://pay.example/RMobPay/downloadBinInfo.xml",
                maps, new AsyncHttpResponseHandler() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

                        String result = new String(arg2);
                        Map<String, Object> resultMap = XmlUtils.toMap(result
                                .getBytes());
                        String error_code = Utils.toS(resultMap
                                .get("RSPCOD"));
                        String error_message = Utils.toS(resultMap
                                .get("RSPMSG"));
                        if (error_code.equals("000000")) {

                            final Map<String, Object> map = (Map<String, Object>) resultMap
                                    .get("ROW");
                            if (map != null) {
                                updateTime = Utils.toS(map.get("UPDATETIME"));
                                final String rows = Utils.toS(map.get("ROWS"));
                                String tag = Utils.toS(map.get("TAG"));
                                Message msg = Message.obtain();
                                msg.obj = rows;
                                msg.what = 9;
                                if (tag.equals("B")) {
                                    msg.arg1 = 1;
                                }

                                if(tag.equals("C")){
                                    msg.arg1 = 2;
                                }
                                handler.sendMessage(msg);
                            }

                        } else {
                            T.ss(error_message);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        T.ss("服务器访问错误,请稍后重试... ...");
                    }
                });
    }

    /**
     * 设置非接控制参数
     */
    public void setNFCDeviceControlData() {
        // Builds the reader's contactless parameters from the server flags. Each flag gets a "0"
        // in front, so "1" becomes "01". binFlag is "02" when binBFlag is "1" and "0" otherwise.
        // Limits are left-padded to ten digits and get "00" appended, so noSignLimit "300" becomes
        // "000000030000". A return of 1 sends tyHandler 5, which starts the card wait; anything
        // else sends 4.
        HashMap<String, String> parms = new HashMap<String, String>();
        String noSignLimitMap = limitComplement(noSignLimit);
        String noPinLimitMap = limitComplement(noPinLimit);
        String binMap = "0" + (binBFlag.equals("1") ? "2" : "");
        String fastMap = "0" + fastTransFlag;
        String cdcvmMap = "0" + cDCVMFlag;
        String noSignMap = "0" + noSignFlag;
        parms.put("binFlag", binMap);
        parms.put("fastTransFlag", fastMap);
        parms.put("CDCVMFlag", cdcvmMap);
        parms.put("noSignFlag", noSignMap);
        parms.put("noSignLimit", noSignLimitMap + "00");
        parms.put("noPinLimit", noPinLimitMap + "00");
        int result = deviceApi.setControlParam(parms);
        if (result == 1) {
            tyHandler.sendEmptyMessage(5);
        } else {
            tyHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Left-pads str with zeros to ten characters, so "300" gives "0000000300". str must be
     * non-null and at most ten characters, because a longer one makes numLen negative and
     * substring throws.
     */
    private String limitComplement(String str) {
        String zeroMa = "0000000000";
        int numLen = zeroMa.length() - str.length();
        String newMap = zeroMa.substring(0, numLen) + str;
        return newMap;
    }

    /**
     * Same as showToast but with the default dialog type. Confirm closes the screen first and then
     * dismisses the dialog.
     */
    private void showToastNormal(String msg) {
        SweetAlertDialog dialog = new SweetAlertDialog(SwingLDCardActivity.this);
        dialog.setTitleText("提示");
        dialog.setContentText(msg);
        dialog.setConfirmText("确定");
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                finish();
                sweetAlertDialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Opens reader in duplex mode with deviceInfo. On success it reads the serial into sn and
     * sends handler code 7, which starts waitingcard; a getSN exception sends 5 instead. A failed
     * open closes the screen. With no deviceInfo it only shows a message.
     */
    final void openDevice() {
        if (deviceInfo == null) {
            contentText.setText("设备号丢失，请重新绑定刷卡器。");
        } else {
            progressDialog.setMessage("正在打开设备");
            progressDialog.show();
            reader.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, deviceInfo, new DeviceOpenCallback() {
                @Override
                public void onOpenSuccess(String s) {
                    progressDialog.setMessage("打开设备成功");
                    try {
                        sn = reader.getSN();
                        handler.sendEmptyMessage(7);
                    } catch (Exception e) {
                        handler.sendEmptyMessage(5);
                    }
                }

                @Override
                public void onOpenFail(ErrInfo errInfo) {
                    progressDialog.setMessage("打开设备失败:" + errInfo.getError());
                    finish();
                }
            });
        }
    }

    private void openXNDevice() {
        progressDialog.setMessage("正在打开设备");
        progressDialog.show();
        // Only the null check uses deviceInfo. The connection test goes through PosCommands on the
        // worker thread below.
        if (deviceInfo == null) {
            contentText.setText("设备号丢失，请重新绑定刷卡器。");
        } else {
            new Thread(new Runnable() {
                public void run() {
                    // Key loading and the card wait run on this same worker thread. When isPosConnected
                    // returns false the screen closes.
                    if (PosCommands.isPosConnected(SwingLDCardActivity.this)) {
                        checkIsloadKey();
                        waitingcardXN();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SwingLDCardActivity.this, "打开蓝牙失败!", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Loads the reader's public keys and then its application entries. The "XN_ICPublicKey"
     * preference becomes "true" only when both loaders return true, and after that every call
     * skips the loading. It blocks on the reader, so both callers run it off the main thread.
     */
    private void checkIsloadKey() {
        String iskey = AppContext.sharedPref.getSharePrefString("XN_ICPublicKey", "");
        if (!iskey.equals("true")) {
            if (ICPublicKeyManage()) {
                if(ICAidManage()){
                    AppContext.sharedPref.putSharePrefString("XN_ICPublicKey", "true");
                }
            }
        }
    }

    /**
     * Sends each entry in array order as an ADD, after converting it from hex text to BCD bytes.
     * It stops at the first reply that is not NOERROR and returns true only when every entry was
     * accepted.
     */
    private boolean ICPublicKeyManage() {
        String[] keys = new String[]{
                "9F0605A0000003339F220108DF05083230333031323330DF060101DF070101DF028190B61645EDFD5498FB246444037A0FA18C0F101EBD8EFA54573CE6E6A7FBF63ED21D66340852B0211CF5EEF6A1CD989F66AF21A8EB19DBD8DBC3706D135363A0D683D046304F5A836BC1BC632821AFE7A2F75DA3C50AC74C545A754562204137169663CFCC0B06E67E2109EBA41BC67FF20CC8AC80D7B6EE1A95465B3B2657533EA56D92D539E5064360EA4850FED2D1BFDF040103DF0314EE23B616C95C02652AD18860E48787C079E8E85A",
                "9F0605A0000003339F220109DF05083230333031323330DF060101DF070101DF0281B0EB374DFC5A96B71D2863875EDA2EAFB96B1B439D3ECE0B1826A2672EEEFA7990286776F8BD989A15141A75C384DFC14FEF9243AAB32707659BE9E4797A247C2F0B6D99372F384AF62FE23BC54BCDC57A9ACD1D5585C303F201EF4E8B806AFB809DB1A3DB1CD112AC884F164A67B99C7D6E5A8A6DF1D3CAE6D7ED3D5BE725B2DE4ADE23FA679BF4EB15A93D8A6E29C7FFA1A70DE2E54F593D908A3BF9EBBD760BBFDC8DB8B54497E6C5BE0E4A4DAC29E5DF040103DF0314A075306EAB0045BAF72CDD33B3B678779DE1F527",
                "9F0605A0000003339F22010ADF05083230333031323330DF060101DF070101DF028180B2AB1B6E9AC55A75ADFD5BBC34490E53C4C3381F34E60E7FAC21CC2B26DD34462B64A6FAE2495ED1DD383B8138BEA100FF9B7A111817E7B9869A9742B19E5C9DAC56F8B8827F11B05A08ECCF9E8D5E85B0F7CFA644EFF3E9B796688F38E006DEB21E101C01028903A06023AC5AAB8635F8E307A53AC742BDCE6A283F585F48EFDF040103DF0314C88BE6B2417C4F941C9371EA35A377158767E4E3",
                "9F0605A0000003339F22010BDF05083230333031323330DF060101DF070101DF0281F8CF9FDF46B356378E9AF311B0F981B21A1F22F250FB11F55C958709E3C7241918293483289EAE688A094C02C344E2999F315A72841F489E24B1BA0056CFAB3B479D0E826452375DCDBB67E97EC2AA66F4601D774FEAEF775ACCC621BFEB65FB0053FC5F392AA5E1D4C41A4DE9FFDFDF1327C4BB874F1F63A599EE3902FE95E729FD78D4234DC7E6CF1ABABAA3F6DB29B7F05D1D901D2E76A606A8CBFFFFECBD918FA2D278BDB43B0434F5D45134BE1C2781D157D501FF43E5F1C470967CD57CE53B64D82974C8275937C5D8502A1252A8A5D6088A259B694F98648D9AF2CB0EFD9D943C69F896D49FA39702162ACB5AF29B90BADE005BC157DF040103DF0314BD331F9996A490B33C13441066A09AD3FEB5F66C"};
        boolean is = false;
        for (int i = 0; i < keys.length; ++i) {
            if (PosCommands.icPublicKeyAction(SwingLDCardActivity.this, BluetoothCommEnum.ICPUBLICKEYACTION.ADD, ByteArrayUtils.string2bcd(keys[i])).commResult
                    .equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
                is = true;
            } else {
                is = false;
                break;
            }

        }
        return is;
    }
    /**
     * Same pattern as ICPublicKeyManage for the application entries: ADD in order, stop at the
     * first failed reply, and return true only if all were accepted.
     */
    private boolean ICAidManage(){

        boolean is = false;

        String[] aids = new String[]{"9F0608A000000333010101DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000",
                                     "9F0608A000000333010102DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500500000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000",
                                     "9F0608A000000333010103DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000",
                                     "9F0608A000000333010106DF0101019F08020020DF1105FCF0E40800DF1205FCF8E4F880DF130500100000009F1B0400002710DF150400000000DF160120DF170110DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000"};
        for(int i = 0 ; i<aids.length ; i++){

            if (PosCommands.icAidAction(SwingLDCardActivity.this, BluetoothCommEnum.ICAIDACTION.ADD, ByteArrayUtils.string2bcd(aids[i])).commResult
                    .equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
                is = true;
            } else {
                is = false;
                break;
            }
        }
        return is;
    }


    /**
     * ------------------------------------蓝牙刷卡交易-----------------------------
     */
    final void waitingcardXN() {
        // Blocks on the reader for one card, so it runs on openXNDevice's worker thread. amount
        // goes through AmountUtils.changeY2F and Long.parseLong, so it must be a number string. A
        // cancel or contactless result does nothing further. A failed step, a refused PIN or an
        // unlisted card type closes the screen.
        if (PosCommands.isPosConnected(SwingLDCardActivity.this)) {
            SwipeCardMessage m = PosCommands.swipeCardWithMode(SwingLDCardActivity.this, "消费",
                    Long.parseLong(AmountUtils.changeY2F(amount)), 10, BluetoothCommEnum.OPENCARDTYPE.COMBINED, "开启读卡器", BluetoothCommEnum.TRADEDISMODE.TRADEDISTYPE);
            if (m.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
                if (!m.swipeCardType.equals("")) {
                    switch (m.swipeCardType) {
                        case USERCACEL:
                        case RFID:
                            break;
                        case MAGCARD: {
                            paytType = "02";
                            handler.sendEmptyMessage(4);
                            ReadCardTrackResult trackResult = PosCommands.readCardTrack(SwingLDCardActivity.this, BluetoothCommEnum.READCARDTRACK.COMBINED, BluetoothCommEnum.PANMASK.NOMASK);
                            if (trackResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
                                String track = "";
                                if (trackResult.track2.length() > 0) {
                                    track = trackResult.track2;
                                } else if (trackResult.track3.length() > 0) {
                                    track = trackResult.track3;
                                }
                                int i = track.indexOf("=");
                                if (i > 0) {
                                    acNo = track.substring(0, i);
                                }
                                acNo = trackResult.pan;
                                order.setCardNo(acNo);
                                cardTrack2 = trackResult.track2;
                                cardTrack3 = null;
                            }

                            // Type "02" pays with no PIN, and cashIn runs on the UI thread. Other
                            // types take the PIN on the reader.
                            if (PayConstants.sdkFlagType.equals("02")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cashIn();
                                    }
                                });
                            } else {
                                handler.sendEmptyMessage(8);
                                PinResult pinResult = PosCommands.getPin(SwingLDCardActivity.this, (byte) 0x06, (byte) 0x3C, trackResult.pan);
                                if (pinResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
                                    if (pinResult.keyType == BluetoothCommEnum.POSKEYTYPE.OK) {
                                        String buf = new String();
                                        // The first eight PIN-block bytes become sixteen lowercase
                                        // hex digits. %02x prints a byte as unsigned, so the bytes
                                        // 0x12 and 0xAB give "12ab".
                                        for (int k = 0; k < 8; ++k) {
                                            buf += String.format("%02x", pinResult.pinBlock[k]);
                                        }
                                        pwdData = buf;
                                        cashIn();
                                    } else {
                                        finish();
                                    }
                                } else {
                                    finish();
                                }
                            }
                            break;
                        }
                        case ICCARD:
                            paytType = "01";
                            if (PosCommands.isPosConnected(SwingLDCardActivity.this)) {
                                // checkIsloadKey runs again so the reader has its keys before the
                                // EMV flow. Once the preference is set, it returns at once.
                                checkIsloadKey();
                                handler.sendEmptyMessage(8);
                                EmvFlowResult emvResult = PosCommands.executeEmvWithPin(SwingLDCardActivity.this, Long.parseLong(AmountUtils.changeY2F(amount)), 0L, BluetoothCommEnum.TRANSTYPE.FUNC_SALE,
                                        BluetoothCommEnum.ECASHPERMIT.FORBIT, BluetoothCommEnum.EMVEXECTYPE.FULL, BluetoothCommEnum.FORCEONLINE.YES, null, 6, 60);
                                if (emvResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR)) {
                                    handler.sendEmptyMessage(6);
                                    if (emvResult.success) {
                                        String buf = new String();
                                        for (int k = 0; k < emvResult.emvData.data.length; ++k) {
                                            buf += String.format("%02x", emvResult.emvData.data[k]);
                                        }
                                        icCardData = buf.toString();
                                        acNo = emvResult.track.pan;
                                        // 'd' becomes 'D', and if a lowercase 'f' is left
                                        // anywhere, the last character is dropped.
                                        cardTrack2 = emvResult.track.track2.replaceAll("d", "D");
                                        if (cardTrack2.contains("f")) {
                                            cardTrack2 = cardTrack2.substring(0, cardTrack2.length() - 1);
                                        }
                                        cardTrack3 = null;
                                        expireData = emvResult.track.expiryDate;
                                        panSerial = emvResult.track.panSerial;
                                        String b = new String();
                                        // The payment goes on only when the flow asked for an
                                        // online PIN and the key was OK; any other outcome closes
                                        // the screen. An empty SDK_FLAG is then stored as "1" in
                                        // shared preferences.
                                        if (emvResult.startResult.onlinePinInput) {
                                            if (emvResult.pinResult.keyType == BluetoothCommEnum.POSKEYTYPE.OK) {
                                                for (int k = 0; k < 8; ++k) {
                                                    b += String.format("%02x", emvResult.pinResult.pinBlock[k]);
                                                }
                                                pwdData = b;
                                                if ("".equals(SDK_FLAG)) {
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
                                } else {
                                    finish();
                                }
                            } else {
                                finish();
                            }
                            break;
                        default:
                            finish();
                            break;
                    }
                } else {
                    finish();
                }
            }
        }
    }

    final void waitingTYcard() {
        // getBuildInSmartCard runs on a worker thread, and its results reach tyHandler through the
        // delegate.
        progressDialog.setMessage("请用刷卡器刷卡/插卡...");
        new Thread() {
            @Override
            public void run() {
                deviceApi.getBuildInSmartCard();
            }
        }.start();

    }

    /**
     * Asks reader for a magnetic, IC or contactless card with the amount from
     * AmountUtils.change12, the mposHint prompt and 60000 as the wait value. A magnetic card pays
     * at once for type "02" and otherwise shows the keypad. An IC card always shows the keypad. A
     * failure or cancel shows a toast and leaves the screen open.
     */
    final void waitingcard() {
        progressDialog.setMessage("请用刷卡器刷卡/插卡...");
        reader.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD, AmountUtils.change12(amount), mposHint, 60000, new WaitingCardCallback() {

            /**
             * 读卡成功处理磁条卡
             */
            public void onReadMagneticCard(ReadMagcardResult result) {
                paytType = "02";
                magcardResult = result;
                acNo = result.getCardNo();
                order.setCardNo(acNo);
                cardTrack2 = result.getCardTrack2Data();
                cardTrack3 = result.getCardTrack3Data();
                if (PayConstants.sdkFlagType.equals("02")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cashIn();
                        }
                    });
                } else {
                    handler.sendEmptyMessage(8);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            pop.show(SwingLDCardActivity.this);
                        }
                    });
                }
            }

            /**
             * 读卡成功处理IC卡
             */
            public void onReadCard(StartEmvResult result) {
                paytType = "01";
                resultStartEmv = result;
                icCardData = result.getCardData();
                acNo = result.getPrimaryAccountNo();
                order.setCardNo(acNo);
                cardTrack2 = result.getTrack2Data();
                // Only a trailing lowercase 'f' is dropped here. cardTrack2 must be non-empty, or
                // substring throws.
                String substring = cardTrack2.substring(cardTrack2.length() - 1);
                if (substring.equals("f")) {
                    cardTrack2 = cardTrack2.substring(0, cardTrack2.length() - 1);
                }

                cardTrack3 = result.getTrack3Data();
                expireData = result.getExpiryDate();
                panSerial = result.getCardSerialNo();
                handler.sendEmptyMessage(8);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        pop.show(SwingLDCardActivity.this);
                    }
                });
            }

            /**
             * 读卡失败
             */
            public void onFail(ErrInfo errInfo) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), errInfo.getError(), Toast.LENGTH_LONG).show();
            }

            /**
             * 等待过程中取消读卡
             */
            public void onCancel() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), "取消", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Last step after the card and PIN. A card-number request (getCardNoFlag "1") returns the card
     * to the caller. Otherwise every card field goes into an intent and into order, the next
     * screen opens, and this one closes. dialogTag is set first, so a late connect failure shows
     * no message.
     */
    final void signatureActivity() {
        dialogTag = true;
        if ("1".equals(getCardNoFlag)) {
            Intent intent = new Intent();
            intent.putExtra("cardNo", acNo);
            intent.putExtra("cardType", paytType);
            if (!expireData.equals(""))
                intent.putExtra("expireData", expireData);
            PayConstants.cardNo = acNo;
            PayConstants.cardType = paytType;
            setResult(Activity.RESULT_OK, intent);
            finish();

        } else {
            // result only matters for contactless cards, whose sign flag and limits fill the echo
            // fields.
            if (null != result && result.get("cardType").equals("非接卡")) {
                signFlag = result.get("FF08");
                noSignAmount = result.get("FF06");
                noPinAmount = result.get("FF07");
            }

            // The target is chosen by override. SignaturePadActivity is the default,
            // SignedActivity is used when PayConstants.signedFlag is "1", and BalanceQueryActivity
            // for "query", which wins over both.
            Intent nintent = new Intent(SwingLDCardActivity.this, SignaturePadActivity.class);
            nintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (PayConstants.signedFlag.equals("1")) {
                nintent.setClass(SwingLDCardActivity.this, SignedActivity.class);
            }
            // A balance query ("query") needs no signature: the card data go to BalanceQueryActivity.
            if ("query".equals(action)) {
                nintent.setClass(SwingLDCardActivity.this, com.td.three.mmb.pay.bank.BalanceQueryActivity.class);
            }
            nintent.putExtra("PINBLK", pwdData);
            nintent.putExtra("action", action);
            nintent.putExtra("track2", cardTrack2);
            nintent.putExtra("track3", cardTrack3);
            nintent.putExtra("PAY_TYPE", paytType);
            nintent.putExtra("TXAMT", amount);
            nintent.putExtra("tratyp", tratyp);
            nintent.putExtra("DCdata", icCardData);
            nintent.putExtra("CardNo", acNo);
            nintent.putExtra("rateType", rateType);
            nintent.putExtra("posId", posId);
            nintent.putExtra("PERIOD", expireData);
            nintent.putExtra("ICnumber", panSerial);
            nintent.putExtra("readCardNo", readCardNo);
            order.setPINBLK(pwdData);
            order.setAction(action);
            order.setTrack2(cardTrack2);
            order.setTrack3(cardTrack3);
            order.setPAY_TYPE(paytType);
            // With no acNo, an IC card's number is the part of track 2 before 'D', so
            // "1234567890123456D2412" gives "1234567890123456". With no 'D', substring throws and
            // the number becomes "--". A magnetic card with no acNo gets no number.
            if (acNo == null) {
                if (paytType.equals("01")) {
                    String s;
                    try {
                        s = cardTrack2.substring(0, cardTrack2.indexOf("D"));
                        order.setCardNo(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                        order.setCardNo("--");
                    }
                }
            } else {
                order.setCardNo(acNo);
            }
            order.setDCdata(icCardData);
            order.setICnumber(panSerial);
            order.setPERIOD(expireData);
            order.setPosId(posId);
            order.setRateType(rateType);
            nintent.putExtra("data", order);
            startActivity(nintent);
            finish();
        }
    }

    /**
     * Asks the server for the card's authentication record. result is the limit reply's NODE map
     * and supplies the TIPMESSAGE texts. With no GRP node, TIPMESSAGE1 is shown; a GRP node goes
     * to dataHave. "099990" goes to checkLogin, and other codes show RSPMSG through alertAuth. A
     * network failure does nothing.
     */
    final void bank_CardAuthen(final Map<String, Object> result) {
        HashMap<String, Object> maps = new HashMap<String, Object>();
        maps.put("USRMP", PayConstants.userMobile);
        maps.put("BANKCARDCODE", acNo);
        HttpRequests.post(SwingLDCardActivity.this, "https://pay.example/RMobPay/queryBankCardAuthInfo.xml", maps, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                String str = new String(arg2);
                Map<String, Object> mapStatus = XmlUtils.toMap(str.getBytes());
                String error_code = Utils.toS(mapStatus.get("RSPCOD"));
                if (error_code.equals("000000")) {
                    if (mapStatus.get("GRP") == null) {
                        dataHaveNo(result);
                    } else {
                        dataHave(result, mapStatus);
                    }
                } else if (error_code.equals("099990")) {
                    checkLogin();
                } else {
                    String error_message = Utils.toS(mapStatus.get("RSPMSG"));
                    Message amsg = new Message();
                    amsg.obj = error_message;
                    amsg.what = 15;
                    mHandler.sendMessage(amsg);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

            }

        });
    }

    /**
     * TIPMESSAGE1 must be in sendMap, or toString throws.
     */
    final void dataHaveNo(final Map<String, Object> sendMap) {
        Message amsg = new Message();
        amsg.obj = sendMap.get("TIPMESSAGE1").toString();
        amsg.what = 15;
        mHandler.sendMessage(amsg);
    }

    /**
     * AUTH_STATUS "01" shows TIPMESSAGE2 and closes the screen on confirm, "02" shows TIPMESSAGE3
     * through alertAuth, and "03" goes on to signatureActivity. Any other status does nothing.
     * Both messages are read first, so both must exist whatever the status.
     */
    @SuppressWarnings("unchecked")
    final void dataHave(final Map<String, Object> sendMap, final Map<String, Object> map) {
        Map<String, Object> nodeMap = (Map<String, Object>) map.get("GRP");
        String authStatus = nodeMap.get("AUTH_STATUS").toString();
        String message2 = sendMap.get("TIPMESSAGE2").toString();
        String message3 = sendMap.get("TIPMESSAGE3").toString();
        if ("01".equals(authStatus)) {
            showToastNormal(message2);
        } else if ("02".equals(authStatus)) {
            Message amsg = new Message();
            amsg.obj = message3;
            amsg.what = 15;
            mHandler.sendMessage(amsg);
        } else if ("03".equals(authStatus)) {
            signatureActivity();
        }
    }

    /**
     * Both buttons dismiss the dialog and close the screen, so the payment stops either way.
     */
    final void alertAuth(String msg) {
        new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE).setTitleText("提示").setContentText(msg).setConfirmText("立即认证").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                finish();
            }
        }).setCancelText("取消订单").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                finish();
            }
        }).show();
    }

    /**
     * Checks the amount against the card's limit. A "000000" reply sends its NODE map as mHandler
     * code 0, which runs bank_CardAuthen with it. "099990" goes to checkLogin, and other codes
     * only show RSPMSG. cashIn reaches this only for a magnetic card while PayConstants.authResult
     * is null.
     */
    final void bank_Limit_CheckFun() {
        HashMap<String, Object> maps = new HashMap<String, Object>();
        maps.put("USRMP", PayConstants.userMobile);
        maps.put("MONEY", amount);
        maps.put("BANKCARDNO", acNo);
        HttpRequests.post(SwingLDCardActivity.this, "https://pay.example/RMobPay/queryQuota.xml", maps, new AsyncHttpResponseHandler() {

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                String str = new String(arg2);
                Map<String, Object> mapStatus = XmlUtils.toMap(str.getBytes());
                String error_code = Utils.toS(mapStatus.get("RSPCOD"));
                HashMap<String, Object> nodeModel = null;
                if (error_code.equals("000000")) {
                    nodeModel = (HashMap<String, Object>) mapStatus.get("NODE");
                } else if (error_code.equals("099990")) {
                    checkLogin();
                    return;
                } else {
                    T.ss(Utils.toS(mapStatus.get("RSPMSG")));
                    return;
                }

                Message msg = new Message();
                msg.obj = nodeModel;
                msg.what = 0;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

            }

        });
    }

    /**
     * 转账交易报文
     *
     * @return
     */

    private JSONObject transferAccountJsonFun() {
        // Builds the YWDM "1001" request from the card fields and the JSON order. The payee name
        // is cut to ten characters before BASE64. AppCardType is 1 with icCardData for IC and 0
        // for magnetic, and any other paytType leaves both out. A null acNo is sent as "". Any
        // exception, such as a missing JSON key, returns null.
        JSONObject param = null;
        try {
            param = new JSONObject();
            JSONObject bz = new JSONObject();
            bz.put("AppTerminalNo", posId);
            bz.put("AppCustId", PayConstants.custId);
            bz.put("AppAccount", PayConstants.userMobile);
            bz.put("AppBusinessType", 0);
            bz.put("AppPanSerial", panSerial);
            bz.put("AppAccount", PayConstants.userMobile);
            bz.put("AppType", 0);
            bz.put("AppType_txt", "0是安卓");
            String strReceivePeople = DataInfo.getInstance().getJsonObject().getString("receive_people");
            if (strReceivePeople.length() > 10)
                strReceivePeople = strReceivePeople.substring(0, 10);
            strReceivePeople = StringUtils.getBASE64(strReceivePeople);
            bz.put("AppCardName", strReceivePeople);
            param.put("TxnCode", "xpay");
            param.put("AgentId", "YOUR_AGENT_ID");
            param.put("bz", bz);
            param.put("YWDM", "1001");
            param.put("IMSI", "11111111111");
            if(acNo == null){
                param.put("AppOutCardNo","");
            }else {
                param.put("AppOutCardNo", acNo);
            }
            param.put("AppCard2Data", cardTrack2);
            param.put("AppCard3Data", cardTrack3);
            switch (paytType) {

                case "01":
                    param.put("AppCardType", 1);
                    param.put("AppICCardData", icCardData);
                    break;
                case "02":
                    param.put("AppCardType", 0);

                    break;
            }
            param.put("AppInCardNo", DataInfo.getInstance().getJsonObject().getString("bank_code"));
            param.put("AppTxnAmt", amount);
            param.put("AppPinData",pwdData);
        } catch (Exception e) {
            e.printStackTrace();
            param = null;
        }
        return param;
    }


    /**
     * Same shape with YWDM "1005": it adds AppDenomination "1", amount as AppChargeNum and the
     * order's charge_type. It returns null on any exception.
     */
    private JSONObject qqPay(){
        JSONObject param = null;
        try {
            param = new JSONObject();
            JSONObject bz = new JSONObject();
            bz.put("AppBusinessType", 0);
            bz.put("AppPanSerial", panSerial);
            bz.put("AppType", 0);
            bz.put("AppType_txt", "0是安卓");
            bz.put("AppTerminalNo", posId);
            bz.put("AppCustId", PayConstants.custId);
            bz.put("AppAccount", PayConstants.userMobile);
            param.put("TxnCode", "xpay");
            param.put("AgentId", "YOUR_AGENT_ID");
            param.put("bz", bz);
            param.put("YWDM", "1005");
            param.put("IMSI", "11111111111");
            param.put("AppDenomination", "1");
            param.put("AppChargeNum", amount);
            param.put("AppChargeType",DataInfo.getInstance().getJsonObject().getString("charge_type"));
            if (acNo == null) {
                param.put("AppOutCardNo", "");
            } else {
                param.put("AppOutCardNo", acNo);
            }
            param.put("AppCard2Data", cardTrack2);
            param.put("AppCard3Data", cardTrack3);
            switch (paytType) {

                case "01":
                    param.put("AppCardType", 1);
                    param.put("AppICCardData", icCardData);
                    break;
                case "02":
                    param.put("AppCardType", 0);
                    break;

            }
            param.put("AppTxnAmt", amount);
            param.put("AppPinData",pwdData);
        } catch (Exception e) {
            e.printStackTrace();
            param = null;
        }
        return param;
    }


    /**
     * Same shape with YWDM "1004". posId goes in as AppSn, and no customer or account fields are
     * sent.
     */
    private JSONObject gamePay(){
        JSONObject param = null;
        try {
            param = new JSONObject();
            JSONObject bz = new JSONObject();
            bz.put("AppSn",posId);
            bz.put("AppBusinessType", 0);
            bz.put("AppPanSerial", panSerial);
            bz.put("AppType", 0);
            bz.put("AppType_txt", "0是安卓");
            param.put("TxnCode", "xpay");
            param.put("AgentId", "YOUR_AGENT_ID");
            param.put("bz", bz);
            param.put("YWDM", "1004");
            param.put("IMSI", "11111111111");
            if (acNo == null) {
                param.put("AppOutCardNo", "");
            } else {
                param.put("AppOutCardNo", acNo);
            }
            param.put("AppCard2Data", cardTrack2);
            param.put("AppCard3Data", cardTrack3);
            switch (paytType) {

                case "01":
                    param.put("AppCardType", 1);
                    param.put("AppICCardData", icCardData);
                    break;
                case "02":
                    param.put("AppCardType", 0);
                    break;

            }
            param.put("AppTxnAmt", amount);
            param.put("AppPinData",pwdData);
        } catch (Exception e) {
            e.printStackTrace();
            param = null;
        }
        return param;
    }



    /**
     * 手机充值交易
     *
     * @return
     */

    private JSONObject mobilePay() {
        // Same shape with YWDM "1003". The supplier comes from option_value and the phone number
        // from mobile_num.
        JSONObject param = null;
        try {
            param = new JSONObject();
            JSONObject bz = new JSONObject();
            bz.put("AppSn",posId);
            bz.put("AppBusinessType", 0);
            bz.put("AppPanSerial", panSerial);
            bz.put("AppSupplierId",DataInfo.getInstance().getJsonObject().get("option_value").toString());
            bz.put("AppType", 0);
            bz.put("AppType_txt", "0是安卓");
            bz.put("AppAccount", PayConstants.userMobile);
            bz.put("AppTerminalNo", posId);
            bz.put("AppCustId", PayConstants.custId);
            param.put("TxnCode", "xpay");
            param.put("AgentId", "YOUR_AGENT_ID");
            param.put("bz", bz);
            param.put("YWDM", "1003");
            param.put("IMSI", "11111111111");
            if (acNo == null) {
                param.put("AppOutCardNo", "");
            } else {
                param.put("AppOutCardNo", acNo);
            }
            param.put("AppCard2Data", cardTrack2);
            param.put("AppCard3Data", cardTrack3);
            switch (paytType) {

                case "01":
                    param.put("AppCardType", 1);
                    param.put("AppICCardData", icCardData);
                    break;
                case "02":
                    param.put("AppCardType", 0);

                    break;

            }
            param.put("AppTxnAmt", amount);
            param.put("AppBusType", "0");
            param.put("AppMobileNo", DataInfo.getInstance().getJsonObject().getString("mobile_num"));
            param.put("AppPinData",pwdData);
        } catch (Exception e) {
            e.printStackTrace();
            param = null;
        }
        return param;
    }


    /**
     * 信用卡还款
     *
     * @return
     */

    private JSONObject creditCardPay() {
        // Same shape with YWDM "1002". The payee card comes from credit_num, and the holder name
        // is cut to ten characters and BASE64'd into bz, while CardName keeps the full name.
        // certid is added too.
        JSONObject param = null;
        try {
            param = new JSONObject();
            JSONObject bz = new JSONObject();
            bz.put("AppTerminalNo", posId);
            bz.put("AppCustId", PayConstants.custId);
            bz.put("AppBusinessType", 0);
            bz.put("AppPanSerial", panSerial);
            bz.put("AppAccount", PayConstants.userMobile);
            bz.put("AppType", 0);
            bz.put("AppType_txt", "0是安卓");
            param.put("TxnCode", "xpay");
            param.put("AgentId", "YOUR_AGENT_ID");
            param.put("bz", bz);
            param.put("YWDM", "1002");
            param.put("IMSI", "11111111111");
            if (acNo == null) {
                param.put("AppOutCardNo", "");
            } else {
                param.put("AppOutCardNo", acNo);
            }
            param.put("AppCard2Data", cardTrack2);
            param.put("AppCard3Data", cardTrack3);
            switch (paytType) {

                case "01":
                    param.put("AppCardType", 1);
                    param.put("AppICCardData", icCardData);
                    break;
                case "02":
                    param.put("AppCardType", 0);
                    break;

            }
            param.put("AppInCardNo", DataInfo.getInstance().getJsonObject().getString("credit_num"));
            param.put("AppTxnAmt", amount);
            param.put("AppTelNo", PayConstants.userMobile);
            param.put("AppPinData",pwdData);
            String strcradName = DataInfo.getInstance().getJsonObject().getString("credit_people");
            if (strcradName.length() > 10)
                strcradName = strcradName.substring(0, 10);
            strcradName = StringUtils.getBASE64(strcradName);
            bz.put("AppCardName", strcradName);
            param.put("CardName", DataInfo.getInstance().getJsonObject().getString("credit_people"));
            param.put("AppCertId", DataInfo.getInstance().getJsonObject().getString("certid"));
        } catch (Exception e) {
            e.printStackTrace();
            param = null;
        }
        return param;
    }


    /**
     * Picks the step after the PIN. With no JSON order, a magnetic card goes through the limit and
     * authentication checks when PayConstants.authResult is null and otherwise straight to
     * signatureActivity. An IC card always goes to signatureActivity, and an empty paytType does
     * nothing. With a JSON order, its "flag" picks the request builder whose text goes to
     * SignaturePadHtml5Activity, and this screen closes.
     */
    final void cashIn() {

        if(DataInfo.getInstance().getJsonObject() == null){
            if ("02".equals(paytType)) {
                if (null == PayConstants.authResult) {
                    mHandler.sendEmptyMessage(13);
                } else {
                    signatureActivity();
                }

            } else if ("01".equals(paytType)) {
                signatureActivity();
            }
        }else {
            progressDialog.dismiss();
            // A builder that returns null, a non-numeric flag or a missing key throws, and the
            // catch only logs it, so the screen stays open. A flag outside 1 to 4 also does
            // nothing. For flag 4, flag_sub "1" picks qqPay and any other value picks gamePay.
            try {
                switch (Integer.valueOf(DataInfo.getInstance().getJsonObject().getString("flag"))){
                    case 1: {
                        Intent in = new Intent(this, SignaturePadHtml5Activity.class);
                        in.putExtra("data",transferAccountJsonFun().toString());
                        startActivity(in);
                        finish();
                        break;
                    }
                    case 2: {
                        Intent in = new Intent(this, SignaturePadHtml5Activity.class);
                        in.putExtra("data",creditCardPay().toString());
                        startActivity(in);
                        finish();
                        break;
                    }
                    case 3:
                        Intent in1 = new Intent(this, SignaturePadHtml5Activity.class);
                        in1.putExtra("data",mobilePay().toString());
                        startActivity(in1);
                        finish();
                        break;

                    case 4:
                        Intent in2 = new Intent(this, SignaturePadHtml5Activity.class);
                        if(DataInfo.getInstance().getJsonObject().getString("flag_sub").equals("1")){
                            in2.putExtra("data",qqPay().toString());
                        }else {
                            in2.putExtra("data",gamePay().toString());
                        }
                        startActivity(in2);
                        finish();
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }


    /**
     * Always returns true, so every key is consumed. Back cancels the active reader. Flag "04"
     * with type "04" cancels controller, "06" disconnects, and "07" sets dialogTag and closes the
     * channel on a worker thread; its onError -2 then closes the screen. The rest cancel deviceApi
     * when TAG is above 0 and drop progressDialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if("04".equals(SDK_FLAG) && ("04".equals(SDK_FLAG_TYPE))){
                controller.cancelOperation();
                finish();
            }else if ("06".equals(SDK_FLAG)){
                mJHLController.disconnectBT();
                finish();
            }else if("07".equals(SDK_FLAG)){
                dialogTag = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothMposDevice.closeChannel();
                     }
                }).start();


            }else{
                tag_ = false;
                if (TAG > 0)
                    deviceApi.cancel();

                T.ss(SwingLDCardActivity.this, "取消操作!");
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                finish();

            }

        }
        return true;
    }

    // 联迪设备取消交易
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Action 0 is ACTION_DOWN and key 4 is KEYCODE_BACK, so each back press cancels reader's
        // trade first, whatever SDK_FLAG is. super then passes the key on to onKeyDown.
        if ((event.getAction() == 0) && (event.getKeyCode() == 4)) {
            reader.cancleTrade();
        }
        return super.dispatchKeyEvent(event);
    }

    // 判断是不是数字
    public static boolean isNumeric(String str) {
        // The pattern allows zero digits, so "" counts as numeric. "123" passes, while "12a" and
        // "-1" do not.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (isNum.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the PIN on the "03" reader for card span, with the same two byte arguments as getPin
     * in waitingcardXN. The block is stored as hex only on NOERROR.
     */
    protected boolean inputPinBlue() {
        boolean ispin = false;
        InputPinResult pinres = Controler.InputPin((byte) 0x06, (byte) 0x3C, span);
        if (pinres.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            ispin = true;
            pwdData = ByteArrayUtils.byteArray2HexString(pinres.pinBlock);
        }
        return ispin;
    }

    /**
     * Makes the "03" PIN block from keypad text with Controler.CalPin and card span, and returns
     * false when the reader reports an error. An empty entry gives sixteen 'f' characters and
     * returns true.
     */
    final boolean inputpin(String pinStr) {
        if (!pinStr.equals("")) {
            CalPinResult pinres = Controler.CalPin(pinStr.getBytes(),span);
            pwdData = ByteArrayUtils.byteArray2HexString(pinres.pinBlock);
            if(!pinres.commResult.equals(CommEnum.COMMRET.NOERROR)){
                return false;
            }
        }else {
            pwdData = "ffffffffffffffff";
        }

        return true;
    }

    /**
     * Prints a one-line test slip through reader and reports success or failure by toast.
     */
    final void print() {
        ArrayList<MPosPrintLine> list = new ArrayList<MPosPrintLine>();
        MPosPrintLine pl0 = new MPosPrintTextLine(MPosPrintLine.AlignPosition.MID, MPosPrintLine.Font.NORMAL, (byte) 0, "测试打印");
        list.add(pl0);
        reader.printSlip(1, list, 6000, new PrintCallback() {
            @Override
            public void onPrintSuccess() {
                String ok = "打印成功";
                Toast.makeText(SwingLDCardActivity.this,ok, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPrintFail(int errorCode, String errorMsg) {
                String err = "打印失败";
                Toast.makeText(SwingLDCardActivity.this,err, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPrintCheckLeftPaper(int left) {
            }
        });
    }

    /**
     * Returns the app's versionCode, or 0 when the package lookup fails. It is sent as APP_VERSION
     * in the rate query.
     */
    private int getVersion() {
        int localVersion = 0;
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
            localVersion = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * Fetches the terminal and rate setup for the user's phone number on a background thread. Back
     * on the main thread it stores the reader settings in PayConstants and the deviceInfo field,
     * then calls valueSetFun, which leads to the reader prompt.
     */
    class RateTypeAsyncTask extends AsyncTask<String, Integer, Map<String, Object>> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> maps = new HashMap<String, Object>();
            maps.put("USRMP", params[0]);
            maps.put("APP_VERSION", getVersion());
            return ApiClient.postForXmlMap("https://pay.example/RMobPay/800245.xml", maps);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            if (result != null) {
                if ("000000".equals(result.get("RSPCOD"))) {
                    com.landicorp.robert.comm.api.DeviceInfo d = new com.landicorp.robert.comm.api.DeviceInfo();
                    d.setName(StringUtils.toString(result.get("BLUENAME")));
                    d.setIdentifier(StringUtils.toString(result.get("BLUEMAC")));
                    // FILED1 becomes sdkFlag and TER_PHONE_TYPE becomes sdkFlagType. A missing
                    // value becomes "", which valueSetFun then replaces from shared preferences.
                    if(result.get("FILED1") == null){
                        PayConstants.sdkFlag = "";
                    }else {
                        PayConstants.sdkFlag = result.get("FILED1").toString();
                    }
                    if(result.get("TER_PHONE_TYPE") == null){
                        PayConstants.sdkFlagType = "";
                    }else {
                        PayConstants.sdkFlagType = result.get("TER_PHONE_TYPE").toString();
                    }

                    // Type "03" uses the audio-jack channel and any other type uses Bluetooth.
                    if(PayConstants.sdkFlagType.equals("03")){
                        d.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
                    }else {
                        d.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                    }
                    PayConstants.deviceInfo = d;
                    deviceInfo = PayConstants.deviceInfo;
                    String deviceNo = result.get("TER_NO") == null ? null : result.get("TER_NO").toString();

                    // 当前设备识别码
                    if (!TextUtils.isEmpty(deviceNo)) {
                        posId = deviceNo;
                    }
                    // NODE may come back as a list or as a single map. Both cases fill the three
                    // arrays at matching indexes.
                    if (result.get("NODE") instanceof List<?>) {
                        List<?> remote = (List<?>) result.get("NODE");
                        rateTypes = new String[remote.size()];
                        rateTypeIDs = new String[remote.size()];
                        rateValues = new String[remote.size()];

                        for (int i = 0; i < remote.size(); i++) {
                            HashMap<?, ?> deviceMap = (HashMap<?, ?>) remote.get(i);
                            rateTypes[i] = "" + deviceMap.get("CHANNELNAME");
                            rateValues[i] = "" + deviceMap.get("CHANNELVALUE");
                            rateTypeIDs[i] = "" + deviceMap.get("CHANNELCODE");
                        }

                    } else if (result.get("NODE") instanceof Map<?, ?>) {
                        HashMap<?, ?> deviceMap = (HashMap<?, ?>) result.get("NODE");
                        rateTypes = new String[1];
                        rateTypeIDs = new String[1];
                        rateValues = new String[1];
                        rateTypes[0] = "" + deviceMap.get("CHANNELNAME");
                        rateTypeIDs[0] = "" + deviceMap.get("CHANNELCODE");
                        rateValues[0] = ""
                                + deviceMap.get("CHANNELVALUE");
                    }
                    valueSetFun();

                } else if ("099990".equals(result.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    // valueSetFun is not called on an error code, so no reader starts.
                    rateTypes = new String[0];
                    rateValues = new String[0];
                    Toast.makeText(getApplicationContext(),
                            Utils.toS(result.get("RSPMSG")), Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
            try {
                dismissLoadingDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * AC设备通信回调
     */
    final class ITCommunicationCallBack implements ReaderCallback {
        private ITCommunicationCallBack() {
        }

        @Override
        public void onError(int arg0, String arg1) {
            // Code -2 only dismisses the dialog, unless the back key set dialogTag; then it clears
            // the flag and closes the screen. Code -2001 shows a connection toast. Other codes
            // only log.
            Log.d("AC", "onError: ");
            switch (arg0) {
                case -2:
                    if (!dialogTag)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    else
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogTag = false;
                                finish();
                            }
                        });
                    break;
                case -2001:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(SwingLDCardActivity.this, "连接成功", Toast.LENGTH_SHORT).show();
                        }
                    });

                    break;

            }

        }

        @Override
        public void onTimeout() {
            Log.d("AC", "onTimeout: ");
            // A timeout closes the screen unless dialogTag is already set, in which case it is
            // ignored.
            if(!dialogTag)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SwingLDCardActivity.this, "连接超时", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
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
        public void onNfcSwipingcard() {
        }

        @Override
        public void onWaitingOper() {
            Log.d("AC", "onWaitingOper: ");
        }

        @Override
        public void onQueryIcRecord(int i, String s) {
            Log.d("AC", "onQueryIcRecord: ");
        }

        @Override
        public void onUploadOfflineTradeRecord(int i, String s) {
            Log.d("AC", "onUploadOfflineTradeRecord: ");
        }

        @Override
        public void onShowMessage(String s) {
            Log.d("AC", "onShowMessage: ");
        }

        @Override
        public void onICWaitingOper() {
            Log.d("AC", "onICWaitingOper: ");
        }

        @Override
        public void onRemoveCard(int i, String s) {
            Log.d("AC", "onRemoveCard: ");
        }
    }

    class AudioBroastCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A plug-in (state 1) raises media volume to its maximum and closes the prompt dialog,
            // then opens the reader.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // 如果intent中的state = 1，则耳机接入，state = 0 则为拔出。
                if (intent.getIntExtra("state",-1)==1) {

                    // 增大音量
                    AudioManager audioManager = (AudioManager) AppContext.getInstance().getSystemService( Context.AUDIO_SERVICE );
                    // 获取媒体音量的最大值
                    int max = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC);
                    // 设置音量
                    audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, max, 0 );
                    if(alertDialog != null && alertDialog.isShowing()){
                        alertDialog.dismiss();
                    }
                    // sdkFlag "03" goes straight to openMFDevice; the rest go through lDHandler
                    // and checkSDK once the SDK flags are loaded. Unplugging does nothing.
                    if(! PayConstants.sdkFlag.equals("03")){
                        // SDK_FLAG is null until valueSetFun runs, so a plug-in before that starts
                        // nothing.
                        if (SDK_FLAG != null) lDHandler.sendEmptyMessage(0);
                    }else {
                        openMFDevice();
                    }


                } else if (intent.getIntExtra("state",-1) == 0) {
                }
            }
        }
    }


}
