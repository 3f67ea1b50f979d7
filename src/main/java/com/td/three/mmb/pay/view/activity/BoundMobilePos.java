/*
 * Binds a device to the signed-in user. init reads the terminal number and device type from the
 * launching intent and the username from shared preferences, shows them, and wires the button to
 * gotoBound. gotoBound starts BoundTask with the username and terminal number. onPostExecute
 * routes RSPCOD 099990 to checkLogin, shows a toast when there is no response, and passes every
 * other code to showMessage, which opens a success or failure dialog. Confirming either dialog
 * finishes the activity, and only success also sets PayConstants.deviceBound.
 */
package com.td.three.mmb.pay.view.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 绑定设备
 *
 */
public class BoundMobilePos extends BaseActivity {

    private TextView tvUserMP;
    private TextView tvCardType, tvTrmmodNo;
    private Button btnBound;
    /**
     * Both are filled once in init and read on each click, so every bind request uses the values
     * present when the screen opened.
     */
    private String trmmodno, userMp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bound_mobile_pos);
        init();

    }

    private void init() {
        trmmodno = getIntent().getStringExtra("TRMMODNO");
        String postype = getIntent().getStringExtra("POSTYPE");
        userMp = AppContext.sharedPref.getSharePrefString("username");
        tvUserMP = (TextView) findViewById(R.id.tv_user_mp);
        tvUserMP.setText(userMp);
        tvCardType = (TextView) findViewById(R.id.tv_card_type);
        tvCardType.setText(postype);
        tvTrmmodNo = (TextView) findViewById(R.id.tv_trmmodno);
        tvTrmmodNo.setVisibility(View.VISIBLE);
        tvTrmmodNo.setText(trmmodno);
        btnBound = (Button) findViewById(R.id.btn_bound);
        btnBound.setEnabled(true);
        btnBound.setBackgroundResource(R.drawable.btn_next_step);
        btnBound.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoBound();
            }
        });

    }

    /**
     * A fresh BoundTask is created per click because an AsyncTask instance can be executed only
     * once; repeated clicks therefore start separate requests.
     */
    final void gotoBound() {
        BoundTask task = new BoundTask();
        task.execute(userMp, trmmodno);
    }

    class BoundTask extends AsyncTask<String, Integer, Map<String, Object>> {

        /**
         * Built when the task object is constructed on the main thread, with the activity as its
         * context.
         */
        ProgressDialog pd = new ProgressDialog(BoundMobilePos.this);

        @Override
        protected void onPreExecute() {
            pd.setMessage("请稍后...");
            // Touches outside do not close it; the back key still can, since setCancelable is left
            // at its default.
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> requestMap = new HashMap<String, Object>();
            requestMap.put("USRMP", params[0]);
            requestMap.put("TRMMODNO", params[1]);

            // Sends USRMP and TRMMODNO in the order gotoBound passed them; a null map is treated
            // in onPostExecute as a network failure.
            Map<String, Object> resultMap = ApiClient.postForXmlMap("https://pay.example/RMobPay/800226.xml", requestMap);

            return resultMap;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Map<String, Object> result) {
            pd.cancel();
            if (null != result) {
                // RSPCOD, and RSPMSG on the non-login path, are read with toString, so a non-null
                // response must carry both keys.
                if ("099990".equals(result.get("RSPCOD").toString())) {
                    checkLogin();
                } else {
                    showMessage(result.get("RSPCOD").toString(), result.get("RSPMSG").toString());
                }

            } else {
                Toast.makeText(BoundMobilePos.this, "网络异常,请稍后重试。", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }

    }

    private void showMessage(String code, String msg) {
        SweetAlertDialog pDialog;
        // Only 000000 counts as success; any other code takes the failure branch and shows msg
        // after the fixed prefix.
        if (code.equals("000000")) {
            pDialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
            pDialog.setTitleText("操作成功");

            pDialog.setContentText("设备绑定完成!");
            pDialog.setConfirmText("好的").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismissWithAnimation();
                    // Stored as the string "true", not a boolean, and only after the user confirms
                    // the success dialog.
                    PayConstants.deviceBound = "true";
                    BoundMobilePos.this.finish();
                }
            });
        } else {
            pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
            pDialog.setTitleText("操作失败");
            pDialog.setContentText("设备绑定失败："+msg);

            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                    BoundMobilePos.this.finish();
                }
            });
        }
        // With cancel disabled the confirm button is the way out, so both paths end in finish()
        // once confirmed.
        pDialog.setCancelable(false);
        pDialog.show();
    }
}
