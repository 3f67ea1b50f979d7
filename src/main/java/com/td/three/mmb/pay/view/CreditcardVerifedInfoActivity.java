/*
 * Shows the logged-in merchant's credit card verification details. onCreate reads the intent
 * extras, wires the views, then posts the card number and the stored username to the server. A
 * successful XML reply fills the values array, which is paired with the names labels into a
 * two-column list, and decides whether the re-verify button is enabled. The button passes the card
 * number to CreditcardVerifedActivity through the static PayConstants.bankNo, which onDestroy
 * resets to null.
 */
package com.td.three.mmb.pay.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.beans.ListEntity;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 同名信用卡认证详情
 */
public class CreditcardVerifedInfoActivity extends BaseActivity {
	private CommonTitleBar bankVerifedInfoTitle;
	ListView bank_verifed_info_lv;
	Button btn_bank_verifed_info;
	/**
	 * Labels for the seven list rows. values holds each row's text at the same index, so both
	 * arrays must keep the same length.
	 */
	String[] names = new String[] { "商户编号:", "商户名称:", "信用卡账号:", "信用卡类型:", "信用卡认证日期:", "信用卡认证状态:", "信用卡认证结果:" };
	String[] values = new String[7];
	String bankNo;//信用卡号
	String LIMIT_COUNT;
	/**
	 * Set only when AUTH_STATUS is 02; otherwise it stays null.
	 */
	protected String tmp;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creditcard_verifed_info);
		LIMIT_COUNT = this.getIntent().getStringExtra("LIMIT_COUNT");
		// initViews must run before getdata because it reads bankNo from the intent, and getdata
		// sends that value as BANKCARDCODE.
		initViews();
		getdata();
	}
	
	private void getdata(){
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		map.put("BANKCARDCODE", bankNo);
		String url = "https://api.example/RMobPay/queryCreditCardAuthInfo.xml";
		HttpRequests.post(this, url, map, new AsyncHttpResponseHandler() {
			
			@Override
			public void onStart() {
				super.onStart();
				showLoadingDialog("正在加载中...");
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (responseBody != null) {
					String xml = new String(responseBody);
				Document doc;
				try {
					doc = DocumentHelper.parseText(xml);
					// Any response code other than 000000 leaves the list empty and the button
					// disabled.
					if (XmlResponseParser.parseResult(doc).get("RSPCOD").equals("000000")) {
						String[] keys = {"CUST_ID","CUST_NAME","BANKCARD_TYPE_TEXT","BANKCARD_CODE","AUTH_DATE_TEXT","AUTH_RESULT_TEXT","AUTH_STATUS_TEXT","AUTH_STATUS",};
						ListEntity api = ApiClient.parseToEntity(xml,keys);
						// Only the first parsed record is shown.
						Map<String, Object> map=api.getList().get(0);
						values[0] = nullToEmpty(map.get("CUST_ID"));
						// Row two shows the stored username passed through StringUtils.hideString
						// with 3 and 4, not CUST_NAME from the reply.
						values[1] = StringUtils.hideString(nullToEmpty(AppContext.sharedPref.getSharePrefString("username")), 3, 4);
						values[2] = nullToEmpty(map.get("BANKCARD_CODE"));
						values[3] = nullToEmpty(map.get("BANKCARD_TYPE_TEXT"));
						values[4] = nullToEmpty(map.get("AUTH_DATE_TEXT"));
						values[5] = nullToEmpty(map.get("AUTH_STATUS_TEXT"));
						values[6] = nullToEmpty(map.get("AUTH_RESULT_TEXT"));
						// Status 02 is the only value that enables the button.
						if(nullToEmpty(map.get("AUTH_STATUS")).equals("02")){
							btn_bank_verifed_info.setEnabled(true);
							tmp=nullToEmpty(map.get("AUTH_STATUS"));
						}
						// This check runs after the status test, so it takes precedence: with
						// AUTH_STATUS 02 and LIMIT_COUNT 1 the button ends up disabled.
						if("1".equals(LIMIT_COUNT)){
							btn_bank_verifed_info.setEnabled(false);
						}
						List<Map<String, String>> list = new ArrayList<Map<String, String>>();
						for (int i = 0; i < names.length; i++) {
							Map<String, String> ma = new HashMap<String, String>();
							ma.put("key", names[i]);
							ma.put("value", values[i]);

							list.add(ma);
						}
						// Each row map's key and value entries are bound to the item_sinfo_name
						// and item_sinfo_val views of the row layout.
						SimpleAdapter sim = new SimpleAdapter(CreditcardVerifedInfoActivity.this,
								list, R.layout.item_storeinfo_layout, new String[] { "key", "value" },
								new int[] { R.id.item_sinfo_name, R.id.item_sinfo_val });
						bank_verifed_info_lv.setAdapter(sim);
						sim.notifyDataSetChanged();
					} 
				} catch (DocumentException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// The dialog is also dismissed in onFinish, which the handler calls after either
				// success or failure.
				dismissLoadingDialog();
				showMessage("加载失败!", true);
				
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dismissLoadingDialog();
			}
		});
	}
	private void initViews() {
		bankVerifedInfoTitle=(CommonTitleBar) findViewById(R.id.bank_verifed_info_title);
		bankVerifedInfoTitle.setActName("同名信用卡认证详情");
		bankVerifedInfoTitle.setCanClickDestory(this, true);
		bank_verifed_info_lv=(ListView) findViewById(R.id.bank_verifed_info_lv);
		btn_bank_verifed_info=(Button) findViewById(R.id.btn_bank_verifed_info);
		btn_bank_verifed_info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(CreditcardVerifedInfoActivity.this,
							CreditcardVerifedActivity.class);
					intent.putExtra("tag", "01");
					// The card number travels through this static field rather than the intent.
					// This activity's onDestroy sets it back to null.
					PayConstants.bankNo=bankNo;
					startActivity(intent);
					finish();
			}
		});
		// Stays disabled until a successful reply arrives with status 02.
		btn_bank_verifed_info.setEnabled(false);
		bankNo = getIntent().getStringExtra("bankNo");
	}
	
	/**
	 * Turns null into an empty string, so missing XML fields show blank and the equals checks on
	 * AUTH_STATUS cannot throw.
	 */
	final String nullToEmpty(Object string) {
		return string == null ? "" : string.toString();
	}
	@Override
	protected void onDestroy() {
		PayConstants.bankNo=null;
		super.onDestroy();
	}
}
