/*
 * Loads one order's detail from the server on a background task and fills this screen with it.
 * onCreate reads the order number from the launching intent and the token from the application
 * context, then starts ConsumptionDetailTask with those two strings in that order. The task posts
 * them, and its onPostExecute either hands the response map to showDetail or calls checkLogin,
 * depending on RSPCOD. showDetail writes the two fixed text views and appends three inflated
 * key/value rows to llShow.
 */
package com.td.three.mmb.pay.view.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.ShowDialog;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 消费记录详情
 *
 */
public class BarCodeActivity extends BaseActivity {

    private TextView tvOrderStatus, tvTransportName;
    private LinearLayout llShow;
    /**
     * Holds the token taken from AppContext, which the request sends under the USRMP key.
     */
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_details);
        String prdOrdNo = getIntent().getStringExtra("prdOrdNo");

        userName = ((AppContext) getApplicationContext()).getToken();

        llShow = (LinearLayout) findViewById(R.id.ll_withdraw_detail);
        tvOrderStatus = (TextView) findViewById(R.id.tv_withdraw_detail_orderStatus);
        tvTransportName = (TextView) findViewById(R.id.tv_withdraw_detail_transportName);
        CommonTitleBar titlebar = (CommonTitleBar) findViewById(R.id.titlebar_dealdetail);
        titlebar.setActName(getResources().getString(R.string.deal_detail)).setCanClickDestory(this, true);

        ConsumptionDetailTask task = new ConsumptionDetailTask();
        // Parameter order matters: doInBackground reads params[0] as USRMP and params[1] as
        // prdOrdNo.
        task.execute(userName, prdOrdNo);
    }

    /**
     * Runs the detail request off the main thread; the dialog created in onPreExecute stays up
     * until onPostExecute, which runs on the main thread and is the only place the views are
     * touched.
     */
    class ConsumptionDetailTask extends AsyncTask<String, Integer, Map<String, Object>> {

        private ShowDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ShowDialog(BarCodeActivity.this);
            // Not cancelable, so the back key cannot dismiss it while the request runs; only
            // onPostExecute closes it.
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {

            final HashMap<String, Object> requestMe = new HashMap<String, Object>();
            requestMe.put("USRMP", params[0]);
            requestMe.put("prdOrdNo", params[1]);


            // Blocking network call, which is why it sits in doInBackground; the returned map goes
            // unchanged to onPostExecute.
            Map<String, Object> resultMap = ApiClient.postForXmlMap("https://pay.example/RMobPay/MOBILEPAY_ORDER_DETAIL.xml",
                    requestMe);

            return resultMap;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Map<String, Object> result) {
            dialog.cancel();
            // A null result, or any RSPCOD other than the two checked values, only closes the
            // dialog and leaves the views as the layout defines them.
            if (result != null) {
                if ("000000".equals(result.get("RSPCOD"))) {
                    showDetail(result);
                } else if ("099990".equals(result.get("RSPCOD"))) {
                    checkLogin();
                }
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Each call appends rows rather than replacing them; here it runs once, from the single task
     * started in onCreate.
     */
    private void showDetail(Map<String, Object> detailMap) {
        // Both keys are read with toString directly, so a successful response must contain
        // ORDER_STATUS_NAME and TRANSORTNAME.
        tvOrderStatus.setText(detailMap.get("ORDER_STATUS_NAME").toString());
        tvTransportName.setText(detailMap.get("TRANSORTNAME").toString());

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // 说明
        LinearLayout llExplain = (LinearLayout) layoutInflater.inflate(R.layout.deal_detail_item_explain, null);
        TextView tv1 = (TextView) llExplain.findViewById(R.id.deal_detail_explain_key);
        tv1.setText("交易流水");
        TextView tv2 = (TextView) llExplain.findViewById(R.id.deal_detail_explain_value);
        tv2.setText(StringUtils.toString(detailMap.get("SPECIAL_ORDER_NO"), ""));
        llShow.addView(llExplain);

        // 金额
        LinearLayout llAmt = (LinearLayout) layoutInflater.inflate(R.layout.deal_detail_item_amt, null);
        tv1 = (TextView) llAmt.findViewById(R.id.deal_detail_amt_key);
        tv1.setText("交易金额");
        tv2 = (TextView) llAmt.findViewById(R.id.deal_detail_amt_value);
        tv2.setText(StringUtils.toString(detailMap.get("SPECIAL_ORDER_AMOUNT"), ""));
        llShow.addView(llAmt);

        //交易时间
        llExplain = (LinearLayout) layoutInflater.inflate(R.layout.deal_detail_item_explain, null);
        tv1 = (TextView) llExplain.findViewById(R.id.deal_detail_explain_key);
        tv1.setText("交易时间");
        tv2 = (TextView) llExplain.findViewById(R.id.deal_detail_explain_value);
        tv2.setText(StringUtils.toString(detailMap.get("SPECIAL_ORDER_DATE"), ""));
        llShow.addView(llExplain);

    }

    private String toS(Object object) {
        return object == null ? "" : object.toString();
    }
}
