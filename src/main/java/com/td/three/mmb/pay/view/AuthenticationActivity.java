/*
 * Shows the user's verification state (terminal binding, real-name check, store identity check)
 * and sends taps on each row to the screen that handles that step. onCreate stores the context,
 * posts the saved username through getUserInfo, and then wires the views in init. The response
 * writes USR_STATUS and HIGH_STATUS into the static PayConstants.realNameStatus and
 * storeCheckStatus and redraws the status labels. onResume repeats the request, so the labels
 * follow changes made on the screens this one opens. onClick reads PayConstants as it stands at
 * the moment of the tap, and most rows first require a non-empty PayConstants.terminalNo.
 */
package com.td.three.mmb.pay.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.swing.BluetoothBindActivity;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.activity.StoreIdentityCheckActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.td.three.mmb.pay.widget.swipeback.SwipeBackActivity;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Screen for the user's verification steps; its status labels are rebuilt from PayConstants each
 * time getUserInfo's response arrives.
 */
public class AuthenticationActivity extends SwipeBackActivity implements
        View.OnClickListener {
    /**
     * These status labels are filled only inside getUserInfo's callback, not in init.
     */
    TextView tv_namestatus, tv_posstatus, tv_identity_status;
    /**
     * realNameStatus is this String field and is read only by init; onClick declares an int local
     * of the same name taken from PayConstants instead.
     */
    private String realNameStatus, boundPosStatus;
    /**
     * The four values passed as extras when the identity-check row opens BusinessActivity or
     * StoreIdentityCheckActivity.
     */
    String businessNo, bussinesAdd, taxNo, mername;
    /**
     * checkDetail holds a failure code that init turns into a reason text: "-1" clears the text
     * and "01" to "04" pick a reason.
     */
    private String checkDetail, provinceId, cityId, provinceName, cityName;
    private String LINENUMBER;
    private Button btnBoundPos, btnRealName;
    private TextView tvDetail;
    private LinearLayout ll_texbill;
    private View vi_texbill_line;
    private String phone2, userMp;
    private String bankName, bankNum, bankId, bankBranch;
    /**
     * Receiver type declared at the bottom of this class; its onReceive sets audioFlag.
     */
    private AudioBroastCast audioBroastCast;
    /**
     * True after a headset-plug broadcast reports state 1, and false after one reports state 0.
     */
    public boolean audioFlag;
    /**
     * Labels for the two card-reader kinds, audio and Bluetooth.
     */
    private final String[] type = new String[]{"音频刷卡器", "蓝牙刷卡器"};
    /**
     * The activity itself, used as the context for the HTTP post, dialogs and toasts.
     */
    Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before getUserInfo runs, because getUserInfo hands ctx to HttpRequests.post.
        ctx = AuthenticationActivity.this;
        setContentView(R.layout.authentication);
        // getUserInfo reads the same "username" preference itself, so it does not depend on this
        // field.
        userMp=AppContext.sharedPref.getSharePrefString("username");
        // Sends the status request before init has looked up the views. The callback writes to
        // tv_posstatus, tv_namestatus, tv_identity_status and btnRealName, so init has to run
        // before the response is handled.
        getUserInfo();
        init();
    }

    /**
     * Looks up and wires every clickable row, shows or hides rows according to the PayConstants
     * switch strings, and fills the failure-reason and real-name texts from the string fields.
     */
    private void init() {
        CommonTitleBar titlebar = (CommonTitleBar) findViewById(R.id.titlebar_authentication);
        titlebar
                .setActName("信息认证").setCanClickDestory(this, true);
        tv_namestatus = (TextView) findViewById(R.id.tv_realname_status);
        tv_posstatus = (TextView) findViewById(R.id.tv_posbind_status);
        btnRealName = (Button) findViewById(R.id.btn_real_name_authentication);
        final TextView tv_authentication_name = (TextView) findViewById(R.id.authentication_name);
        tv_identity_status = (TextView) findViewById(R.id.tv_identity_status);
        btnRealName.setOnClickListener(this);
        // All rows and the button send their clicks to onClick, which picks the branch by view id.
        findViewById(R.id.panel_posbind).setOnClickListener(this);
        findViewById(R.id.panel_realname).setOnClickListener(this);
        findViewById(R.id.panel_identitycheck).setOnClickListener(this);

        View reset_secret_line = findViewById(R.id.reset_secret_line);

        LinearLayout ll_camera = (LinearLayout) findViewById(R.id.panel_person);
        LinearLayout bank_kar = (LinearLayout) findViewById(R.id.card_Authentication);
        ll_camera.setOnClickListener(this);
        bank_kar.setOnClickListener(this);

        ll_texbill = (LinearLayout) findViewById(R.id.ll_texbill);
        ll_texbill.setOnClickListener(this);
        vi_texbill_line = findViewById(R.id.vi_texbill_line);

        // The invoice row and its divider appear only when texbillSwitch is exactly "0". Any other
        // value, including null, hides both.
        if ("0".equals(PayConstants.texbillSwitch)) {
            ll_texbill.setVisibility(View.VISIBLE);
            vi_texbill_line.setVisibility(View.VISIBLE);
        } else {
            ll_texbill.setVisibility(View.GONE);
            vi_texbill_line.setVisibility(View.GONE);
        }

        // A cardAuthHideFlag of "1" hides both the bank-card row and the credit-card row.
        if ("1".equals(PayConstants.cardAuthHideFlag)) {
            ll_camera.setVisibility(View.GONE);
            bank_kar.setVisibility(View.GONE);
        }

        if ("0".equals(PayConstants.posTypeFlag)) {

        }

        LinearLayout reset_secret_ly = (LinearLayout) findViewById(R.id.reset_secret_ly);
        reset_secret_ly.setOnClickListener(this);
        // The reset-key row and its divider are hidden when resetKeyFlag is empty or "0". Any
        // other value leaves them at their layout visibility.
        if ("".equals(PayConstants.resetKeyFlag) || PayConstants.resetKeyFlag.equals("0")) {
            reset_secret_line.setVisibility(View.GONE);
            reset_secret_ly.setVisibility(View.GONE);
        }

        // Repeats the ll_camera hide from the check above; it changes nothing when that check
        // already ran.
        if(!TextUtils.isEmpty(PayConstants.cardAuthHideFlag) && PayConstants.cardAuthHideFlag.equals("1")){
            ll_camera.setVisibility(View.GONE);
        }
        // Maps the checkDetail code to a reason text. A code outside "-1" and "01" to "04", such
        // as null, leaves tvDetail untouched.
        if ("-1".equals(checkDetail)) {
            tvDetail.setText("");
        } else if ("01".equals(checkDetail)) {
            tvDetail.setText("失败原因：银行卡照片模糊");
        } else if ("02".equals(checkDetail)) {
            tvDetail.setText("失败原因：身份证照片模糊");
        } else if ("03".equals(checkDetail)) {
            tvDetail.setText("失败原因：银行卡信息错误");
        } else if ("04".equals(checkDetail)) {
            tvDetail.setText("失败原因：用户信息错误");
        }

        // Maps the String status "0" to "3" onto a sentence. Any other value, null included,
        // clears the label. For example, "2" shows the approved text.
        if ("0".equals(realNameStatus)) {
            tv_authentication_name.setText("用户身份资料未认证");
        } else if ("1".equals(realNameStatus)) {
            tv_authentication_name.setText("用户资料审核处理中");
        } else if ("2".equals(realNameStatus)) {
            tv_authentication_name.setText("用户身份资料审核已通过");
        } else if ("3".equals(realNameStatus)) {
            tv_authentication_name.setText("用户身份资料审核未通过");
        }else{
            tv_authentication_name.setText("");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-requests the statuses each time the screen comes back, so the labels and PayConstants
     * reflect work done on the screens opened from here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getUserInfo();

    }

    @Override
    public void onClick(View v) {
        // Local copy of the int status kept in PayConstants by the last successful getUserInfo
        // response. It shadows the String field of the same name.
        int realNameStatus = PayConstants.realNameStatus;
        Intent intent = null;
        switch (v.getId()) {
            case R.id.panel_posbind:// 信息认证：POS绑定状态
                // With no terminal, this opens the binding screen and closes this one. With a
                // terminal, it opens CardActivity, and also closes this screen.
                if (TextUtils.isEmpty(PayConstants.terminalNo)) {
                    selectMobilePos();
                    finish();
                } else {
                    Intent intent1 = new Intent();
                    intent1.setClass(this, CardActivity.class);
                    this.startActivity(intent1);
                    finish();
                }
                break;
            case R.id.panel_realname:
                // Statuses 1, 2 and 3 open VerifiedActivity and keep this screen. Status 0 or any
                // other value opens RealNameAuthenticationActivity and finishes. Both paths first
                // require a terminal. For example, status 2 with a bound terminal goes to
                // VerifiedActivity.
                if (PayConstants.realNameStatus == 2 || PayConstants.realNameStatus == 1
                        || PayConstants.realNameStatus == 3) {
                    if (TextUtils.isEmpty(PayConstants.terminalNo)) {
                        new SweetAlertDialog(AuthenticationActivity.this,
                                SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("提示")
                                .setContentText("您尚未绑定终端设备，请绑定刷卡器")
                                .setConfirmText("立即绑定")
                                .setConfirmClickListener(
                                        new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismissWithAnimation();
                                                // selectMobilePos followed by finish replaces this
                                                // screen with the binding screen.
                                                selectMobilePos();
                                                finish();
                                            }
                                        })
                                .setCancelText("暂不绑定")
                                .setCancelClickListener(
                                        new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismissWithAnimation();
                                            }
                                        }).show();
                    } else {
                        startActivity(new Intent(AuthenticationActivity.this,
                                VerifiedActivity.class));
                    }

                } else if (TextUtils.isEmpty(PayConstants.terminalNo)) {
                    new SweetAlertDialog(AuthenticationActivity.this,
                            SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("提示")
                            .setContentText("您尚未绑定终端设备，请绑定刷卡器")
                            .setConfirmText("立即绑定")
                            .setConfirmClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            selectMobilePos();
                                            finish();
                                        }
                                    })
                            .setCancelText("暂不绑定")
                            .setCancelClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    }).show();
                } else {
                    startActivity(new Intent(this,
                            RealNameAuthenticationActivity.class));
                    finish();
                }
                break;

            case R.id.panel_identitycheck:
                // Store identity check requires an approved real-name status (2). Otherwise a
                // message is shown and nothing else happens.
                if (realNameStatus != 2) {
                    showMessage("请实名认证通过后再操作!", false);
                    return;
                }
                if (TextUtils.isEmpty(PayConstants.terminalNo)) {
                    new SweetAlertDialog(AuthenticationActivity.this,
                            SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("提示")
                            .setContentText("您尚未绑定终端设备，请绑定刷卡器")
                            .setConfirmText("立即绑定")
                            .setConfirmClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            selectMobilePos();
                                            finish();
                                        }
                                    })
                            .setCancelText("暂不绑定")
                            .setCancelClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    }).show();
                    // Returns so that an unbound user never reaches the store-check navigation
                    // below.
                    return;
                }

                // Statuses 1, 2 and 3 open BusinessActivity with action "2" and the four stored
                // business values, and this screen stays open.
                if (PayConstants.storeCheckStatus == 2
                        || PayConstants.storeCheckStatus == 1
                        || PayConstants.storeCheckStatus == 3) {
                    intent = new Intent(this, BusinessActivity.class);
                    // The action string and the extra keys ("bussinesAdd", "bussinesNo", "taxno",
                    // "mername") must match what the target activity reads.
                    intent.setAction("2");
                    intent.putExtra("bussinesAdd", bussinesAdd);
                    intent.putExtra("bussinesNo", businessNo);
                    intent.putExtra("taxno", taxNo);
                    intent.putExtra("mername", mername);
                    startActivity(intent);
                } else {
                    // Other statuses, such as 0 (shown as draft), open StoreIdentityCheckActivity
                    // with action "2" and close this screen.
                    intent = new Intent(ctx,
                            StoreIdentityCheckActivity.class);
                    if (PayConstants.storeCheckStatus == 3) {
                        intent.setAction("2");
                        intent.putExtra("bussinesAdd", bussinesAdd);
                        intent.putExtra("bussinesNo", businessNo);
                        intent.putExtra("taxno", taxNo);
                        intent.putExtra("mername", mername);
                    } else {
                        intent.setAction("2");
                    }
                    startActivity(intent);
                    finish();
                }
                break;

            case R.id.panel_person:
                // Bank-card verification needs a bound terminal. When realNameFirstFlag is "1", it
                // also needs real-name verification to have started (status not 0).
                if (!TextUtils.isEmpty(PayConstants.terminalNo)) {

                    if ("1".equals(PayConstants.realNameFirstFlag)
                            && PayConstants.realNameStatus == 0) {
                        showTipsDialog("请先完成实名认证，再进行银行卡认证");
                        return;
                    }

                    // When cardAuthMode is "02" and the credit-card status is "0", the user is
                    // sent to credit-card verification first. Otherwise BankAuthenticateActivity
                    // opens.
                    if ("02".equals(PayConstants.cardAuthMode) && "0".equals(PayConstants.creditCardAuthStatus)) {
                        new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("提示")
                                .setContentText(
                                        "您尚未完成同名信用卡认证，请进入【用户中心】-【信息认证】-【同名信用卡认证】菜单中提交认证，审核通过后即可享受更多菜单")
                                .setConfirmClickListener(null)
                                .setConfirmText("立即认证")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                        Intent intent = new Intent(AuthenticationActivity.this, CreditcardAuthenticateActivity.class);
                                        AuthenticationActivity.this.startActivity(intent);
                                    }
                                })
                                .setCancelText("暂不认证")
                                .setCancelClickListener(null)
                                .show();
                    } else {
                        startActivity(new Intent(
                                AuthenticationActivity.this,
                                BankAuthenticateActivity.class));
                    }
                } else {
                    // Unlike the binding prompts above, this confirm handler starts
                    // BluetoothBindActivity directly and does not finish this screen.
                    new SweetAlertDialog(AuthenticationActivity.this,
                            SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("提示")
                            .setContentText("您尚未绑定终端设备，请绑定刷卡器")
                            .setConfirmText("立即绑定")
                            .setConfirmClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            Intent intent = new Intent(AuthenticationActivity.this, BluetoothBindActivity.class);
                                            intent.putExtra("action", BluetoothBindActivity.ACTION_BOUND);
                                            AuthenticationActivity.this.startActivity(intent);
                                        }
                                    })
                            .setCancelText("不用了")
                            .setCancelClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    }).show();
                }
                break;
            case R.id.card_Authentication:
                // Credit-card verification uses the same terminal check and real-name-first check
                // as the bank-card row, but it has no cardAuthMode check.
                if (!TextUtils.isEmpty(PayConstants.terminalNo)) {
                    if ("1".equals(PayConstants.realNameFirstFlag)
                            && PayConstants.realNameStatus == 0) {
                        showTipsDialog("请先完成实名认证，再进行同名信用卡认证");
                    } else {
                        startActivity(new Intent(AuthenticationActivity.this,
                                CreditcardAuthenticateActivity.class));
                    }

                } else {
                    new SweetAlertDialog(AuthenticationActivity.this,
                            SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("提示")
                            .setContentText("您尚未绑定终端设备，请绑定刷卡器")
                            .setConfirmText("立即绑定")
                            .setConfirmClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            Intent intent = new Intent(AuthenticationActivity.this, BluetoothBindActivity.class);
                                            intent.putExtra("action", BluetoothBindActivity.ACTION_BOUND);
                                            AuthenticationActivity.this.startActivity(intent);
                                        }
                                    })
                            .setCancelText("不用了")
                            .setCancelClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    }).show();
                }
                break;

            case R.id.reset_secret_ly:
                if (!TextUtils.isEmpty(PayConstants.terminalNo)) {

                    // Opens ResetSecretKeyActivity only when the inherited checkBluetoothStatus
                    // returns true. Otherwise it asks, through showSucessMessage, whether to turn
                    // Bluetooth on.
                    if(checkBluetoothStatus()){
                        startActivity(new Intent(AuthenticationActivity.this,
                                ResetSecretKeyActivity.class));
                    }else {
                        showSucessMessage("蓝牙未开启，是否开启？");
                    }

                } else {
                    new SweetAlertDialog(AuthenticationActivity.this,
                            SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("提示")
                            .setContentText("您尚未绑定终端设备，请绑定刷卡器")
                            .setConfirmText("立即绑定")
                            .setConfirmClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            Intent intent = new Intent(AuthenticationActivity.this, BluetoothBindActivity.class);
                                            intent.putExtra("action", BluetoothBindActivity.ACTION_BOUND);
                                            AuthenticationActivity.this.startActivity(intent);
                                        }
                                    })
                            .setCancelText("不用了")
                            .setCancelClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    }).show();

                }

                break;
            case R.id.ll_texbill:
                // The invoice row has no terminal or status check.
                intent = new Intent(this, TexbillActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_real_name_authentication:
                // Status 2 or 1 only shows a toast. Any other status opens a dialog whose confirm
                // opens the binding screen and whose cancel opens RealNameAuthenticationActivity,
                // so both buttons lead somewhere.
                if (realNameStatus == 2) {
                    T.showCustomeShort(ctx, "实名认证已通过");
                } else if (realNameStatus == 1) {
                    T.showCustomeShort(ctx, "审核中");
                } else {
                    new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("提示")
                            .setContentText("您尚未绑定终端设备，请绑定刷卡器")
                            .setConfirmText("立即绑定")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    Intent intent = new Intent(AuthenticationActivity.this, BluetoothBindActivity.class);
                                    intent.putExtra("action", BluetoothBindActivity.ACTION_BOUND);
                                    AuthenticationActivity.this.startActivity(intent);
                                }
                            })
                            .setCancelText("暂不绑定")
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    Intent intent = new Intent(ctx, RealNameAuthenticationActivity.class);
                                    AuthenticationActivity.this.startActivity(intent);
                                }
                            }).show();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Opens BluetoothBindActivity in binding mode (ACTION_BOUND). Callers in onClick call finish
     * right after it.
     */
    private void selectMobilePos() {
        startActivity(new Intent(AuthenticationActivity.this,
                BluetoothBindActivity.class).putExtra("action", BluetoothBindActivity.ACTION_BOUND));

    }

    public void getBoundsInfo() {

    }

    /**
     * Posts the stored username and refreshes the labels when the response comes back: the
     * reply's USR_STATUS and HIGH_STATUS become PayConstants.realNameStatus and storeCheckStatus,
     * and every label comes from PayConstants as it then stands.
     */
    private void getUserInfo() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The username is read again from shared preferences at request time rather than taken
        // from userMp.
        params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        HttpRequests.post(ctx, "https://pay.example/RMobPay/800003.xml", params, new HttpStringCallBack() {
            @Override
            public void success(String result) {
                try {
                    Map<String, Object> info = XmlResponseParser.parse(DocumentHelper.parseText(result));
                    // Statuses are updated only when RSPCOD is "000000". On any other code,
                    // PayConstants keeps its earlier values, and the labels below are still
                    // redrawn from them.
                    if ("000000".equals(info.get("RSPCOD"))) {
                        // A non-numeric value throws NumberFormatException, which is caught below.
                        // If USR_STATUS is "x", neither status changes. If only HIGH_STATUS is
                        // bad, realNameStatus is updated but storeCheckStatus keeps its old value.
                        PayConstants.realNameStatus = Integer.parseInt(StringUtils.toString(info.get("USR_STATUS"), "0"));
                        PayConstants.storeCheckStatus = Integer.parseInt(StringUtils.toString(info.get("HIGH_STATUS"), "0"));
                    }
                } catch (DocumentException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The binding label depends only on terminalNo and is not read from the response.
                if (!TextUtils.isEmpty(PayConstants.terminalNo)) {
                    tv_posstatus.setText("已绑定");
                } else {
                    tv_posstatus.setText("未绑定");
                }

                if (PayConstants.realNameStatus == 0) { // 未认证
                    tv_namestatus.setText("未认证");
                } else if (PayConstants.realNameStatus == 1) { // 审核中
                    tv_namestatus.setText("审核中");
                } else if (PayConstants.realNameStatus == 2) { // 审核通过
                    tv_namestatus.setText("审核通过");
                    // Disables the real-name button once the status is approved. Nothing in this
                    // class turns it back on.
                    btnRealName.setEnabled(false);
                }else if (PayConstants.realNameStatus == 3) { // 审核失败
                    tv_namestatus.setText("审核失败");
                    // A failed status (3) opens this dialog on every response, which means on
                    // creation and on each resume. Confirm replaces this screen with
                    // RealNameAuthenticationActivity.
                    new SweetAlertDialog(AuthenticationActivity.this,
                            SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("提示")
                            .setContentText("用户身份资料审核未通过，请重新提交实名认证")
                            .setConfirmText("立即认证")
                            .setConfirmClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            startActivity(new Intent(ctx, RealNameAuthenticationActivity.class));
                                            finish();
                                        }
                                    })
                            .setCancelText("暂不认证")
                            .setCancelClickListener(
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    }).show();
                }

                // Only store statuses 0 to 2 set the identity label. Status 3 or any other value
                // leaves its previous text.
                if (PayConstants.storeCheckStatus == 0) {
                    tv_identity_status.setText("草稿");
                } else if (PayConstants.storeCheckStatus == 1) {
                    tv_identity_status.setText("待审核");
                } else if (PayConstants.storeCheckStatus == 2) {
                    tv_identity_status.setText("审核通过");
                }
            }
        });
    }

    /**
     * Two-button warning dialog. Confirm dismisses it and starts AppBaseActivity, and cancel only
     * dismisses. onClick uses it when checkBluetoothStatus returns false.
     */
    public void showSucessMessage(final String message) {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("提示")
                .setContentText(message)
                .setConfirmClickListener(null)
                .setConfirmText("确定")
                .setConfirmClickListener(
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                startActivity(new Intent(AuthenticationActivity.this, AppBaseActivity.class));
                            }
                        })
                .setCancelText("取消")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                }).show();
    }

    /**
     * 提示先完成实名认证
     *
     * @param content 提示内容
     */
    private void showTipsDialog(final String content) {
        new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("提示")
                .setContentText(content)
                .setConfirmClickListener(null)
                .setConfirmText("立即认证")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Confirm opens real-name verification but leaves this screen open
                        // underneath.
                        sweetAlertDialog.dismissWithAnimation();
                        Intent intent = new Intent(AuthenticationActivity.this, RealNameAuthenticationActivity.class);
                        startActivity(intent);
                    }
                })
                .setCancelText("暂不认证")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                }).show();
    }

    // null 转为空字符串
    final String toS(Object o) {
        return (o == null) ? "" : o.toString();
    }

    /**
     * Tracks headset plug and unplug broadcasts in audioFlag. Only Intent.ACTION_HEADSET_PLUG is
     * handled; other actions are ignored.
     */
    class AudioBroastCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The "state" extra is 1 when plugged and 0 when unplugged. A missing extra reads
                // as -1 and leaves audioFlag unchanged.
                if (intent.getIntExtra("state", -1) == 1) {
                    audioFlag = true;
                    AudioManager audioManager = (AudioManager) AppContext.getInstance().getSystemService(Context.AUDIO_SERVICE);
                    // On plug-in, the music stream is raised to its maximum volume through the
                    // application context.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                } else if (intent.getIntExtra("state", -1) == 0) {
                    audioFlag = false;
                }
            }
        }
    }


}
