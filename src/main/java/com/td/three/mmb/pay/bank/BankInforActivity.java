/*
 * Collects debit card details and routes them onward: to a real-name authentication screen when a
 * card is being added, or through CommonInfoActivity when one is being changed. On creation it
 * fetches the bank list; province and city lists are fetched on demand over the shared
 * HttpChannel. Package-private arrays and views are left for the callback and listener classes
 * that receive this activity. A next-step click validates the input, may first look up the bank
 * name from the card number, and then calls proceedToAuth. Results returned under request code 4
 * reach onActivityResult, which reads the card, branch, line number and phone that the click
 * stored in fields.
 */
package com.td.three.mmb.pay.bank;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.tool.HttpChannel;
import com.td.three.mmb.pay.tool.HttpRequest;
import com.td.three.mmb.pay.utils.AndroidUtil;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.CommonInfoActivity;
import com.td.three.mmb.pay.view.RealNameAuthenticationActivity;
import com.td.three.mmb.pay.view.ShowMsgActivity;
import com.td.three.mmb.pay.view.ShowSupportBankActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.td.three.mmb.pay.widget.swipeback.SwipeBackActivity;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 银行卡信息填写界面，用于添加银行卡或更改银行卡。
 */
public class BankInforActivity extends SwipeBackActivity implements
        OnClickListener {

    /**
     * In change mode this holds the application token; on the add path proceedToAuth overwrites it
     * with the launching intent's "userName" extra. It is sent as USRMP by the upload and change
     * requests.
     */
    private String userName;

    private String cardHolderId;

    /**
     * Shared by loadBankList and loadCities, so every list request goes through the same channel
     * instance.
     */
    private HttpChannel httpChannel;

    /**
     * Reused by loadBankList and loadCities; initViews replaces the instance made in onCreate with
     * one that ignores touches outside it.
     */
    ProgressDialog progressDialog;

    /**
     * The card number with blanks removed, captured on each next-step click and later read by
     * onActivityResult.
     */
    private String bankCardNo;

    private String bankCardNoAgain;

    /**
     * Line number, branch name and phone are read from their fields on the next-step click, so
     * onActivityResult forwards values as they were at the moment of that click.
     */
    private String lineNumber;

    private String phone;

    private String branchName;

    /* 标题栏**/
    private CommonTitleBar titleBar;

    boolean isFirstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bank_info);
        // The channel must exist before loadBankList runs at the end of onCreate.
        httpChannel = new HttpChannel(3);
        progressDialog = new ProgressDialog(this);
        // Appending "" turns a missing "type" extra into the text "null" rather than a null
        // reference, so the later pageType.equals calls cannot throw; any value other than
        // "changeBank" selects the add-card flow.
        pageType = getIntent().getStringExtra("type") + "";
        // initViews has to run first: it assigns the dialog that loadBankList shows and the views
        // the list callbacks fill.
        initViews();
        loadBankList();
    }


    private LinearLayout rootLayout;

    private Button nextStepButton;

    Button bankNameButton;

    Button provinceButton;

    Button cityButton;

    private EditText branchEdit;//显示开户支行

    EditText cardNumEdit;//显示从上一个界面传递过来的银行卡号

    private EditText cardNumAgainEdit;

    private EditText phoneEdit;//显示从上一个界面传递过来的银行预留手机号

    private EditText lineNumberEdit;//显示从上一个界面传递过来的联行号

    private EditText registerNameEdit;

    TextView bankNameText;

    private TextView supportBankText;

    private TextView bankInfoTipText;

    private TextView bankInfoTipText2;

    private ProgressDialog loadingDialog;

    // 界面类型， 默认是添加银行卡
    private String pageType;

    /**
     * Null for a plain card change, or "authBank" for a change that is submitted for review; it is
     * only read from the intent when pageType is "changeBank".
     */
    private String changeType;

    /**
     * 界面初始化。。
     */
    private void initViews() {

        rootLayout = (LinearLayout) findViewById(R.id.layout);
        rootLayout.setOnClickListener(this);
        bankNameText = (TextView) findViewById(R.id.bank_name);
        supportBankText = (TextView) findViewById(R.id.tv_show_support_bank);
        bankInfoTipText = (TextView) findViewById(R.id.tv_bank_info_wt);
        bankInfoTipText2 = (TextView) findViewById(R.id.tv_bank_info_wt2);
        // issuingBankText, bankProviceName, bankBranchCityName and cardNumberEdit are second
        // references to the same views, so code holding this activity can reach those views under
        // either name.
        issuingBankText = bankNameText;

        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);

        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_bank_info);
        titleBar.setCanClickDestory(this, true);

        nextStepButton = (Button) findViewById(R.id.btn_bank_info_write_next_step);
        bankNameButton = (Button) findViewById(R.id.btn_bank_info_write_bank_name);
        provinceButton = (Button) findViewById(R.id.btn_bank_info_write_bank_province);
        cityButton = (Button) findViewById(R.id.btn_bank_info_write_bank_city);
        bankProviceName = provinceButton;
        bankBranchCityName = cityButton;
        branchEdit = (EditText) findViewById(R.id.et_bank_info_write_bank_branch);

        lineNumberEdit = (EditText) findViewById(R.id.et_bank_info_write_bank_branch1);
        cardNumEdit = (EditText) findViewById(R.id.et_bank_info_write_bank_num);
        cardNumberEdit = cardNumEdit;

        // The key listener, the formatting watcher and the focus listener all receive this
        // activity, so they can work on its package-private fields.
        cardNumEdit.setKeyListener(new BankNumKeyListener(this));
        bindCardNumFormatter(cardNumEdit);
        cardNumEdit.setOnFocusChangeListener(new BankNameFocusListener(this));
        cardNumAgainEdit = (EditText) findViewById(R.id.et_bank_info_write_bank_num_again);

        AgainKeyListener againKeyListener = new AgainKeyListener(this);
        cardNumAgainEdit.setKeyListener(againKeyListener);

        // The confirmation field gets its own space formatting through AndroidUtil instead of the
        // watcher used for the first card field.
        AndroidUtil.bankCardNumAddSpace(cardNumAgainEdit);
        phoneEdit = (EditText) findViewById(R.id.et_bank_info_phone);//银行预留手机

        /* 开户名 可修改的 */
        registerNameEdit = (EditText) findViewById(R.id.et_bank_info_write_bank_bno);
        // Defaults the holder name from shared preferences; in change mode it is overwritten below
        // with the "bno" extra.
        registerNameEdit.setText(AppContext.sharedPref.getSharePrefString("custname"));

        // Change mode prefills every field from the launching intent and records the values that
        // proceedToAuth later compares against.
        if ("changeBank".equals(pageType)) {

            Intent intent = getIntent();
            changeType = intent.getStringExtra("changeType");
            // The null check is redundant next to equals but harmless; this branch only retitles
            // the screen and the button for a review submission.
            if (changeType != null && "authBank".equals(changeType)) {//更改银行卡状态的

                titleBar.setActName("银行卡审核修改");
                nextStepButton.setText("提交审核");

            } else {

                // The real name is kept only for plain changes and forwarded to ChangeBankActivity
                // in onActivityResult.
                realName = intent.getStringExtra("REALNAME");

            }

            bankNameButton.setText(intent.getStringExtra("bankName"));
            bankNameText.setText(intent.getStringExtra("bankName"));
            provinceButton.setText(intent.getStringExtra("provinceName"));
            cityButton.setText(intent.getStringExtra("cityName"));
            branchEdit.setText(intent.getStringExtra("bankBranch"));
            cardNumEdit.setText(intent.getStringExtra("bankNum"));
            cardNumAgainEdit.setText(intent.getStringExtra("bankNum"));
            phoneEdit.setText(intent.getStringExtra("RESERVED_PHONE"));
            lineNumberEdit.setText(intent.getStringExtra("LINENUMBER"));

            userName = ((AppContext) getApplicationContext()).getToken();

            provinceId = intent.getStringExtra("provinceId");
            provinceText = provinceButton.getText().toString();
            cityText = cityButton.getText().toString();
            // Both copies are stripped of blanks. originalBankCardNo stays fixed as the baseline
            // for the isChange test, while bankCardNoPlain is recomputed on every click.
            bankCardNoPlain = StringUtils.getStrWithoutBlank(cardNumEdit.getText().toString());//去除字符串中的空格
            originalBankCardNo = StringUtils.getStrWithoutBlank(cardNumEdit.getText().toString());
            bankName = bankNameText.getText().toString();
            registerName = intent.getStringExtra("bno");
            // The baseline for deciding whether the holder name was edited.
            originalRegisterName = registerName;
            registerNameEdit.setText(StringUtils.toString(registerName));
            // These ids are prefilled only in change mode; in add mode they stay null until a list
            // callback sets them.
            cityId = intent.getStringExtra("cityId");
            bankId = intent.getStringExtra("bankId");

            bankInfoTipText.setVisibility(View.VISIBLE);
            bankInfoTipText2.setVisibility(View.VISIBLE);

        }

        bankNameButton.setOnClickListener(this);
        provinceButton.setOnClickListener(this);
        cityButton.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);
        supportBankText.setOnClickListener(this);
    }

    /**
     * 获取银行列表
     */
    private void loadBankList() {
        // No parameters are sent; the response is handled by BankListCallback, which receives this
        // activity.
        Map<String, Object> params = new HashMap<String, Object>();
        HttpRequest request = new HttpRequest(
                "https://mobilepay.example/RMobPay/800244.xml", params,
                new BankListCallback(BankInforActivity.this));
        progressDialog.setMessage("请稍后...");
        progressDialog.show();
        httpChannel.request(request);
    }

    /**
     * 加载 省份与地区 TYPE:1省份 2地区
     */
    final void loadCities(String type, String provinceNo) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("USRMP", "");
        params.put("TYPE", type);
        params.put("PROVINCE_NO", provinceNo);
        HttpRequest request = new HttpRequest("https://mobilepay.example/RMobPay/800243.xml",
                params, new RegionListCallback(BankInforActivity.this,
                type));
        progressDialog.setMessage("请稍后...");
        progressDialog.show();
        httpChannel.request(request);
    }

    /**
     * Codes, not display names, for the chosen bank, province and city. They are sent as BANKCODE,
     * PROVINCE and CITY, and are also passed on to the authentication and change screens.
     */
    String bankId;

    String provinceId;

    String cityId;

    /**
     * 处理从CommonInfoActivity跳转过来的返回值，当从此界面跳转到CommonInfoActivity时，都使用
     * startActivityForResult(intent, 4)，所以收到的结果也就是4，根据4可以做处理事情 .
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result code other than RESULT_OK is ignored, so a cancelled CommonInfoActivity
        // leaves this screen unchanged.
        if (resultCode == RESULT_OK) {
            // The "changeType" echoed back selects the branch: "1" comes from the authBank path of
            // proceedToAuth, and "0" from the plain change path.
            if (intent.getExtras().getString("tag").equals("4")
                    && intent.getExtras().getString("changeType").equals("1")) {

                // The 13 arguments are positional and map one to one onto indices 0 to 12 in
                // uploadBankInfo: the certificate type is "0", the four image fields are empty,
                // and "uploadBankInfo" at index 11 becomes uploadType. Changing the order silently
                // changes which key each value is sent under.
                new UploadBankInfoTask()
                        .execute(userName, "0", "", "", "", "", bankId, provinceId,
                                cityId, branchName, bankCardNo, "uploadBankInfo", lineNumber);//lineNumber 联行号

            } else if (intent.getExtras().getString("tag").equals("4")
                    && intent.getExtras().getString("changeType").equals("0")) {
                Intent changeIntent = new Intent(this, ChangeBankActivity.class);

                changeIntent.putExtra("REALNAME", realName);
                changeIntent.putExtra("BANKCARDNO", bankCardNo);
                changeIntent.putExtra("provinceId", provinceId);
                changeIntent.putExtra("cityId", cityId);
                changeIntent.putExtra("BRANCHNAME", branchName);
                changeIntent.putExtra("RESERVED_PHONE", phone);
                changeIntent.putExtra("LINENUMBER", lineNumber);
                changeIntent.putExtra("BANK_CODE", bankId);
                changeIntent.putExtra("bno", registerName);

                // The display names come from the "info" bundle returned in the result, not from
                // this screen's buttons.
                Bundle extras = intent.getBundleExtra("info");
                changeIntent.putExtra("bankName", extras.getString("bankName")); //传递的是String类型，字符串
                changeIntent.putExtra("provinceName",
                        extras.getString("provinceName"));//传递的是String类型，字符串
                changeIntent.putExtra("cityName",
                        extras.getString("cityName"));//传递的是String类型，字符串
                // Only a plain change (changeType null) is checked against the server first; for
                // other cases ChangeBankActivity is opened directly.
                if (pageType.equals("changeBank") && changeType == null) {
                    submitChangeBank(changeIntent);
                } else {
                    startActivity(changeIntent);
                }

            }

        }
    }


    /**
     * 校验并提交修改的银行卡信息
     *
     */
    private void submitChangeBank(final Intent intent) {

        // Province, city, bank name and card number are all read back from the prepared change
        // intent, so this request checks exactly the values that will be forwarded.
        String provinceName = intent.getExtras().getString("provinceName");
        String cityName = intent.getExtras().getString("cityName");
        String bankName = intent.getExtras().getString("bankName");
        String accNo = intent.getExtras().getString("BANKCARDNO");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("USRMP", userName);
        params.put("PROVINCE", provinceName);
        params.put("city", cityName);
        params.put("FILLCARDNAM", bankName);
        params.put("BALANCE_CARD_NO", accNo);

        // The intent is handed to BindCheckResponseHandler together with the activity, so that
        // handler decides what follows the check.
        HttpRequests.post(this,
                "https://mobilepay.example/RMobPay/citybankcertificat.xml", params,
                new BindCheckResponseHandler(this, intent));
    }

    /**
     * Filled outside this class body and used as the items of the bank picker dialog.
     */
    String bankNames[];

    /* 银行列表代码、省市列表与发卡行查询结果，由列表回调与查询回调填写 */
    String bankCodeList[];

    String provinceNames[];

    String cities[];

    /**
     * Stays null until a city list is loaded; the city button uses that null to require a province
     * first.
     */
    String cityNames[];

    String cityIds[];

    String bankCardNumericTypeString;

    String cardDigitsCountString;

    String errorMessageContent;

    /**
     * The next-step click reads authType and tipMessage: an authType of "2" blocks submission and
     * shows tipMessage.
     */
    boolean keepBankName;

    TextView issuingBankText;

    TextView bankProviceName;

    TextView bankBranchCityName;

    EditText cardNumberEdit;

    private String originalBankCardNo;

    private String originalRegisterName;

    private String realName;

    protected String cardNum;

    protected String tipMessage;

    protected String authType;

    String bankCodeItems[];

    String cityList[];

    String provinceItems[];

    String branchItems[];

    String cityItems[];

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {

        // Validation runs in a fixed order and stops at the first failure: holder name, empty
        // card, length, then the two entries must match. For example, "6222 0000 1111" becomes
        // "622200001111" (12 digits) and passes the length test, while an 11-digit number is
        // rejected.
        if (v.getId() == R.id.btn_bank_info_write_next_step) { // 下一步

            bankCardNo = cardNumEdit.getText().toString();
            bankCardNo = StringUtils.getStrWithoutBlank(bankCardNo);

            // Spaces are removed from the confirmation with replace, and from the first entry with
            // getStrWithoutBlank, so formatting spaces do not affect the equality check.
            bankCardNoAgain = cardNumAgainEdit.getText().toString().trim().replace(" ", "");
            phone = phoneEdit.getText().toString();
            registerName = registerNameEdit.getText().toString().trim();
            provinceText = provinceButton.getText().toString();
            cityText = cityButton.getText().toString();
            // bankCardNoPlain is derived exactly like bankCardNo; it is the value that
            // checkBankName and the authBank bundle use.
            bankCardNoPlain = cardNumEdit.getText().toString();
            bankCardNoPlain = StringUtils.getStrWithoutBlank(bankCardNoPlain);
            bankName = StringUtils.toString(bankNameText.getText());

            if (TextUtils.isEmpty(registerName)) {
                T.ss("请输开户姓名");
                return;
            }

            if (bankCardNo == null || "".equals(bankCardNo)) {
                Toast.makeText(this, "请填写借记卡卡号", Toast.LENGTH_SHORT)
                        .show();

                return;
            }

            if (bankCardNo != null && bankCardNo.length() < 12) {
                Toast.makeText(this, "您输入的银行卡号有误，请检查", Toast.LENGTH_SHORT)
                        .show();

                return;
            }

            if (!bankCardNo.equals(bankCardNoAgain)) {
                Toast.makeText(this, "两次输入的银行卡号不一致，请检查", Toast.LENGTH_SHORT)
                        .show();

                return;
            }

            lineNumber = lineNumberEdit.getText().toString().trim();
            branchName = branchEdit.getText().toString().trim();

            // Without a bank name the card is first looked up by number, and this click ends after
            // sending that request; proceedToAuth is not called here.
            if (bankName == null || "".equals(bankName)) {
                checkBankName();//查询银行信息
                return;
            }
            /**authType 2 是不可点击的提示*/
            if ("2".equals(authType)) {
                T.ss(this, tipMessage);

                return;
            } else {

                proceedToAuth();
            }
        } else if (v.getId() == R.id.btn_bank_info_write_bank_province) {// 选择开户省

            //下载所有的省
            loadCities("1", "");//1 是省 2 是市级。

            // Moving focus to the root layout takes it away from the edit fields, which also fires
            // the card field's focus listener.
            rootLayout.setFocusable(true);
            rootLayout.setFocusableInTouchMode(true);
            rootLayout.requestFocus();
        } else if (v.getId() == R.id.btn_bank_info_write_bank_city) {//选择开户市

            // A null cityNames means no city list has been loaded yet.
            if (cityNames == null) {
                T.ss("请先选择开户省");
            } else {
                new AlertDialog.Builder(BankInforActivity.this).setTitle("请选择城市")
                        .setItems(cityNames, new CityClickListener(this))
                        .create().show();
                rootLayout.setFocusable(true);
                rootLayout.setFocusableInTouchMode(true);
                rootLayout.requestFocus();
            }
        } else if (v.getId() == R.id.btn_bank_info_write_bank_name) {//开户行选择

            new AlertDialog.Builder(BankInforActivity.this).setTitle("请选择开户行")
                    .setItems(bankNames, new BankClickListener(this))
                    .create().show();

        } else if (v.getId() == R.id.tv_show_support_bank) {//支持银行列表

            startActivity(new Intent(this, ShowSupportBankActivity.class));

        } else if (v.getId() == R.id.layout) {
            rootLayout.setFocusable(true);
            rootLayout.setFocusableInTouchMode(true);
            rootLayout.requestFocus();

        }
    }

    /**
     * 检查银行名称
     */
    private void checkBankName() {
        // This lookup identifies the user with PayConstants.userKey, not the userName field used
        // by the other requests.
        String userMp = PayConstants.userKey;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("USRMP", userMp);
        // Sends the card number without blanks; the reply goes to BankCardLookupHandler with this
        // activity.
        params.put("BALANCE_CARD_NO", bankCardNoPlain);
        HttpRequests.post(BankInforActivity.this,
                "https://mobilepay.example/RMobPay/getBankNameForC.xml", params, new BankCardLookupHandler(this));
    }

    private String registerName;

    /**
     * 更改银行卡时进入CommonInfoActivity，添加银行卡时进入实名认证界面
     */
    final void proceedToAuth() {

        // There are three exits: a review change and a plain change both go to CommonInfoActivity,
        // and the add path goes to RealNameAuthenticationActivity.
        if (pageType.equals("changeBank")) {//如果是更改银行卡进，否则是添加银行卡进来。

			/* 审核修改 */
            if ("authBank".equals(changeType)) {

                Intent intent = new Intent(this, CommonInfoActivity.class);

                // Tag "4" and request code 4 are what onActivityResult checks for when
                // CommonInfoActivity returns.
                intent.putExtra("tag", "4");

                Bundle b = new Bundle();
                b.putString("registerName", registerName);
                b.putString("bankName", bankName);
                b.putString("provinceName", provinceText);
                b.putString("cityName", cityText);
                // The review path sends the card without blanks; the plain change path below sends
                // the raw field text with its spaces.
                b.putString("bankNo", bankCardNoPlain);

                intent.putExtra("info", b);
                intent.putExtra("changeType", "1");

                startActivityForResult(intent, 4);


            } else {
                Intent changIntent = new Intent(this,
                        CommonInfoActivity.class);
                changIntent.putExtra("tag", "4");

                Bundle b = new Bundle();
                b.putString("registerName", registerName);
                b.putString("bankName", bankName);
                b.putString("provinceName", provinceText);
                b.putString("cityName", cityText);
                b.putString("bankNo", cardNumEdit.getText().toString());//没有去除空格的


                changIntent.putExtra("info", b);
                changIntent.putExtra("changeType", "0");

                // When both the holder name and the blank-free card match the values loaded in
                // initViews, the screen is opened without expecting a result, so onActivityResult
                // is never reached. Editing either value sets isChange to "1" and waits for result
                // 4.
                if (originalRegisterName != null
                        && originalRegisterName.equals(registerName)
                        && originalBankCardNo != null
                        && originalBankCardNo.equals(bankCardNoPlain)) {
                    b.putString("isChange", "0");
                    startActivity(changIntent);
                } else {
                    b.putString("isChange", "1");
                    startActivityForResult(changIntent, 4);
                }

            }

        } else {//如果是添加银行卡进来

            Intent intent = getIntent();
            // Add mode takes the user name from the launching intent rather than from the token.
            userName = intent.getStringExtra("userName");
            Intent addIntent = new Intent(this, RealNameAuthenticationActivity.class);//走在认证界面
            addIntent.putExtra("userName", userName);

            // The "bankName" extra carries bankId, the bank code, not the displayed name.
            addIntent.putExtra("bankName", bankId);
            addIntent.putExtra("provinceId", provinceId);
            addIntent.putExtra("cityId", cityId);
            addIntent.putExtra("bankBranch", branchName);
            addIntent.putExtra("bankNum", bankCardNo);
            addIntent.putExtra("LINENUMBER", lineNumber);


            // The phone is read again from the view here, since it is not passed in through the
            // intent.
            phone = ((TextView) findViewById(R.id.et_bank_info_phone)).getText() + "";

            addIntent.putExtra("RESERVED_PHONE", phone);

            addIntent.putExtra("message", "addBankInfo");
            addIntent.putExtra("bno", registerName);
            startActivity(addIntent);
        }
    }

    private String bankCardNoPlain;

    private String provinceText;

    private String cityText;

    protected String bankName;

    /**
     * 显示结果界面 showResultPage
     *
     */
    private void showResultPage(String resultCode, String resultMsg) {
        Intent intent = new Intent(this, ShowMsgActivity.class);
        intent.putExtra("code", resultCode);
        intent.putExtra("msg", resultMsg);
        startActivity(intent);
        finish();
    }

    /**
     * 借记卡号码绑定监听，自动适应借记卡号的显示格式
     *
     */
    private void bindCardNumFormatter(EditText editText) {
        // The watcher receives both the activity and the field, and reformats the card number as
        // it is typed.
        editText.addTextChangedListener(new BankCardFormatWatcher(this, editText));
    }

    /**
     * 卡信息提交，调用接口：800225.xml
     *
     */
    class UploadBankInfoTask extends AsyncTask<String, Integer, Map<String, Object>> {
        /**
         * This dialog shadows the activity's progressDialog; it exists only for the life of this
         * task.
         */
        ProgressDialog progressDialog;

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return uploadBankInfo(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            // Runs on the UI thread with the map from doInBackground, which may be null.
            handleUploadResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(BankInforActivity.this);
            progressDialog.setMessage("请稍后...");
            // The dialog cannot be dismissed with the back key while the upload runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        /**
         * 绑卡与认证
         *
         */
        protected Map<String, Object> uploadBankInfo(String... params) {

            HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("USRMP", params[0]);//用户名
            paramsMap.put("CERT_TYPE", params[1]);

            paramsMap.put("CERT_FRONT", params[2]);
            paramsMap.put("CERT_BACK", params[3]);
            paramsMap.put("BANK_FRONT", params[4]);
            paramsMap.put("BANK_BACK", params[5]);

            paramsMap.put("BANKCODE", params[6]);
            paramsMap.put("PROVINCE", params[7]);
            paramsMap.put("CITY", params[8]);
            paramsMap.put("BRANCHNAME", params[9]);
            paramsMap.put("BANKCARDNO", params[10]);//银行卡卡号
            paramsMap.put("uploadType", params[11]);
            paramsMap.put("LINENUMBER", params[12]);//联行号
            return ApiClient.postForXmlMap("https://mobilepay.example/RMobPay/800225.xml", paramsMap);
        }

        /**
         * 处理提交结果
         *
         */
        protected void handleUploadResult(Map<String, Object> responseMap) {
            // The dialog is closed before the result is inspected, so it closes even when the
            // response is null.
            progressDialog.cancel();
            progressDialog = null;
            if (responseMap != null) {
                // Both success and ordinary failure end on the result page with the server's
                // RSPCOD and RSPMSG; only "099990" goes to checkLogin instead. A null map closes
                // the dialog and does nothing else.
                if ("000000".equals(responseMap.get("RSPCOD"))) {
                    showResultPage(responseMap.get("RSPCOD").toString(),
                            responseMap.get("RSPMSG").toString());
                } else {
                    if ("099990".equals(responseMap.get("RSPCOD"))) {
                        checkLogin();
                    } else {
                        showResultPage(responseMap.get("RSPCOD").toString(),
                                responseMap.get("RSPMSG").toString());
                    }
                }
            }
            super.onPostExecute(responseMap);
        }
    }

    class BankResultTask extends AsyncTask<String, Integer, Map<String, Object>> {

        ProgressDialog progressDialog = new ProgressDialog(BankInforActivity.this);

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return loadNothing(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            showCheckResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("请稍后...");
            progressDialog.show();
            super.onPreExecute();
        }

        protected Map<String, Object> loadNothing(String... params) {

            return null;
        }

        /**
         * Maps the response to feedback: "000000" does nothing, "099990" calls checkLogin, any
         * other code shows RSPMSG in a toast, and a null map shows a network error.
         */
        protected void showCheckResult(Map<String, Object> rootMap) {
            if (rootMap != null) {
                if ("000000".equals(rootMap.get("RSPCOD"))) {

                } else {
                    if ("099990".equals(rootMap.get("RSPCOD"))) {
                        checkLogin();
                    } else {
                        Toast.makeText(BankInforActivity.this,
                                rootMap.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            } else {
                Toast.makeText(BankInforActivity.this, "网络异常",
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(rootMap);
        }
    }

    /**
     * 查询已绑定的银行卡信息，调用接口：800025.xml
     */
    class LoadBankInfoTask extends AsyncTask<String, Integer, Map<String, Object>> {

        ProgressDialog progressDialog = new ProgressDialog(BankInforActivity.this);

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return loadBankInfo(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            showBankInfo(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            super.onPreExecute();
        }

        protected Map<String, Object> loadBankInfo(String... params) {
            HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            // The bound card is queried with the user name stored in shared preferences.
            paramsMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
            return ApiClient.postForXmlMap("https://mobilepay.example/RMobPay/800025.xml", paramsMap);
        }

        /**
         * On success it fills the form from the first bound-card record and sets the bank,
         * province and city codes. "099990" calls checkLogin, any other code shows RSPMSG, and a
         * null response shows an error and closes the activity.
         */
        protected void showBankInfo(Map<String, Object> rootMap) {
            progressDialog.cancel();
            if (rootMap != null) {
                if ("000000".equals(rootMap.get("RSPCOD"))) {
                    new ArrayList<>().clear();
                    Object group = rootMap.get("GRP");
                    if (rootMap.get("AUTHSTAT") != null) {
                    }
                    // GRP 可能是列表，也可能是单条记录
                    if (group instanceof List) {
                        ArrayList list = (ArrayList) group;
                        new HashMap<>();
                        Map item = (Map) list.get(0);
                        bankCardNo = item.get("BANKCARDNO").toString();
                        // bankCardNo keeps the full number, while the field shows the result of
                        // StringUtils.hideString with 4 and 4.
                        cardNumEdit.setText(StringUtils.hideString(bankCardNo, 4, 4));
                        bankNameButton.setText("" + item.get("BANKNAME"));
                        provinceButton.setText("" + item.get("PROVINCE"));
                        cityButton.setText("" + item.get("CITY"));
                        branchEdit.setText("" + item.get("BRANCHNAME"));
                        lineNumberEdit.setText("" + item.get("LINENUMBER"));
                        provinceId = "" + item.get("PROVINCEID");
                        cityId = "" + item.get("CITYID");
                        bankId = "" + item.get("BANKCODE");
                    } else {
                        Map item = (Map) group;
                        bankCardNo = item.get("BANKCARDNO").toString();
                        String itemBankName = item.get("BANKNAME").toString();
                        String itemProvince = item.get("PROVINCE").toString();
                        String itemCity = item.get("CITY").toString();
                        String itemBranch = item.get("BRANCHNAME").toString();
                        String itemLineNumber = item.get("LINENUMBER").toString();
                        cardNumEdit.setText(StringUtils.hideString(bankCardNo, 4, 4));
                        bankNameButton.setText(itemBankName);
                        provinceButton.setText(itemProvince);
                        cityButton.setText(itemCity);
                        branchEdit.setText(itemBranch);
                        lineNumberEdit.setText(itemLineNumber);
                        provinceId = item.get("PROVINCEID").toString();
                        cityId = item.get("CITYID").toString();
                        bankId = item.get("BANKCODE").toString();
                    }
                } else if ("099990".equals(rootMap.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    Toast.makeText(BankInforActivity.this,
                            rootMap.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(BankInforActivity.this, "网络异常,请重新再试一次。",
                        Toast.LENGTH_SHORT).show();
                // The screen is closed when no response could be read at all.
                finish();
            }
            super.onPostExecute(rootMap);
        }
    }

}
