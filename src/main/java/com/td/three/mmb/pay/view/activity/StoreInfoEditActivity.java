/*
 * Shows the merchant's id, masked login and limit status from the intent, then takes a name and ID
 * number. It checks both locally and posts them with the stored username as the account. The XML
 * reply is parsed into a map by XmlResponseParser. Its RSPCOD then picks one of three outcomes:
 * close with result 1, run the base activity's login check, or show RSPMSG. The loading dialog
 * spans the request through the handler's onStart and onFinish.
 */
package com.td.three.mmb.pay.view.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.Checkingroutine;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 商户信息修改: a merchant still in its trial period (not verified, or refused) corrects the name
 * and ID number it registered with (800004); the change goes to review. Result code 1 tells
 * StoreInfoActivity to reload. Extras CUST_ID, CUST_LOGIN, LIMIT_STATUS_SHOW.
 */
public class StoreInfoEditActivity extends BaseActivity {

	private EditText edtName, edtIdcard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_info_edit);
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_store_info_edit);
		titleBar.setCanClickDestory(this, true).setActName("商户信息修改");
		((TextView) findViewById(R.id.tv_edit_cust_id)).setText(StringUtils.toString(getIntent().getStringExtra("CUST_ID")));
		((TextView) findViewById(R.id.tv_edit_cust_login)).setText(StringUtils.hideString(StringUtils.toString(getIntent().getStringExtra("CUST_LOGIN")), 3, 4));
		((TextView) findViewById(R.id.tv_edit_limit_status)).setText(StringUtils.toString(getIntent().getStringExtra("LIMIT_STATUS_SHOW")));
		edtName = (EditText) findViewById(R.id.edt_edit_name);
		edtIdcard = (EditText) findViewById(R.id.edt_edit_idcard);
		Button submit = (Button) findViewById(R.id.btn_edit_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		String name = edtName.getText().toString().trim();
		String idcard = edtIdcard.getText().toString().trim();
		// Both fields were trimmed first, so input made only of spaces counts as empty.
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(idcard)) {
			Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// A non-empty result is treated as the error message to show, and only an empty result
			// lets the submit go on. An exception from the check also stops the submit, with no
			// message to the user.
			String idcardCheck = Checkingroutine.IDCard.IDCardValidate(idcard);
			if (!StringUtils.isEmpty(idcardCheck)) {
				Toast.makeText(this, idcardCheck, Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The account sent is the saved "username" preference, not the CUST_LOGIN extra shown on
		// screen.
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		params.put("USERNAME", name);
		params.put("IDTYPECOD", "0");
		params.put("USERNO", idcard);
		HttpRequests.post(this, "https://pay.example/RMobPay/800004.xml", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					// The body is decoded with the platform default charset before dom4j parses
					// it.
					Document document = DocumentHelper.parseText(new String(arg2));
					Map<String, Object> map = XmlResponseParser.parse(document);
					if ("000000".equals(map.get("RSPCOD"))) {
						T.showCustomeShort(StoreInfoEditActivity.this, StringUtils.toString(map.get("RSPMSG")));
						// The result is set before finish so the calling screen receives 1 in
						// onActivityResult.
						setResult(1);
						finish();
					} else if ("099990".equals(map.get("RSPCOD"))) {
						// This code goes to the base activity's checkLogin instead of showing the
						// server's message.
						checkLogin();
					} else {
						showMessage(map.get("RSPMSG"), false);
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				netWorkError(arg0, arg3);
			}

			@Override
			public void onStart() {
				super.onStart();
				showLoadingDialog("正在提交...");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dismissLoadingDialog();
			}
		});
	}
}
