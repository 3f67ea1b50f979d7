/*
 * Reloads a card reader's keys. On create, it asks the server for the user's device record (name,
 * identifier, branch code field1, phone type, terminal number) and stores it in PayConstants.
 * Tapping the button connects to the reader that field1 selects, and writeSignKey fetches a master
 * key and a PIN key from the server. The branch's own loader then writes those keys into the
 * reader, and writeSignKeySuccess reports the result back. SDK callbacks and worker threads reach
 * the main thread as numbered messages on rskHandler, acHandler or JHLHandler. Every loader reads
 * the key fields that writeSignKey fills, so writeSignKey must succeed before any load step runs.
 */
package com.td.three.mmb.pay.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.elvotro.protol.android.ReaderCallback;
import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.renritec.controller.CSwiperStateChangedListener;
import com.renritec.controller.JHLSwiperController;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.melnonex.control.BtConnectListener;
import com.melnonex.control.DeviceControl;
import com.melnonex.control.MasterKeyLoadListener;
import com.melnonex.control.PinKeyLoadListener;
import com.td.three.mmb.pay.callback.DeviceEventDelegate;
import com.td.three.mmb.pay.callback.MacKeyListener;
import com.td.three.mmb.pay.callback.MasterKeyListener;
import com.td.three.mmb.pay.callback.PinKeyListener;
import com.td.three.mmb.pay.callback.TrackKeyListener;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.device.newland.NewlandDevice;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.swing.GetDeviceInfo;
import com.td.three.mmb.pay.utils.ByteArrayUtils;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.utils.Utils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.cylalix.mpos.api.DeviceApi;
import com.renlario.minipos.pub.BluetoothCommEnum;
import com.renlario.minipos.pub.MainKeyResult;
import com.renlario.minipos.pub.WorkKeyResult;
import com.renlario.minipos.pub.PosCommands;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;

/**
 * 重新签到
 */
public class ResetSecretKeyActivity extends BaseActivity {

    CommonTitleBar title;

    String deviceName;
    private HandlerThread handlerThread;
    private Handler handlerMain;
    private Handler handlerWork;
    private BroadcastReceiver mReceiver;
    AlertDialog.Builder alert;
    private DeviceInfo deviceInfo;
    /**
     * Static, so every instance of this activity shares the controller that initJHL fetches with
     * getInstance; loadJHLMasterKey, loadJHLPinKey and onDestroy all go through it.
     */
    static JHLSwiperController mJHLController;
    ProgressDialog progressDialog;
    /**
     * Filled by writeSignKey from the hex PIN field of the response; each branch's loader builds
     * its working-key buffer from these bytes.
     */
    byte[] pinKey = null; //PIN加密密钥
    String sn;
    AudioBroastCast audioBroastCast;
    /**
     * Set by writeSignKey to the first byte of the decoded KEYID field.
     */
    byte masterKeyIndex = 0;
    /**
     * Hex strings exactly as the server sent them; the "04" and "05" loaders pass mainKeySrt as
     * hex rather than as bytes.
     */
    String mainKeySrt, pinKeySrt;
    /**
     * Decoded master key; the "02" and "03" loaders slice it as bytes 0-7, 8-15 and 16-19, so it
     * has to hold at least 20 bytes.
     */
    byte[] mainKey;
    /**
     * Guards openMFDevice; connectMFDevices clears it once the reader connects, so later calls to
     * openMFDevice (button or headset plug) no longer re-initialise or reconnect.
     */
    public boolean openMFAudioFlag = true;
    /**
     * Result of the last Controler.connectPos call in connectMFDevices; kept between calls.
     */
    protected ConnectPosResult rc;

