/*
 * Lists nearby card readers and binds the one the user picks to the logged-in user, loading its
 * encryption keys along the way. The LandiMPos search fills the list, and confirming a choice
 * passes control to DeviceSelectListener; plugging a reader into the audio jack starts the MF
 * connect loop instead. Each open path reads a serial and goes through goCheck or checkSn to a
 * server key request, then writes the master and PIN keys to the reader before bindPosDevice or
 * bindMFPosDevice posts the bind. A TY reader then continues with contactless parameters and BIN
 * table updates. The steps share fields such as deviceSN, mac, deviceName, mainKey, pinKey and
 * deviceFlag, and worker threads report through main-thread Handlers that feed updateDialogDes.
 */
package com.td.three.mmb.pay.swing;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnonex.control.BtConnectListener;
import com.melnonex.control.DeviceControl;
import com.melnonex.control.MasterKeyLoadListener;
import com.melnonex.control.PinKeyLoadListener;
import com.elvotro.protol.android.ReaderCallback;
import com.elvotro.android.config.Logger2;
import com.renritec.controller.JHLSwiperController;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.td.three.mmb.pay.adapter.DeviceListAdapter;
import com.td.three.mmb.pay.beans.Order;
import com.td.three.mmb.pay.callback.DeviceEventDelegate;
import com.td.three.mmb.pay.callback.MacKeyListener;
import com.td.three.mmb.pay.callback.MasterKeyListener;
import com.td.three.mmb.pay.callback.PinKeyListener;
import com.td.three.mmb.pay.callback.TrackKeyListener;
import com.td.three.mmb.pay.device.newland.DeviceConnector;
import com.td.three.mmb.pay.device.newland.NewlandController;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.utils.ByteArrayUtils;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.cylalix.mpos.api.DeviceApi;
import com.renlario.minipos.pub.BluetoothCommEnum;
import com.renlario.minipos.pub.MainKeyResult;
import com.renlario.minipos.pub.WorkKeyResult;
import com.renlario.minipos.pub.PosCommands;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 蓝牙绑定
 */
public class BluetoothBindActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, CommunicationManagerBase.DeviceSearchListener {
    /**
     * Shared LandiMPos instance. It runs the device search, the LD audio open, the TAG 0 Bluetooth
     * open and its master key load, and it is asked to cancel when Back is pressed.
     */
    LandiMPos reader;
    private DeviceInfo deviceInfo;
    private DeviceListAdapter adapter;
    private ListView listview;
    private ProgressBar progressBar;
    DeviceApi deviceApi;
    /**
     * ACTION_SIGN or ACTION_BOUND, read from the intent's "action" extra, or -1 when the extra is
     * absent; conParam and writeSignKey branch on it.
     */
    private int action;
    public static final int ACTION_SIGN = 0;
    public static final int ACTION_BOUND = 1;

    /**
     * Reader family code stored by goCheck ("2", "3", "4", "5" or "6"); writeSignKey routes the
     * key load on it, and TY leaves it unset, so the TY branch runs.
     */
    String deviceFlag;
    private boolean initFlag = false;
    private TextView currentText;

    /**
     * Worker thread for the MF connect retry loop. initMFsdk replaces it on each call, and
     * onItemClick and onDestroy quit it, which drops any retry still queued.
     */
    private HandlerThread handlerThread;
    private Handler handlerWork;
    /**
     * Server map read by setNFCDeviceControlData. conParam fills it from the terminal config, and
     * writeSignKey fills it with the key reply in sign mode.
     */
    Map<String, Object> deviceResult;

    /**
     * Serial sent as TERMID in the key request and as TRMMODNO in bindPosDevice. The LD, Newland,
     * XN and TY paths set it; MF keeps its serial in devicesn instead.
     */
    String deviceSN;
    com.td.three.mmb.pay.callback.MasterKeyListener masterKeyListener;
    private TrackKeyListener trackKeyListener;
    MacKeyListener macKeyListener;
    PinKeyListener pinKeyListener;
    private DeviceEventDelegate delegate;
    protected String vERSION_NO;
    private BroadcastReceiver mReceiver;

    private final static String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";
    NewlandController controller = null;

    /**
     * Bluetooth address taken from the chosen DeviceInfo identifier in onItemClick; the JHL and
     * Newland connects use it, and it is sent as BLUEMAC.
     */
    String mac = "";
    /**
     * Both flags go into the bind request and are saved as SDK_FLAG and SDK_FLAG_TYPE on success.
     * A TY deviceApi with an sdkFlag other than "0" also triggers the contactless step.
     */
    String sdkFlag = "";
    String sdkType = "";
    /**
     * Stays "" unless the config's BINBFLAG is "1", which sets it to "2"; it is sent with a
     * leading "0".
     */
    private String binFlag = "";

    Context mContext;
    SweetAlertDialog dialog;
    AlertDialog.Builder alert;
    private Order order = new Order();
    protected ConnectPosResult rc;
    com.newland.mtype.DeviceInfo newLandDeviceInfo;
    /**
     * FTMKW (or KEY for MF) bytes followed by the check-value bytes. The MF and XN loaders slice
     * it as 8 + 8 + 4 bytes, so it needs at least 20 bytes.
     */
    byte[] mainKey;
    /**
     * Set by the TY connect thread. It stops openTYDevice from connecting again and makes
     * onDestroy close the TY device.
     */
    public boolean deviceConnected = false;
    public boolean update_flag = true;
    boolean updateBinB = false;

    DeviceControl mBluetoothMposDevice;
    BtConnectListener mBtConnectListener;
    /**
     * Passed to DeviceControl.getInstance in openACDevice; every callback body in it is empty, so
     * reader events reported through it change nothing here.
     */
    ITCommunicationCallBack cccallback = new ITCommunicationCallBack();

