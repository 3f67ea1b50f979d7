/*
 * Collects a withdrawal amount, checks it, and after fetching the user's rate channels hands off
 * to a card-swipe screen. On creation, GetInitData fills the labels for single minimum, single
 * maximum and daily limit. The fee button runs GetCommissionCharges, which puts the server's fee
 * into the charges field. The confirm button runs order(), whose RateTypeAsyncTask fills the rate
 * arrays and then calls gotoNextPage. All three tasks post the stored username, and the amount is
 * sent as the trimmed text the user typed.
 */
package com.td.three.mmb.pay.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.swing.SwingAudioLDCardActivity;
import com.td.three.mmb.pay.swing.SwingLDCardActivity;
import com.td.three.mmb.pay.tool.HttpChannel;
import com.td.three.mmb.pay.utils.Utils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提现
 */
public class AccountWithdrawNewActivity extends BaseActivity implements View.OnClickListener {
    private Button commissionCharges, btnNextStep;

    private EditText charges, leastInputMoney;

    /**
     * Parallel arrays: index i of each describes the same channel (name, code, value). They start
     * empty and are replaced as a whole by RateTypeAsyncTask.
     */
    private String[] rateTypes = {}, rateTypeIDs = {}, rateValues = {};
    private TextView lowestLimit, highestLimit, dayHighestLimit;
    /**
     * Set by order() when the input passes its checks, and read later by gotoNextPage as the TXAMT
     * extra, so it holds the text that was validated rather than the field's current contents.
     */
    String amount;
    private String action;
    private HttpChannel channel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_cash_sum);
        initView();

        getInitData();
        channel = new HttpChannel(3);
        Intent intent = getIntent();
        // The launching intent's action is passed on unchanged to the swipe screen.
        action = intent.getAction();
    }

    private void getInitData() {
        new GetInitData().execute(AppContext.sharedPref
                .getSharePrefString("username"));
    }

    private void initView() {
        CommonTitleBar title_bar = (CommonTitleBar) findViewById(R.id.titlebar_cashin);
        title_bar.setCanClickDestory(this, true);
        leastInputMoney = (EditText) findViewById(R.id.least_input_money);
        charges = (EditText) findViewById(R.id.charges);
        commissionCharges = (Button) findViewById(R.id.commission_charges);
        commissionCharges.setEnabled(true);
        lowestLimit = (TextView) findViewById(R.id.lowest_limit);
        highestLimit = (TextView) findViewById(R.id.highest_limit);
        dayHighestLimit = (TextView) findViewById(R.id.day_highest_limit);
        btnNextStep = (Button) findViewById(R.id.btn_account_withdraw_confirm);
        btnNextStep.setOnClickListener(this);
        commissionCharges.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_account_withdraw_confirm:
                order();
                break;
            case R.id.commission_charges:
                getCommissionCharges();
                break;
            default:
                break;
        }
    }


    /**
     * Empty input and text Double cannot parse are both stopped with a toast before any network
     * call is made.
     */
    private void order() {
        amount = leastInputMoney.getText().toString().trim();
        if (amount == null || "".equals(amount)) {
            Toast.makeText(this, "请输入收款金额。", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Double money;
            try {
                money = Double.parseDouble(amount);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "请输入正确的收款金额。", Toast.LENGTH_SHORT).show();
                return;
            }
            // 上限十万，下限1元
            if (money > 100000) {
                Toast.makeText(this, "收款金额不能超过100000", Toast.LENGTH_SHORT).show();
                return;
            } else if (money < 1) {
                T.showCustomeShort(this, "收款最低金额为1元");
                return;
            }
            // Only amounts from 1 to 100000 get here: "0.5" is stopped by the lower bound,
            // "100000" passes, and "100000.01" is refused.
            new RateTypeAsyncTask().execute(AppContext.sharedPref.getSharePrefString("username"));
        }
    }

    /**
     * 获取取款手续费
     */
    private void getCommissionCharges() {
        // The fee query sends the trimmed text as it is, without the numeric and range checks that
        // order() applies.
        String commission_money = leastInputMoney.getText().toString().trim();
        if (commission_money.equals("")) {
            Toast.makeText(this, "请输入收款金额！", Toast.LENGTH_SHORT).show();
        } else {
            new GetCommissionCharges().execute(AppContext.sharedPref.getSharePrefString("username"), commission_money);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        channel.release();
    }

    class RateTypeAsyncTask extends AsyncTask<String, Integer, Map<String, Object>> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            return ApiClient.postForXmlMap("https://pay.example/RMobPay/800245.xml", map);
        }

        @SuppressWarnings({"unchecked"})
        @Override
        protected void onPostExecute(Map<String, Object> map) {
            if (map != null) {
                if("000000".equals(map.get("RSPCOD"))){
                    // NODE comes either as a List of channel maps or as one Map. Both fill the
                    // arrays; with two list entries each array gets length 2.
                    if (map.get("NODE") instanceof List) {
                        List<Map<String, Object>> array = (List<Map<String, Object>>) map.get("NODE");
                        rateTypes = new String[array.size()];
                        rateTypeIDs = new String[array.size()];
                        rateValues = new String[array.size()];

                        for (int i = 0; i < array.size(); i++) {
                            HashMap<String, Object> item = (HashMap<String, Object>) array.get(i);
                            rateTypes[i] = item.get("CHANNELNAME") + "";
                            rateValues[i] = item.get("CHANNELVALUE") + "";
                            rateTypeIDs[i] = item.get("CHANNELCODE") + "";
                        }
                    } else if (map.get("NODE") instanceof Map) {
                        HashMap<String, Object> item = (HashMap<String, Object>) map.get("NODE");
                        rateTypes = new String[1];
                        rateTypeIDs = new String[1];
                        rateValues = new String[1];
                        rateTypes[0] = item.get("CHANNELNAME") + "";
                        rateTypeIDs[0] = item.get("CHANNELCODE") + "";
                        rateValues[0] = item.get("CHANNELVALUE") + "";
                    }
                    // If NODE was neither shape the arrays keep their earlier contents, which
                    // start empty, so the server's message is shown instead of moving on.
                    if (rateTypeIDs.length > 0) {
                        gotoNextPage();
                    } else {
                        Toast.makeText(AccountWithdrawNewActivity.this, Utils.toS(map.get("RSPMSG")), Toast.LENGTH_SHORT).show();
                    }
                } else if ("099990".equals(map.get("RSPCOD"))) {
                    checkLogin();
                } else {
                    rateTypes = new String[0];
                    rateValues = new String[0];
                    Toast.makeText(AccountWithdrawNewActivity.this, Utils.toS(map.get("RSPMSG")), Toast.LENGTH_SHORT).show();
                }} else {
                Toast.makeText(AccountWithdrawNewActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(map);
            // Dismissal is wrapped so that an exception raised while closing the dialog is only
            // printed and does not escape onPostExecute.
            try {
                dismissLoadingDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void gotoNextPage() {
            Intent _intent = new Intent();
            // An empty stored flag falls back to PayConstants.DEFAULT_SDK_FLAG. The value "03"
            // selects SwingAudioLDCardActivity and every other value selects SwingLDCardActivity.
            String sdkFlag = AppContext.sharedPref.getSharePrefString("SDK_FLAG", "");
            if (sdkFlag.equals("")) {
                sdkFlag = PayConstants.DEFAULT_SDK_FLAG;
            }
            if (sdkFlag.equals("03")) {
                _intent.setClass(AccountWithdrawNewActivity.this, SwingAudioLDCardActivity.class);
            } else {
                _intent.setClass(AccountWithdrawNewActivity.this, SwingLDCardActivity.class);
            }
            _intent.setAction(action);
            _intent.putExtra("tratyp", "04");
            // Only the first channel's code is passed on, even when the reply listed several.
            _intent.putExtra("rateType", rateTypeIDs[0]);
            _intent.putExtra("BRUSH_INTENT", "刷卡支付");
            _intent.putExtra("TXAMT", amount);
            startActivity(_intent);
        }
    }

    /**
     * Loads the limit figures shown on screen. A null reply is ignored silently, and a non-success
     * reply shows RSPMSG.
     */
    private class GetInitData extends AsyncTask<String, android.R.integer, Map<String, Object>> {
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            return ApiClient.postForXmlMap("https://pay.example/RMobPay/searchLimit.xml", map);
        }

        ;

        protected void onPostExecute(Map<String, Object> result) {
            if (result != null) {
                if ("000000".equals(result.get("RSPCOD"))) {
                    // Each label is set only when its key is present, so a missing limit keeps the
                    // text the layout already had.
                    if (result.get("SINGLE_MIN") != null)
                        lowestLimit.setText(result.get("SINGLE_MIN") + "元");
                    if (result.get("SINGLE_MAX") != null)
                        highestLimit.setText(result.get("SINGLE_MAX") + "元");
                    if (result.get("DAY_LIMIT") != null)
                        dayHighestLimit.setText(result.get("DAY_LIMIT") + "元");
                } else {
                    Toast.makeText(AccountWithdrawNewActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Sends the username and the entered amount, and on success writes the returned FEERATE into
     * the charges field.
     */
    private class GetCommissionCharges extends AsyncTask<String, android.R.integer, Map<String, Object>> {
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            map.put("TXAMT", params[1]);
            return ApiClient.postForXmlMap("https://pay.example/RMobPay/txamtfee.xml", map);
        }

        ;

        protected void onPostExecute(Map<String, Object> result) {
            if (result != null) {
                if ("000000".equals(result.get("RSPCOD"))) {
                    // The fee is shown as the server's text, with no local arithmetic applied to
                    // the amount.
                    charges.setText(result.get("FEERATE").toString());
                } else {
                    Toast.makeText(AccountWithdrawNewActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }

    }
}
