/*
 * Runs the login screen. On creation it scales the custom keyboard's layout parameters to the
 * screen, inflates the layout, wires every click to one switch, fills in the saved username and
 * starts a silent version check. A login first checks the phone number and the password from the
 * secure keyboard field. It then posts them with a device identifier, the version code and the
 * phone model. A successful reply is spread over AppContext, shared preferences and static
 * PayConstants fields before the main or verification screen opens. Version checks go through
 * HttpChannel and logins through HttpRequests, and onDestroy shuts down both.
 */
package com.td.three.mmb.pay.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calmeza.safeinputlib.IJMInputEditText;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.tool.HttpChannel;
import com.td.three.mmb.pay.tool.HttpRequest;
import com.td.three.mmb.pay.tool.ResponseCallback;
import com.td.three.mmb.pay.utils.AppManager;
import com.td.three.mmb.pay.utils.AppUpdateUtil;
import com.td.three.mmb.pay.utils.ConnectionUtil;
import com.td.three.mmb.pay.utils.PhoneInfo;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.td.three.mmb.pay.widget.keyboard.LPUtils;
import com.xyf.app.ts.pay.R;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * A single onClick handles every clickable view by switching on its id, and the AMap listener
 * methods receive location updates once initAmp has registered them.
 */
public class LoginActivity extends BaseActivityWithKeyBoard implements View.OnClickListener, AMapLocationListener {

    /**
     * Filled from the "username" preference, and after a successful login its text is also stored
     * as the AppContext token.
     */
    EditText etUserName;
    /**
     * Created in init before versionCheck(0) runs, and released and nulled in onDestroy, so
     * versionCheck relies on the activity not having been destroyed.
     */
    private HttpChannel channel;
    private ProgressDialog dialog;
    LinearLayout layout;
    ImageView canseePwd;
    /**
     * True while the password is shown in plain text; the eye icon flips it on each click.
     */
    protected boolean isBrewing = false;
    /**
     * Set true the first time the password is revealed and never cleared in this class; it lets
     * the text watcher reset the eye icon when the field empties.
     */
    protected boolean isReady = false;

    /**
     * Obtained only in initAmp, which also registers this activity for updates.
     */
    private LocationManagerProxy mLocationManagerProxy;

    public InputMethodManager inputManager_;
    /**
     * Secure input field: getKeyboardText supplies the value sent as USRPWD, while getText
     * supplies USRPASSWORD.
     */
    IJMInputEditText etUserPwd;
    public Dialog dlg;
    private TextView tvCheckVersion;
    private TextView tvVersionName;
    private ImageView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The factor is the smaller of width/320 and height/480, so a 720x1280 screen gives
        // min(2.25, 2.67) = 2.25 and the keyboard scales from a 320x480 base without overflowing
        // either side. It is set before the layout is inflated and init runs.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        LPUtils.screenWidth_ = dm.widthPixels;
        LPUtils.screenHeight_ = dm.heightPixels;
        LPUtils.setScaledParams(Math.min(dm.widthPixels / 320f, dm.heightPixels / 480f));
        setContentView(R.layout.login);
        init();

    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Calls ConnectionUtil.setNetworkMethod only when ConnectionUtil.isConn reports no connection.
     */
    private void judgeNet() {
        boolean isConn = ConnectionUtil.isConn(this);
        if (!isConn) {
            ConnectionUtil.setNetworkMethod(this);
        }
    }

    /**
     * GPS is turned off and "lbs" updates are requested with 2000 and 15 as time and distance
     * limits; results arrive in onLocationChanged(AMapLocation).
     */
    private void initAmp() {
        mLocationManagerProxy = LocationManagerProxy.getInstance((Activity) this);
        mLocationManagerProxy.setGpsEnable(false);
        mLocationManagerProxy.requestLocationData("lbs", 2000, 15, this);
    }

