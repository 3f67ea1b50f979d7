/*
 * Gates registration behind a phone-number check. Typing into the phone field drives
 * PhoneTextWatcher, which at 11 characters runs UserNameStatusTask; that task sets the existence
 * label and enables or disables the get-code button. Get-code runs GetVerifyTask, and an RSPCOD of
 * 000000 enables the next-step button. Next step runs CheckVerifyTask with the number and the
 * typed code, and a 000000 reply opens RegisterActivity with the number. userName is the shared
 * state: it is captured when a code is requested and reused by the check and by gotoRegister.
 */
package com.td.three.mmb.pay.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.utils.Common;
import com.td.three.mmb.pay.view.activity.ProtocolActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

public class MobileVerifyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * btnNextStep, etPhone and tvIsExist stay package-private because PhoneTextWatcher reads and
     * changes them directly from outside the activity.
     */
    Button btnNextStep;
    EditText etPhone;
    CommonTitleBar title;
    TextView tvIsExist;
    /**
     * Set only in getVerify. The code check and the RegisterActivity extra therefore use the
     * number from the last code request, not whatever the phone field holds later.
     */
    private String userName;
    private Button btnGetVerify;
    private EditText etphoneVerify;
    private CheckBox cbRead;
    /**
     * Built during field initialization with this activity, before any view exists; it only
     * touches views once initView has attached it to etPhone and text changes.
     */
    TextWatcher textWatcher = new PhoneTextWatcher(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_verify);
        // initView has to follow setContentView, because every findViewById call in it looks up
        // views in the layout that setContentView inflates.
        initView();
    }

    private void initView() {
        title = (CommonTitleBar) findViewById(R.id.titlebar_mobile_verify);
        title.setActName("获取验证码");
        title.setCanClickDestory(MobileVerifyActivity.this, true);
        btnNextStep = (Button) findViewById(R.id.btn_mobile_verify_next_step);
        btnNextStep.setOnClickListener(this);
        btnGetVerify = (Button) findViewById(R.id.btn_mobile_verify_getverify);
        btnGetVerify.setOnClickListener(this);
        tvIsExist = (TextView) findViewById(R.id.tv_mobile_verify_isexist);
        etPhone = (EditText) findViewById(R.id.et_mobile_verify_phone);
        etPhone.addTextChangedListener(textWatcher);
        etphoneVerify = (EditText) findViewById(R.id.et_mobile_verify_phoneverify);
        cbRead = (CheckBox) findViewById(R.id.cb_my_bank_card_add_agree);
        // Only the agreement text gets a listener, to open the protocol screen; the checkbox is
        // never listened to and is just read in nextStep.
        findViewById(R.id.tv_my_bank_card_add_agree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mobile_verify_getverify:
                getVerify();
                break;
            case R.id.tv_my_bank_card_add_agree:
                startActivity(new Intent(this, ProtocolActivity.class));
                break;
            case R.id.btn_mobile_verify_next_step:
                nextStep();
                break;

            default:
                break;
        }
    }

    private void getVerify() {
        userName = etPhone.getText().toString();
        // Only an empty field is rejected here; text of any length, even shorter than 11
        // characters, is sent for a code.
        if (userName == null || (userName != null && userName.equals(""))) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
        } else {
            // The second argument fills RANDOM with an empty value. Common.timing is applied to
            // the button as soon as the task starts, whatever the reply turns out to be.
            new GetVerifyTask().execute(userName, "");
            Common.timing(btnGetVerify);
        }
    }

    private void nextStep() {
        String phoneVerify = etphoneVerify.getText().toString();
        // The agreement check comes first, so an unticked box is reported even when the code field
        // is also empty.
        if (!cbRead.isChecked()) {
            Toast.makeText(this, "请勾选并详细阅读服务协议", Toast.LENGTH_SHORT).show();
        } else if (phoneVerify == null || (phoneVerify != null && phoneVerify.equals(""))) {
            Toast.makeText(this, "请输入手机验证码", Toast.LENGTH_SHORT).show();
        } else {// 比对验证码
            // Sends userName from the last get-code tap, not the phone field's current text.
            new CheckVerifyTask().execute(userName, phoneVerify);
        }
    }

    /**
     * Posts USRMP and VERIFYNUM to the check endpoint and branches on the RSPCOD of the parsed XML
     * reply.
     */
    class CheckVerifyTask extends AsyncTask<String, android.R.integer, Map<String, Object>> {
        private ShowDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ShowDialog(MobileVerifyActivity.this);
            // The dialog cannot be cancelled, so it blocks the screen until onPostExecute closes
            // it.
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            map.put("VERIFYNUM", params[1]);
            return ApiClient.postForXmlMap("https://pay.example/RMobPay/800001.xml", map);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            // The dialog is closed before the null test, so it also goes away when the request
            // yields no map; a null result then shows nothing at all.
            dialog.cancel();
            if (result != null) {
                // 000000 leads to gotoRegister, 099990 to checkLogin, and any other code,
                // including a missing one, shows RSPMSG in a toast.
                if ("000000".equals(result.get("RSPCOD"))) {
                    gotoRegister();
                }
                else if ("099990".equals(result.get("RSPCOD"))) {
                    checkLogin();
                }else {
                    Toast.makeText(MobileVerifyActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }

            }

            super.onPostExecute(result);
        }
    }

    /**
     * Started from PhoneTextWatcher for each 11-character entry; it shows no dialog, so several
     * lookups can run at once.
     */
    class UserNameStatusTask extends AsyncTask<String, Integer, Map<String, Object>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            return ApiClient.postForXmlMap("https://pay.example/RMobPay/800003.xml", map);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            if (result != null) {
                // The 002008 plus ISEXISTTF "1" case is tested before 000000, and both disable
                // get-code. Every other code enables it. A null result leaves the label and the
                // button unchanged.
                if ("002008".equals(result.get("RSPCOD")) && "1".equals(result.get("ISEXISTTF"))) {
                    tvIsExist.setText("通付已存在");
                    btnGetVerify.setEnabled(false);
                } else if ("000000".equals(result.get("RSPCOD"))) {
                    tvIsExist.setText("已存在");
                    btnGetVerify.setEnabled(false);
                } else {
                    tvIsExist.setText("可用");
                    btnGetVerify.setEnabled(true);
                }

            }
            super.onPostExecute(result);
        }
    }

    /**
     * Same request shape as the code request elsewhere: USRMP plus RANDOM, sent through postForMap
     * with a null third argument.
     */
    class GetVerifyTask extends AsyncTask<String, android.R.integer, HashMap<String, Object>> {

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", params[0]);
            map.put("RANDOM", params[1]);
            return ApiClient.postForMap("https://pay.example/RMobPay/800000.xml", map, null);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            if (result != null) {
                if ("000000".equals(result.get("RSPCOD"))) {
                    Toast.makeText(MobileVerifyActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                    // Only a 000000 reply enables next step and gives it its active drawable;
                    // PhoneTextWatcher disables it again whenever the length moves off 11.
                    btnNextStep.setEnabled(true);
                    btnNextStep.setBackgroundResource(R.drawable.btn_next_step);
                } else {// 获取验证码失败
                    Toast.makeText(MobileVerifyActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * RegisterActivity receives the number under the extra key "userName".
     */
    private void gotoRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("userName", userName);
        startActivity(intent);
    }
}
