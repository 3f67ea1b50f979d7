/*
 * Gesture lock screen that checks a drawn pattern against the one saved under LOCK_KEY in shared
 * preferences. The GUSTURE_TYPE preference picks what a match does: mode 1 toggles GUSTUREON, mode
 * 2 moves on to LockSetupActivity to draw a new pattern, and mode 3 logs in again with the stored
 * username and free-login token. Wrong patterns are counted, and the limit is five in mode 3 and
 * three otherwise. Reaching the limit shows a dialog whose confirm listener decides the next step.
 * With no saved pattern the activity forwards to LockSetupActivity at once.
 */
package com.td.three.mmb.pay.gusturelock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.utils.PhoneInfo;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.activity.GustureSetActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.List;

/**
 * 手势密码解锁 , 3种模式  1开关 2修改 3登录验证
 *
 */
public class LockActivity extends BaseActivity implements
        LockPatternView.PatternListener {
    private static final String TAG = "LockActivity";
    /**
     * Field initializers run before onCreate, so AppContext.sharedPref must already be set up when
     * this activity is created.
     */
    String username = AppContext.sharedPref.getSharePrefString("username");
    String freeLoginToken = AppContext.sharedPref.getSharePrefString("FREE_LOGIN_TOKEN");

    /**
     * Decoded from the LOCK_KEY string and compared with the drawn cells using List.equals, so
     * both the order of cells and PatternCell equality decide a match.
     */
    private List<LockPatternView.PatternCell> savedPattern;
    private int gestureType;// 手势密码类型
    private LockPatternView lockPatternView;

    private FrameLayout lockLayout;
    private TextView forgetPwdText;
    private TextView anotherUserLoginText;
    private TextView lockSetText;

    /**
     * Counts wrong attempts for as long as this activity instance lives.
     */
    private int failCount = 0;// 错误次数
    /**
     * Reassigned on every wrong attempt according to the mode, so this starting value is only a
     * default.
     */
    private int maxFailCount = 5;// 最多错误次数
    private int remainingChances;// 剩余机会

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String savedPatternString = AppContext.sharedPref.getSharePrefString("LOCK_KEY", null);

        // The preference is read with a null default, so an absent key lands here; the layout is
        // never inflated in this case.
        if (savedPatternString == null) {
            // 如果手势密码为空
            Intent intent = new Intent(LockActivity.this, LockSetupActivity.class);
            startActivity(intent);
            finish();
        } else {
            savedPattern = LockPatternView.stringToPattern(savedPatternString);
            setContentView(R.layout.activity_lock);
            lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
            lockPatternView.setOnPatternListener(this);

            lockLayout = (FrameLayout) findViewById(R.id.fl_lock);
            forgetPwdText = (TextView) findViewById(R.id.froget_pwd);
            anotherUserLoginText = (TextView) findViewById(R.id.another_user_login);
            lockSetText = (TextView) findViewById(R.id.tv_lock_set);

            gestureType = AppContext.sharedPref.getSharePrefInteger("GUSTURE_TYPE");

            // Mode 1 hides the login layout; any value other than 1 or 3 falls into the else
            // branch and is treated like mode 2.
            if (1 == gestureType) {
                lockLayout.setVisibility(View.INVISIBLE);
                lockSetText.setText("请输入手势密码");
            } else if (3 == gestureType) {

                lockLayout.setVisibility(View.VISIBLE);
            } else {

                lockLayout.setVisibility(View.INVISIBLE);
                lockSetText.setText("请输入原手势密码");
            }

            // Called only after the views are found, because the listeners attach to forgetPwdText
            // and anotherUserLoginText.
            initListeners();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In mode 3 only the back key is blocked, and other keys reach super.onKeyDown. In every
        // other mode any key, not only back, opens GustureSetActivity and finishes this screen.
        if (3 == gestureType) {
            // 如果是登陆验证
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // 登陆验证时不处理返回键
                return false;
            }
        } else {
            Intent intent = new Intent(this, GustureSetActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPatternStart() {
        Log.d(TAG, "onPatternStart");
    }

    @Override
    public void onPatternCleared() {
        Log.d(TAG, "onPatternCleared");
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.PatternCell> pattern) {
        Log.d(TAG, "onPatternCellAdded");

    }

    @Override
    public void onPatternDetected(List<LockPatternView.PatternCell> pattern) {
        Log.d(TAG, "onPatternDetected");
        // A full pattern has been drawn; success branches on gestureType, and a mismatch counts
        // toward the lock-out.
        if (pattern.equals(savedPattern)) {
            // 手势密码输入成功

            Boolean gestureOn = AppContext.sharedPref.getSharePrefBoolean("GUSTUREON", false);

            if (1 == gestureType) {
                // 如果是开关按钮类型

                if (gestureOn) {
                    AppContext.sharedPref.putSharePrefString("LOCK_KEY", null);
                    AppContext.sharedPref.putSharePrefBoolean("GUSTUREON", false);
                    Toast.makeText(getApplicationContext(), "已关闭手势密码!", Toast.LENGTH_SHORT).show();
                } else {
                    AppContext.sharedPref.putSharePrefBoolean("GUSTUREON", true);
                    Toast.makeText(getApplicationContext(), "已开启手势密码!", Toast.LENGTH_SHORT).show();
                }


                Intent intent = new Intent(this, GustureSetActivity.class);
                startActivity(intent);
                finish();
            } else if (2 == gestureType) {
                // 如果是手势密码修改

                AppContext.sharedPref.getSharePrefString("LOCK_KEY", null);

                // The old pattern was proven, so the user goes on to draw a new one.
                Intent intent = new Intent(LockActivity.this,
                        LockSetupActivity.class);

                startActivity(intent);
                finish();
            } else if (3 == gestureType) {
                login(username, freeLoginToken);
            }
        } else {
            // Marks the pattern view as wrong, shakes the prompt and vibrates twice for 400 ms
            // after 100 ms pauses, with -1 meaning the pattern does not repeat.
            failCount++;
            lockPatternView
                    .setDisplayMode(LockPatternView.DisplayMode.Wrong);
            lockSetText.setText("手势密码错误");
            lockSetText.setTextColor(Color.RED);
            lockSetText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_x));
            Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
            vibrator.vibrate(new long[]{100, 400, 100, 400}, -1);


            if (3 == gestureType) {
                maxFailCount = 5;
                // Example in mode 2: the first wrong pattern leaves 3 - 1 = 2, the second leaves
                // 1, and the third gives 0, which shows the dialog.
                remainingChances = maxFailCount - failCount;
            } else {
                maxFailCount = 3;
                remainingChances = maxFailCount - failCount;
            }

            // Only an exact zero shows the dialog. In mode 3 the dialog points to account and
            // password login; otherwise it asks for a new gesture, and each case gets its own
            // confirm listener.
            if (remainingChances == 0) {
                if (3 == gestureType) {

                    SweetAlertDialog alertDialog = new SweetAlertDialog(LockActivity.this,
                            3). setTitleText("手势密码已清除").setContentText("由于您的错误次数太多,手势密码已清除,请使用账号密码登录!");

                    alertDialog.setConfirmClickListener(new ClearGestureConfirmListener(this));
                    alertDialog.show();
                } else {

                    SweetAlertDialog alertDialog = new SweetAlertDialog(LockActivity.this,
                            3).setTitleText("手势密码已清除").setContentText("由于您的错误次数太多,手势密码已清除,请重新设置手势密码!");

                    alertDialog.setConfirmClickListener(new ResetGestureConfirmListener(this));
                    alertDialog.show();
                }

            } else {
                // Shows how many attempts are left.
                lockSetText.setText("密码错误，您还有" + remainingChances + "次机会");
                lockSetText.setTextColor(Color.RED);
                lockSetText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_x));
                Vibrator vibrator1 = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(new long[]{100, 400, 100, 400}, -1);
            }
        }
    }


    /**
     * 二次解锁
     *
     * @param userName
     * @param password
     */
    public void login(String userName, final String password) {

        // 获取imei


        String phoneInfo = PhoneInfo.getIMEI(this);
        // A device identifier is required: the IMEI is used first, then the Wi-Fi MAC address. If
        // both are empty an error dialog appears and no request is sent.
        if (TextUtils.isEmpty(phoneInfo)) {
            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            if (TextUtils.isEmpty(mac)) {
                SweetAlertDialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE).setContentText("请确定蓝牙已经开启？");
                alertDialog.setConfirmClickListener(new BluetoothConfirmListener(this));
                alertDialog.setConfirmText("确定");
                alertDialog.show();
                return;
            } else {
                phoneInfo = mac;
            }
        }

        // The password argument is sent as FREE_LOGIN_TOKEN, and the IMEI field may hold the MAC
        // address. The reply goes to a LoginResponseHandler that gets this activity and the
        // username.
        HashMap<String, Object> params = new HashMap<>();

        params.put("USRMP", userName);
        params.put("FREE_LOGIN_TOKEN", password);
        params.put("IMEI", phoneInfo);//获取手机IMEI
        params.put("CURRENT_VERSION", getVersionCode());


        HttpRequests.post(this, "https://pay.example/RMobPay/800011.xml", params, new LoginResponseHandler(this, userName));

    }

    /**
     * Returns this app's versionCode from PackageManager, or 0 if the lookup throws.
     */
    private int getVersionCode() {
        PackageManager manager = null;
        PackageInfo info = null;
        try {
            manager = this.getPackageManager();
            info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * Opens TabMainActivity and finishes this activity, so the lock screen does not stay in the
     * back stack.
     */
    final void gotoTabMain() {

        Intent intent = new Intent(this, TabMainActivity.class);
        startActivity(intent);

        finish();

    }


    private void initListeners() {
        forgetPwdText.setOnClickListener(new ForgetPwdClickListener(this));

        anotherUserLoginText.setOnClickListener(new AnotherUserClickListener(this));

    }
}
