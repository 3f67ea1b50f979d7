/*
 * Runs the screen that binds a settlement bank card and submits it together with identity data
 * that came in from earlier steps. onCreate parses the JSON "data" extra into the shared params
 * map and adds stored photo references and OCR fields to it. The card number is filled only by a
 * card-reading screen, which is launched after RateTypeAsyncTask fetches the reader channels.
 * Submitting goes confirm → citybankcertificat → getBankCardName → bindingCard, which opens the
 * phone verification screen with request code 1 and prepares a worker thread. onActivityResult
 * starts that thread only when verification returns OK with tag "2", and its response reaches
 * showMsg through handler.
 */
package com.td.three.mmb.pay.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.android.mpos.reader.DeviceInfoData;
import com.landicorp.android.mpos.reader.MyConnectListener;
import com.landicorp.android.mpos.reader.NeptuneTerminal;
import com.landicorp.android.mpos.reader.Progress;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.swing.SwintCardForCreditcardActivity;
import com.td.three.mmb.pay.tool.HttpChannel;
import com.td.three.mmb.pay.tool.HttpRequest;
import com.td.three.mmb.pay.tool.Logger;
import com.td.three.mmb.pay.utils.JsonUtils;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.activity.ProtocolActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.EditTextWithClear;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的银行卡添加
 */