    /**
     * Registers the headset receiver before reading the intent's action. ACTION_HEADSET_PLUG is a
     * sticky broadcast, so registering delivers the current jack state at once, and a reader
     * already plugged in starts the MF connect right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_bind);
        mContext = this;
        initView();

        // 绑定audio监听
        audioBroastCast = new AudioBroastCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(audioBroastCast, intentFilter);
        action = getIntent().getIntExtra("action", -1);
    }

    /**
     * 初始化界面
     */
    private void initView() {
        ((CommonTitleBar) findViewById(R.id.titlebar_bindpos)).setCanClickDestory(this, true);
        currentText = (TextView) findViewById(R.id.equ_man_current_text);
        // Shows "none" as the current device until a bind completes.
        currentText.setText("无");
        listview = (ListView) findViewById(R.id.equ_man_listview);
        progressBar = (ProgressBar) findViewById(R.id.equ_man_progressbar);
        adapter = new DeviceListAdapter(this);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
        progressBar.setVisibility(View.VISIBLE);
        // Any connection left open on the shared reader is closed before a fresh 60 000 ms search.
        // Results come back through discoverOneDevice and discoverComplete on this activity.
        reader = LandiMPos.getInstance(getApplicationContext());
        if (reader.isConnected()) {
            reader.closeDevice(null);
        }
        reader.startSearchDev(this, true, true, 60 * 1000L);
        findViewById(R.id.equ_man_stop_search_btn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }
                });
        // Shown on entry to ask the user to connect. Confirming leaves the activity, and a headset
        // plug event dismisses it in AudioBroastCast.
        promptDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        promptDialog.setContentText("请连接设备，插入设备或者打开蓝牙。");
        promptDialog.setTitleText("提示");
        promptDialog.setCancelable(true);
        promptDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                promptDialog.dismiss();
                finish();
            }
        });
        promptDialog.show();
        // Any broadcast with this action closes the screen. The receiver is kept in mReceiver so
        // onDestroy can unregister it.
        IntentFilter iFilter = new IntentFilter(
                "com.td.app.xyf.pay.notice.INSTALLTERMINASOFTWARE");
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(mReceiver, iFilter);
    }

    /**
     * Created on the main thread, so worker threads can post status text here. msg.what is not
     * read, and obj must be a String.
     */
    Handler handlerMain = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateDialogDes((String) msg.obj);
        }
    };

    Handler ldHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateDialogDes((String) msg.obj);
        }
    };

    /**
     * MF初始化
     */
    private void initMFsdk() {
        // A dialog left from an earlier attempt is dismissed before a new one is built, so
        // repeated jack plugs don't stack dialogs.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        T.ss("正在连接设备...");
        dialog = new SweetAlertDialog(this, 80)
                .setTitleText("提示");
        // Quitting the old thread drops its queued retry, so only one retry loop runs at a time.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        handlerThread = new HandlerThread("HT");
        handlerThread.start();
        handlerWork = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    // what 1 is the only message handled. Each failed find or connect re-posts it
                    // after 3000 ms, so the loop runs until a connect succeeds or the thread is
                    // quit. On success openMFDevice is moved to the main thread, because it shows
                    // a dialog.
                    case 1:
                        // 连接设备，失败时3秒后重试
                        boolean isFind = Controler.FindDevice();
                        if (isFind) {
                            ConnectPosResult connectPosResult = Controler.ConnectPos();
                            if (connectPosResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                                Controler.SetSystemTime();
                                handlerMain.obtainMessage(0, "连接成功，获取设备信息...").sendToTarget();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        openMFDevice();
                                    }
                                });
                            } else {
                                handlerMain.obtainMessage(2, "连接失败，重试...").sendToTarget();
                                handlerWork.sendEmptyMessageDelayed(1, 1000 * 3);
                            }
                        } else {
                            handlerMain.obtainMessage(2, "连接失败，重试...").sendToTarget();
                            handlerWork.sendEmptyMessageDelayed(1, 1000 * 3);
                        }
                }
                return false;
            }
        });
        handlerWork.sendEmptyMessage(1);
    }

    /**
     * Acts on the "state" extra. A value of 1 (plugged in) raises music volume to its maximum,
     * clears the loading and prompt dialogs and starts initMFsdk. A value of 0 only clears
     * audioFlag, and any other value, including the -1 default, does nothing.
     */
    class AudioBroastCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                if (intent.getIntExtra("state", -1) == 1) {
                    audioFlag = true;
                    AudioManager am = (AudioManager) AppContext.getInstance().getSystemService(AUDIO_SERVICE);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    dismissLoadingDialog();
                    if (promptDialog != null && promptDialog.isShowing()) {
                        promptDialog.dismiss();
                    }
                    initMFsdk();
                } else if (intent.getIntExtra("state", -1) == 0) {
                    audioFlag = false;
                }
            }
        }
    }

    private AudioBroastCast audioBroastCast;
    public boolean audioFlag;
    private SweetAlertDialog promptDialog;

    /**
     * LD initsdk
     */
    public void initLDsdk() {
        // Opens the reader over the audio jack in duplex mode. After the open, the serial is read
        // and passed to checkSn, which goes on to the MF key write; each failure only changes the
        // dialog text.
        deviceInfo = new DeviceInfo();
        deviceInfo
                .setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
        showLoadingDialog("正在打开audio,请稍后...");
        reader.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX,
                deviceInfo, new BasicReaderListeners.OpenDeviceListener() {
                    @Override
                    public void openSucc() {
                        updateDialogDes("正在获取设备信息...");
                        reader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
                            @Override
                            public void onGetDeviceInfoSucc(MPosDeviceInfo info) {
                                deviceSN = info.deviceSN;
                                updateDialogDes("正在验证设备...");
                                checkSn(deviceSN);
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                updateDialogDes("获取序列号失败,错误码:" + errorCode);
                            }
                        });
                    }

                    @Override
                    public void openFail() {
                        updateDialogDes("打开连接失败!");
                    }
                });
    }

    /**
     * 初始化MF蓝牙设备
     */
    protected void initMFBluetoothDevice() {
        // Makes a single attempt, unlike initMFsdk: a failed find or connect posts the reason and
        // stops. On success the driver version is kept in vERSION_NO.
        showLoadingDialog("正在连接设备!");
        new Thread() {
            @Override
            public void run() {
                boolean isFind = Controler.FindDevice();
                if (isFind) {
                    ConnectPosResult connectPosResult = Controler.ConnectPos();
                    if (connectPosResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                        handlerMain.obtainMessage(0, "连接成功").sendToTarget();
                        Controler.SetSystemTime();
                        handlerMain.obtainMessage(0, "获取设备兼容性...").sendToTarget();
                        vERSION_NO = connectPosResult.driverVersion;
                        // openMFDevice shows its dialog, so it runs on the main thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                openMFDevice();
                            }
                        });
                    } else {
                        handlerMain.obtainMessage(2, connectPosResult.commResult.toString()).sendToTarget();
                    }
                } else {
                    handlerMain.obtainMessage(2, "设备连接失败！").sendToTarget();
                }
            }
        }.start();
    }

    /**
     * 显示Msg
     *
     * @param msg msg
     */
    final void showMsg(String msg) {
        try {
            // If building or showing the dialog throws, the activity finishes instead. The button
            // only closes the dialog.
            alert = new AlertDialog.Builder(this).setTitle(
                    getString(R.string.app_name)).setMessage(msg).setPositiveButton(
                    getString(R.string.confirm), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
            alert.create().show();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * MF pos openDevice
     */
    final void openMFDevice() {
        // Runs on the main thread. ReadPosInfo is called synchronously, and its serial goes into
        // devicesn, which writeMFSignKey sends as TERMID.
        showLoadingDialog("正在获取设备信息...");
        ReadPosInfoResult readPosInfoResult = Controler.ReadPosInfo();
        if (readPosInfoResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            devicesn = readPosInfoResult.sn;
            checkSn(devicesn);
        } else {
            updateDialogDes("获取信息失败!");
        }
    }

    String devicesn;
    /**
     * Main-thread target for the MF key load status messages; what is ignored and obj is shown as
     * text.
     */
    Handler mfHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateDialogDes((String) msg.obj);
        }
    };

    /**
     * MF checkSn
     *
     * @param deviceSN sn
     */
    private void checkSn(String deviceSN) {
        // The MF key write reads the serial from devicesn.
        updateDialogDes("正在写入密钥...");
        writeMFSignKey();
    }

    /**
     * write sign key
     */
    private void writeMFSignKey() {
        // Key request for MF. TMKW becomes pinKey, and KEY followed by TMKCHKV becomes mainKey;
        // both must be set before loadMFPinKey, which must succeed before bindMFPosDevice runs.
        HashMap<String, Object> parmas = new HashMap<String, Object>();
        parmas.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        parmas.put("TERMID", devicesn);
        HttpRequests.post(this, "https://pay.example/RMobPay/900011.xml", parmas,
                new HttpRequests.ReqCallBack() {
                    @Override
                    public void onSuccess(Message message) {
                        try {
                            if (HttpRequests.FINISH.equals(message.getData()
                                    .getString(HttpRequests.RETURN_CODE))) {
                                @SuppressWarnings("unchecked")
                                HashMap<String, Object> load = (HashMap<String, Object>) message.getData()
                                        .getSerializable(HttpRequests.RETURN_DETAIL);
                                byte[] pikw = ByteArrayUtils.hexStringToBytes(StringUtils.toString(load
                                        .get("TMKW")));
                                byte[] masterkw = ByteArrayUtils.hexStringToBytes(StringUtils.toString(load
                                        .get("KEY")));
                                byte[] masterchk = ByteArrayUtils.hexStringToBytes(StringUtils.toString(load
                                        .get("TMKCHKV")));
                                // For example, a KEY of 32 hex characters and a TMKCHKV of 8 give
                                // 16 + 4 = 20 bytes, which is exactly what loadMFPinKey slices.
                                mainKey = ByteArrayUtils.byteMerger(masterkw,
                                        masterchk);
                                pinKey = pikw;
                                if (loadMFPinKey()) {
                                    updateDialogDes("开始绑定设备...");
                                    bindMFPosDevice();
                                } else {
                                    updateDialogDes("设备连接失败,请重新查询");
                                }
                            } else {
                                updateDialogDes("签到密钥获取失败,code:" + message.obj);
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(Message message) {
                        updateDialogDes("加密密钥部分获取错误,errorMsg:" + message.obj);
                    }
                });
    }

    /**
     * loadMFPinKey
     *
     * @return boolean
     */
    protected boolean loadMFPinKey() {
        // Loads the master key into index 0 from three slices of mainKey: bytes 0–7, bytes 8–15
        // and the 4 bytes from 16. The work key follows only if that load succeeds, and the method
        // returns true only when both loads report loadResult.
        mfHandler.obtainMessage(2, "开始导入主密钥").sendToTarget();
        if (Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK_SN, CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE,
                ByteArrayUtils.subBytes(mainKey, 0, 8), ByteArrayUtils.subBytes(mainKey, 8, 8),
                ByteArrayUtils.subBytes(mainKey, 16, 4)).loadResult) {
            mfHandler.obtainMessage(0, "导入主密钥成功!").sendToTarget();
            // The work key is pinKey three times over, so a 16-byte pinKey gives 48 bytes; that
            // length is passed along with it.
            byte[] workKey = ByteArrayUtils.byteMerger(pinKey, pinKey);
            workKey = ByteArrayUtils.byteMerger(workKey, pinKey);
            if (Controler.LoadWorkKey(CommEnum.KEYINDEX.INDEX0, CommEnum.WORKKEYTYPE.DOUBLEMAG, workKey,
                    workKey.length).loadResult) {
                mfHandler.obtainMessage(0, "工作密钥导入成功...").sendToTarget();
                return true;
            } else {
                mfHandler.obtainMessage(0, "工作密钥导入失败!").sendToTarget();
            }
        } else {
            mfHandler.obtainMessage(0, "导入主密钥失败!").sendToTarget();
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The search stops so the list no longer changes. The device is saved to shared
        // preferences, and its identifier is kept as mac for the Bluetooth opens.
        reader.stopSearchDev();
        deviceInfo = adapter.getDevice(position);
        AppContext.sharedPref.putDeviceInfo(deviceInfo);
        mac = deviceInfo.getIdentifier();
        deviceName = deviceInfo.getName();
        // A device without a name gets a toast and no dialog.
        if (deviceInfo.getName() != null) {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setTitleText("确定要使用此设备绑定");
            sweetAlertDialog.setContentText("设备名称:" + deviceInfo.getName());
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    if (handlerThread != null) {
                        handlerThread.quit();
                    }
                    // The device name picks the reader family and its open routine.
                    new DeviceSelectListener(BluetoothBindActivity.this).onClick(sDialog);
                }
            });
            sweetAlertDialog.setCancelText("取消");
            sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                    finish();
                }
            });
            sweetAlertDialog.show();
        } else {
            Toast.makeText(mContext, "未知设备，请重新选择", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * what 0 is the 40 s connect timeout posted by openACDevice. Every other what shows obj as
     * text.
     */
    private Handler acHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updateDialogDes("连接超时，请重新连接");
                    break;
                default:
                    updateDialogDes((String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Posts a 40 000 ms timeout as what 0; goCheck removes it once a serial arrives, so the
     * timeout text appears only if no serial comes back in time.
     */
    final void openACDevice() {
        Logger2.getLogger(BluetoothBindActivity.class);
        showLoadingDialog("正在连接中...请稍等!");
        Message message = acHandler.obtainMessage();
        message.what = 0;
        acHandler.sendMessageDelayed(message, 40 * 1000L);
        // 创建蓝牙实例
        mBluetoothMposDevice = DeviceControl.getInstance(this, cccallback);
        // With mac cleared, the connect starts only when deviceName is non-empty, and
        // DeviceControl.connect gets the name with a null address.
        mac = null;
        if ((mac != null && !"".equals(mac)) || (deviceName != null && !"".equals(deviceName))) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Context con = BluetoothBindActivity.this;
                        // The connect result: the serial is read and goCheck follows.
                        mBtConnectListener = new BluetoothBindActivity$12$1(new BluetoothBindActivity$12(BluetoothBindActivity.this));
                        mBluetoothMposDevice.connect(deviceName, mac, mBtConnectListener);
                    } catch (Exception e) {
                        acHandler.obtainMessage(2, "连接超时，请重新连接.." + e.getMessage()).sendToTarget();
                    }

                }
            }).start();
        }
    }

    /**
     * Needs mainKey and pinKey from writeSignKey (deviceFlag "6"). The dialog text is set on the
     * main thread, because this method is called from the HTTP callback.
     */
    final void loadACMasterKey() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                updateDialogDes("正在加载密钥...");
            }
        });
        // The listener is built once; the master key is loaded on every call.
        if (mLoadMasterKeyListener == null) {
            mLoadMasterKeyListener = new MasterKeyLoadListener() {

                public void onCancel() {
                    // Both cancel and error close the channel before reporting, so a retry starts
                    // from a closed link.
                    mBluetoothMposDevice.closeChannel();
                    acHandler.obtainMessage(2, "取消密钥导入").sendToTarget();
                }

                @Override
                public void onError(int errorCode, String msg) {
                    mBluetoothMposDevice.closeChannel();
                    // A reply containing this marker shows a generic failure text; any other
                    // message is shown as given.
                    if (msg != null && msg.contains("返回值错误GetAck=")) {
                        acHandler.obtainMessage(2, "密钥导入失败").sendToTarget();
                    } else {
                        acHandler.obtainMessage(2, msg).sendToTarget();
                    }
                }

                @Override
                public void onLoadMasterKeySucc() {
                    byte[] workKey = ByteArrayUtils.byteMerger(pinKey, pinKey);
                    workKey = ByteArrayUtils.byteMerger(workKey, pinKey);
                    // The PIN key's result: the bind on success, a message on failure.
                    mLoadPinKeyListener = new BluetoothBindActivity$14$1(new BluetoothBindActivity$14(BluetoothBindActivity.this));
                    mBluetoothMposDevice.loadPinKey(Byte.valueOf((byte) 0), workKey, mLoadPinKeyListener);
                }
            };
        }
        mBluetoothMposDevice.loadMasterKey(Byte.valueOf((byte) 0), mainKey,
                mLoadMasterKeyListener);
    }

    private MasterKeyLoadListener mLoadMasterKeyListener;
    PinKeyLoadListener mLoadPinKeyListener;

    /**
     * A controller that is already connected skips the connect and asks for device info right
     * away. Otherwise the MAC is used before the name, and the connect runs on a worker thread,
     * where a nonzero return means failure.
     */
    final void openJHLDevice() {
        showLoadingDialog("正在连接中...请稍等!");
        initJHL();
        if (mJHLController.isBTConnected()) {
            mJHLController.GetDeviceInfo();
        } else if (mac != null && mac.length() > 0) {
            new Thread(new Runnable() {
                public void run() {
                    Context con = BluetoothBindActivity.this;
                    mJHLController.buleToothIsEnable();
                    if (mJHLController.connectBT(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), 0) != 0) {
                        handlerMain.obtainMessage(2, "连接异常，请检查设备是否在附近").sendToTarget();
                    }
                }
            }).start();
        } else if (deviceName != null && !"".equals(deviceName)) {
            new Thread(new Runnable() {
                public void run() {
                    Context con = BluetoothBindActivity.this;
                    mJHLController.buleToothIsEnable();
                    if (mJHLController.connectName(JHLSwiperController.btTimeout, deviceName) != 0) {
                        handlerMain.obtainMessage(2, "设备未连接，请检查").sendToTarget();
                    }
                }
            }).start();
        } else {
            updateDialogDes("请先扫描选择设备后再连接");
        }
    }

    /**
     * Static, so the controller reference is shared by every instance of this screen and kept
     * after it is destroyed.
     */
    static JHLSwiperController mJHLController;

    /**
     * 初始化设备controller
     */
    private void initJHL() {
        // getInstance returns the shared controller, so the state listener is set again on each
        // open.
        mJHLController = JHLSwiperController.getInstance(this);
        mJHLController
                .setCSwiperStateChangedListener(new BluetoothBindActivity$17(this) {
                    public void onCardSwipeDetected() {
                        updateDialogDes("正在读卡，请稍等...");
                    }

                    @Override
                    public void onWaitingForCardSwipe() {
                        updateDialogDes("正在刷卡，请稍等...");
                    }

                    // Asks the user to ready the reader. Confirming reconnects by mac, and
                    // cancelling leaves the activity.
                    public void onWaitingForDevice() {
                        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.NORMAL_TYPE)
                                .setTitleText("提示");
                        sweetAlertDialog.setContentText("请打开设备 & 按住（M1）键后确定");
                        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                mJHLController.onConnectBluetooth(0, mac);
                                sDialog.dismissWithAnimation();
                            }
                        });
                        sweetAlertDialog.setCancelText("退出");
                        sweetAlertDialog
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        finish();
                                    }
                                });
                        sweetAlertDialog.show();
                    }
                });
    }

    /**
     * Drives the JHL chain on the main thread: 99 arrives after the master key write and starts
     * the work key, 999 arrives after that and starts the bind; other codes are ignored.
     */
    Handler JHLHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 99:
                    // 主密钥灌注完成，继续灌注工作密钥
                    loadJHLPinKey();
                    break;
                case 999:
                    bindPosDevice();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set from the FPIKW bytes by writeSignKey when deviceFlag is "4".
     */
    static byte[] mJHLpinKey;

    /**
     * 加载JHL工作密钥
     */
    final void loadJHLPinKey() {
        if (mJHLpinKey != null && !mJHLpinKey.equals("")) {
            // The write runs on a worker thread, and its result is posted as 999 with a 100 ms
            // delay, so bindPosDevice starts from the main thread. A null key shows an error
            // dialog instead.
            new Thread(new Runnable() {
                public void run() {
                    String mJHLpinKeySrt = ByteArrayUtils.bytesToHexString(mJHLpinKey);
                    String Msg = String.valueOf(mJHLController.WriteWorkKey(ByteArrayUtils.hexString2ByteArray(mJHLpinKeySrt)));
                    Message message = JHLHandler.obtainMessage();
                    message.what = 999;
                    message.obj = Msg;
                    JHLHandler.sendMessageDelayed(message, 100);
                }
            }).start();
        } else {
            showMessage("提示", "灌注工作密钥失败！", SweetAlertDialog.ERROR_TYPE, true);
        }
    }

    /**
     * 加载JHL主密钥
     */
    final void loadJHLMasterKey() {
        if (mainKey != null && !mainKey.equals("")) {
            // The master key write runs off the main thread and posts 99 to JHLHandler after 100
            // ms, which starts the work key load. A null mainKey shows an error dialog instead.
            new Thread(new Runnable() {
                public void run() {
                    String mainKeySrt = ByteArrayUtils.bytesToHexString(mainKey);
                    String Msg = String.valueOf(mJHLController.WriteMainKey(ByteArrayUtils.hexString2ByteArray(mainKeySrt)));
                    Message message = JHLHandler.obtainMessage();
                    message.what = 99;
                    message.obj = Msg;
                    JHLHandler.sendMessageDelayed(message, 100);
                }
            }).start();
        } else {
            showMessage("提示", "灌注主密钥失败！", SweetAlertDialog.ERROR_TYPE, true);
        }
    }

    /**
     * 启动NewLand初始化流程
     */
    final void openNewLandDevice() {
        // A dialog already on screen is reused. Any earlier controller is closed first, so only
        // one connection is held.
        if (dialog == null) {
            showLoadingDialog("正在连接中...请稍等!");
        }
        new Thread(new Runnable() {
            public void run() {
                if (controller != null) {
                    controller.close();
                    controller = null;
                }
                try {
                    // The connect and the serial read share one try. A RuntimeException from
                    // either posts the failure and ends the thread before goCheck.
                    controller = (NewlandController) new DeviceConnector(BluetoothBindActivity.this).connect(
                            ME3X_DRIVER_NAME, new BlueToothV100ConnParams(mac));
                    deviceSN = controller.getSerialNumber();
                } catch (RuntimeException e) {
                    handlerMain.obtainMessage(2, "设备连接失败！").sendToTarget();
                    return;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        goCheck(deviceSN, "5");
                    }
                });
            }
        }).start();
    }

    /** The Newland key loads report here: the master key goes on to the PIN key, the PIN key to the bind. */
    final com.td.three.mmb.pay.device.newland.MasterKeyLoadListener newLandKeyListener =
            new com.td.three.mmb.pay.device.newland.MasterKeyLoadListener() {
                public void onLoadMasterKeySucc() {
                    loadNewLandPinKey();
                }

                public void onErron(int code, String comment) {
                    handlerMain.obtainMessage(2, "密钥导入失败:" + comment).sendToTarget();
                }
            };
    /**
     * Loading the PIN key is the last key step on the Newland path; an error stops the chain with
     * the reader's comment.
     */
    final com.td.three.mmb.pay.device.newland.PinKeyLoadListener newLandPinKeyListener =
            new com.td.three.mmb.pay.device.newland.PinKeyLoadListener() {
                public void onLoadPinKeySucc() {
                    // The load reports on its worker thread; the bind request goes from the main one.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            bindPosDevice();
                        }
                    });
                }

                public void onErron(int code, String comment) {
                    handlerMain.obtainMessage(2, "密钥导入失败:" + comment).sendToTarget();
                }
            };

    /**
     * NewLand加载主密钥
     */
    final void loadNewLandKey() {
        // masterKeyIndex is 0, and mainKey is sent as a hex string. A thread already interrupted
        // drops the controller and loads nothing.
        new Thread(new Runnable() {
            public void run() {
                if (Thread.currentThread().isInterrupted()) {
                    controller = null;
                    return;
                }
                controller.loadMasterKey(masterKeyIndex, ByteArrayUtils.bytesToHexString(mainKey), newLandKeyListener);
            }
        }).start();
    }

    /**
     * NewLand加载工作密钥
     */
    final void loadNewLandPinKey() {
        // Loads pinKeySrt, the FPIKW hex string saved by writeSignKey, into the same index as the
        // master key.
        new Thread(new Runnable() {
            public void run() {
                if (Thread.currentThread().isInterrupted()) {
                    controller = null;
                    return;
                }
                if ("1.04".equals(vERSION_NO))
                    controller.loadPinKey(masterKeyIndex, pinKeySrt, newLandPinKeyListener);
                else
                    controller.loadPinKey(masterKeyIndex, pinKeySrt, newLandPinKeyListener);
            }
        }).start();
    }

    /**
     * 绑定
     */
    final void bindPosDevice() {
        // Shared bind request for the LD, XN, JHL, Newland, AC and TY paths. It sends the serial,
        // the Bluetooth name and MAC, and the SDK flags.
        HashMap<String, Object> parmas = new HashMap<String, Object>();
        parmas.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        parmas.put("TRMMODNO", deviceSN);
        parmas.put("BLUENAME", deviceName);
        parmas.put("DEVICE_SDKFLAG", sdkFlag);
        parmas.put("DEVICE_SDKTYPE", sdkType);
        parmas.put("BLUEMAC", mac);
        HttpRequests.post(mContext, "https://pay.example/RMobPay/800226.xml", parmas,
                new HttpRequests.ReqCallBack() {
                    @Override
                    public void onSuccess(Message message) {
                        if (HttpRequests.FINISH.equals(message.getData().getString(HttpRequests.RETURN_CODE))) {
                            // The bound reader's family, for the swipe screens (as $35 saves it).
                            AppContext.sharedPref.putSharePrefString("SDK_FLAG", sdkFlag);
                            AppContext.sharedPref.putSharePrefString("SDK_FLAG_TYPE", sdkType);
                            // A null sdkFlag or "0" ends here with success. The contactless
                            // parameters go through the TY SDK (deviceApi), so only a TY reader
                            // takes them; other families end here too.
                            if (deviceApi != null && sdkFlag != null && !sdkFlag.equals("0")) {
                                setNFCDeviceControlData();
                            } else {
                                showMessage("提示", "绑定成功", SweetAlertDialog.ERROR_TYPE, true);
                            }
                        } else {
                            updateDialogDes("绑定失败,code:" + message.obj);
                        }
                    }

                    @Override
                    public void onError(Message message) {
                        updateDialogDes("绑定错误,errorMsg:" + message.obj);
                    }
                });
    }

    /**
     * 绑定MF设备
     */
    final void bindMFPosDevice() {
        // Sends devicesn rather than deviceSN. The Bluetooth name and MAC are added only when TAG
        // is 3, and success ends without the contactless step.
        HashMap<String, Object> parmas = new HashMap<String, Object>();
        parmas.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        parmas.put("TRMMODNO", devicesn);

        parmas.put("DEVICE_SDKFLAG", sdkFlag);
        parmas.put("DEVICE_SDKTYPE", sdkType);
        if (TAG == 3) {
            parmas.put("BLUENAME", deviceName);
            parmas.put("BLUEMAC", mac);
        }
        HttpRequests.post(this, "https://pay.example/RMobPay/800226.xml", parmas,
                new HttpRequests.ReqCallBack() {
                    @Override
                    public void onSuccess(Message message) {
                        if (HttpRequests.FINISH.equals(message.getData().getString(HttpRequests.RETURN_CODE))) {
                            AppContext.sharedPref.putSharePrefString("SDK_FLAG", sdkFlag);
                            AppContext.sharedPref.putSharePrefString("SDK_FLAG_TYPE", sdkType);
                            showMessage("提示", "绑定成功", SweetAlertDialog.ERROR_TYPE, true);
                        } else {
                            updateDialogDes("绑定失败,code:" + message.obj);
                        }
                    }

                    @Override
                    public void onError(Message message) {
                        updateDialogDes("绑定错误,errorMsg:" + message.obj);
                    }
                });
    }

    /**
     * The four key listeners and the delegate all report to tyHandler. initDevice is tried a
     * second time if the first call returns false, and the connect is skipped when deviceConnected
     * is already true.
     */
    public void openTYDevice() {
        masterKeyListener = new com.td.three.mmb.pay.callback.MasterKeyListener(tyHandler);
        trackKeyListener = new TrackKeyListener(tyHandler);
        macKeyListener = new MacKeyListener(tyHandler);
        pinKeyListener = new PinKeyListener(tyHandler);

        //初始化sdk
        deviceApi = new DeviceApi(getApplication(), TAG);
        initFlag = deviceApi.initDevice();

        // 回调监听
        delegate = new DeviceEventDelegate(tyHandler);
        deviceApi.setDelegate(delegate);
        if (!initFlag) {
            initFlag = deviceApi.initDevice();
        }

        if (deviceConnected) {
            T.ss(this, "当前已有设备连接:" + deviceName);
        } else {
            showLoadingDialog("正在连接中...请稍等!");
            if (deviceName != null && !"".equals(deviceName)) {
                new Thread() {
                    @Override
                    public void run() {
                        // Runs off the main thread. On success the serial is read and conParam
                        // asks the server for the terminal config.
                        deviceConnected = deviceApi.openSearchDev(deviceName);
                        if (deviceConnected) {
                            tyHandler.obtainMessage(999, "已连接\n获取设备参数....").sendToTarget();
                            // Appending "" turns the serial into a string, which becomes "null" if
                            // the SDK returns null.
                            deviceSN = deviceApi.getDeviceSN() + "";
                            conParam();
                        } else {
                            tyHandler.obtainMessage(2, "连接失败,请重新扫描连接").sendToTarget();
                        }
                    }
                }.start();
            } else {
                updateDialogDes("请先扫描选择设备后再连接");
            }
        }
    }

    /**
     * The returned config is kept in deviceResult for setNFCDeviceControlData. Bind mode goes
     * straight to bindPosDevice; any other action, sign included, fetches keys with writeSignKey
     * first.
     */
    private void conParam() {
        HashMap<String, Object> parmas = new HashMap<String, Object>();
        parmas.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        parmas.put("TER_NO", deviceApi.getDeviceSN());
        HttpRequests.post(mContext, "https://pay.example/RMobPay/queryTermConfig.xml", parmas,
                new HttpRequests.ReqCallBack() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Message message) {
                        if (HttpRequests.FINISH.equals(message.getData().getString(HttpRequests.RETURN_CODE))) {
                            deviceResult = (HashMap<String, Object>) message.getData()
                                    .getSerializable(HttpRequests.RETURN_DETAIL);
                            if (action == ACTION_BOUND) {
                                updateDialogDes("正在绑定设备...  ");
                                bindPosDevice();
                            } else {
                                updateDialogDes("正在写入密钥...  ");
                                deviceSN = deviceApi.getDeviceSN() + "";
                                writeSignKey();
                            }
                        } else {
                            updateDialogDes("签到失败,code:" + message.obj);
                        }
                    }

                    @Override
                    public void onError(Message message) {
                        updateDialogDes("签到错误,errorMsg:" + message.obj);
                    }
                });
    }

    /**
     * 更新BIN信息
     */
    final void updateBinInfo() {
        // The C table has priority: when BINCFLAG is "1", the C table is loaded even if BINBFLAG
        // is also "1". updateTime is kept for updateBinInfoCallBack, and with neither flag set the
        // bind is reported complete.
        HashMap<String, Object> parmas = new HashMap<String, Object>();
        parmas.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        parmas.put("TER_NO", deviceApi.getDeviceSN());
        HttpRequests.post(mContext, "https://pay.example/RMobPay/downloadBinInfo.xml",
                parmas, new HttpRequests.ReqCallBack() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Message message) {
                        if (HttpRequests.FINISH.equals(message.getData().getString(
                                HttpRequests.RETURN_CODE))) {
                            HashMap<String, Object> result = (HashMap<String, Object>) message.getData()
                                    .getSerializable(HttpRequests.RETURN_DETAIL);
                            String binBFlag = StringUtils.toString(result.get("BINBFLAG"));
                            String binCFlag = StringUtils.toString(result.get("BINCFLAG"));
                            if (binCFlag.equals("1")) {
                                updateTime = StringUtils.toString(result
                                        .get("BINCTIME"));
                                updateBinInfoData(StringUtils.toString(result.get("BINCINFO")), "C");
                            } else if (binBFlag.equals("1")) {
                                updateTime = StringUtils.toString(result
                                        .get("BINBTIME"));
                                updateBinInfoData(StringUtils.toString(result.get("BINBINFO")), "B");
                            } else {
                                showMessage("提示", "绑定成功", SweetAlertDialog.ERROR_TYPE, true);
                            }

                        } else {
                            T.showCustomeShort(mContext,
                                    "错误：curerrentCode=" + message.obj);
                        }
                    }

                    @Override
                    public void onError(Message message) {
                        T.showCustomeShort(mContext, "错误："
                                + message.obj);
                    }
                });
    }

    /**
     * 回传BIN更新结果
     *
     * @param flag flag
     */
    private void updateBinInfoCallBack(final String flag) {
        // Reports the flag and time of the table that was loaded. onSuccess does not read the
        // response and always shows the success dialog.
        HashMap<String, Object> parmas = new HashMap<String, Object>();
        parmas.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        parmas.put("TER_NO", deviceApi.getDeviceSN());
        parmas.put("FLAG", flag);
        parmas.put("UPDATETIME", updateTime);
        HttpRequests.post(mContext,
                "https://pay.example/RMobPay/downloadBinInfoCallBack.xml", parmas,
                new HttpRequests.ReqCallBack() {
                    @Override
                    public void onSuccess(Message message) {
                        T.showCustomeShort(mContext, "密钥号更新成功");
                        showMessage("提示", "绑定成功", SweetAlertDialog.ERROR_TYPE, true);
                    }

                    @Override
                    public void onError(Message message) {
                        T.showCustomeShort(mContext, "错误："
                                + message.obj);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The TY closeDevice call runs on a worker thread, and only when a device connected.
        // Receivers are unregistered only if they were created; the AC device is destroyed and the
        // MF retry thread is quit.
        super.onDestroy();
        reader.stopSearchDev();
        dismissLoadingDialog();
        if (deviceConnected) {
            new Thread() {
                @Override
                public void run() {
                    deviceApi.closeDevice();
                }
            }.start();
        }
        if (audioBroastCast != null) {
            unregisterReceiver(audioBroastCast);
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mBluetoothMposDevice != null) {
            mBluetoothMposDevice.destroy();
            mBluetoothMposDevice = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * Only "B" and "C" do anything; any other flag returns without a callback or a bind. A result
     * of 1 means the table loaded, and the server is told. Otherwise a failure is shown.
     */
    final void updateBinInfoData(String binInfo, String flag) {
        if (flag.equals("B")) {
            if (deviceApi.addBinB(binInfo) == 1) {
                updateBinInfoCallBack(flag);
            } else {
                updateDialogDes("BIN信息更新失败");
            }
        }
        if (flag.equals("C")) {
            if (deviceApi.LoadBinC("00", binInfo, String.valueOf(deviceApi.getBinStartSymbol("03"))) == 1) {
                updateBinInfoCallBack(flag);
            } else {
                updateDialogDes("BIN信息更新失败");
            }
        }
    }

    /**
     * 设置非接控制参数
     */
    public void setNFCDeviceControlData() {
        // Needs deviceResult, filled by conParam or, in sign mode, by writeSignKey, with BINBFLAG
        // stored in it as a String. Flags are sent with a leading "0", so a FREESIGNFLAG of "1"
        // becomes "01", and binFlag gives "0" or "02".
        HashMap map = new HashMap<>();
        if (((String) deviceResult.get("BINBFLAG")).equals("1")) {
            binFlag = "2";
        }
        String noSignLimit = limitComplement(StringUtils.toString(deviceResult.get("FREESIGNAMT")));
        String noPinLimit = limitComplement(StringUtils.toString(deviceResult.get("NONCONNECTIONAMT")));
        map.put("binFlag", "0" + binFlag);
        map.put("fastTransFlag", "0" + StringUtils.toString(deviceResult.get("NONCONNECTIONFASTFLAG")));
        map.put("CDCVMFlag", "0" + StringUtils.toString(deviceResult.get("CDCVMFLAG")));
        map.put("noSignFlag", "0" + StringUtils.toString(deviceResult.get("FREESIGNFLAG")));
        // Limits are padded to 10 digits and then get "00" appended, so a FREESIGNAMT of "300"
        // becomes "0000000300" and is sent as "000000030000".
        map.put("noSignLimit", noSignLimit + "00");
        map.put("noPinLimit", noPinLimit + "00");
        // A return of 1 means the reader took the parameters, so BIN data comes next. Any other
        // result shows a failure.
        if (deviceApi.setControlParam(map) == 1) {
            updateBinInfo();
        } else {
            updateDialogDes("非接参数设置失败");
        }
    }

    /**
     * 左补0至10位
     */
    private String limitComplement(String amount) {
        // Takes as many zeros as the amount is short of 10 characters, so "1234" gets six and
        // becomes "0000001234". An amount longer than 10 characters makes substring throw
        // StringIndexOutOfBoundsException.
        return "0000000000".substring(0, 10 - amount.length()) + amount;
    }

    /**
     * Main-thread target for the TY listeners, the delegate and the TY connect thread; what is not
     * read.
     */
    Handler tyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The device delegate's RESULT messages carry a map with "msg".
            updateDialogDes(msg.obj instanceof HashMap ? (String) ((HashMap) msg.obj).get("msg") : (String) msg.obj);
        }
    };
    Handler handler = new Handler() {
    };

    protected String TY_TAG = "";

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Defaults to 0. It selects LD over XN in writeSignKey, gates openDevice, is passed to
     * DeviceApi, and adds the Bluetooth fields in bindMFPosDevice when it is 3.
     */
    protected int TAG;
    protected boolean _showTag;

    String deviceName = "";
    String updateTime;

    @Override
    public void discoverComplete() {
        // Fires when the search ends or times out; the list keeps whatever was found.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void discoverOneDevice(DeviceInfo devinfo) {
        // Devices without a name are left out of the list.
        if (devinfo.getName() != null)
            adapter.addDevice(devinfo);
    }

    String mainKeySrt;
    /**
     * Static, so the keys outlive this screen and are shared by every instance. writeSignKey or
     * writeMFSignKey overwrite them on each key request.
     */
    static String pinKeySrt;
    String xnSn;
    static byte[] pinKey = null;
    static byte masterKeyIndex = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // A Back key-down asks the reader to cancel. The event still reaches the super call, so
        // Back keeps its usual behavior.
        int action = event.getAction();

        if (action == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            reader.cancleTrade();
        }
        return super.dispatchKeyEvent(event);
    }

    public boolean _tag;

    final void openDevice() { // 打开通讯链路
        showLoadingDialog("正在读取设备信息...");
        // Only TAG 0 opens the Landi reader; for any other TAG just the loading dialog appears.
        if (TAG == 0) {
            reader.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, deviceInfo,
                    new BasicReaderListeners.OpenDeviceListener() {
                        @Override
                        public void openSucc() {
                            reader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
                                @Override
                                public void onGetDeviceInfoSucc(MPosDeviceInfo info) {
                                    // The reader's family from its name, then the keys (goCheck "2").
                                    new BluetoothBindActivity$32$1(new BluetoothBindActivity$32(BluetoothBindActivity.this)).onGetDeviceInfoSucc(info);
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    updateDialogDes("获取序列号失败,错误码:" + errorCode);
                                }
                            });
                        }

                        @Override
                        public void openFail() {
                            updateDialogDes("打开连接失败!");
                        }
                    });
        }
    }

    final void openXNDevice() {
        showLoadingDialog("正在读取设备信息...");
        // The connect runs synchronously on this worker thread, so xnSn is read only after it
        // returns. goCheck then runs on the main thread with flag "3".
        new Thread(new Runnable() {
            public void run() {
                // Connects to the chosen reader and reads its serial number into xnSn.
                new BluetoothBindActivity$33(BluetoothBindActivity.this).run();
                deviceSN = xnSn;
                runOnUiThread(new Runnable() {
                    public void run() {
                        goCheck(deviceSN, "3");
                    }
                });
            }
        }).start();
    }

    final void goCheck(String deviceSN, String deviceFlag) {
        // Flag "3" changes only the dialog text, while "5" and the others open a loading dialog.
        // Removing what 0 cancels the AC 40 s timeout, and the flag stored here is what
        // writeSignKey routes on.
        if (deviceFlag.equals("3")) updateDialogDes("正在写入密钥");
        else if (deviceFlag.equals("5")) showLoadingDialog("正在写入主密匙...");
        else showLoadingDialog("正在写入密匙...");
        this.deviceFlag = deviceFlag;
        AppContext.sharedPref.putDeviceInfo(deviceInfo);
        acHandler.removeMessages(0);
        writeSignKey();
    }

    /**
     * write sign key
     */
    private void writeSignKey() {
        // Key request for every family except MF. FPIKW is kept both as bytes in pinKey and as hex
        // in pinKeySrt, and FTMKW followed by FTMKCHKV becomes mainKey; in sign mode the reply is
        // also kept as deviceResult.
        HashMap<String, Object> parmas = new HashMap<String, Object>();
        parmas.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        parmas.put("TERMID", deviceSN);
        HttpRequests.post(mContext, "https://pay.example/RMobPay/900011.xml",
                parmas, new HttpRequests.ReqCallBack() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Message message) {
                        if (HttpRequests.FINISH.equals(message.getData()
                                .getString(HttpRequests.RETURN_CODE))) {
                            HashMap<String, Object> load = (HashMap<String, Object>) message
                                    .getData()
                                    .getSerializable(HttpRequests.RETURN_DETAIL);
                            if (action == ACTION_SIGN) {
                                deviceResult = load;
                            }
                            byte[] pikw = ByteArrayUtils.hexStringToBytes(StringUtils
                                    .toString(load.get("FPIKW")));
                            byte[] masterkw = ByteArrayUtils.hexStringToBytes(StringUtils
                                    .toString(load.get("FTMKW")));
                            byte[] masterchk = ByteArrayUtils.hexStringToBytes(StringUtils
                                    .toString(load.get("FTMKCHKV")));
                            mainKey = ByteArrayUtils.byteMerger(masterkw,
                                    masterchk);
                            pinKey = pikw;
                            pinKeySrt = StringUtils.toString(load.get("FPIKW"));
                            // Routing by deviceFlag: "3" (and the Landi open's "2") goes to LD when
                            // TAG is 0 and to XN otherwise, "4" goes to JHL, "5" to Newland, "6" to
                            // AC, and anything else (TY, which sets no deviceFlag) goes to TY.
                            if ("3".equals(deviceFlag) || "2".equals(deviceFlag)) {
                                if (TAG == 0) {
                                    loadPinKey();
                                } else {
                                    loadXNPinKey();
                                }
                            } else if ("4".equals(deviceFlag)) {
                                mainKeySrt = StringUtils.toString(load.get("FTMKW"));
                                mJHLpinKey = pikw;
                                loadJHLMasterKey();
                            } else if ("5".equals(deviceFlag)) {
                                loadNewLandKey();
                            } else if ("6".equals(deviceFlag)) {
                                loadACMasterKey();
                            } else {
                                loadTYPinKey();
                            }
                        } else {
                            // With action -1, neither branch matches and the dialog keeps its old
                            // text.
                            if (action == ACTION_BOUND) {
                                updateDialogDes("密钥导入失败000002");
                            } else if (action == ACTION_SIGN) {
                                updateDialogDes("签到失败,code:" + message.obj);
                            }
                        }
                    }

                    @Override
                    public void onError(Message message) {
                        if (action == ACTION_BOUND) {
                            updateDialogDes("加密密钥部分获取错误,errorMsg:" + message.obj);
                        } else if (action == ACTION_SIGN) {
                            updateDialogDes("签到错误,errorMsg:" + message.obj);
                        }
                    }
                });
    }

    /**
     * TY加载密钥
     */
    protected void loadTYPinKey() {
        // Writes no key itself. It posts a status to tyHandler and calls bindPosDevice from this
        // worker thread.
        new Thread() {
            @Override
            public void run() {
                tyHandler.obtainMessage(2, "正在写入密钥...").sendToTarget();
                bindPosDevice();
            }
        }.start();
    }

    /**
     * LD加载主密钥
     */
    final void loadPinKey() {
        Log.d("--->", "-----------开始导入密匙------------");
        // LD path: the master key goes into index 0 of the shared reader, and errors show the
        // reader's own message.
        reader.loadMasterKey((byte) 0, mainKey, new BasicReaderListeners.LoadMasterKeyListener() {
            @Override
            public void onLoadMasterKeySucc() {
                // The PIN key next ($38), then the bind.
                new BluetoothBindActivity$38(BluetoothBindActivity.this).onLoadMasterKeySucc();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                updateDialogDes("密钥导入失败:" + errorMsg);
            }
        });
    }

    /**
     * XN加载主密钥和工作密钥
     */
    final void loadXNPinKey() {
        // Same slicing as loadMFPinKey (bytes 0–7, bytes 8–15 and 4 bytes from 16), but through
        // PosCommands, where each step must report both NOERROR and success. Any failure dismisses
        // the dialog and shows a short error.
        MainKeyResult mainKeyResult = PosCommands.loadMainKey(getApplicationContext(), BluetoothCommEnum.MAINKEYENCRYPT.KEK,
                BluetoothCommEnum.KEYINDEX.INDEX0, BluetoothCommEnum.MAINKEYTYPE.DOUBLE,
                ByteArrayUtils.subBytes(mainKey, 0, 8), ByteArrayUtils.subBytes(mainKey, 8, 8),
                ByteArrayUtils.subBytes(mainKey, 16, 4));
        if (mainKeyResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR) && mainKeyResult.success) {
            byte[] workKey = ByteArrayUtils.byteMerger(pinKey, pinKey);
            workKey = ByteArrayUtils.byteMerger(workKey, pinKey);
            WorkKeyResult workKeyResult = PosCommands.saveWorkKey(getApplicationContext(), BluetoothCommEnum.KEYINDEX.INDEX0,
                    BluetoothCommEnum.WORKKEYTYPE.DOUBLEMAG, workKey, workKey.length);
            if (workKeyResult.commResult.equals(BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR) && workKeyResult.success) {
                dismissLoadingDialog();
                bindPosDevice();
            } else {
                dismissLoadingDialog();
                T.showCustomeShort(mContext, "错误：密钥导入失败");
            }
        } else {
            dismissLoadingDialog();
            T.showCustomeShort(mContext, "错误：密钥导入失败");
        }
    }

    /**
     * Handed to DeviceControl.getInstance in openACDevice. Every method body is empty, so reader
     * events reported through it change nothing here.
     */
    private final class ITCommunicationCallBack implements ReaderCallback {
        @Override
        public void onTimeout() {
        }

        @Override
        public void onError(int status, String msg) {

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
        public void onShowMessage(String msg) {

        }

        @Override
        public void onICWaitingOper() {

        }

        @Override
        public void onQueryIcRecord(int retCode, String desc) {

        }

        @Override
        public void onUploadOfflineTradeRecord(int retCode, String desc) {

        }

        @Override
        public void onRemoveCard(int retCode, String desc) {

        }

        @Override
        public void onNfcSwipingcard() {

        }
    }

}