    /**
     * flag 0 is the silent check from init and flag 1 is the user's tap on tv_check_versions. Only
     * flag 1 shows the loading dialog and the "already latest" message. At flag 0 the update
     * dialog appears only when the server's SHOW_TYPE is "1".
     */
    private void versionCheck(final int flag) {
        if (1 == flag) {
            showLoadingDialog("正在检查新版本...");
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("APPTYPE", "ARDAPP");
        HttpRequest request = new HttpRequest("https://mobilepay.example/RMobPay/800190.xml", data, new ResponseCallback() {

            @Override
            public void onSuccess(Map<String, Object> data, int status) {
                if (1 == flag) {
                    dismissLoadingDialog();
                }
                // Any RSPCOD other than "000000" is treated like "no newer version".
                if ("000000".equals(data.get("RSPCOD"))) {
                    // Versions are compared as integers with the dots removed: a server "2.1.3"
                    // becomes 213 and a local "2.1.0" becomes 210, so an update is offered. Text
                    // that still holds non-digits makes parseInt throw NumberFormatException.
                    int version_server_ = Integer.parseInt(StringUtils.toString(data.get("VERNAME")).replace(".", ""));
                    int version_this_ = Integer.parseInt(getVersion(1).replace(".", ""));
                    String showType = StringUtils.toString(data.get("SHOW_TYPE"));
                    if (version_this_ < version_server_) {
                        // An update is offered only when external storage is mounted; otherwise
                        // nothing is shown, even for a manual check.
                        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
                            PayConstants.hasNewVersion = true;
                            String updateUrl = data.get("APKURL").toString();
                            // APPEXPLAIN holds comma-separated items, and each one becomes its own
                            // line, so "a,b" turns into "a\nb\n".
                            String[] updateExplain_temp = data.get("APPEXPLAIN").toString().split(",");//升级内容
                            StringBuffer updateExplain = new StringBuffer();
                            for (int i = 0; i < updateExplain_temp.length; i++) {
                                updateExplain.append(updateExplain_temp[i] + "\n");
                            }
                            AppUpdateUtil apkUpdate = new AppUpdateUtil(LoginActivity.this, updateUrl);
                            if (flag == 0) {
                                if ("1".equals(showType)) {
                                    apkUpdate.showUpdateNoticeDialog(updateExplain.toString());
                                }
                            } else {
                                apkUpdate.showUpdateNoticeDialog(updateExplain.toString());
                            }
                        }
                    } else {
                        if (1 == flag) {
                            showMessage("当前已是最新版本", false);
                        }
                    }
                } else {
                    if (1 == flag) {
                        showMessage("当前已是最新版本", false);
                    }
                }
            }

            @Override
            public void onFailure(int status) {
                if (1 == flag) {
                    dismissLoadingDialog();
                }
                // The network-error toast appears for both flags, so the silent startup check can
                // show it too.
                Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
        });
        channel.request(request);
    }

    private void init() {
        // The channel has to exist before versionCheck(0) at the end of this method sends its
        // request.
        channel = new HttpChannel(3);
        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        findViewById(R.id.btn_login_login).setOnClickListener(this);
        findViewById(R.id.btn_login_register).setOnClickListener(this);
        findViewById(R.id.tv_login_to_find_pwd).setOnClickListener(this);
        findViewById(R.id.tv_login_to_regist).setOnClickListener(this);
        etUserName = (EditText) findViewById(R.id.et_login_user_name);
        etUserPwd = (IJMInputEditText) findViewById(R.id.et_login_user_pwd);
        String name = AppContext.sharedPref.getSharePrefString("username", "");
        etUserName.setText(name);
        // The watcher hides the username cursor while the password is typed.
        etUserPwd.addTextChangedListener(textWatcher);
        canseePwd = (ImageView) findViewById(R.id.canseePwd);
        canseePwd.setOnClickListener(this);

        // Getting focus turns the username cursor back on, undoing the hiding done by the password
        // watcher.
        etUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)//获取焦点
                {
                    etUserName.setCursorVisible(true);// 将光标可见
                    etUserName.setFocusable(true);
                    etUserName.setFocusableInTouchMode(true);//设置可获取焦点
                    etUserName.requestFocus();//请求获取焦点
                }
            }
        });
        tvCheckVersion = (TextView) findViewById(R.id.tv_check_versions);
        tvCheckVersion.setOnClickListener(this);
        tvVersionName = (TextView) findViewById(R.id.tv_versions_name);
        tvVersionName.setText("版本号\bV" + getVersionName());
        versionCheck(0);
    }

    /**
     * Returns pInfo.versionName, or "" if the package lookup throws, the same result as
     * getVersion(1).
     */
    private String getVersionName() {
        PackageInfo pInfo = null;
        String version = "";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return version;
    }

    @Override
    public void onClick(View v) {
        //跳转到各个界面
        switch (v.getId()) {
            case R.id.canseePwd://小眼睛点击事件，切换密码的显示与隐藏
                // Clicks are ignored while the secure field holds no keyboard text, so an empty
                // password can't be revealed.
                if (etUserPwd.getKeyboardText() == null || etUserPwd.getKeyboardText().equals("")) {
                } else {
                    if (!isBrewing) {
                        canseePwd.setBackgroundDrawable(getResources().getDrawable(R.drawable.eye_unchose));//每次点击图片替换当前图片。
                        etUserPwd.setKeyboardPwdShow(true);
                        isBrewing = true;
                        isReady = true;
                    } else {
                        canseePwd.setBackgroundDrawable(getResources().getDrawable(R.drawable.eye_close));//每次点击图片替换当前图片。
                        etUserPwd.setKeyboardPwdShow(false);
                        isBrewing = false;
                    }
                }
                break;
            case R.id.tv_login_to_regist:
                gotoRegister();
                break;
            case R.id.tv_login_to_find_pwd:
                toFindPwd();
                break;
            case R.id.btn_login_register:
                gotoRegister();
                break;
            case R.id.btn_login_login:
                login();
                break;

            case R.id.tv_check_versions:
                versionCheck(1);
                break;
        }
    }

    /**
     * Opens PwdVerifyActivity with verifyType 1.
     */
    private void toFindPwd() {
        Intent intent = new Intent(this, PwdVerifyActivity.class);
        intent.putExtra("verifyType", 1);
        startActivity(intent);
    }

    /**
     * Checks both fields before any network call. The password is judged by getKeyboardText, not
     * by getText.
     */
    private void login() {
        String userName = etUserName.getText().toString();//手机号
        if (userName == null || userName.equals("")) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        String keyBoardPwd;//加密软键盘的密码
        String password = StringUtils.toString(etUserPwd.getText());
        keyBoardPwd = etUserPwd.getKeyboardText();
        if (keyBoardPwd == null || keyBoardPwd.equals("")) {
            Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
            return;
        }
        testLogin(userName, keyBoardPwd, password);
    }

    /**
     * The device identifier is the IMEI, or the Wi-Fi MAC address if the IMEI is empty. If both
     * are empty an error dialog is shown and no request is sent.
     */
    public void testLogin(final String userName, String keyBoardPwd, String password) {
        String imei = PhoneInfo.getIMEI(this);
        if(TextUtils.isEmpty(imei)){
            WifiManager wifiMan = (WifiManager) this.getSystemService(
                    Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            imei=wifiInf.getMacAddress(); //获取mac地址作为IMEI号
            if(TextUtils.isEmpty(imei)){
                new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                        .setContentText("请确定蓝牙已经开启？")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                            }
                        })
                        .setConfirmText("确定").show();
                return;
            }
        }
        // CURRENT_VERSION carries the versionCode (getVersion(0)), while the version check
        // compares versionName.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("USRMP", userName);
        data.put("USRPWD", keyBoardPwd);
        data.put("USRPASSWORD", password);
        data.put("IMEI", imei);
        data.put("CURRENT_VERSION", getVersion(0));
        data.put("MOBSYSVERSION", PhoneInfo.getSystemVersion());
        data.put("MOBMODEL", PhoneInfo.getSystemModel());
        data.put("ISWEBVERSION", "1");
        String url = "https://mobilepay.example/RMobPay/800011.xml";
        // The activity is passed as context, so HttpRequests.cancelRequests(this) in onDestroy can
        // cancel this post.
        com.td.three.mmb.pay.net.HttpRequests.post(this, url, data, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is parsed as XML with dom4j and flattened into a map by
                    // XmlResponseParser. A DocumentException is only logged, so the user stays on
                    // this screen with no message once onFinish closes the dialog.
                    Document doc = DocumentHelper.parseText(new String(responseBody));
                    Map<String, Object> data = XmlResponseParser.parse(doc);
                    if ("000000".equals(data.get("RSPCOD"))) {
                        // On success, PINKEY goes both to AppContext's phone number and to
                        // PayConstants.pinKey. PINKEY, TOKEN and TRANSPORT_KEY are read with
                        // toString and throw NullPointerException if missing, whereas FILED1 and
                        // TER_PHONE_TYPE fall back to "".
                        saveUserName();
                        ((AppContext) getApplicationContext()).setToken(etUserName.getText().toString());
                        String name = StringUtils.toString(data.get("CUST_NAME"));
                        ((AppContext) getApplicationContext()).setUserId(name);
                        ((AppContext) getApplicationContext()).setPhoneNumber(data.get("PINKEY").toString());
                        AppContext.sharedPref.putSharePrefString("custname", name);
                        PayConstants.pinKey = data.get("PINKEY").toString();
                        PayConstants.userMobile = etUserName.getText().toString().trim();

                        // This put stores the trimmed username, overwriting the untrimmed value
                        // saveUserName wrote a few lines earlier.
                        AppContext.sharedPref.putSharePrefString("FREE_LOGIN_TOKEN", StringUtils.toString(data.get("FREE_LOGIN_TOKEN")));
                        AppContext.sharedPref.putSharePrefString("username", etUserName.getText().toString().trim());
                        PayConstants.token = data.get("TOKEN").toString();
                        PayConstants.transportKey = data.get("TRANSPORT_KEY").toString();
                        if (data.get("FILED1") == null) {
                            PayConstants.field1 = "";
                        } else {
                            PayConstants.field1 = data.get("FILED1").toString();
                        }
                        if (data.get("TER_PHONE_TYPE") == null) {
                            PayConstants.terPhoneType = "";
                        } else {
                            PayConstants.terPhoneType = data.get("TER_PHONE_TYPE").toString();
                        }
                        // Without CUST_STATUS, PayConstants.custStatus keeps whatever value it
                        // held before.
                        if (data.get("CUST_STATUS") != null) {
                            PayConstants.custStatus = (String) data.get("CUST_STATUS");
                        }
                        // A FLAG of "1" sends the user to VerifyActivity instead of
                        // TabMainActivity, and finish removes this login screen from the back
                        // stack.
                        Object flag = data.get("FLAG");
                        Intent intent = new Intent(LoginActivity.this, TabMainActivity.class);
                        if (flag != null && flag.toString().equals("1")) {
                            intent.setClass(LoginActivity.this, VerifyActivity.class);
                        }
                        startActivity(intent);
                        finish();
                    } else {
                        // Server-side rejections show the server's own RSPMSG text.
                        showMessage(StringUtils.toString(data.get("RSPMSG")), false);
                    }
                } catch (DocumentException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                showLoadingDialog("登录中...");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // statusCode 0 means no HTTP status came back and gets the timeout message;
                // otherwise the error's message is appended when one exists.
                if (statusCode == 0) {
                    Toast.makeText(LoginActivity.this, "网络连接超时,请检查网络连接!", Toast.LENGTH_LONG).show();
                } else if (error == null) {
                    Toast.makeText(LoginActivity.this, "网络连接错误，请检查网络连接", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LoginActivity.this, "网络连接错误，请检查网络连接:" + error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            public void onFinish() {
                super.onFinish();
                dismissLoadingDialog();
            }
        });
    }

    private void gotoRegister() {
        startActivity(new Intent(this, MobileVerifyActivity.class));
    }

    /**
     * i == 0 returns the versionCode as a string and any other value returns the versionName; both
     * are "" if the package lookup throws.
     */
    final String getVersion(int i) {
        String versionCode = "";
        String versionName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = StringUtils.toString(pInfo.versionCode);
            versionName = pInfo.versionName;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (i == 0) {
            return versionCode;
        }
        return versionName;
    }

    /**
     * Saves the raw, untrimmed field text under "username".
     */
    final void saveUserName() {
        AppContext.sharedPref.putSharePrefString("username", etUserName.getText().toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press opens the exit dialog and never calls super, so the screen doesn't
        // close by default; repeated events from a held key fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            quit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming clears the user id, phone number and token in AppContext and then calls
     * AppManager.AppExit. Cancel has a null listener and only dismisses the dialog.
     */
    private void quit() {
        new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("确定要退出通刷么?")
                .setCancelText("取消")
                .setCancelClickListener(null)
                .setConfirmText("确定")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        ((AppContext) getApplicationContext()).setUserId(null);
                        ((AppContext) getApplicationContext()).setPhoneNumber(null);
                        ((AppContext) getApplicationContext()).setToken(null);
                        AppManager.getAppManager().AppExit(LoginActivity.this);
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        // Releases the version-check channel and cancels the login requests bound to this
        // activity, both before super.onDestroy.
        if (channel != null) {
            channel.release();
            channel = null;
        }

        HttpRequests.cancelRequests(this);

        super.onDestroy();
    }

    /**
     * Keeps the username cursor hidden while the password changes and resets the eye icon when the
     * password is cleared.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            etUserName.setCursorVisible(false);// 将光标隐藏
            if (isReady) {
                // Once a reveal has happened, emptying the password switches the icon back to the
                // closed eye, but isBrewing keeps its value.
                if (StringUtils.toString(etUserPwd.getText()).trim().length() == 0) {
                    canseePwd.setBackgroundDrawable(getResources().getDrawable(R.drawable.eye_close));
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            etUserName.setCursorVisible(false);// 将光标隐藏
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * The platform Location overload is left empty; only the AMap overload handles results.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            // Error code 0 marks a good fix: province and city go into PayConstants and are passed
            // to T.ss, joined by a tab.
            if (amapLocation.getAMapException().getErrorCode() == 0) {
                PayConstants.locationInfo = amapLocation.getProvince();
                PayConstants.locationExtra = amapLocation.getCity();
                T.ss(PayConstants.locationInfo + "\t" + PayConstants.locationExtra);
            }
        }
    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

}
