/*
 * Lets the merchant type a collection amount on an in-layout keypad, checks it against
 * per-transaction limits fetched from the server, and hands it to a card-reader activity. On
 * creation QueryLimitTask loads the limits into fields and labels. A confirm button then validates
 * the amount and either runs TerminalInfoTask directly or goes through checkOnTimePay, whose
 * callbacks chain queryTermConfig, TerminalInfoTask and finally startCardSwipe. TerminalInfoTask
 * fills the channel arrays and the shared PayConstants device fields that startCardSwipe reads.
 * When the reader's address is unknown, BluetoothSearcher and its two callbacks find and open the
 * reader before the card activity starts.
 */
package com.td.three.mmb.pay.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.swing.SwingLDCardActivity;
import com.td.three.mmb.pay.tool.HttpChannel;
import com.td.three.mmb.pay.tool.Logger;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.utils.Utils;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.ProblemFeedbackActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.activity.MyWebViewActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The activity is the click listener for every keypad key, the three confirm buttons, the
 * title-bar back area, the instructions label and the bottom-dialog buttons, and onClick tells
 * them apart by view id.
 */
public class CashFragment extends BaseActivity implements View.OnClickListener {
    EditText showMoneyView;
    private TextView lowestLimitView;
    private TextView highestLimitView;
    private TextView lowestLimitXpView;
    private TextView highestLimitXpView;
    private TextView instructionsView;
    /**
     * Per-transaction limits in yuan for the realtime path, read from SS_SINGLE_MIN and
     * SS_SINGLE_MAX. They stay 0 until the limit query succeeds, so before then every positive
     * amount fails the upper-limit check.
     */
    private int ssSingleMin;
    private int ssSingleMax;
    /**
     * Text for the realtime continue-or-retry dialog, first set from SS_MSG_TIP and replaced by
     * the server message whenever response code 000301 arrives.
     */
    private String ssMsgTip;
    /**
     * Amount string padded to two decimals by the submit methods and sent as TXAMT by
     * startCardSwipe.
     */
    String amount;
    EditText moneyInput;
    /**
     * Limits for the ordinary path. submitCashIn and submitPtCashIn use the lower of the two
     * minimums and the higher of the two maximums. dayLimit is only displayed, divided by 10000,
     * in the instructions dialog.
     */
    private int singleMin, singleMax, singleMinX, singleMaxX, dayLimit;
    private String tradeType;
    private String ptMsgTip;
    private CommonTitleBar titlebar;
    private Button btnDigit0, btnDigit1, btnDigit2, btnDigit3, btnDigit4,
            btnDigit5, btnDigit6, btnDigit7, btnDigit8, btnDigit9;
    private Button btnBackspace, btnDot, btnConfirm, btnRealConfirm,
            btnPtConfirm;
    private LinearLayout common_title_back;
    /**
     * Parallel arrays built from the NODE entries of the terminal-info reply, so index i of each
     * describes the same channel. startCardSwipe reads channelCodes[0], so it needs at least one
     * entry to be present.
     */
    private String[] channelNames = new String[]{};
    private String[] channelCodes = new String[]{};
    private String[] channelValues = new String[]{};
    Map<String, Object> requestParams;
    Dialog bottomDialog;
    String tempValue;
    /**
     * These limit strings are kept only to build the text of the instructions dialog.
     */
    private String chipSingleMax;
    private String debitSingleMax;
    private String magneticDayLimit;
    private String debitDayLimit;
    private String monthLimit;
    Context hostContext;
    /**
     * Set only by TerminalInfoTask, so it is still null if queryTermConfig runs before any
     * terminal-info reply has succeeded in this activity.
     */
    private String terminalNo;
    private HttpChannel httpChannel;
    private String tag;
    private String actionName;
    private String appInfo;
    private int cardSwipeMode;
    Handler myHandler = new MyHandler(this);
    /**
     * The money field's own Editable: keypad inserts and deletes act on the field directly and
     * trigger watcher2.
     */
    private Editable editable;
    private String payChannel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData, because initData uses the title bar found in initView
        // and the limit task it starts writes into the limit labels. The HTTP channel, action and
        // tag are read afterwards because they are only needed on submit or on destroy.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_cash);
        hostContext = this;
        initView();
        initData();
        appInfo = ((AppContext) getApplication()).getAppInfo();
        httpChannel = new HttpChannel(3);
        actionName = getIntent().getAction();
        tag = getIntent().getStringExtra("tag");
    }

    private void initView() {
        // Clears the shared payment message each time the screen is built.
        PayConstants.payMessage = "";
        titlebar = (CommonTitleBar) findViewById(R.id.titlebar_cashin);
        titlebar.setCanClickDestory(this, true);
        common_title_back = (LinearLayout) findViewById(R.id.common_title_back);

        btnDigit1 = (Button) findViewById(R.id.btn_fragment_tab_one_yi);
        btnDigit2 = (Button) findViewById(R.id.btn_fragment_tab_one_er);
        btnDigit3 = (Button) findViewById(R.id.btn_fragment_tab_one_san);
        btnDigit4 = (Button) findViewById(R.id.btn_fragment_tab_one_si);
        btnDigit5 = (Button) findViewById(R.id.btn_fragment_tab_one_wu);
        btnDigit6 = (Button) findViewById(R.id.btn_fragment_tab_one_liu);
        btnDigit7 = (Button) findViewById(R.id.btn_fragment_tab_one_qi);
        btnDigit8 = (Button) findViewById(R.id.btn_fragment_tab_one_ba);
        btnDigit9 = (Button) findViewById(R.id.btn_fragment_tab_one_jiu);
        btnDigit0 = (Button) findViewById(R.id.btn_fragment_tab_one_ling);
        btnBackspace = (Button) findViewById(R.id.btn_fragment_tab_one_x);
        btnDot = (Button) findViewById(R.id.btn_fragment_tab_one_dian);

        btnConfirm = (Button) findViewById(R.id.btn_fragment_tab_one_confirm);
        btnRealConfirm = (Button) findViewById(R.id.btn_fragment_real_confirm);
        btnPtConfirm = (Button) findViewById(R.id.btn_fragment_tab_pt_confirm);

        // With payMode "1" the screen offers separate realtime and ordinary confirm buttons and
        // hides the single confirm button. Otherwise only the single confirm button is shown. Each
        // button leads to a different submit method.
        if ("1".equals(PayConstants.payMode)) {
            btnConfirm.setVisibility(8);
            btnRealConfirm.setVisibility(View.VISIBLE);
            btnPtConfirm.setVisibility(View.VISIBLE);
        } else {
            btnConfirm.setVisibility(View.VISIBLE);
            btnRealConfirm.setVisibility(View.GONE);
            btnPtConfirm.setVisibility(View.GONE);
        }

        common_title_back.setOnClickListener(this);
        btnDigit1.setOnClickListener(this);
        btnDigit2.setOnClickListener(this);
        btnDigit3.setOnClickListener(this);
        btnDigit4.setOnClickListener(this);
        btnDigit5.setOnClickListener(this);
        btnDigit6.setOnClickListener(this);
        btnDigit7.setOnClickListener(this);
        btnDigit8.setOnClickListener(this);
        btnDigit9.setOnClickListener(this);
        btnDigit0.setOnClickListener(this);
        btnBackspace.setOnClickListener(this);
        btnDot.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnRealConfirm.setOnClickListener(this);
        btnPtConfirm.setOnClickListener(this);
        showMoneyView = (EditText) findViewById(R.id.et_fragment_tab_one_show_money);
        // The display field cannot take focus, so keypad edits always land in moneyInput.
        showMoneyView.setFocusable(false);
        moneyInput = (EditText) findViewById(R.id.et_fragment_tab_one_money);
        // The key listener limits typed characters to digits and the dot, and the watcher then
        // tidies whatever ends up in the field.
        moneyInput.setKeyListener(new DecimalKeyListener());
        moneyInput.addTextChangedListener(watcher2);
        editable = moneyInput.getEditableText();
        moneyInput.setFocusable(true);

        tradeType = getIntent().getStringExtra("tradeType");
        lowestLimitView = (TextView) findViewById(R.id.lowest_limit);
        highestLimitView = (TextView) findViewById(R.id.highest_limit);
        lowestLimitXpView = (TextView) findViewById(R.id.lowest_limit_xp);
        highestLimitXpView = (TextView) findViewById(R.id.highest_limit_xp);
        instructionsView = (TextView) findViewById(R.id.tv_cash_instructions);
        instructionsView.setOnClickListener(this);
        // The bottom dialog is built up front, so onClick and onDestroy always find a dialog to
        // dismiss.
        initBottomDialog();
    }

    /**
     * Tidies the amount after every change. Typing "0" or "." into an empty field leaves it empty,
     * a leading dot is stripped, and a doubled dot loses the last character. setText inside
     * afterTextChanged fires the watcher again, so each correction is checked once more until no
     * rule matches.
     */
    TextWatcher watcher2 = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String content = s.toString();
            if (content.length() == 1) {
                // The non-short-circuit | evaluates both tests, which gives the same result as ||
                // here.
                if (content.contains(".") | content.contains("0"))
                    moneyInput.setText("");
            } else if (content.length() > 1) {
                // Example: ".5" becomes "5", and the cursor moves to the end of the text.
                if (content.substring(0, 1).contains(".")) {
                    String temp = s.toString().substring(1, s.toString().length());
                    moneyInput.setText(temp);
                    moneyInput.setSelection(moneyInput.length());
                } else if (content.contains("..")) {
                    String temp = content.substring(0, content.length() - 1);
                    moneyInput.setText(temp);
                    moneyInput.setSelection(content.length() - 1);
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }
    };

    private void initData() {
        titlebar.showTvMore().setTextSize(5);
        titlebar.setTvMoreName("●●●");
        titlebar.setTvMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is rebuilt only if it is null. Otherwise it is shown only when it is
                // not already visible, so repeated taps do not call show again.
                if (bottomDialog == null) {
                    initBottomDialog();
                    bottomDialog.show();
                } else {
                    if (bottomDialog != null && !bottomDialog.isShowing()) {
                        bottomDialog.show();
                    }
                }
            }
        });
        // Limits are fetched once each time the screen is created, keyed by the stored username.
        new QueryLimitTask().execute(AppContext.sharedPref
                .getSharePrefString("username"));
    }

    /**
     * Supplies the APP_VERSION field of the terminal-info request. It returns 0 if the package
     * lookup throws.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = getPackageManager().getPackageInfo(getPackageName(),
                    0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Inserts the button's visible label at the cursor, so a key types whatever digit it currently
     * shows. The loop refuses the insert when the cursor is more than two characters past an
     * earlier dot. In "12.34" with the cursor at 5, the dot at index 2 gives 5 > 4 and nothing is
     * inserted. In "12.3" with the cursor at 4, 4 > 4 is false and the digit goes in.
     */
    private void autoComputeMoney(Button btn) {
        String strMoney = btn.getText().toString();
        int intPos = moneyInput.getSelectionStart();

        for (int i = 0; i < intPos; i++) {
            // 小数点后最多两位
            if ('.' == editable.charAt(i) && intPos > i + 2) {
                return;
            }
        }
        editable.insert(intPos, strMoney);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cash_instructions:
                try {
                    // Limits are shown in units of ten thousand yuan, so a dayLimit of 50000
                    // prints as "5.00". A missing debit-day or month limit prints as 0.00. Any
                    // exception while parsing or building the dialog ends in a retry toast instead
                    // of the dialog.
                    DecimalFormat df = new DecimalFormat("0.00");
                    double tempDayLimit;
                    tempDayLimit = !StringUtils.isEmpty(debitDayLimit) ? Float
                            .parseFloat(debitDayLimit) / 10000 : 0;
                    double tempMothLimit = !StringUtils.isEmpty(monthLimit) ? Float
                            .parseFloat(monthLimit) / 10000 : 0;
                    String msg = "磁条卡:单笔最高" + singleMax + "元;\n" + "芯片卡:单笔最高"
                            + chipSingleMax + "元;\n" + "借记卡:单笔最高" + debitSingleMax
                            + "元;\n" + "单日:" + df.format(dayLimit / 10000.0F) + "万元;\n"
                            + "(其中借记卡单日" + df.format(tempDayLimit) + "万元）"
                            + "\n" + "单月:" + df.format(tempMothLimit)
                            + "万元;\n\n" + "消费磁条卡造成无法实时到账时，可在认证完成后到【提款到银行卡】中手工提现。";
                    new SweetAlertDialog(CashFragment.this, SweetAlertDialog.NORMAL_TYPE).setTitleText("限额提示")
                            .setContentTextOfLeftAlign(msg)
                            .setConfirmText("知道了")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(
                                        SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();
                                }
                            }).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(CashFragment.this, "请重试", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_fragment_tab_one_yi:
                autoComputeMoney(btnDigit1);
                break;
            case R.id.btn_fragment_tab_one_er:
                autoComputeMoney(btnDigit2);
                break;
            case R.id.btn_fragment_tab_one_san:
                autoComputeMoney(btnDigit3);
                break;
            case R.id.btn_fragment_tab_one_si:
                autoComputeMoney(btnDigit4);
                break;
            case R.id.btn_fragment_tab_one_wu:
                autoComputeMoney(btnDigit5);
                break;
            case R.id.btn_fragment_tab_one_liu:
                autoComputeMoney(btnDigit6);
                break;
            case R.id.btn_fragment_tab_one_qi:
                autoComputeMoney(btnDigit7);
                break;
            case R.id.btn_fragment_tab_one_ba:
                autoComputeMoney(btnDigit8);
                break;
            case R.id.btn_fragment_tab_one_jiu:
                autoComputeMoney(btnDigit9);
                break;
            case R.id.btn_fragment_tab_one_dian:
                // The dot key does nothing at position 0. It returns from onClick if the text
                // already holds a dot anywhere, so the keypad never adds a second one.
                int dotPos = moneyInput.getSelectionStart();
                if (dotPos == 0)
                    break;
                for (int i = 0; i < editable.length(); i++) {
                    if ('.' == editable.charAt(i)) {
                        return;
                    }
                }
                editable.insert(dotPos, ".");
                break;
            case R.id.btn_fragment_tab_one_ling:
                autoComputeMoney(btnDigit0);
                break;
            case R.id.btn_fragment_tab_pt_confirm:
                submitPtCashIn();
                break;
            case R.id.btn_fragment_real_confirm:
                submitRealtimeCashIn();
                break;
            // Goes back to the main tab screen, clearing activities above it, and finishes this
            // one. onKeyDown does the same for the hardware back key.
            case R.id.common_title_back:
                Intent intent = new Intent(hostContext, TabMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_fragment_tab_one_confirm:
                submitCashIn();
                break;
            case R.id.btn_fragment_tab_one_x:
                // Backspace removes the character before the cursor and stops at position 0.
                // Exceptions from the delete are only logged.
                int xPos = 0;
                try {
                    xPos = moneyInput.getSelectionStart();
                    if (xPos == 0)
                        break;
                    editable.delete(xPos - 1, xPos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Bottom-dialog entries: help opens the web view activity, feedback opens the feedback
            // screen, and cancel only closes. Each entry dismisses the dialog unless the activity
            // is finishing.
            case R.id.btn_off_ques:
                Intent intent1 = new Intent();
                intent1.putExtra("action", 8);
                intent1.putExtra("title", "帮助中心");
                intent1.putExtra("flag", "0");
                intent1.setClass(hostContext, MyWebViewActivity.class);
                startActivity(intent1);
                if (!this.isFinishing()) {
                    bottomDialog.dismiss();
                }
                break;
            case R.id.btn_my_feedback:
                Intent intent2 = new Intent(hostContext,
                        ProblemFeedbackActivity.class);
                startActivity(intent2);
                if (!this.isFinishing()) {
                    bottomDialog.dismiss();
                }
                break;
            case R.id.btn_btm_canel:
                if (!this.isFinishing()) {
                    bottomDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    private void submitCashIn() {
        // Path of the single confirm button: it skips the realtime server check and goes straight
        // to TerminalInfoTask, which ends in startCardSwipe. When checkBluetoothStatus returns
        // false, a dialog offers to turn Bluetooth on instead.
        if (checkBluetoothStatus()) {
            amount = moneyInput.getText().toString().trim();
            if (amount != null) {

                // Pads to two decimals: "12." becomes "12.00" and "12.5" becomes "12.50". After
                // the first step the second-to-last character is a digit, so the second step adds
                // nothing more.
                if (amount.endsWith(".")) {
                    amount += "00";
                }
                if (amount.contains(".")
                        && amount.charAt(amount.length() - 2) == '.') {
                    amount += "0";
                }
                // An empty field still reaches this check, because the padding steps leave ""
                // unchanged: it neither ends with nor contains a dot.
                if (amount == null || "".equals(amount)) {
                    Toast.makeText(CashFragment.this, "请输入收款金额。",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Takes the widest range across both limit pairs. With singleMin 10, singleMinX 5,
                // singleMax 20000 and singleMaxX 50000, amounts from 5 to 50000 pass.
                int minLimit = singleMin;
                int maxLimit = singleMax;
                if (singleMinX < singleMin) {
                    minLimit = singleMinX;
                }
                if (singleMaxX > singleMax) {
                    maxLimit = singleMaxX;
                }
                final Double dailyAmount = Double.parseDouble(amount);
                if (dailyAmount > maxLimit) {
                    Toast.makeText(CashFragment.this, "收款金额不能超过" + maxLimit
                            + "元", Toast.LENGTH_SHORT).show();
                } else if (dailyAmount < minLimit) {
                    T.showCustomeShort(CashFragment.this, "收款最低金额为"
                            + minLimit + "元");
                } else {
                    // When the intent tag is "01", only an amount of exactly 1 is accepted. Any
                    // other amount shows a prompt and stops the submit.
                    if (tag != null && tag.equals("01")) {
                        if (dailyAmount.doubleValue() == 1) {

                        } else {
                            T.ss("请输入1元...");
                            return;
                        }
                    }
                    // Clears any channel left over from an earlier realtime choice before the
                    // terminal query starts.
                    PayConstants.selectedChannel = "";
                    new TerminalInfoTask()
                            .execute(AppContext.sharedPref
                                    .getSharePrefString("username"));
                }
            }
        } else {
            showBluetoothDialog("蓝牙未开启，是否开启？");
        }

    }

    // 实时收款
    private void submitRealtimeCashIn() {
        // Realtime path: checks the amount against ssSingleMin and ssSingleMax only, then calls
        // checkOnTimePay with code "5" when payChannel is "YL_SF" and "1" otherwise.
        // OnTimePayCallback treats both codes as realtime.
        if (checkBluetoothStatus()) {
            amount = moneyInput.getText().toString().trim();
            // The emptiness check must come before padding, because charAt(length - 1) throws on
            // an empty string.
            if (TextUtils.isEmpty(amount)) {
                Toast.makeText(CashFragment.this, "请输入收款金额。",
                        Toast.LENGTH_SHORT).show();
            } else {
                if (amount.charAt(amount.length() - 1) == '.') {
                    amount += "00";
                }
                if (amount.contains(".")
                        && amount.charAt(amount.length() - 2) == '.') {
                    amount += "0";
                }

                int minLimit = singleMax;
                // Example: with ssSingleMax 20000, an input of 20000.01 is refused with the
                // realtime ceiling message.
                int maxLimit = ssSingleMax;
                final Double dailyAmount = Double.parseDouble(amount);
                if (dailyAmount > maxLimit) {
                    Toast.makeText(CashFragment.this, "【实时收款】单笔收款金额不能超过"
                            + maxLimit + "元", Toast.LENGTH_SHORT).show();
                } else if (dailyAmount < ssSingleMin) {
                    T.showCustomeShort(CashFragment.this,
                            "【实时收款】最低的单笔收款金额为" + ssSingleMin + "元");
                } else {
                    if (tag != null && tag.equals("01")) {
                        if (dailyAmount.doubleValue() == 1) {

                        } else {
                            T.ss("请输入1元...");
                            return;
                        }

                    }
                    if ("YL_SF".equals(payChannel)) {
                        checkOnTimePay("5");
                    } else {
                        checkOnTimePay("1");
                    }
                }
            }

        } else {
            showBluetoothDialog("蓝牙未开启，是否要开启");
        }

    }

    // 错误信息弹窗 000301
    final void showContinueOrRetryDialog(String respCode, String mesTip) {
        // Only a 000301 reply replaces the stored text. Any other code shows whatever ssMsgTip
        // already held from the limit query.
        if ("000301".equals(respCode)) {
            ssMsgTip = mesTip;
        }
        // Continue sets the quickpay channel and calls startCardSwipe directly, skipping the
        // terminal-config and terminal-info requests. It therefore relies on the channel arrays
        // and PayConstants device fields already holding values. Retry only closes the dialog.
        new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE).setTitleText("提示")
                .setContentText(ssMsgTip).setConfirmText("继续收款")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        PayConstants.selectedChannel = "quickpay";
                        startCardSwipe();
                    }
                }).setCancelText("重新收款").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.cancel();
            }
        }).show();

    }

    // 普通收款
    private void submitPtCashIn() {
        // Ordinary path: uses the same range and 1-yuan rule as submitCashIn, then calls
        // checkOnTimePay with code "4" for "YL_SF" or "0" otherwise. The callback treats these
        // codes as non-realtime.
        if (checkBluetoothStatus()) {
            amount = moneyInput.getText().toString().trim();
            if (TextUtils.isEmpty(amount)) {
                Toast.makeText(CashFragment.this, "请输入收款金额。",
                        Toast.LENGTH_SHORT).show();
            } else {
                if (amount.charAt(amount.length() - 1) == '.') {
                    amount += "00";
                }
                if (amount.contains(".")
                        && amount.charAt(amount.length() - 2) == '.') {
                    amount += "0";
                }
                int minLimit = singleMin;
                int maxLimit = singleMax;
                if (singleMinX < singleMin) {
                    minLimit = singleMinX;
                }
                if (singleMaxX > singleMax) {
                    maxLimit = singleMaxX;
                }

                if (singleMinX < singleMin) {
                    minLimit = singleMinX;
                }
                if (singleMaxX > singleMax) {
                    maxLimit = singleMaxX;
                }
                // Example: with a combined range of 5 to 50000, "4.99" is refused with the minimum
                // message and "50000.00" passes.
                final Double dailyAmount = Double.parseDouble(amount);
                if (dailyAmount > maxLimit) {
                    Toast.makeText(CashFragment.this, "【普通收款】单笔收款金额不能超过"
                            + maxLimit + "元", Toast.LENGTH_SHORT).show();
                } else if (dailyAmount < minLimit) {
                    T.showCustomeShort(CashFragment.this,
                            "【普通收款】最低的单笔收款金额为" + minLimit + "元");
                } else {

                    if (tag != null && tag.equals("01")) {
                        if (dailyAmount.doubleValue() == 1) {

                        } else {
                            T.ss("请输入1元...");
                            return;
                        }

                    }
                    if ("YL_SF".equals(payChannel))
                        checkOnTimePay("4");
                    else
                        checkOnTimePay("0");
                }
            }
        } else {
            showBluetoothDialog("蓝牙未开启，是否要开启");
        }

    }

    // 错误信息弹窗 000301
    final void showPtContinueOrRetryDialog(String respCode, String mesTip) {
        // Same as the realtime dialog, but its text comes from ptMsgTip (PT_MSG_TIP), and continue
        // clears the channel instead of choosing quickpay.
        if ("000301".equals(respCode)) {
            ptMsgTip = mesTip;
        }
        new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("提示").setContentText(ptMsgTip)
                .setConfirmText("继续收款")
                .setConfirmClickListener(
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                PayConstants.selectedChannel = "";
                                startCardSwipe();
                            }
                        }).setCancelText("重新收款").setCancelClickListener(
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the HTTP channel created in onCreate. The bottom dialog is dismissed only when
        // the activity is not finishing.
        httpChannel.release();
        if (!this.isFinishing()) {
            bottomDialog.dismiss();
        }
    }

    /**
     * Relabels the ten digit buttons with a random permutation of 0 to 9. autoComputeMoney inserts
     * button labels, so the keys then type exactly the digits they show.
     */
    private void refreshNumberButtons() {
        int[] number = generateRandomDigits();

        btnDigit0.setText("" + number[0]);
        btnDigit1.setText("" + number[1]);
        btnDigit2.setText("" + number[2]);
        btnDigit3.setText("" + number[3]);
        btnDigit4.setText("" + number[4]);
        btnDigit5.setText("" + number[5]);
        btnDigit6.setText("" + number[6]);
        btnDigit7.setText("" + number[7]);
        btnDigit8.setText("" + number[8]);
        btnDigit9.setText("" + number[9]);
    }

    /**
     * Builds a permutation by redrawing until an unused digit appears. The array starts filled
     * with zeros, so the membership test cannot tell a placed 0 from an empty slot. The zero flag
     * lets the first drawn 0 claim the current slot by leaving its default value. Every later 0
     * draw matches a remaining zero and is drawn again.
     */
    private int[] generateRandomDigits() {
        Random rand = new Random();
        int[] digits = new int[10];
        boolean contain = false;
        boolean zero = true;
        for (int i = 0; i < digits.length; i++) {
            contain = true;
            while (contain) {
                int n = rand.nextInt(10);
                if (n == 0 && zero) {
                    zero = false;
                    contain = false;
                    continue;
                }
                for (int j = 0; j < digits.length; j++) {
                    if (n == digits[j]) {
                        contain = true;
                        break;
                    } else {
                        contain = false;
                    }
                }
                if (!contain) {
                    digits[i] = n;
                }
            }
        }
        return digits;
    }

    /**
     * Posts the stored username and terminalNo. TermConfigCallback handles the reply and goes on
     * to TerminalInfoTask.
     */
    final void queryTermConfig() {
        HashMap<String, Object> queryParam = new HashMap<String, Object>();
        queryParam.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        queryParam.put("TER_NO", terminalNo);
        HttpRequests.post(hostContext, "https://pay.example/RMobPay/queryTermConfig.xml",
                queryParam, new TermConfigCallback(this));
    }

    /**
     * Builds the reader intent from the current amount and the first channel code, so channelCodes
     * must be non-empty. It also needs a non-null PayConstants.deviceType, which TerminalInfoTask
     * sets to "" when the key is absent. Device type "01" with phone type "04" and no stored
     * reader address starts a BluetoothSearcher, which launches the activity itself once the
     * reader answers. Type "05" with phone type "01" only sets cardSwipeMode before the launch.
     */
    final void startCardSwipe() {
        Intent mIntent = new Intent();
        mIntent.setAction(actionName);
        mIntent.putExtra("tratyp", "04");
        mIntent.putExtra("rateType", channelCodes[0]);
        mIntent.putExtra("BRUSH_INTENT", "刷卡支付");
        mIntent.putExtra("TXAMT", amount);
        if (PayConstants.deviceType.equals("03")) {
            mIntent.setClass(this, SwingLDCardActivity.class);
        } else if (PayConstants.deviceType.equals("01") && PayConstants.phoneType.equals("04")) {
            if (TextUtils.isEmpty(PayConstants.deviceInfo.getIdentifier())) {
                new BluetoothSearcher(mIntent);
                return;
            }
        } else if (PayConstants.deviceType.equals("05") && PayConstants.phoneType.equals("01")) {
            cardSwipeMode = 1;
        }
        mIntent.setClass(this, SwingLDCardActivity.class);
        startActivity(mIntent);
    }

    // 获取限额
    private class QueryLimitTask extends AsyncTask<String, Void, Map<String, Object>> {

        /**
         * The limit request runs on the background thread, and its parsed map is applied on the UI
         * thread in onPostExecute.
         */
        @Override
        protected Map<String, Object> doInBackground(
                String... params) {
            return requestLimit(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            doRequestLimit(map);
        }

        /**
         * Posts the username to the limit endpoint and returns the parsed XML map.
         */
        protected Map<String, Object> requestLimit(String... param) {
            HashMap<String, Object> requestParam = new HashMap<String, Object>();
            requestParam.put("USRMP", param[0]);
            return ApiClient.postForXmlMap("https://pay.example/RMobPay/searchLimit.xml", requestParam);
        }

        /**
         * A null map changes nothing. Every key is optional: a missing key leaves its field
         * unchanged, which on first load means 0 for the ints and null for the strings. The four
         * SINGLE_* values also update the limit labels with a yuan suffix. A non-success RSPCOD
         * shows RSPMSG in a toast.
         */
        protected void doRequestLimit(Map<String, Object> resMap) {
            if (resMap != null) {
                if ("000000".equals(resMap.get("RSPCOD"))) {
                    if (resMap.get("SINGLE_MIN") != null) {
                        singleMin = Integer.parseInt((resMap
                                .get("SINGLE_MIN")).toString());
                        lowestLimitView.setText(resMap.get("SINGLE_MIN")
                                .toString() + "元");
                    }
                    if (resMap.get("SINGLE_MAX") != null) {
                        singleMax = Integer.parseInt((resMap
                                .get("SINGLE_MAX")).toString());
                        highestLimitView.setText(resMap.get("SINGLE_MAX")
                                .toString() + "元");
                    }

                    if (resMap.get("SINGLE_MIN_X") != null) {
                        singleMinX = Integer.parseInt((resMap
                                .get("SINGLE_MIN_X")).toString());
                        lowestLimitXpView.setText(resMap
                                .get("SINGLE_MIN_X").toString() + "元");
                    }
                    if (resMap.get("SINGLE_MAX_X") != null) {
                        singleMaxX = Integer.parseInt((resMap
                                .get("SINGLE_MAX_X")).toString());
                        highestLimitXpView.setText(resMap
                                .get("SINGLE_MAX_X").toString() + "元");
                    }
                    if (resMap.get("PT_MSG_TIP") != null) {
                        ptMsgTip = StringUtils
                                .toString(resMap
                                        .get("PT_MSG_TIP"));
                    }
                    if (resMap.get("SS_SINGLE_MIN") != null) {
                        ssSingleMin = Integer
                                .parseInt(StringUtils
                                        .toString(resMap
                                                .get("SS_SINGLE_MIN")));
                    }
                    if (resMap.get("SS_SINGLE_MAX") != null) {
                        ssSingleMax = Integer
                                .parseInt(StringUtils
                                        .toString(resMap
                                                .get("SS_SINGLE_MAX")));
                    }
                    if (resMap.get("SS_MSG_TIP") != null) {
                        ssMsgTip = StringUtils.toString(resMap
                                .get("SS_MSG_TIP"));
                    }

                    // Reads the same SINGLE_MAX_X key as singleMaxX, kept as text for the
                    // instructions dialog.
                    if (resMap.get("SINGLE_MAX_X") != null) {
                        chipSingleMax = StringUtils.toString(resMap
                                .get("SINGLE_MAX_X"));
                    }
                    if (resMap.get("DEBIT_SINGLE_MAX") != null) {
                        debitSingleMax = StringUtils.toString(resMap
                                .get("DEBIT_SINGLE_MAX"));
                    }
                    // The daily limit is parsed as a whole number of yuan. The instructions dialog
                    // later divides it by 10000.
                    if (resMap.get("DAY_LIMIT") != null) {
                        int tempDay = Integer.parseInt(StringUtils
                                .toString(resMap.get("DAY_LIMIT")));
                        dayLimit = tempDay;
                    }

                    if (resMap.get("MAGNETIC_DAY_LIMIT") != null) {
                        magneticDayLimit = StringUtils.toString(resMap
                                .get("MAGNETIC_DAY_LIMIT"));
                    }
                    if (resMap.get("DEBIT_DAY_LIMIT") != null) {
                        debitDayLimit = StringUtils.toString(resMap
                                .get("DEBIT_DAY_LIMIT"));
                    }

                    if (resMap.get("MONTH_LIMIT") != null) {
                        monthLimit = StringUtils.toString(resMap
                                .get("MONTH_LIMIT"));
                    }
                } else {
                    Toast.makeText(CashFragment.this,
                            resMap.get("RSPMSG").toString(),
                            Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(resMap);
        }
    }

    class TerminalInfoTask extends AsyncTask<String, Void, Map<String, Object>> {

        /**
         * The loading dialog shown in onPreExecute is dismissed after the reply has been handled,
         * whatever the outcome, so it covers the whole request.
         */
        @Override
        protected Map<String, Object> doInBackground(
                String... params) {
            return requestTerminalInfo(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            doRequestTerminalInfo(map);
        }

        /**
         * Sends the username together with the versionCode from getVersionCode.
         */
        protected Map<String, Object> requestTerminalInfo(String... param) {
            HashMap<String, Object> requestParam = new HashMap<String, Object>();
            requestParam.put("USRMP", param[0]);
            requestParam.put("APP_VERSION", getVersionCode());
            return ApiClient.postForXmlMap("https://pay.example/RMobPay/800245.xml", requestParam);
        }

        /**
         * On success this builds the reader DeviceInfo from BLUENAME and BLUEMAC. It copies FILED1
         * into both deviceType and sdkFlag, and TER_PHONE_TYPE into both phoneType and
         * sdkFlagType, writing an empty string when a key is absent so later equals calls have a
         * non-null receiver. Then it calls startCardSwipe. Code 099990 calls checkLogin, other
         * codes toast RSPMSG, and a null map shows a network-error toast.
         */
        protected void doRequestTerminalInfo(Map<String, Object> resMap) {
            if (resMap != null) {
                if ("000000".equals(resMap
                        .get("RSPCOD"))) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo
                            .setName(StringUtils
                                    .toString(resMap
                                            .get("BLUENAME")));
                    deviceInfo
                            .setIdentifier(StringUtils
                                    .toString(resMap
                                            .get("BLUEMAC")));
                    if (resMap.get("FILED1") == null) {
                        PayConstants.deviceType = PayConstants.sdkFlag = "";
                    } else {
                        PayConstants.deviceType = PayConstants.sdkFlag = resMap
                                .get("FILED1")
                                .toString();
                    }
                    if (resMap.get("TER_PHONE_TYPE") == null) {
                        PayConstants.phoneType = PayConstants.sdkFlagType = "";
                    } else {
                        PayConstants.phoneType = PayConstants.sdkFlagType = resMap
                                .get("TER_PHONE_TYPE")
                                .toString();
                    }
                    // Phone type "03" selects the audio-jack channel. Every other value, including
                    // empty, selects Bluetooth.
                    if (PayConstants.phoneType.equals("03")) {
                        deviceInfo
                                .setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
                    } else {
                        deviceInfo
                                .setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                    }
                    PayConstants.deviceInfo = deviceInfo;
                    // A missing or empty TER_NO leaves the shared PayConstants.terminalNo as it
                    // was, while the local field becomes null or empty.
                    terminalNo = resMap.get("TER_NO") == null ? null : resMap.get("TER_NO").toString();
                    if (!TextUtils.isEmpty(terminalNo)) {
                        PayConstants.terminalNo = terminalNo;
                    }
                    // NODE arrives either as a List of maps or as a single Map, and both shapes
                    // become parallel arrays. Concatenating with "" turns a missing key into the
                    // text "null". If NODE is neither shape, the arrays keep their earlier
                    // contents.
                    if (resMap.get("NODE") instanceof List) {
                        List reslts = (List) resMap
                                .get("NODE");
                        channelNames = new String[reslts.size()];
                        channelCodes = new String[reslts.size()];
                        channelValues = new String[reslts.size()];
                        for (int i = 0; i < reslts.size(); i++) {
                            HashMap result = (HashMap) reslts
                                    .get(i);
                            channelNames[i] = result.get("CHANNELNAME")
                                    + "";
                            channelValues[i] = result.get("CHANNELVALUE")
                                    + "";
                            channelCodes[i] = result.get("CHANNELCODE")
                                    + "";
                        }
                    } else if (resMap.get("NODE") instanceof Map) {
                        HashMap reslts = (HashMap) resMap
                                .get("NODE");
                        channelNames = new String[1];
                        channelCodes = new String[1];
                        channelValues = new String[1];
                        channelNames[0] = reslts.get("CHANNELNAME") + "";
                        channelCodes[0] = reslts.get("CHANNELCODE") + "";
                        channelValues[0] = reslts.get("CHANNELVALUE")
                                + "";
                    }
                    // The swipe starts only from this success branch, after the channel arrays and
                    // device fields have been refreshed.
                    startCardSwipe();
                } else if ("099990".equals(resMap.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    // On an error reply, names and values are emptied before the server message is
                    // shown.
                    channelNames = new String[]{};
                    channelValues = new String[]{};
                    Toast.makeText(CashFragment.this,
                            Utils.toS(resMap.get("RSPMSG")),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(CashFragment.this, "网络异常，请稍后重试",
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(resMap);
            // Errors while dismissing the loading dialog are only logged.
            try {
                dismissLoadingDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
            super.onPreExecute();
        }
    }

    // 设备搜索
    public class BluetoothSearcher implements CommunicationManagerBase.DeviceSearchListener {
        private LandiMPos landiMPos;
        String deviceIdentifier;
        Intent mIntent;
        /**
         * Becomes true on the first name match. discoverComplete reports failure only when no
         * match was seen and no identifier was recorded.
         */
        private boolean isDeviceFound = false;

        /**
         * Creating the object starts a search of one minute (60000 ms) and shows the scanning
         * dialog. Results arrive through discoverOneDevice and discoverComplete. The intent passed
         * in is kept until the reader's info has been read.
         */
        public BluetoothSearcher(Intent mIntent) {
            System.out.println("devicename==" + PayConstants.deviceName);
            this.mIntent = mIntent;
            landiMPos = LandiMPos
                    .getInstance(getApplicationContext());
            landiMPos.startSearchDev(this, false, true,
                    1 * 60 * 1000);
            showLoadingDialog("正在扫描设备");

        }

        @Override
        public void discoverComplete() {
            if (!isDeviceFound && TextUtils.isEmpty(deviceIdentifier)) {
                (CashFragment.this).showMessage("提示", "未找到设备,请先断开连接", SweetAlertDialog.WARNING_TYPE, false);
            }
        }

        @Override
        public void discoverOneDevice(DeviceInfo info) {
            // A device matches only when its name equals PayConstants.deviceName, and a null name
            // never matches. If the reader is already connected, the code goes straight to
            // connectDevice. Otherwise the reader is opened first, and DeviceOpenCallback calls
            // connectDevice on success.
            String tempName = info.getName();
            if (tempName != null
                    && tempName.equals(PayConstants.deviceName)) {
                (CashFragment.this).updateDialogDes("正在读取设备信息");
                isDeviceFound = true;
                deviceIdentifier = info.getIdentifier();
                Logger.d("-找到设备信息-");
                if (landiMPos.isConnected()) {
                    connectDevice();
                } else {
                    landiMPos.openDevice(info, new DeviceOpenCallback(this));
                }
            }
        }

        /**
         * Requests the reader's info. DeviceInfoCallback then stores the address and launches the
         * card activity.
         */
        final void connectDevice() {
            landiMPos.getDeviceInfo(new DeviceInfoCallback(this));
        }
    }//BluetoothSearcher End

    // 查询是否实时收款
    private void checkOnTimePay(String IS_POS_RMP_NOW) {
        // Sends the user's mobile number and the mode code chosen by the submit method.
        // OnTimePayCallback receives the same code so it can tell the realtime modes from the
        // ordinary ones.
        HashMap<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("USRMP", PayConstants.userMobile);
        queryParams.put("IS_POS_RMP_NOW", IS_POS_RMP_NOW);
        HttpRequests.post(hostContext, "https://pay.example/RMobPay/wheOnTime.xml", queryParams,
                new OnTimePayCallback(this, IS_POS_RMP_NOW));
    }

    // dialog
    public void showBluetoothDialog(String msg) {
        // 蓝牙未开启是否开启弹窗
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("提示").setContentText(msg)
                .setConfirmClickListener(null).setConfirmText("确定")
                .setConfirmClickListener(listener)
                .setCancelText("取消").setCancelClickListener(dialogDefCancelLstn)
                .show();
    }

    // 开启蓝牙
    private SweetAlertDialog.OnSweetClickListener listener = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog sDialog) {
            // Confirm starts the system request to enable Bluetooth. No result is awaited, so
            // nothing here resumes the submit, and the user confirms the amount again.
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            sDialog.cancel();
        }
    };

    private SweetAlertDialog.OnSweetClickListener dialogDefCancelLstn = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog sDialog) {
            sDialog.cancel();
        }
    };

    private void initBottomDialog() {
        // Builds a full-width dialog anchored at the bottom. measure(0, 0) measures the content
        // without constraints, so the window height fits the buttons. All three buttons report to
        // this activity's onClick.
        bottomDialog = new Dialog(this, R.style.BottomDialog);
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.buttom_dialog, null);
        contentView.findViewById(R.id.btn_off_ques).setOnClickListener(this);
        contentView.findViewById(R.id.btn_my_feedback).setOnClickListener(this);
        contentView.findViewById(R.id.btn_btm_canel).setOnClickListener(this);
        bottomDialog.setContentView(contentView);
        Window dialogWindow = bottomDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.width = getResources().getDisplayMetrics().widthPixels;
        contentView.measure(0, 0);
        lp.height = contentView.getMeasuredHeight();
        lp.alpha = 9f;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the first press of the back key (repeat count 0), goes back to the main tab screen
        // the same way as the title-bar back area.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Intent intent = new Intent(hostContext, TabMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Accepts only digits and the dot from key events. Returning TYPE_NULL asks the input method
     * for no text editing, so the on-screen keypad is the main way to enter an amount.
     */
    public class DecimalKeyListener extends NumberKeyListener {
        @Override
        public int getInputType() {
            return InputType.TYPE_NULL;
        }

        @Override
        protected char[] getAcceptedChars() {
            char[] numberChar = {'.', '0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9'};
            return numberChar;
        }
    }

    // 主线程处理器
    static class MyHandler extends Handler {
        /**
         * Holds the activity only through a weak reference, so a pending message does not keep a
         * destroyed activity reachable.
         */
        final java.lang.ref.WeakReference<CashFragment> fragment;

        MyHandler(CashFragment fragment) {
            this.fragment = new java.lang.ref.WeakReference<CashFragment>(fragment);
        }
    }

    // 是否实时收款的应答: 可以收款时查询终端配置, 000301 时提示继续或重新收款
    class OnTimePayCallback implements HttpRequests.ReqCallBack {
        /**
         * The mode code sent with the request. "1" and "5" count as realtime, and any other code
         * as ordinary.
         */
        final String isPosRmpNow;

        OnTimePayCallback(CashFragment fragment, String isPosRmpNow) {
            this.isPosRmpNow = isPosRmpNow;
        }

        @Override
        public void onSuccess(android.os.Message message) {
            String code = message.getData().getString(HttpRequests.RETURN_CODE);
            Map<String, Object> map = (Map<String, Object>) message.getData().getSerializable(HttpRequests.RETURN_DETAIL);
            boolean realtime = "1".equals(isPosRmpNow) || "5".equals(isPosRmpNow);
            // On success, the realtime modes choose the quickpay channel and the ordinary modes
            // clear it, then the terminal-config query continues the chain. Code 000301 opens the
            // matching continue-or-retry dialog with the server's message.
            if ("000000".equals(code)) {
                PayConstants.selectedChannel = realtime ? "quickpay" : "";
                queryTermConfig();
            } else if ("000301".equals(code)) {
                if (realtime) {
                    showContinueOrRetryDialog(code, Utils.toS(map.get("RSPMSG")));
                } else {
                    showPtContinueOrRetryDialog(code, Utils.toS(map.get("RSPMSG")));
                }
            } else if ("099990".equals(code)) {
                checkLogin();
            } else {
                Toast.makeText(CashFragment.this, Utils.toS(map.get("RSPMSG")), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(android.os.Message message) {
            // A failed request shows the message object as text.
            Toast.makeText(CashFragment.this, String.valueOf(message.obj), Toast.LENGTH_SHORT).show();
        }
    }

    // 终端配置的应答: 记下刷卡器的 SDK 类型后查询终端信息并刷卡
    class TermConfigCallback implements HttpRequests.ReqCallBack {
        TermConfigCallback(CashFragment fragment) {
        }

        @Override
        public void onSuccess(android.os.Message message) {
            String code = message.getData().getString(HttpRequests.RETURN_CODE);
            Map<String, Object> map = (Map<String, Object>) message.getData().getSerializable(HttpRequests.RETURN_DETAIL);
            // Stores the SDK flags from the config reply, then runs TerminalInfoTask. Its success
            // handler overwrites the same two flags from its own FILED1 and TER_PHONE_TYPE before
            // starting the swipe.
            if ("000000".equals(code)) {
                PayConstants.sdkFlag = StringUtils.toString(map.get("FILED1"));
                PayConstants.sdkFlagType = StringUtils.toString(map.get("TER_PHONE_TYPE"));
                new TerminalInfoTask().execute(AppContext.sharedPref.getSharePrefString("username"));
            } else if ("099990".equals(code)) {
                checkLogin();
            } else {
                Toast.makeText(CashFragment.this, Utils.toS(map.get("RSPMSG")), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(android.os.Message message) {
            Toast.makeText(CashFragment.this, String.valueOf(message.obj), Toast.LENGTH_SHORT).show();
        }
    }

    // 打开找到的刷卡器后读取设备信息
    class DeviceOpenCallback implements com.landicorp.mpos.reader.BasicReaderListeners.OpenDeviceListener {
        final BluetoothSearcher searcher;

        DeviceOpenCallback(BluetoothSearcher searcher) {
            this.searcher = searcher;
        }

        @Override
        public void openSucc() {
            // After a successful open, reading the device info continues exactly as in the
            // already-connected case.
            searcher.connectDevice();
        }

        @Override
        public void openFail() {
            // A failed open closes the loading dialog and shows a warning. No new search or open
            // is started.
            dismissLoadingDialog();
            showMessage("提示", "打开设备失败，请重试", SweetAlertDialog.WARNING_TYPE, false);
        }
    }

    // 读到设备信息后记下刷卡器地址并开始刷卡
    class DeviceInfoCallback implements com.landicorp.mpos.reader.BasicReaderListeners.GetDeviceInfoListener {
        final BluetoothSearcher searcher;

        DeviceInfoCallback(BluetoothSearcher searcher) {
            this.searcher = searcher;
        }

        @Override
        public void onGetDeviceInfoSucc(com.landicorp.mpos.reader.model.MPosDeviceInfo info) {
            dismissLoadingDialog();
            // Storing the found address in the shared DeviceInfo makes later startCardSwipe calls
            // skip the search. The intent built by startCardSwipe, carrying the amount and
            // channel, is launched here.
            PayConstants.deviceInfo.setIdentifier(searcher.deviceIdentifier);
            searcher.mIntent.setClass(CashFragment.this, SwingLDCardActivity.class);
            startActivity(searcher.mIntent);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // A failed info read closes the loading dialog and shows the reader's error message.
            // The card activity is not started.
            dismissLoadingDialog();
            showMessage("提示", errorMessage, SweetAlertDialog.WARNING_TYPE, false);
        }
    }
}