public class MyBankCardAddActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Holds the session token from AppContext, or the stored "username" preference when there is
     * no token. It is sent as USRMP by loadData and citybankcertificat and is also prefilled into
     * the mobile field.
     */
    String userName; //获取TOKEN
    /**
     * Set only by the bank chooser in selectBank, from the same index of bankIds as the name that
     * was picked, so bankIds and bankNames must stay the same length and order.
     */
    String bankId;
    String[] bankIds;
    String[] bankNames;

    /**
     * Set when a city is picked in selectCity, from cityIds at the index of the chosen name.
     */
    String cityId;


    private EditTextWithClear etBankNo, etBranch, etMobie, etPayPwd, etbno;
    TextView tvBankName;
    private EditText etName;
    private CheckBox cbAgree;

    private HttpChannel channel;

    /**
     * The bind request payload. It is parsed from the "data" extra, then gets photo and OCR keys
     * in onCreate and branch keys in the bindingCard thread, and that thread posts it as a whole.
     */
    HashMap<String, Object> params;

    Context ctx; // 上下文环境

    /**
     * provinceIds and provinceNames are parallel arrays filled by loadData type "1". They stay
     * null until the first successful load, and onClick uses that to decide whether to fetch or
     * just reopen the chooser.
     */
    String provinceId;
    String[] provinceIds;
    String[] provinceNames;

    /**
     * Parallel city arrays filled by loadData type "2" after a province is picked. While they are
     * null, selectCity shows a hint instead of a chooser.
     */
    String cityIds[];
    String[] cityNames;

    Button btnProvince, btnCity, btnConfirm, btn_cityid;
    private LinearLayout layout;
    private TextView tvShowSupportBank;
    private Button btn_swing_card;

    /**
     * Raw JSON from the previous screen. Its keys become the base of params.
     */
    private String dataStr; //待提交证件信息
    private String read_name;
    private String read_idcard;
    private String read_endDate;
    private String read_address;
    private String read_issuingAuthority;
    private String version_no;
    /**
     * Progress dialog used only around loadData, through showDialog and cancelDialog.
     */
    private ProgressDialog dialog;

    private String idFront;// 身份证正面
    private String idSide;// 身份证反面
    private String bankFront;// 银行卡正面
    private String bankSide;// 银行卡反面

    boolean flag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_bank_card_add);
        // 获取token
        userName = ((AppContext) getApplicationContext()).getToken();
        // Falls back to the username saved in preferences when AppContext has no token.
        if (userName == null) {
            userName = AppContext.sharedPref.getSharePrefString("username");

        }
        dataStr = getIntent().getStringExtra("data");
        // Everything put into this map from here on travels with the final bind request posted
        // from bindingCard's thread.
        params = (HashMap<String, Object>) JsonUtils.toMap(dataStr);
        // 证件照片
        idFront = AppContext.sharedPref.getSharePrefString("CERT_FRONT", "");
        idSide = AppContext.sharedPref.getSharePrefString("CERT_BACK", "");
        bankFront = AppContext.sharedPref.getSharePrefString("BANK_FRONT", "");
        bankSide = AppContext.sharedPref.getSharePrefString("BANKCARDBACK", "");
        params.put("CERT_FRONT", idFront);
        params.put("CERT_BACK", idSide);
        params.put("BANK_FRONT", bankFront);
        params.put("BANKCARDBACK", bankSide);
        // 获取ocr识别数据
        read_name = StringUtils.toString(
                getIntent().getStringExtra("read_name"));
        read_idcard = StringUtils.toString(
                getIntent().getStringExtra("read_idcard"));
        read_endDate = StringUtils.toString(
                getIntent().getStringExtra("read_endDate"));
        read_address = StringUtils.toString(
                getIntent().getStringExtra("read_address"));
        read_issuingAuthority = StringUtils.toString(
                getIntent().getStringExtra("read_issuingAuthority"));
        version_no = StringUtils.toString(getIntent().getStringExtra(
                "version_no"));

        // 判断是否获取到身份信息
        if ("".equals(read_name) || "".equals(read_idcard)
                || "".equals(read_endDate) || "".equals(read_address)
                || "".equals(read_issuingAuthority)) {
            version_no = "0";
        }
        params.put("VERSION_NO", version_no);
        params.put("OCR_CUST_NAME", read_name);
        params.put("OCR_CARD_NO", read_idcard);
        params.put("OCR_CARD_END_TIME", read_endDate);
        params.put("OCR_ADDRESS", read_address);
        params.put("OCR_SIGN_ADDRESS", read_issuingAuthority);

        ctx = MyBankCardAddActivity.this;
        // This channel carries only the province and city requests from loadData, and onDestroy
        // releases it.
        channel = new HttpChannel(5);
        // The dialog cannot be dismissed by touching outside it, so it stays up until loadData's
        // callback cancels it.
        dialog = new ProgressDialog(this);
        dialog.setMessage("正在加载...");
        dialog.setCanceledOnTouchOutside(false);

        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == android.app.Activity.RESULT_OK && data != null) {
            // thread stays null until bindingCard has run, so an OK result that arrives earlier is
            // ignored.
            if ("2".equals(data.getStringExtra("tag")) && thread != null) {
                thread.start();
            }
        }
        if (resultCode == 2) {
            if (data != null) {
                String cardNo = data.getStringExtra("cardNo");
                // An empty card number leaves the field as it was. Setting text also runs the
                // length-limiting watcher attached in initView.
                if (!StringUtils.isEmpty(cardNo))
                    etBankNo.setText(cardNo);
            }
        }
    }

    /**
     * 加载省市
     *
     * @param QUECOD 请求类型，1:查询省份，2:查询城市
     * @param ID     省份ID
     */
    final void loadData(final String QUECOD, final String ID) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("USRMP", userName);
        params.put("TYPE", QUECOD);
        params.put("PROVINCE_NO", ID);
        // The loading dialog is shown before the request, and the first line of onSuccess closes
        // it.
        showDialog();
        HttpRequest request = new HttpRequest(
                "https://pay-api.example/RMobPay/800242.xml", params,
                new CallBack() {

                    @Override
                    public void onSuccess(String data) {
                        // Cancelling first means the dialog closes on every response branch,
                        // including the null-map early returns below.
                        cancelDialog();
                        Map<String, Object> map = JsonUtils.toMap(data);
                        switch (QUECOD) {
                            case "1":
                                // A response that cannot be parsed gives a toast and returns
                                // without touching the arrays.
                                if (map == null) {
                                    Toast.makeText(MyBankCardAddActivity.this,
                                            "获取省份信息异常", Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                if ("000000".equals(StringUtils.toString(map.get("RSPCOD")))) {
                                    // The node value arrives as a List when there are several rows
                                    // and as a single map when there is exactly one. Both shapes
                                    // are turned into arrays. If it is neither, the arrays keep
                                    // their previous contents.
                                    if (map.get("node") instanceof List) {
                                        List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) map
                                                .get("node");
                                        // For example, two rows give arrays of length 2, where
                                        // provinceIds[i] and provinceNames[i] come from the same
                                        // row i.
                                        provinceIds = new String[list.size()];
                                        provinceNames = new String[list.size()];
                                        HashMap<String, Object> temp;
                                        for (int i = 0; i < list.size(); i++) {
                                            temp = list.get(i);
                                            provinceIds[i] = StringUtils
                                                    .toString(temp.get("PROVINCE_NO"));
                                            provinceNames[i] = StringUtils
                                                    .toString(temp.get("PROVINCE_NAME"));
                                        }
                                    } else if (map.get("node") instanceof HashMap) {
                                        HashMap<String, Object> temp = (HashMap<String, Object>) map
                                                .get("node");
                                        // A single-row reply yields arrays of length one, so the
                                        // chooser still works the same way.
                                        provinceIds = new String[1];
                                        provinceNames = new String[1];
                                        provinceIds[0] = StringUtils
                                                .toString(temp.get("PROVINCE_NO"));
                                        provinceNames[0] = StringUtils
                                                .toString(temp.get("PROVINCE_NAME"));
                                    }
                                    // The chooser opens straight after loading, so the user sees
                                    // the provinces in the same tap that fetched them.
                                    selectProvince();
                                } else if ("099990".equals(StringUtils.toString(map
                                        .get("RSPCOD")))) {
                                    // Response code 099990 is handed to checkLogin instead of
                                    // being shown as a message. The same mapping is used by every
                                    // request in this screen.
                                    checkLogin();
                                } else {
                                    // Any other code shows the server's RSPMSG text as a toast.
                                    Toast.makeText(MyBankCardAddActivity.this,
                                            StringUtils.toString(map.get("RSPMSG")),
                                            Toast.LENGTH_LONG).show();
                                }
                                break;

                            case "2":
                                if (map == null) {
                                    Toast.makeText(MyBankCardAddActivity.this,
                                            "获取城市信息异常", Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                if ("000000".equals(StringUtils.toString(map.get("RSPCOD")))) {
                                    if (map.get("node") instanceof List) {
                                        List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) map
                                                .get("node");
                                        // Fills the city arrays the same way as the province
                                        // branch, from CITY_NO and CITY_NAME.
                                        cityIds = new String[list.size()];
                                        cityNames = new String[list.size()];
                                        HashMap<String, Object> temp;
                                        for (int i = 0; i < list.size(); i++) {
                                            temp = list.get(i);
                                            cityIds[i] = StringUtils
                                                    .toString(temp.get("CITY_NO"));
                                            cityNames[i] = StringUtils
                                                    .toString(temp.get("CITY_NAME"));
                                        }
                                    } else if (map.get("node") instanceof HashMap) {
                                        HashMap<String, Object> temp = (HashMap<String, Object>) map
                                                .get("node");
                                        cityIds = new String[1];
                                        cityNames = new String[1];
                                        cityIds[0] = StringUtils
                                                .toString(temp.get("CITY_NO"));
                                        cityNames[0] = StringUtils
                                                .toString(temp.get("CITY_NAME"));
                                    }

                                    // The city chooser opens automatically once the cities of the
                                    // selected province arrive.
                                    selectCity();
                                } else if ("099990".equals(StringUtils.toString(map
                                        .get("RSPCOD")))) {
                                    checkLogin();
                                } else {
                                    Toast.makeText(MyBankCardAddActivity.this,
                                            StringUtils.toString(map.get("RSPMSG")),
                                            Toast.LENGTH_LONG).show();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
        channel.request(request);

    }

    /**
     * 初始化视图
     */
    private void initView() {
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_addcard);
        // The title bar is given this activity, and the true flag is passed to setCanClickDestory.
        titleBar.setActName("绑定银行卡").
                setCanClickDestory(MyBankCardAddActivity.this, true);

        layout = (LinearLayout) findViewById(R.id.layout);

        tvShowSupportBank = (TextView) findViewById(R.id.tv_show_support_bank);
        tvShowSupportBank.setOnClickListener(this);

        tvBankName = (TextView) findViewById(R.id.et_my_bank_name);
        // The default bank name is read from a preference key built from "bankName" plus the
        // stored username. For example, username "u1" reads the key "bankNameu1".
        String defaultBankName = AppContext.sharedPref.getSharePrefString(
                "bankName" + AppContext.sharedPref.getSharePrefString("username"));
        tvBankName.setText(defaultBankName);
        tvBankName.setOnClickListener(this);

        etbno = (EditTextWithClear) findViewById(R.id.et_my_bank_card_add_bankno);

        btnProvince = (Button) findViewById(R.id.btn_my_bank_card_add_province);
        btnProvince.setOnClickListener(this);
        btnCity = (Button) findViewById(R.id.btn_my_bank_card_add_city);
        btnCity.setOnClickListener(this);

        btnConfirm = (Button) findViewById(R.id.btn_my_bank_card_add_confirm);
        btnConfirm.setOnClickListener(this);

        btn_swing_card = (Button) findViewById(R.id.btn_bank_card_add_swing_card);
        btn_swing_card.setOnClickListener(this);

        etName = (EditText) findViewById(R.id.et_my_bank_card_add_name);
        etName.setText(AppContext.sharedPref.getSharePrefString("custname"));

        etBankNo = (EditTextWithClear) findViewById(R.id.et_my_bank_card_add_no);
        // 账号不能直接输入，只能刷卡
        etBankNo.setFocusable(false);
        etBankNo.setFocusableInTouchMode(false);
        etBankNo.setKeyListener(new KeyListener() {
            @Override
            public int getInputType() {
                // Input type 0 (TYPE_NULL) tells the framework this field takes no typed input, so
                // no soft keyboard is offered for it.
                return 0;
            }

            @Override
            public boolean onKeyDown(View view, Editable text, int keyCode,
                                     KeyEvent event) {
                // Returning false from every key method means no key event is consumed and no text
                // is changed.
                return false;
            }

            @Override
            public boolean onKeyUp(View view, Editable text, int keyCode,
                                   KeyEvent event) {
                return false;
            }

            @Override
            public boolean onKeyOther(View view, Editable text, KeyEvent event) {
                return false;
            }

            @Override
            public void clearMetaKeyState(View view, Editable content,
                                          int states) {
            }

        });

        etBranch = (EditTextWithClear) findViewById(R.id.et_my_bank_card_add_branch);
        btn_cityid = (Button) findViewById(R.id.btn_cardbind_cityid);

        etMobie = (EditTextWithClear) findViewById(R.id.et_my_bank_card_add_mobile);
        etMobie.setText(userName);
        etPayPwd = (EditTextWithClear) findViewById(R.id.et_my_bank_card_add_pay_pwd);

        cbAgree = (CheckBox) findViewById(R.id.cb_my_bank_card_add_agree);

        // The stored card number is set before the watcher is attached, so the prefilled value is
        // not cut by the length limit.
        String defaultBankNo = AppContext.sharedPref.getSharePrefString(
                "bankNo" + AppContext.sharedPref.getSharePrefString("username"));
        etBankNo.setText(defaultBankNo);
        bankCardNumAddSpace(etBankNo);

        etBankNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus clears the bank name and starts a new reader-channel query each
                // time. Losing focus looks up the bank for the current number and restores the
                // saved province.
                if (hasFocus) {//获得焦点时调用，失去焦点时不调用
                    tvBankName.setText("");
                    etBankNo.setFocusableInTouchMode(true);
                    etBankNo.setFocusable(true);
                    new RateTypeAsyncTask().execute();// 异步请求当天可用的刷卡通道
                } else {//失去焦点时调用
                    getBankNameOfBankNo();
                    // The province label comes from the preference key "bankProvin" plus username.
                    // A successful bank lookup may overwrite it with the server's PROVINCE.
                    btnProvince.setText(
                            AppContext.sharedPref.getSharePrefString(
                                    "bankProvin" + AppContext.sharedPref.getSharePrefString("username")));
                }

            }
        });

        // 同意协议事件
        cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Checking the box opens the protocol screen with type 10. Unchecking does
                // nothing.
                if (isChecked) {
                    Intent intent = new Intent(MyBankCardAddActivity.this,
                            ProtocolActivity.class);
                    intent.putExtra("type", 10);
                    startActivity(intent);
                } 
            }
        });
        // Clicking the blank area moves focus to the layout, so etBankNo loses focus and its
        // listener runs the bank lookup.
        layout.setOnClickListener(this);// 点击空白处隐藏软键盘
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_show_support_bank:// 支持银行
                startActivity(new Intent(MyBankCardAddActivity.this,
                        ShowSupportBankActivity.class));
                break;
            case R.id.btn_bank_card_add_swing_card:// 刷卡
                // The focus listener starts the channel query only when focus actually changes. If
                // the field already had focus, or the request for focus failed, the task is
                // started here instead. This way one tap starts exactly one query.
                tvBankName.setText("");
                etBankNo.setFocusableInTouchMode(true);
                etBankNo.setFocusable(true);
                boolean hadFocus = etBankNo.isFocused();
                etBankNo.requestFocus();
                if (hadFocus || !etBankNo.isFocused())
                    new RateTypeAsyncTask().execute();// 异步请求当天可用的刷卡通道
                break;
            case R.id.layout:// 点击空白处，键盘消失
                // Taking focus away from the edit fields is what hides the keyboard and triggers
                // etBankNo's focus-loss lookup.
                layout.setFocusable(true);
                layout.setFocusableInTouchMode(true);
                layout.requestFocus();
                break;
            case R.id.et_my_bank_name:// 开户行
                // Tapping the bank name re-runs the lookup for whatever number is in the field.
                getBankNameOfBankNo();
                break;
            case R.id.btn_my_bank_card_add_province:// 选择开户行省份
                // Provinces are fetched once. After that the cached arrays are shown without a
                // request.
                if (provinceIds == null) {
                    loadData("1", "");
                } else {
                    selectProvince();
                }
                // The focus move runs right after the chooser or the province request starts, so
                // the card field's focus-loss lookup can fire at that point too.
                layout.setFocusable(true);
                layout.setFocusableInTouchMode(true);
                layout.requestFocus();
                break;
            case R.id.btn_my_bank_card_add_city:// 选择开户行城市
                selectCity();
                layout.setFocusable(true);
                layout.setFocusableInTouchMode(true);
                layout.requestFocus();
                break;
            case R.id.btn_my_bank_card_add_confirm:// 提交信息
                confirm();
                break;
        }

    }

    /**
     * 选择开户行
     */
    private void selectBank() {
        // Nothing happens while bankNames is null.
        if (bankNames == null)
            return;
        new AlertDialog.Builder(this).setTitle("请选择开户行城市")
                .setItems(bankNames, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped item, so it selects the id from the
                        // parallel array.
                        bankId = bankIds[which];
                        tvBankName.setText(bankNames[which]);
                    }
                }).create().show();
    }

    /**
     * 选择开户行城市
     */
    private void selectCity() {
        // Cities exist only after a province was chosen and its cities were loaded.
        if (cityNames == null) {
            Toast.makeText(MyBankCardAddActivity.this, "请先选择开户行省份", Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(this).setTitle("请选择开户行城市")
                    .setItems(cityNames, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cityId = cityIds[which];
                            btnCity.setText(cityNames[which]);
                        }
                    }).create().show();
        }

    }

    /**
     * 选择开户行省份
     */
    final void selectProvince() {
        // Picking a province stores its id and immediately calls loadData("2"), which opens the
        // city chooser when the cities arrive. The city label is not reset here.
        new AlertDialog.Builder(this).setTitle("请选择开户行省份")
                .setItems(provinceNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btnProvince.setText(provinceNames[which]);
                        provinceId = provinceIds[which];
                        loadData("2", provinceIds[which]);
                    }
                }).create().show();
    }

    /**
     * 获取银行卡开户行行号，名称
     */
    final void getBankCardName(final Intent intent) {
        // Blanks are stripped, so a displayed "6222 0000" is sent as "62220000".
        final String bankCardNo = StringUtils.getStrWithoutBlank(etBankNo
                .getText().toString());

        // Queries the bank for the current number a second time, right before binding, so that the
        // branch fields attached to the intent match the number being submitted.
        HashMap<String, Object> params = new HashMap<>();
        params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        params.put("BALANCE_CARD_NO", bankCardNo);

        HttpRequests.post(this,
                "https://pay-api.example/RMobPay/getBankNameForC.xml", params,
                new CallBack() {

                    @Override
                    public void onSuccess(String data) {
                        Map<String, Object> map = JsonUtils.toMap(data);
                        if ("000000".equals(StringUtils.toString(map.get("RSPCOD")))) {
                            // The comparison uses the field's value at response time, not the
                            // number sent. If the text changed while the request was in flight,
                            // the result is a mismatch warning.
                            String currentCardNo = StringUtils.getStrWithoutBlank(etBankNo
                                    .getText().toString());
                            String infoBankCardNo = StringUtils
                                    .toString(((HashMap<String, Object>) map.get("node"))
                                            .get("BALANCE_CARD_NO"));
                            if (infoBankCardNo != null && currentCardNo != null
                                    && infoBankCardNo.equals(currentCardNo)) {
                                // The branch code, branch name and area are read from the top
                                // level of the response, while the echoed card number is read from
                                // its node.
                                intent.putExtra("BNKHEAINS",
                                        StringUtils.toString(map.get("BNKHEAINS")));
                                intent.putExtra("BNKHEANAM",
                                        StringUtils.toString(map.get("BNKHEANAM")));
                                intent.putExtra("AREA",
                                        StringUtils.toString(map.get("AREA")));
                                bindingCard(intent);
                            } else {
                                showMessage("提示", "银行卡号不正确", SweetAlertDialog.WARNING_TYPE, false);
                            }
                        } else {
                            // A non-success reply still lets the user continue. In that case
                            // bindingCard runs without the branch extras, so the thread puts null
                            // values for them into params.
                            new SweetAlertDialog(MyBankCardAddActivity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("提示")
                                    .setContentText("银行卡号不正确")
                                    .setConfirmText("继续提交")
                                    .setConfirmClickListener(
                                            new SweetAlertDialog.OnSweetClickListener() {

                                                @Override
                                                public void onClick(
                                                        SweetAlertDialog sDialog) {//继续提交
                                                    bindingCard(intent);
                                                }
                                            })
                                    .setCancelText("重新输入")
                                    .setCancelClickListener(
                                            new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(
                                                        SweetAlertDialog sweetAlertDialog) {
                                                    // Choosing to re-enter moves focus back to the card
                                                    // field, which starts a new channel query through
                                                    // its focus listener.
                                                    etBankNo.requestFocus();
                                                    sweetAlertDialog.cancel();
                                                }
                                            }).show();
                        }
                    }
                });
    }

    /**
     * 提交前确认开户姓名与银行卡号
     */
    private void confirm() {
        // The name is trimmed, so input made only of spaces counts as empty and is rejected.
        final String namePerson = etName.getText().toString().trim();
        if (namePerson == null || (namePerson != null && namePerson.equals(""))) {
            Toast.makeText(MyBankCardAddActivity.this, "请输入开户姓名",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final String bankCardNo = StringUtils.getStrWithoutBlank(etBankNo
                .getText().toString());
        // Only emptiness is checked here. Length limits come from the watcher, and bank validity
        // comes from the later lookups.
        if (bankCardNo == null
                || (bankCardNo != null && bankCardNo.equals(""))) {
            Toast.makeText(MyBankCardAddActivity.this, "请输入银行卡卡号",
                    Toast.LENGTH_SHORT).show();
            etBankNo.shakeAnimation(5);
            return;
        }

        new SweetAlertDialog(MyBankCardAddActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("提示")
                .setContentText("请您再次确认输入的银行卡号与开户姓名是否一致")
                .setConfirmText("继续提交")
                .setConfirmClickListener(
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {//继续提交
                                // This intent carries the form through citybankcertificat and
                                // getBankCardName and is started by bindingCard. The bundle under
                                // "info" is what citybankcertificat reads.
                                Intent intent = new Intent(
                                        MyBankCardAddActivity.this,
                                        VerifyPhoneActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("name", namePerson);
                                bundle.putString("bankNo", bankCardNo);
                                // Province and city are taken from the button labels, so the
                                // values sent are whatever text the buttons show at this moment.
                                bundle.putString("provinceName", btnProvince.getText().toString());
                                bundle.putString("cityName", btnCity.getText().toString());
                                bundle.putString("bankName", tvBankName.getText().toString());
                                intent.putExtra("info", bundle);
                                citybankcertificat(intent);
                            }
                        })
                .setCancelText("重新输入")
                .setCancelClickListener(
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(
                                    SweetAlertDialog sweetAlertDialog) {
                                etName.requestFocus();
                                sweetAlertDialog.cancel();
                            }
                        }).show();
    }

    /**
     * 银行卡号输入框添加输入监听
     *
     * @param edittext
     */
    private void bankCardNumAddSpace(final EditText edittext) {
        // The watcher limits the number of digits rather than inserting spaces. Once the digit
        // count reaches the limit, anything after the newly inserted text is cut off.
        edittext.addTextChangedListener(new TextWatcher() {

            /**
             * 变化前
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            /**
             * 改变中
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int count,
                                      int after) {


                // Length is counted without blanks, so spaces in the field don't count toward the
                // limit.
                int bankLength = StringUtils.getStrWithoutBlank(s.toString()).length();
                // With cardlen null the limit is 15 here, and the else branch below also applies
                // 16. So a null cardlen cuts at both 15 and 16 digits.
                if (cardlen == null && bankLength == 15) {
                    edittext.setSelection(start + 0);
                    // The third parameter is the number of characters just inserted, so start +
                    // after is where the insertion ends. The guard stops the cutting once nothing
                    // follows it, which ends the recursion that setText would otherwise cause.
                    if (start + after < s.length())
                        edittext.setText(s.toString().substring(0, start + after));
                } else {
                    int len = 16;
                    // 卡号位数可能为范围，如"18~19"，取最大值
                    if (cardlen != null && cardlen.contains("~")) {
                        String[] cardLenArr = cardlen.split("~");
                        // For a range the last bound is used, for example "18~19" gives 19. A
                        // non-numeric cardlen makes Integer.parseInt throw NumberFormatException.
                        len = Integer.parseInt(cardLenArr[cardLenArr.length - 1]);
                    } else if (cardlen != null) {
                        len = Integer.parseInt(cardlen);
                    }
                    if (bankLength == len) {
                        edittext.setSelection(start + 0);
                        if (start + after < s.length())
                            edittext.setText(s.toString().substring(0, start + after));

                    }
                }
            }

            /**
             * 改变后
             */
            @Override
            public void afterTextChanged(Editable s) {


            }
        });
    }

    /**
     * 根据输入框输入的银行卡号码去查询对应的开户行信息
     */
    private void getBankNameOfBankNo() {
        // Looks up the bank for the current number and fills the branch, bank name and province.
        // If the server reports a card type, it asks the user to confirm. Confirming goes to
        // getBankCardName and then bindingCard, skipping citybankcertificat.
        String s = etBankNo.getText().toString();
        String bankWithoutSpace = StringUtils.getStrWithoutBlank(s);

        final String bankNoStr = bankWithoutSpace;
        // 判断银行卡是否合法
        HashMap<String, Object> params = new HashMap<>();
        params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        params.put("BALANCE_CARD_NO", bankNoStr);
        HttpRequests.post(MyBankCardAddActivity.this,
                "https://pay-api.example/RMobPay/getBankNameForC.xml", params,
                new CallBack() {

                    @Override
                    public void onSuccess(String data) {
                        Map<String, Object> map = JsonUtils.toMap(data);
                        // The intent is created on every response, but it only gets extras on the
                        // matching-success path below.
                        final Intent intent = new Intent(MyBankCardAddActivity.this,
                                VerifyPhoneActivity.class);
                        String currentCardNo = StringUtils.getStrWithoutBlank(etBankNo
                                .getText().toString());
                        // The code must match both after string conversion and as the raw object,
                        // so only a literal string "000000" passes.
                        if ("000000".equals(StringUtils.toString(map.get("RSPCOD")))
                                && "000000".equals(map.get("RSPCOD"))) {
                            String bankCardNo = StringUtils
                                    .toString(((HashMap<String, Object>) map.get("node"))
                                            .get("BALANCE_CARD_NO"));
                            // UI fields are updated only when the echoed number equals the field's
                            // current number. A stale response for an older number changes
                            // nothing.
                            if (bankCardNo != null && currentCardNo != null
                                    && bankCardNo.equals(currentCardNo)) {
                                etBranch.setText(StringUtils.toString(map.get("BNKHEANAM")));
                                tvBankName.setText(StringUtils.toString(map.get("BANKNAME")));
                                btnProvince.setText(StringUtils.toString(map.get("PROVINCE")));//开户行省份
                                intent.putExtra("bankName",
                                        StringUtils.toString(map.get("BANKNAME")));//开户行名称
                                intent.putExtra("branch",
                                        StringUtils.toString(map.get("BNKHEANAM")));

                                intent.putExtra("HEAINS",
                                        StringUtils.toString(map.get("BNKHEAINS")));
                                intent.putExtra("cardType",
                                        StringUtils.toString(map.get("F_CARD_NAME")));
                                intent.putExtra("PROVINCE",
                                        StringUtils.toString(map.get("PROVINCE")));
                                intent.putExtra("CITY", StringUtils.toString(map.get("CITY")));
                            }
                        } else if ("099990".equals(StringUtils.toString(map.get("RSPCOD")))) {
                            checkLogin();
                        }
                        // cardType is set only on the matching-success path, so the confirmation
                        // dialog appears only then.
                        if (!StringUtils.isEmpty(intent.getStringExtra("cardType"))) {
                            new SweetAlertDialog(MyBankCardAddActivity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("提示")
                                    .setContentText(
                                            "您为[" + intent.getStringExtra("cardType") + "]，[" + intent.getStringExtra("bankName") + "]，开户支行为["
                                                    + intent.getStringExtra("branch") + "]，请您确认")
                                    .setCancelText("重新输入")
                                    .setCancelClickListener(
                                            new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(
                                                        SweetAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismiss();
                                                }
                                            })
                                    .setConfirmText("确认")
                                    .setConfirmClickListener(
                                            new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.dismiss();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("name", etName.getText().toString().trim());
                                                    // currentCardNo was captured when the response
                                                    // arrived. If the field was edited since, the bundle
                                                    // carries the older value, while getBankCardName
                                                    // reads the field again.
                                                    bundle.putString("bankNo", currentCardNo);
                                                    bundle.putString("bankName", tvBankName.getText().toString());
                                                    intent.putExtra("info", bundle);
                                                    getBankCardName(intent);
                                                }
                                            }).show();
                        }
                    }
                });
    }

    /**
     * 提交开户行省市信息认证
     *
     * @param intent
     */
    private void citybankcertificat(final Intent intent) {

        HashMap<String, Object> Cparams = new HashMap<String, Object>();
        // The bundle under "info" must have been put there by confirm. Its province, city and bank
        // name strings are the button and label texts captured then.
        Bundle bundle = intent.getBundleExtra("info");
        Cparams.put("USRMP", userName);// 用户名
        Cparams.put("PROVINCE", bundle.getString("provinceName"));// 省份
        Cparams.put("city", bundle.getString("cityName"));// 市
        Cparams.put("FILLCARDNAM", bundle.getString("bankName"));// 银行名称
        Cparams.put("BALANCE_CARD_NO", bundle.getString("bankNo"));// 银行卡号

        HttpRequests.post(MyBankCardAddActivity.this,
                "https://pay-api.example/RMobPay/citybankcertificat.xml",
                Cparams, new CallBack() {

                    @Override
                    public void onSuccess(String data) {
                        Map<String, Object> map = JsonUtils.toMap(data);
                        // On success the same intent, still carrying the form bundle, moves on to
                        // the bank lookup.
                        if ("000000".equals(StringUtils.toString(map.get("RSPCOD")))) {
                            // the branch and its line number go with the binding (getBankCardName)
                            getBankCardName(intent);
                        } else if ("099990".equals(StringUtils.toString(map.get("RSPCOD")))) {
                            checkLogin();
                        } else {
                            // Any other code shows RSPMSG and stops the flow. The user has to
                            // submit again.
                            Toast.makeText(MyBankCardAddActivity.this,
                                    StringUtils.toString(map.get("RSPMSG")),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                });
    }

    /**
     * 绑定卡：打开验证页面，并准备提交绑卡请求的线程
     *
     * @param intent
     */
    final void bindingCard(final Intent intent) {

        // The verification screen opens before the thread is built, and the thread is not started
        // here. onActivityResult starts it once verification returns OK with tag "2". Each call
        // replaces the previous thread.
        startActivityForResult(intent, 1);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Branch values are copied into the shared params when the thread runs, not when
                // bindingCard is called. Missing extras go in as null.
                params.put("BNKHEAINS", intent.getStringExtra("BNKHEAINS"));
                params.put("BNKHEANAM", intent.getStringExtra("BNKHEANAM"));
                params.put("AREA", intent.getStringExtra("AREA"));
                // This is a blocking network call, which is why it runs on the worker thread and
                // hands its result to handler.
                Map<String, Object> map = ApiClient.postForXmlMap(
                        "https://pay-api.example/RMobPay/800207.xml", params);
                Message msg = handler.obtainMessage();
                msg.obj = map;
                handler.sendMessage(msg);
            }
        });

    }

    private Thread thread;
    /**
     * The handler is created while the activity is constructed, so it is bound to the main
     * thread's looper. handleMessage therefore runs on the UI thread and can show dialogs and
     * toasts.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Map<String, Object> map = (Map<String, Object>) msg.obj;
            // A null map from the post is reported as a network error.
            if (map == null) {
                Toast.makeText(MyBankCardAddActivity.this, "网络异常，请稍后重试",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if ("000000".equals(StringUtils.toString(map.get("RSPCOD")))) {
                showMsg(map);
            } else if ("099990".equals(StringUtils.toString(map.get("RSPCOD")))) {
                checkLogin();
            } else {
                Toast.makeText(MyBankCardAddActivity.this, StringUtils.toString(map.get("RSPMSG")),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 显示结果信息(银行卡识别)
     *
     * @param map
     * @return void
     */
    final void showMsg(Map<String, Object> map) {
        // When the global realNameAuthFlag is "1", a fixed submitted notice is shown, and
        // confirming only finishes the screen. The OCR_RESULT branches below are skipped.
        if ("1".equals(PayConstants.realNameAuthFlag)) {
            new SweetAlertDialog(MyBankCardAddActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("提示")
                    .setContentText(
                            "您的实名认证申请已提交成功，请实名认证通过后，进入【用户中心】-【信息认证】-【商户认证】"
                                    + "完成商户认证")
                    .setConfirmClickListener(null)
                    .setConfirmText("确定")
                    .setConfirmClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    MyBankCardAddActivity.this.finish();
                                }
                            }).show();
            return;
        }
        String OCR_RESULT = StringUtils.toString(map.get("OCR_RESULT"));
        String OCR_RESULT_MSG = StringUtils.toString(map.get("OCR_RESULT_MSG"));

        // OCR_RESULT 1, 3 and 5 offer to certify now, which opens TabMainActivity with
        // showMerchantAuthentication, or later, which opens the plain TabMainActivity. 2 and 4 go
        // to CertificationCenterActivity or home. 6 goes home. Any other value shows no dialog and
        // leaves the screen open.
        if ("1".equals(OCR_RESULT) || "3".equals(OCR_RESULT)
                || "5".equals(OCR_RESULT)) {
            new SweetAlertDialog(MyBankCardAddActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("提示")
                    .setContentText(OCR_RESULT_MSG)
                    .setConfirmText("立即认证")
                    .setConfirmClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // finish() only marks the activity to close, so the
                                    // startActivity call after it still runs.
                                    MyBankCardAddActivity.this.finish();
                                    // 跳转到商户认证页面
                                    startActivity(new Intent(
                                            MyBankCardAddActivity.this,
                                            TabMainActivity.class)
                                            .putExtra(
                                                    "showMerchantAuthentication",
                                                    true));
                                }
                            })
                    .setCancelText("暂不认证")
                    .setCancelClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    MyBankCardAddActivity.this.finish();
                                    // 跳转到首页
                                    startActivity(new Intent(
                                            MyBankCardAddActivity.this,
                                            TabMainActivity.class));
                                }
                            }).show();
        } else if ("2".equals(OCR_RESULT) || "4".equals(OCR_RESULT)) {
            new SweetAlertDialog(MyBankCardAddActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("提示")
                    .setContentText(OCR_RESULT_MSG)
                    .setConfirmText("查看详情")
                    .setConfirmClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    MyBankCardAddActivity.this.finish();
                                    // 跳转到我的认证页面
                                    startActivity(new Intent(
                                            MyBankCardAddActivity.this,
                                            CertificationCenterActivity.class));
                                }
                            })
                    .setCancelText("返回首页")
                    .setCancelClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    MyBankCardAddActivity.this.finish();
                                    // 跳转到首页
                                    startActivity(new Intent(
                                            MyBankCardAddActivity.this,
                                            TabMainActivity.class));
                                }
                            }).show();
        } else if ("6".equals(OCR_RESULT)) {
            new SweetAlertDialog(MyBankCardAddActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("提示")
                    .setContentText(OCR_RESULT_MSG)
                    .setConfirmText("立即收款")
                    .setConfirmClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    MyBankCardAddActivity.this.finish();
                                    // 跳转到首页
                                    AppContext.sharedPref.putSharePrefBoolean(
                                            "justjump", true);
                                    startActivity(new Intent(
                                            MyBankCardAddActivity.this,
                                            TabMainActivity.class));
                                }
                            })
                    .setCancelText("返回首页")
                    .setCancelClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    MyBankCardAddActivity.this.finish();
                                    // 跳转到首页
                                    startActivity(new Intent(
                                            MyBankCardAddActivity.this,
                                            TabMainActivity.class));
                                }
                            }).show();
        }
    }

    /**
     * loading，圈圈
     */
    private void showDialog() {
        // The guards let showDialog and cancelDialog be called repeatedly without double-showing
        // or cancelling a closed dialog.
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * 取消
     */
    final void cancelDialog() {
        if (dialog.isShowing())
            dialog.cancel();
    }

    @Override
    protected void onDestroy() {
        // The channel is released and set to null, and pending HttpRequests made with this context
        // are cancelled, so callbacks are dropped after the screen is gone.
        super.onDestroy();
        if (channel != null) {
            channel.release();
            channel = null;
        }
        HttpRequests.cancelRequests(ctx);
    }

    /**
     * 请求可用的刷卡通道，并跳转到刷卡读卡页面
     */
    class RateTypeAsyncTask extends AsyncTask<String, Integer, Map<String, Object>> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
            // getVersion returns 0 if the package lookup fails, and that value is sent as is.
            map.put("APP_VERSION", getVersion());
            // Runs on the background thread. A null result here leads to the network error toast
            // in onPostExecute.
            return ApiClient.postForXmlMap("https://pay-api.example/RMobPay/800245.xml", map);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {

            if (result != null) {
                // The raw value is compared here, unlike the StringUtils.toString comparisons
                // elsewhere, so RSPCOD must be the string itself.
                if ("000000".equals(result.get("RSPCOD"))) {
                    DeviceInfo devInfo = new DeviceInfo();
                    devInfo.setName(StringUtils.toString(result.get("BLUENAME")));
                    devInfo.setIdentifier(StringUtils.toString(result.get("BLUEMAC")));

                    // Missing FILED1 and TER_PHONE_TYPE become empty strings, so the equals checks
                    // below never run on null.
                    if (result.get("FILED1") == null) {
                        PayConstants.readerType = "";
                    } else {
                        PayConstants.readerType = result.get("FILED1").toString();
                    }

                    if (result.get("TER_PHONE_TYPE") == null) {
                        PayConstants.terPhoneType = "";
                    } else {
                        PayConstants.terPhoneType = result.get("TER_PHONE_TYPE").toString();
                    }

                    // Phone type "03" selects the audio-jack channel. Every other value, including
                    // empty, selects Bluetooth.
                    if (PayConstants.terPhoneType.equals("03")) {
                        devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
                    } else {
                        devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                    }

                    PayConstants.deviceInfo = devInfo;

                    String ROOT = result.get("ROOT").toString();
                    // PayConstants.root is overwritten only by a non-empty ROOT, so an empty value
                    // keeps the previous global.
                    if (!TextUtils.isEmpty(ROOT))
                        PayConstants.root = ROOT;
                    // Like loadData, NODE arrives as a List for several channels or as one map for
                    // a single channel, and both become parallel arrays. If NODE is neither, the
                    // arrays keep their previous contents, which start out empty.
                    if (result.get("NODE") instanceof List) {
                        List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) result.get("NODE");
                        rateTypes = new String[list.size()];
                        rateTypeIDs = new String[list.size()];
                        rateValues = new String[list.size()];
                        for (int i = 0; i < list.size(); i++) {
                            HashMap<String, Object> map = list.get(i);
                            rateTypes[i] = "" + map.get("CHANNELNAME");
                            rateValues[i] = "" + map.get("CHANNELVALUE");
                            rateTypeIDs[i] = "" + map.get("CHANNELCODE");
                        }
                    } else if (result.get("NODE") instanceof Map) {
                        HashMap<String, Object> map = (HashMap<String, Object>) result
                                .get("NODE");
                        rateTypes = new String[1];
                        rateTypeIDs = new String[1];
                        rateValues = new String[1];
                        rateTypes[0] = "" + map.get("CHANNELNAME");
                        rateTypeIDs[0] = "" + map.get("CHANNELCODE");
                        rateValues[0] = "" + map.get("CHANNELVALUE");
                    }
                    // If no channel code is available, the user gets a toast, and the dialog is
                    // dismissed here because this return skips the dismiss at the end.
                    if (rateTypeIDs.length == 0) {
                        dismissLoadingDialog();
                        Toast.makeText(MyBankCardAddActivity.this, "暂无可用的刷卡通道",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setAction(action);
                    intent.putExtra("tratyp", "04");
                    intent.putExtra("BRUSH_INTENT", "刷卡读卡");
                    // The first channel's code is used, so the order from the server decides the
                    // channel.
                    intent.putExtra("rateType", rateTypeIDs[0]);
                    intent.putExtra("TXAMT", "0");
                    intent.putExtra("getCardNoFlag", "1");
                    // Both reader types open the same class. The extra case is reader "01" with
                    // phone type "04" and no MAC from the server: the device is scanned first, and
                    // getDeviceMac opens the screen itself.
                    if (PayConstants.readerType.equals("03")) {
                        intent.setClass(MyBankCardAddActivity.this, SwintCardForCreditcardActivity.class);
                    } else {
                        intent.setClass(MyBankCardAddActivity.this, SwintCardForCreditcardActivity.class);
                        if (PayConstants.readerType.equals("01")) {
                            if (PayConstants.terPhoneType.equals("04")) {
                                if (TextUtils.isEmpty(PayConstants.deviceInfo.getIdentifier())) {
                                    // The constructor starts the scan. The loading dialog stays up
                                    // because this return skips the dismiss below, and getSn
                                    // dismisses it later.
                                    new getDeviceMac(intent);
                                    return;
                                }

                            }
                        }
                    }
                    startActivityForResult(intent, 2);
                } else if ("099990".equals(result.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    // On failure the names and values are reset to empty, but rateTypeIDs keeps
                    // its last contents.
                    rateTypes = new String[0];
                    rateValues = new String[0];
                    Toast.makeText(MyBankCardAddActivity.this, StringUtils.toString(result.get("RSPMSG")),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(
                        MyBankCardAddActivity.this,
                        "网络异常，请稍后重试",
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);

            // Dismissal is wrapped so that an exception from it is only printed and does not
            // propagate out of onPostExecute.
            try {
                dismissLoadingDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private String[] rateTypes = new String[0];// 刷卡通道名称
    private String[] rateTypeIDs = new String[0];// 刷卡通道编码
    private String[] rateValues = new String[0];
    protected String cardStatus;// 银行卡验证状态
    /**
     * Either null, a single count such as "16", or a range such as "18~19". The
     * bankCardNumAddSpace watcher reads it.
     */
    protected String cardlen;// 银行卡位数
    protected String cityName;// 城市
    protected String provinceName;// 省份
    protected String bankName;// 银行名称
    protected String errormsg; // 银行卡识别返回信息

    /**
     * Set as the intent action when RateTypeAsyncTask launches the card-reading screen.
     */
    public String action;// 刷卡页面的action

    /**
     * Returns the installed versionCode, or 0 when the package lookup throws.
     */
    private int getVersion() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Scans for the reader whose name equals PayConstants.deviceName. It connects if needed, reads
     * the serial number, and starts the card-reading intent with SN and MAC added. Everything
     * begins in the constructor, so creating an instance starts the whole sequence.
     */
    public class getDeviceMac implements CommunicationManagerBase.DeviceSearchListener {
        final MyBankCardAddActivity activity = MyBankCardAddActivity.this;
        private LandiMPos reader;
        /**
         * find records that a matching device was seen, so discoverComplete does not warn. It is
         * reset after a launch or a read failure.
         */
        private boolean find = false;
        String mac;
        Intent intent;

        public getDeviceMac(Intent intent) {
            this.intent = intent;
            reader = LandiMPos.getInstance(getApplicationContext());
            // The scan runs for up to 60 * 1000 ms, which is 60 seconds, with this object
            // receiving discovery callbacks.
            reader.startSearchDev(this, false, true, 60 * 1000L);
            showLoadingDialog("正在扫描设备");
        }

        @Override
        public void discoverComplete() {
            // The warning shows only when the scan ended without any matching device and no MAC
            // was recorded.
            if (!find && TextUtils.isEmpty(mac)) {
                showMessage("提示", "未找到设备,请先断开连接", SweetAlertDialog.WARNING_TYPE, false);
            }
        }

        @Override
        public void discoverOneDevice(DeviceInfo deviceInfo) {
            // Devices are matched by exact name. Unnamed devices and any other names are ignored.
            if (deviceInfo.getName() != null && deviceInfo.getName().equals(PayConstants.deviceName)) {
                updateDialogDes("正在读取设备信息");
                find = true;
                mac = deviceInfo.getIdentifier();
                Logger.d("-找到设备信息-");
                // An existing connection is reused. Otherwise the device is opened, and the serial
                // number is read once it connects.
                if (reader.isConnected()) {
                    getSn();
                } else {
                    reader.openDevice(deviceInfo, new MyConnectListener() {
                        @Override
                        public void onConnected() {
                            super.onConnected();
                            getSn();
                        }

                        @Override
                        public void onFailed(int i) {
                            super.onFailed(i);
                        }
                    });
                }
            }
        }

        final void getSn() {
            reader.getDeviceInfo(new NeptuneTerminal.Callback<DeviceInfoData>() {
                @Override
                public void onSuccess(DeviceInfoData deviceInfoData) {
                    // The screen launches only when both the serial number and the version id are
                    // non-empty. Otherwise nothing starts, but the loading dialog is still
                    // dismissed.
                    if (!TextUtils.isEmpty(deviceInfoData.getSn()) && !TextUtils.isEmpty(deviceInfoData.getVerId())) {
                        String sn = deviceInfoData.getSn();
                        intent.putExtra("SN", sn);
                        intent.putExtra("MAC", mac);
                        Logger.d("SN:" + sn + "-MAC" + mac);
                        // Uses request code 2 like the direct launch, so the card number returns
                        // through the same onActivityResult branch.
                        startActivityForResult(intent, 2);
                        find = false;
                    }
                    dismissLoadingDialog();
                }

                @Override
                public void onFailed(int i) {
                    find = false;
                    dismissLoadingDialog();
                    // A failed read clears find and hides the loader before the error message is
                    // shown.
                    showMessage("提示", "读取设备信息错误", SweetAlertDialog.SUCCESS_TYPE, false);

                }

                @Override
                public void onProgress(Progress progress) {
                    // Progress messages from the reader replace the loading dialog text while the
                    // read runs.
                    updateDialogDes(progress.getStrMessage());
                }
            });
        }


    }

}