    NewlandDevice controller = null;
    com.newland.mtype.DeviceInfo newLandDeviceInfo;
    private SwipResult swipRslts = null;
    /**
     * True once deviceApi reports a connection; onDestroy logs the "05" reader off only when this
     * is set.
     */
    private boolean is_connet = false;
    /**
     * Result of deviceApi.initDevice; loadTYPinKey tries initDevice once more when this is still
     * false.
     */
    private Boolean initFlag = false;
    DeviceApi deviceApi;
    MasterKeyListener masterKeyListener;
    TrackKeyListener trackKeyListener;
    MacKeyListener macKeyListener;
    PinKeyListener pinKeyListener;
    private DeviceEventDelegate delegate;
    protected int TAG;
    public boolean audioFlag;
    private EmvTransInfo emvTransInfo;
    LandiMPos reader;
    private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";
    /**
     * Static copy of pinKey for the "06" branch, set in writeSignKey just before JHLHandler gets
     * message 0.
     */
    static byte[] mJHLpinKey;
    DeviceControl mBluetoothMposDevice;
    String mac;
    String deviceSn;
    /**
     * Set by the worker thread in openNewLandDevice after connectBT returns 0; onDestroy then
     * disconnects controller.
     */
    boolean newlandDevice_isConnect = false;
    /**
     * Tracks the state reported by the listener registered in initJHL: 31 sets it, 30 clears it.
     */
    boolean JHLDevice_isConnect = false;
    /**
     * These listeners are created on first use and reused afterwards, so a second attempt
     * registers the same object again.
     */
    BtConnectListener mBtConnectListener;
    private MasterKeyLoadListener mLoadMasterKeyListener;
    PinKeyLoadListener mLoadPinKeyListener;
    private SweetAlertDialog dialog;
    /**
     * Reader callback passed to DeviceControl.getInstance; every method is empty, so only the
     * connect and key-load listeners drive the "07" flow.
     */
    ITCommunicationCallBack cccallback = new ITCommunicationCallBack();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout and title bar are set up first, because the views looked up below must exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_secretkey);
        title = (CommonTitleBar) findViewById(R.id.titlebar_reset_secretkey);
        title.setActName("终端激活");
        findViewById(R.id.common_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP brings an existing TabMainActivity to the front and closes the
                // activities above it, this one included, instead of stacking a new copy.
                Intent intentStartMain = new Intent(ResetSecretKeyActivity.this, TabMainActivity.class);
                intentStartMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentStartMain);
            }
        });
        title.showTitleBar();
        title.setTvMoreDrawable(null);
        // Starting value only; RateTypeAsyncTask replaces both this field and the global once the
        // server answers.
        deviceInfo = PayConstants.deviceInfo;//全局保存的设备信息
        progressDialog = new ProgressDialog(this);
        // Starts the device-record request right away. A button tap before it finishes works with
        // whatever PayConstants already held.
        new RateTypeAsyncTask().execute(AppContext.sharedPref.getSharePrefString("username"));

        //重新签到按钮事件
        findViewById(R.id.btn_reset_secretkey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap runs the full open, fetch and load chain from the start.
                checkSDK();
            }
        });
    }


    /**
     * Picks the reader by PayConstants.field1 and opens it. For example, "04" goes to
     * openNewLandDevice and "07" to openACDevice. Each open method ends, directly or through a
     * handler, in writeSignKey. An empty or unknown code still tries openDevice and also shows a
     * "terminal info lost" alert.
     */
    final void checkSDK() {
        progressDialog.setMessage("正在打开设备");
        progressDialog.show();
        // onPostExecute stores "" rather than null when FILED1 is missing, so an absent code falls
        // through to the final else.
        if (PayConstants.field1.equals("01")) {
            // With phone type "03" nothing opens here: message 12 registered AudioBroastCast, and
            // the reader opens when a headset-plug broadcast arrives.
            if (PayConstants.terminalPhoneType.equals("03")) {

            } else {//蓝牙连接
                openDevice();
            }

        } else if (PayConstants.field1.equals("02")) {
            openXNDevice();
        } else if (PayConstants.field1.equals("05")) {
            openTYDevice();
        } else if (PayConstants.field1.equals("03")) {//迈锋
            openMFDevice();
        } else if (PayConstants.field1.equals("04")) {//新大陆
            openNewLandDevice();
        } else if (PayConstants.field1.equals("06")) {
            openJHLDevice();
        } else if (PayConstants.field1.equals("07")) {
            openACDevice();
        } else {
            // Falls back to the reader path used by code "01" before showing the alert.
            openDevice();
            showToast(1, "终端信息丢失！");
        }
    }
    /**
     * Reacts to HEADSET_PLUG broadcasts, which Android sends for both plugging and unplugging; the
     * state extra is not read, so every change reopens the device. Music volume is set to maximum
     * before opening. Code "03" goes to openMFDevice and every other code to openDevice.
     */
    class AudioBroastCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
                AudioManager  aMgr = (AudioManager) AppContext.getInstance().getSystemService(Context.AUDIO_SERVICE);
                // The third argument, 0, sets the volume without showing the system volume UI.
                aMgr.setStreamVolume(AudioManager.STREAM_MUSIC,aMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                progressDialog.setMessage("正在打开设备");
                progressDialog.show();
                if (!PayConstants.field1.equals("03"))
                    openDevice();
                else openMFDevice();
            }

        }
    }

    /**
     * AsyncTask 请求费率信息
     */
    class RateTypeAsyncTask extends AsyncTask<String, Integer, Map<String, Object>> {
        /**
         * Shows the loading dialog before the request, so the user sees progress while
         * doInBackground runs.
         */
        @Override
        protected void onPreExecute() {
            showLoadingDialog();
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> requestParamsMap = new HashMap<>();
            // params[0] is the username that onCreate reads from shared preferences.
            requestParamsMap.put("USRMP", params[0]);//用户名
            requestParamsMap.put("APP_VERSION", getVersion());//版本号
            // Runs off the main thread; a null result is treated in onPostExecute as a network
            // error.
            return ApiClient.postForXmlMap("https://pay-server.example/RMobPay/800245.xml", requestParamsMap);
        }

        @Override
        protected void onPostExecute(Map<String, Object> rateTypeMap) {
            if (rateTypeMap != null) {
                // "000000" is the success code that every response in this class is checked
                // against.
                if ("000000".equals(rateTypeMap.get("RSPCOD"))) {
                    // A new DeviceInfo is built from BLUENAME and BLUEMAC; openDevice,
                    // openACDevice and the other open methods later read its name and identifier.
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.setName(StringUtils.toString(rateTypeMap.get("BLUENAME")));
                    deviceInfo.setIdentifier(StringUtils.toString(rateTypeMap.get("BLUEMAC")));
                    // The response key is spelled FILED1; a missing value is stored as "" so
                    // checkSDK's equals calls never see null.
                    if (rateTypeMap.get("FILED1") == null) {
                        PayConstants.field1 = "";
                    } else {
                        PayConstants.field1 = rateTypeMap.get("FILED1").toString();
                    }
                    if (rateTypeMap.get("TER_PHONE_TYPE") == null) {
                        PayConstants.terminalPhoneType = "";
                    } else {
                        PayConstants.terminalPhoneType = rateTypeMap.get("TER_PHONE_TYPE").toString();
                    }
                    // Phone type "03" means an audio-jack reader: the channel is set to AUDIOJACK
                    // and message 12 registers the headset receiver. Every other value uses
                    // BLUETOOTH.
                    if (PayConstants.terminalPhoneType.equals("03")) {
                        rskHandler.sendEmptyMessage(12);
                        deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
                    } else {
                        deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                    }
                    // The activity field and the global are set to the same new object, so later
                    // reads of either see the server's values.
                    ResetSecretKeyActivity.this.deviceInfo = PayConstants.deviceInfo = deviceInfo;
                    mac = PayConstants.deviceInfo.getIdentifier();
                    Object terminalNoValue = rateTypeMap.get("TER_NO");
                    String terminalNo = terminalNoValue == null ? "" : terminalNoValue.toString();
                    // An empty or missing TER_NO leaves the earlier PayConstants.terminalNo in
                    // place; writeSignKey and writeSignKeySuccess send that value as TERMID.
                    if (!TextUtils.isEmpty(terminalNo)) {
                        PayConstants.terminalNo = terminalNo;
                    }
                } else {
                    Toast.makeText(ResetSecretKeyActivity.this, Utils.toS(rateTypeMap.get("RSPMSG")), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ResetSecretKeyActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(rateTypeMap);
            // The dialog is dismissed after the toast; any exception from dismissing is only
            // printed.
            try {
                dismissLoadingDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Required by DeviceControl.getInstance; every event it receives is ignored.
     */
    private final class ITCommunicationCallBack implements ReaderCallback {

        @Override
        public void onError(int errorCode, String message) {
        }

        @Override
        public void onWaitingcard() {
        }

        @Override
        public void onWaitingPin() {
        }

        @Override
        public void onWaitingOper() {
        }
        @Override
        public void onNfcSwipingcard() {

        }

        @Override
        public void onShowMessage(String message) {
        }

        @Override
        public void onICWaitingOper() {

        }

        @Override
        public void onRemoveCard(int status, String message) {

        }

        @Override
        public void onQueryIcRecord(int status, String message) {

        }
        @Override
        public void onUploadOfflineTradeRecord(int status, String message) {

        }

        @Override
        public void onTimeout() {
        }
    }

    /**
     * Drives the "07" flow. Message 7 (connected) calls writeSignKey, which sends 1. Message 1
     * loads the master key, whose success sends 2. Message 2 loads the PIN key, whose success
     * sends 3, and 3 reports to the server. Message 0 is the 40-second timeout and 5 is connect
     * failure.
     */
    Handler acHandler = new Handler() {
        @Override
        public void handleMessage(Message _msg) {
            // Every message first dismisses the base activity's loading dialog, whatever its code.
            dismissLoadingDialog();

            switch (_msg.what) {
                case 0:{
                    //蓝牙连接超时
                    progressDialog.dismiss();
                    try {
                        // Any earlier alert is closed first so only one timeout dialog is on
                        // screen; errors while dismissing are ignored.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                    dialog = new SweetAlertDialog(ResetSecretKeyActivity.this, SweetAlertDialog.ERROR_TYPE);
                    dialog.setTitleText("提示");
                    dialog.setContentText("蓝牙连接超时，请重试");
                    dialog.setConfirmText("确定");
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                }
                case 1:
                    // Clears the stored identifier before loadACMasterKey; loadACMasterKey itself
                    // does not read it.
                    mac = null;
                    loadACMasterKey();
                    break;
                case 2:
                    // Built once and reused; success goes on to message 3, while failure only
                    // toasts and ends the chain.
                    if (mLoadPinKeyListener == null) {
                        mLoadPinKeyListener = new PinKeyLoadListener() {
                            @Override
                            public void onLoadPinKeySucc() {
                                acHandler.sendEmptyMessage(3);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                T.showCustomeShort(ResetSecretKeyActivity.this, "工作密钥导入失败：" + message);
                                dismissLoadingDialog();
                            }
                        };
                    }
                    // Loads pinKey at index 0; it was filled by writeSignKey before message 1
                    // started this chain.
                    mBluetoothMposDevice.loadPinKey(Byte.valueOf((byte) 0), pinKey, mLoadPinKeyListener);
                    break;
                case 3:
                    writeSignKeySuccess();
                    break;
                case 5:
                    // Cancels the pending 40-second message 0, so a late timeout alert does not
                    // follow the failure alert.
                    removeMessages(0);
                    progressDialog.dismiss();
                    showMessage("提示", "设备连接失败", SweetAlertDialog.ERROR_TYPE, true);
                    break;
                case 7:
                    // Cancels the timeout as soon as the link is up, because key loading may take
                    // longer than the 40 s left.
                    removeMessages(0);
                    showMessage("提示", "设备连接成功，正在获取设备信息", 6, true);
                    writeSignKey();
                    break;

            }
        }
    };

    /**
     * The 40000 ms timeout is queued before connecting, so a search that never calls back still
     * ends with the timeout alert from message 0.
     */
    private void openACDevice() {
        Message msg = acHandler.obtainMessage();
        msg.what = 0;
        acHandler.sendMessageDelayed(msg, 40000);
        mBluetoothMposDevice = DeviceControl.getInstance(this, cccallback);
        // mac is cleared here, so only deviceName decides below whether a connect starts, and
        // connect gets null for the identifier.
        mac = null;
        deviceName = deviceInfo.getName();
        // The reader is found by a search, so the link is up only when the listener hears of it:
        // 7 goes on to the keys, 5 reports the failure.
        if (mBtConnectListener == null) {
            mBtConnectListener = new BtConnectListener() {
                @Override
                public void onConnectSucc() {
                    acHandler.sendEmptyMessage(7);
                }

                @Override
                public void onConnectFail() {
                    acHandler.sendEmptyMessage(5);
                }

                @Override
                public void onDeviceNotFind() {
                    acHandler.sendEmptyMessage(5);
                }

                @Override
                public void onDisconnected() {
                }
            };
        }
        // && binds tighter than ||, so this reads "identifier non-empty or name non-empty". When
        // both are empty nothing starts and only the timeout ends the wait.
        if (mac != null && !mac.equals("") || deviceName != null && !deviceName.equals("")) {
                // connect runs on its own thread, and its result comes back only through
                // mBtConnectListener.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothMposDevice.connect(deviceName, null, mBtConnectListener);
                    }
                }).start();
        }
    }

    /**
     * Tries three routes in order: if already connected, it asks for device info; otherwise it
     * connects by identifier, then by name; with neither, it prompts the user to scan. Connecting
     * goes through the listener registered in initJHL: message 31 asks for device info, and 33
     * then calls writeSignKey.
     */
    private void openJHLDevice() {
        // Registers the listener before any connect call, so the onConnected callback has a
        // handler to post to.
        initJHL();
        deviceName = PayConstants.deviceInfo.getName();
        mac = PayConstants.deviceInfo.getIdentifier();
        if (mJHLController.isBTConnected()) {//连接上了
            mJHLController.GetDeviceInfo();
        } else if (mac != null && mac.length() > 0) {
            // The Bluetooth calls run on worker threads; their results come back only through the
            // listener.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mJHLController.onConnectBluetooth(0, mac);//连接蓝牙
                }
            }).start();
        } else if (deviceName != null && !deviceName.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mJHLController.connectName(JHLSwiperController.btTimeout, deviceName);
                }
            }).start();
        } else {
            updateDialogDes("请先扫描选择设备后再连接");
        }
    }

    private void initJHL() {
        // Fetches the shared instance and replaces its listener on every call, so only the latest
        // listener receives events.
        mJHLController = JHLSwiperController.getInstance(this);
        mJHLController.setCSwiperStateChangedListener(new CSwiperStateChangedListener() {
            @Override
            public void onConnected() {
                // Each callback posts a code instead of working directly, so JHLHandler reacts on
                // the main thread: 31 connected, 30 timeout, 32 error, 33 device info.
                JHLHandler.sendEmptyMessage(31);
            }

            @Override
            public void onConnectTimeout() {
                JHLHandler.sendEmptyMessage(30);
            }
            @Override
            public void onBluetoothBounding() {

            }
            @Override
            public void onError(int i, String s) {
                JHLHandler.sendEmptyMessage(32);
            }

            @Override
            public void onDeviceInfo(Map<String, String> map) {
                JHLHandler.sendEmptyMessage(33);
            }

            @Override
            public void onTradeCancel() {
            }

            @Override
            public void onSwipeCardTimeout() {
            }

            @Override
            public void onScanTimeout() {
            }

            @Override
            public void onDecodeCompleted(Map<String, String> map) {
            }

            @Override
            public void onDecodeICCompleted(Map<String, String> map) {

            }

            @Override
            public void onCardNumber(String s, int i, String s1) {
            }

            @Override
            public void swipCardState(String s, boolean b) {
            }

            @Override
            public void onWaitingForCardSwipe() {
            }

            @Override
            public void onDeviceFound(ArrayList<BluetoothIBridgeDevice> list) {
            }

            @Override
            public void onDetectIC() {
            }

            @Override
            public void onDetectTrack() {
            }
        });
    }


    /**
     * Steps for the "06" reader. 0 loads the master key, 1 loads the PIN key and 3 reports
     * success; 2 and 4 forward failure to rskHandler as 14. 30-33 mirror the connection events
     * from initJHL.
     */
    Handler JHLHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    loadJHLMasterKey();
                    break;
                }
                case 1: {
                    loadJHLPinKey();
                    break;
                }
                case 2: {//主密钥导入失败！
                    rskHandler.sendEmptyMessage(14);
                    break;
                }
                case 3: {
                    writeSignKeySuccess();
                    break;
                }
                case 4: {//密钥导入失败！
                    rskHandler.sendEmptyMessage(14);
                    break;
                }
                case 30:
                    JHLDevice_isConnect = false;
                    break;
                case 31:
                    JHLDevice_isConnect = true;
                    // Reaching device info (message 33) is what starts the key request, so
                    // connecting alone never calls writeSignKey.
                    mJHLController.GetDeviceInfo();
                    break;
                case 32: {
                    // The progress dialog from checkSDK is closed before the error alert, so the
                    // two don't overlap.
                    progressDialog.dismiss();
                    showMessage("提示", "设备通讯错误", SweetAlertDialog.ERROR_TYPE, true);
                    break;
                }
                case 33: {
                    writeSignKey();
                    break;
                }
            }
        }
    };

    /**
     * Phone types "04" and "02" start the SDK in Bluetooth mode, and "03" in audio mode; any other
     * type skips Init but still sends message 11. Message 11 runs connectMFDevices on a worker
     * thread.
     */
    private void openMFDevice() {
        if (ResetSecretKeyActivity.this.openMFAudioFlag) {
            if (PayConstants.terminalPhoneType.equals("04") || PayConstants.terminalPhoneType.equals("02")) {
                Controler.Init(ResetSecretKeyActivity.this, CommEnum.CONNECTMODE.BLUETOOTH, 3);
            } else if (PayConstants.terminalPhoneType.equals("03")) {
                Controler.Init(ResetSecretKeyActivity.this, CommEnum.CONNECTMODE.AUDIO, 3);
            }
            rskHandler.sendEmptyMessage(11);
        }
    }

    /*
   打开联迪设备
    */
    private void openDevice() {
        // getInstance returns the same reader object each time. When it is already connected, the
        // open step is skipped and the key request starts directly.
        reader = LandiMPos.getInstance(getApplicationContext());
        if (reader.isConnected()) {
            writeSignKey();
        } else {
            // openSucc and openFail come from the reader SDK, which is why openFail moves its
            // dialog work onto the UI thread.
            reader.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX,
                    deviceInfo, new BasicReaderListeners.OpenDeviceListener() {
                        @Override
                        public void openSucc() {
                            //服务器获取主密钥
                            writeSignKey();
                        }

                        @Override
                        public void openFail() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    SweetAlertDialog failDialog = new SweetAlertDialog(ResetSecretKeyActivity.this, SweetAlertDialog.ERROR_TYPE);
                                    failDialog.setTitleText("提示");
                                    failDialog.setContentText("设备未连接或未打开");
                                    failDialog.setConfirmText("确定");
                                    //重新选择设备
                                    failDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            // The "rechoose" action opens GetDeviceInfo to pick a
                                            // device again, and this activity then finishes.
                                            Intent intent = new Intent(ResetSecretKeyActivity.this, GetDeviceInfo.class);
                                            intent.setAction("rechoose");
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    failDialog.show();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * 加载主密钥 联迪
     */
    final void loadPinKey() {
        // Writes mainKey into slot 0 of the "01" reader; a load error shows the generic
        // key-import-failure alert through message 14.
        reader.loadMasterKey((byte) 0, mainKey, new BasicReaderListeners.LoadMasterKeyListener() {
            @Override
            public void onLoadMasterKeySucc() {
                // The PIN key next ($11), then 10.
                new ResetSecretKeyActivity$11(ResetSecretKeyActivity.this).onLoadMasterKeySucc();
            }

            @Override
            public void onError(int errorCode, String message) {
                rskHandler.sendEmptyMessage(14);
            }
        });
    }

    private void openXNDevice() {
        // The XN reader connected earlier (bind or swipe screen) gets the keys.
        if (PosCommands.isPosConnected(getApplicationContext())) {
            // Runs only when PosCommands already reports a connection; otherwise nothing starts
            // and the progress dialog from checkSDK stays up.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Posting to rskHandler is allowed from this thread because the Handler
                    // delivers on the main looper. writeSignKey itself runs on this worker thread.
                    rskHandler.sendEmptyMessage(7);
                    writeSignKey();
                }
            }).start();
        }
    }

    /**
     * Forwards any message's what code to rskHandler unchanged; returning false lets the handler
     * that owns the callback also process the message.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            rskHandler.sendEmptyMessage(msg.what);
            return false;
        }
    };

    /**
     * All four key listeners and the event delegate post to rskHandler. initDevice gets a second
     * try when the first returns false. If the reader is not yet connected, a worker thread
     * connects by device name and then polls isConnected.
     */
    public void openTYDevice() {
        //获取设备对象，检测设备平台
        masterKeyListener = new MasterKeyListener(rskHandler);
        trackKeyListener = new TrackKeyListener(rskHandler);
        macKeyListener = new MacKeyListener(rskHandler);
        pinKeyListener = new PinKeyListener(rskHandler);
        deviceApi = new DeviceApi(getApplication(), TAG);
        delegate = new DeviceEventDelegate(rskHandler);

        //初始化指令
        initFlag = deviceApi.initDevice();
        deviceApi.setDelegate(delegate);
        if (!initFlag) {
            initFlag = deviceApi.initDevice();
        }

        if (deviceApi.isConnected()) {
            is_connet = true;
            writeSignKey();
        } else {
            new Thread() {
                @Override
                public void run() {
                    try {
                        deviceApi.doConnectBlueTooth(PayConstants.deviceInfo.getName(), 20);
                        int i = 0;
                        // Polls every 500 ms at most 20 times, so the wait ends after about 10 s;
                        // it then reports 7 and calls writeSignKey, or reports 5.
                        while (!deviceApi.isConnected() && i < 20) {
                            Thread.sleep(500);
                            i++;
                        }
                        if (deviceApi.isConnected()) {
                            is_connet = true;
                            rskHandler.sendEmptyMessage(7);
                            writeSignKey();
                        } else {
                            rskHandler.sendEmptyMessage(5);
                        }
                    } catch (Exception e) {
                        rskHandler.sendEmptyMessage(5);
                    }
                }
            }.start();
        }
    }

    /**
     * Loads the hex master key into slot 0 off the main thread. Return value 0 goes on to
     * loadNewLandPinKey; anything else reports 14.
     */
    final void loadNewLandKey() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = controller.loadMainKey(mainKeySrt, 0, false);
                if (ret == 0) {
                    loadNewLandPinKey();
                } else {
                    rskHandler.sendEmptyMessage(14);
                }

            }
        }).start();

    }

    /**
     * Status handler shared by most branches. 2 loads the "05" PIN key, 5 is connect failure, 7 is
     * connected, 9 is a server or device error, 10 reports success to the server, 11 connects code
     * "03", 12 registers the headset receiver, 13-14 are failures and 15 is final success.
     */
    Handler rskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message first dismisses the loading dialog, whatever its code.
            dismissLoadingDialog();

            switch (msg.what) {
                case 2:
                    loadTYPinKey();
                    break;
                case 5:
                    progressDialog.dismiss();
                    showMessage("提示", "设备连接失败", SweetAlertDialog.ERROR_TYPE, true);
                    break;
                case 7:
                    showMessage("提示", "设备连接成功，正在获取设备信息", 6, true);
                    break;
                case 9:
                    progressDialog.dismiss();
                    // msg.obj holds the server's RSPMSG or a text from connectMFDevices; without
                    // it a generic failure text is shown.
                    showMessage("提示", msg.obj != null ? msg.obj : "获取签到信息失败，请重新获取", SweetAlertDialog.ERROR_TYPE, true);
                    break;
                case 10:
                    //密钥导入成功，通知后台
                    writeSignKeySuccess();
                    // Every loader that finishes with 10 ends in the server confirmation, whose
                    // success comes back as 15.
                    break;
                case 11:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connectMFDevices();
                        }
                    }).start();
                    break;
                case 12:
                    //耳机设备，监听插入
                    audioBroastCast = new AudioBroastCast();
                    // Registered each time message 12 arrives; onDestroy unregisters it only for
                    // phone type "03", and only when an instance exists.
                    registerReceiver(audioBroastCast, new IntentFilter("android.intent.action.HEADSET_PLUG"));
                    break;
                case 13:
                    progressDialog.dismiss();
                    showMessage("提示", "设备未连接或未打开", SweetAlertDialog.ERROR_TYPE, true);
                    break;
                case 14:
                    progressDialog.dismiss();
                    showMessage("提示", "密钥导入失败", SweetAlertDialog.ERROR_TYPE, true);
                    break;
                case 15:
                    progressDialog.dismiss();
                    showMessage("提示", "密钥导入成功！", SweetAlertDialog.SUCCESS_TYPE, true);
                    break;

            }
        }
    };

    /**
     * For code "05" with a live connection, logs off on a worker thread and polls for up to 10 s
     * (20 x 500 ms). The two other connected cases disconnect and return at once, so the receiver
     * and DeviceControl cleanup below is skipped for them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //蓝牙设备，关闭蓝牙
        if (PayConstants.field1.equals("05")) {
            if (is_connet) {
                is_connet = false;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            deviceApi.logoff();
                            int i = 0;
                            while (deviceApi.isConnected() && i < 20) {
                                Thread.sleep(500);
                                i++;
                            }
                        } catch (Exception e) {

                        }
                    }
                }.start();
            }
        } else if (newlandDevice_isConnect) {
            controller.disconnect();
            return;
        }else if (JHLDevice_isConnect){
            mJHLController.disconnectBT();
            return;
        }


        // Only the most recent receiver instance is unregistered.
        if (PayConstants.terminalPhoneType.equals("03") && audioBroastCast != null) {
            unregisterReceiver(audioBroastCast);
        }
        // Closes and destroys the "07" reader's channel and drops the reference, so a new
        // DeviceControl.getInstance call is needed next time.
        if (mBluetoothMposDevice != null) {
            mBluetoothMposDevice.closeChannel();
            mBluetoothMposDevice.destroy();
            mBluetoothMposDevice = null;
        }

    }

    /**
     * Loads mainKey into slot 0 of the "07" reader. Success posts 2 to acHandler for the PIN key;
     * failure only toasts and dismisses the loading dialog.
     */
    final void loadACMasterKey() {
        if(mLoadMasterKeyListener==null) {
            mLoadMasterKeyListener = new MasterKeyLoadListener() {
                @Override
                public void onLoadMasterKeySucc() {
                    acHandler.sendEmptyMessage(2);
                }

                @Override
                public void onError(int errorCode, String message) {
                    T.showCustomeShort(ResetSecretKeyActivity.this, "主密钥导入失败：" + message);
                    dismissLoadingDialog();
                }
            };
        }
        mBluetoothMposDevice.loadMasterKey(Byte.valueOf((byte) 0), mainKey, mLoadMasterKeyListener);
    }


    final void loadJHLMasterKey() {
        if (mainKey != null && !mainKey.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Passing null as the listener makes the call report through its int result,
                    // where 0 means success.
                    int result = mJHLController.loadMasterKey((byte) 0, mainKey, null);//加载成功返回0
                    if (result == 0) {
                        // After a good master key, message 1 loads the PIN key 2400 ms later
                        // instead of right away.
                        JHLHandler.sendEmptyMessageDelayed(1, 2400);
                    } else {
                        JHLHandler.sendEmptyMessage(2);
                    }
                }
            }).start();
        } else {
            // Reached when mainKey is null, that is, before writeSignKey has stored a key.
            showMessage("提示", "灌注主密钥失败！", SweetAlertDialog.ERROR_TYPE, true);
        }
    }

    /**
     * 加载pin密钥
     */
    final void loadJHLPinKey() {
        // Sends the PIN key three times followed by an 8-byte all-zero check value. For example, a
        // 16-byte key gives 48 bytes, plus 8 = 56 bytes, loaded into slot 0.
        if (mJHLpinKey != null && !mJHLpinKey.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte PinAlg = 0x4;
                    byte[] keyCheckValue = new byte[8];
                    byte[] pinKeyEnc = ByteArrayUtils.byteMerger(ByteArrayUtils.byteMerger(mJHLpinKey, mJHLpinKey), mJHLpinKey);
                    int result = mJHLController.loadPinKey((byte) 0, ByteArrayUtils.byteMerger(pinKeyEnc, keyCheckValue), null);
                    if (result == 0) {
                        JHLHandler.sendEmptyMessage(3);
                    } else {
                        JHLHandler.sendEmptyMessage(4);
                    }
                }
            }).start();
        } else {
            showMessage("提示", "灌注工作密钥失败！", SweetAlertDialog.ERROR_TYPE, true);
        }
    }


    /*=====新大陆=====*/

    //获取终端信息及连接终端
    private void openNewLandDevice() {
        // The dialog is made non-cancellable by outside touches so the user can't dismiss it while
        // the connection is pending.
        progressDialog.setCanceledOnTouchOutside(false);

        if (progressDialog != null) {
            progressDialog.setMessage("正在打开设备");
            progressDialog.show();
        }
        emvTransInfo = new EmvTransInfo();
        mac = PayConstants.deviceInfo.getIdentifier();
        // A new controller is created on each open, and onDestroy disconnects the latest one.
        controller = new com.td.three.mmb.pay.device.newland.NewlandController(getApplicationContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // connectBT is given the driver class name and the stored device name; 0 means
                // connected, which marks the flag, reports 7 and starts writeSignKey on this
                // thread.
                int error = controller.connectBT(getApplicationContext(), ME3X_DRIVER_NAME, PayConstants.deviceInfo.getName());
                if (error == 0) {
                    newlandDevice_isConnect = true;
                    rskHandler.sendEmptyMessage(7);
                    writeSignKey();
                } else {
                    rskHandler.sendEmptyMessage(5);
                }
            }
        }).start();
    }

    //密钥导入
    final void loadNewLandPinKey() {
        // Doubles the PIN key and sends it as hex. For example, 16 bytes become 32 bytes, which is
        // 64 hex characters; 0 reports 10 and anything else 14.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String pinKeyEnc1 = ByteArrayUtils.bytesToHexString(ByteArrayUtils.byteMerger(pinKey, pinKey));
                int pinRet = controller.downloadWorkingKey_PIN(pinKeyEnc1);
                if (pinRet == 0) {
                    rskHandler.sendEmptyMessage(10);
                } else rskHandler.sendEmptyMessage(14);
            }
        }).start();
    }

    //向后台获取密钥
    final void writeSignKey() {
        // Requests the keys for the stored user and terminal. On success it stores KEY, PIN and
        // KEYID and starts the loader that field1 selects. Every failure path (empty body,
        // non-success code, parse error, missing KEYID, transport failure) ends in rskHandler
        // message 9.
        Map<String, Object> requestParamsMap = new HashMap<>();
        requestParamsMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));//用户名
        requestParamsMap.put("TERMID", PayConstants.terminalNo);//终端号
        String url = "https://pay-server.example/RMobPay/900012.xml";
        HttpRequests.post(ResetSecretKeyActivity.this, url, requestParamsMap, new HttpRequests.HttpCallback() {
            @Override
            public void onSuccess(String t) {
                try {
                    if (!TextUtils.isEmpty(t)) {
                        Map<String, Object> loginMap = com.td.three.mmb.pay.net.XmlResponseParser.toMap(DocumentHelper.parseText(t));
                        if ("000000".equals(loginMap.get("RSPCOD"))) {
                            // Concatenating with "" turns a missing KEY into the text "null",
                            // which then goes through hexStringToBytes.
                            mainKeySrt = loginMap.get("KEY") + "";
                            mainKey = ByteArrayUtils.hexStringToBytes(mainKeySrt);
                            pinKeySrt = loginMap.get("PIN") + "";
                            pinKey = ByteArrayUtils.hexStringToBytes(pinKeySrt);
                            byte[] keyID = ByteArrayUtils.hexStringToBytes(loginMap.get("KEYID").toString());// 密钥ID
                            // Only the first byte of KEYID is kept as the index.
                            masterKeyIndex = keyID[0];
                            //按设备类型导入密钥
                            if (PayConstants.field1.equals("01")) {
                                loadPinKey();
                            } else if (PayConstants.field1.equals("02")) {
                                loadXNPinKey();
                            } else if (PayConstants.field1.equals("03")) {
                                loadMFPinKey();
                            } else if (PayConstants.field1.equals("04")) {
                                loadNewLandKey();
                            } else if (PayConstants.field1.equals("05")) {
                                loadTYPinKey();
                            } else if (PayConstants.field1.equals("06")) {
                                // Copies the key into the static field that loadJHLPinKey reads,
                                // then starts JHLHandler at step 0.
                                mJHLpinKey = pinKey;
                                JHLHandler.sendEmptyMessage(0);
                            } else if (PayConstants.field1.equals("07")) {
                                // acHandler message 1 runs loadACMasterKey on the main thread,
                                // which then goes on to the PIN key.
                                acHandler.sendEmptyMessage(1);
                            }
                        } else {
                            Message msg = rskHandler.obtainMessage();
                            msg.what = 9;
                            msg.obj = loginMap.get("RSPMSG");
                            rskHandler.sendMessage(msg);
                        }
                    } else {
                        rskHandler.sendEmptyMessage(9);
                    }
                } catch (Exception e) {
                    rskHandler.sendEmptyMessage(9);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                rskHandler.sendEmptyMessage(9);
            }
        });
    }

    //密钥导入成功，通知后台
    final void writeSignKeySuccess() {
        // Reports successful loading for the same user and terminal; "000000" shows the success
        // alert through 15, and any other outcome shows message 9 with RSPMSG when present.
        Map<String, Object> requestParamsMap = new HashMap<>();
        requestParamsMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));//用户名
        requestParamsMap.put("TERMID", PayConstants.terminalNo);//终端号
        String url = "https://pay-server.example/RMobPay/900013.xml";
        HttpRequests.post(ResetSecretKeyActivity.this, url, requestParamsMap, new HttpRequests.HttpCallback() {
            @Override
            public void onSuccess(String t) {
                try {
                    if (!TextUtils.isEmpty(t)) {
                        Map<String, Object> loginMap = com.td.three.mmb.pay.net.XmlResponseParser.toMap(DocumentHelper.parseText(t));
                        if ("000000".equals(loginMap.get("RSPCOD"))) {
                            rskHandler.sendEmptyMessage(15);
                        } else {
                            Message msg = rskHandler.obtainMessage();
                            msg.what = 9;
                            msg.obj = loginMap.get("RSPMSG");
                            rskHandler.sendMessage(msg);
                        }
                    } else {
                        rskHandler.sendEmptyMessage(9);
                    }

                } catch (Exception e) {
                    rskHandler.sendEmptyMessage(9);
                }

            }
            @Override
            public void onFailure(int errorNo, String strMsg) {
                rskHandler.sendEmptyMessage(9);
            }
        });
    }

    //密钥导入
    protected void loadMFPinKey(){
        //导入主密钥
        if (Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK_SN, CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE, ByteArrayUtils.subBytes(mainKey, 0, 8), ByteArrayUtils.subBytes(mainKey, 8, 8), ByteArrayUtils.subBytes(mainKey, 16, 4)).loadResult) {
            //导入pin 密钥
            byte[] pinKeyEnc = ByteArrayUtils.byteMerger(ByteArrayUtils.byteMerger(pinKey, pinKey), pinKey);
            // The master key goes in as bytes 0-7, 8-15 and 16-19 of mainKey. The PIN key goes in
            // three times over, so a 16-byte key gives a 48-byte buffer with its length passed
            // alongside. Only when both results are true is success (10) sent; otherwise 14 is
            // sent.
            if (Controler.LoadWorkKey(CommEnum.KEYINDEX.INDEX0, CommEnum.WORKKEYTYPE.DOUBLEMAG, pinKeyEnc, pinKeyEnc.length).loadResult) {
                rskHandler.sendEmptyMessage(10);
            } else {
                rskHandler.sendEmptyMessage(14);
            }
        } else {
            rskHandler.sendEmptyMessage(14);
        }
    }

    //导入主密钥和pin密钥
    final void loadXNPinKey() {
        // Same layout as the "03" loader: master key bytes 0-7, 8-15 and 16-19, then the PIN key
        // three times. A result counts only when both the communication status is NOERROR and
        // success is true.
        MainKeyResult mainKeyResult = PosCommands.loadMainKey(getApplicationContext(), BluetoothCommEnum.MAINKEYENCRYPT.KEK,
                BluetoothCommEnum.KEYINDEX.INDEX0, BluetoothCommEnum.MAINKEYTYPE.DOUBLE,
                ByteArrayUtils.subBytes(mainKey, 0, 8), ByteArrayUtils.subBytes(mainKey, 8, 8),
                ByteArrayUtils.subBytes(mainKey, 16, 4));
        if (mainKeyResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR) && mainKeyResult.success) {
            byte[] pinKeyEnc = ByteArrayUtils.byteMerger(ByteArrayUtils.byteMerger(pinKey, pinKey), pinKey);
            WorkKeyResult workKeyResult = PosCommands.saveWorkKey(getApplicationContext(), BluetoothCommEnum.KEYINDEX.INDEX0,
                    BluetoothCommEnum.WORKKEYTYPE.DOUBLEMAG, pinKeyEnc, pinKeyEnc.length);
            if (workKeyResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR) && workKeyResult.success) {
                rskHandler.sendEmptyMessage(10);
            } else {
                // Failure here shows a toast instead of sending 14, so the progress dialog from
                // checkSDK is not dismissed by this path.
                dismissLoadingDialog();
                T.showCustomeShort(this, "错误：密钥导入失败");
            }
        } else {
            dismissLoadingDialog();
            T.showCustomeShort(this, "错误：密钥导入失败");
        }
    }

    //实例化pin密钥
    protected void loadTYPinKey() {
        // On a worker thread, makes sure the device is initialised, then loads the master key, the
        // PIN key (31) and the MAC key (32) in that order. Any non-zero result stops the chain
        // with 14.
        new Thread() {
            @Override
            public void run() {
                if (!initFlag) {
                    initFlag = deviceApi.initDevice();
                }
                if (initFlag) {

                    int ret = deviceApi.downloadMainKey(mainKeySrt, 0, false, masterKeyListener);//主密钥下载
                    if (ret == 0) {
                        // The PIN key is doubled and hex-encoded; the MAC key below is built from
                        // the same pinKey bytes, so both slots get the same value.
                        String pinKeyEnc1 = ByteArrayUtils.bytesToHexString(ByteArrayUtils.byteMerger(pinKey, pinKey));
                        ret = deviceApi.downloadWorkingKey_PIN(pinKeyEnc1, 31, pinKeyListener);//pin密钥下载
                        if (ret == 0) {//下载pin密钥成功，则下载mac密钥
                            String macKeyEnc1 = ByteArrayUtils.bytesToHexString(ByteArrayUtils.byteMerger(pinKey, pinKey));
                            ret = deviceApi.downloadWorkingKey_MAC(macKeyEnc1, 32, macKeyListener);//下载mac密钥
                            if (ret == 0) {
                                rskHandler.sendEmptyMessage(10);
                            } else {
                                rskHandler.sendEmptyMessage(14);
                            }
                        } else {
                            rskHandler.sendEmptyMessage(14);
                        }
                    } else {
                        rskHandler.sendEmptyMessage(14);
                    }
                } else {
                    rskHandler.sendEmptyMessage(14);
                }
            }
        }.start();
    }

    /**
     * 连接设备
     */
    protected void connectMFDevices() {
        // Phone types "04" and "02" connect by identifier, or by name when the identifier is
        // empty; "03" connects with an empty string. Any other type leaves rc as it was, and when
        // rc is still null, reading bConnected throws and the catch reports connection failure.
        try {
            // 连接设备
            if (PayConstants.terminalPhoneType.equals("04") || PayConstants.terminalPhoneType.equals("02")) {
                mac = PayConstants.deviceInfo.getIdentifier();
                if (TextUtils.isEmpty(mac)) {
                    rc = Controler.connectPos(PayConstants.deviceInfo.getName());
                } else
                    rc = Controler.connectPos(mac);
            } else if (PayConstants.terminalPhoneType.equals("03")) {
                rc = Controler.connectPos("");
            }
            if (rc.bConnected) {
                // Cleared here so that later headset broadcasts or button taps skip Init and
                // reconnecting.
                openMFAudioFlag = false;
                // Device info must be readable before keys are requested; a read error reports
                // message 9 with its own text.
                ReadPosInfoResult rs = Controler.ReadPosInfo();
                if (rs.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    sn = rs.sn;
                    if (!sn.equals(PayConstants.terminalNo)) {
                    }

                    writeSignKey();

                } else {
                    Message msgs = rskHandler.obtainMessage();
                    msgs.arg1 = 0;
                    msgs.what = 9;
                    msgs.obj = "获取设备信息失败";
                    rskHandler.sendMessage(msgs);
                }
            } else {
                Message msgs = rskHandler.obtainMessage();
                msgs.arg1 = 0;
                msgs.what = 9;
                msgs.obj = "设备连接失败";
                rskHandler.sendMessage(msgs);
            }
        } catch (Exception e) {
            Message msgs = rskHandler.obtainMessage();
            msgs.arg1 = 0;
            msgs.what = 9;
            msgs.obj = "设备连接失败";
            rskHandler.sendMessage(msgs);
        }
    }

    /**
     * 私有弹出框
     *
     * @param msg
     */
    final void showMsg(String msg) {
        // Shows a plain alert with an OK button; if building or showing it throws, the activity
        // finishes.
        try {
            alert = new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                    .setMessage(msg)
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
            alert.create().show();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * The first press of the hardware back key is consumed, so the screen is left only through the
     * title-bar back button; repeated key events go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 得到软件版本号
     *
     * @return
     */
    private int getVersion() {
        // Returns the installed versionCode, or 0 if the package lookup throws; RateTypeAsyncTask
        // sends it as APP_VERSION.
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    /**
     * Shows a non-cancellable alert of dialog type i, not a toast; checkSDK passes 1 for the
     * lost-terminal message.
     */
    private void showToast(int i,String msg){
            SweetAlertDialog dialog = new SweetAlertDialog(ResetSecretKeyActivity.this, i);
            dialog.setTitleText("提示");
            dialog.setContentText(msg);
            dialog.setConfirmText("确定");
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
    }

    /**
     * Does nothing when the message is null or its text is empty, so callers may pass an absent
     * RSPMSG freely. Otherwise the alert is stored in the inherited field al and closed by its
     * confirm button.
     */
    @Override
    public void showMessage(String title, Object msg, int flag, boolean cancelable) {
        if (msg != null && !TextUtils.isEmpty(msg.toString())) {
            al = new SweetAlertDialog(this, flag);
            al.setContentText(msg.toString());
            if (!TextUtils.isEmpty(title))
                al.setTitleText(title);
            al.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            al.show();
        }
    }


}
