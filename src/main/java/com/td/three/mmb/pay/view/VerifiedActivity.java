/*
 * Loads the user's certification summary from the server once, in onCreate, and shows it as a list
 * of label and value rows. init wires the title bar, the list and the button, and keeps the button
 * GONE until the request finishes. getdata posts the stored username, parses the XML reply with
 * dom4j and XmlResponseParser, and fills vals so that each entry pairs with the label at the same
 * index in names. The button opens RealNameAuthenticationActivity and closes this screen.
 */
package com.td.three.mmb.pay.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.tool.MyListView;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class VerifiedActivity extends BaseActivity {

	private HashMap<String, Object> hashMap;
	private CommonTitleBar commonTitleBar;
	private String tag;
	Activity ctx;
	Button btnVerified;
	MyListView lv_Verified;
	
	/**
	 * These are the row labels; the list loop pairs names[i] with vals[i], so names and vals must
	 * both keep eight entries in the same order.
	 */
	String[] names = { "系统编号:", "登陆账号:", "单笔收款额度:", "单日收款额度:", "单日提款额度:","商户状态:","认证状态:","审核结果:" };

	protected String[] vals = new String[8];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verified);
		init();
		getdata();
	}

	private void getdata() {
		hashMap = new HashMap<String, Object>();
		// The username comes from shared preferences, so this request depends on that preference
		// having been saved earlier.
		hashMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		HttpRequests.post(ctx,
				"https://pay.example/RMobPay/getUserCertificationInf.xml", hashMap,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						Document document;
						try {
							// The body is decoded with the platform default charset. A parse
							// failure is only printed, which leaves the list empty and shows no
							// message.
							document = DocumentHelper.parseText(new String(responseBody));
							HashMap<String, Object> rsMap = (HashMap<String, Object>) XmlResponseParser
									.parse(document);

							if ("000000".equals(rsMap.get("RSPCOD"))) {
								// T turns a missing key into an empty string, so the equals calls
								// below never see null.
								vals[0] = T(rsMap.get("CUST_ID"));
								vals[1] = StringUtils.hideString(T(AppContext.sharedPref.getSharePrefString("username")), 3, 4);
								vals[2] = T(rsMap.get("SINGLE_MAX"));
								vals[3] = T(rsMap.get("DAYLIMIT"));
								vals[4] = T(rsMap.get("DAY"));
								vals[5] = T(rsMap.get("LIMIT_STATUS"));
								vals[6] = T(rsMap.get("USR_STATUS"));
								vals[7] = T(rsMap.get("CUST_REG_STATUS"));
								// LIMIT_STATUS codes become labels: "1" gives 试用期, "2" gives 实名认证,
								// and anything else, including an empty value, gives 商户认证. For
								// example, "2" produces the row 商户状态: 实名认证.
								if(vals[5].equals("1")) {
									vals[5] = "试用期";
								}else if(vals[5].equals("2")) {
									vals[5] = "实名认证";
								}else {
									vals[5] = "商户认证";
								}
								// While USR_STATUS reads 审核中, the review-result row repeats it
								// instead of showing CUST_REG_STATUS.
								if(vals[6].equals("审核中")) {
									vals[7] = new String(vals[6]);
								}
								List<Map<String, String>> list = new ArrayList<Map<String, String>>();
								for (int i = 0; i < vals.length; i++) {
									Map<String, String> map = new HashMap<String, String>();
									map.put("key", names[i]);
									map.put("value", vals[i]);
									list.add(map);
								}
								// The button is disabled when PayConstants.authStatus is 1 or 2.
								// This screen only reads the shared value, so it reflects whatever
								// was stored before this reply arrived.
								if(PayConstants.authStatus==1||PayConstants.authStatus==2){
									btnVerified.setEnabled(false);
								}
								// The "key" and "value" entries of each row map bind to the two
								// TextViews in item_storeinfo_layout.
								SimpleAdapter simpleAdapter = new SimpleAdapter(
										ctx, list,
										R.layout.item_storeinfo_layout,
										new String[] { "key", "value" },
										new int[] { R.id.item_sinfo_name,
												R.id.item_sinfo_val });
								lv_Verified.setAdapter(simpleAdapter);
								
							}else{
								showMessage(rsMap.get("RSPMSG"), true);
							}
						} catch (DocumentException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						netWorkError(statusCode, error);
					}
					
					@Override
					public void onStart() {
						super.onStart();
						showLoadingDialog("正在加载中...");
					}
					
					@Override
					public void onFinish() {
						super.onFinish();
						// onFinish runs after both success and failure, so the button becomes
						// visible even when loading failed.
						btnVerified.setVisibility(View.VISIBLE);
						dismissLoadingDialog();
					}
				});
	}

	/**
	 * This is the null-safe toString used for every server field: null becomes "" and any other
	 * object becomes its toString().
	 */
	protected String T(Object text) {
		if (text != null) {
			return text.toString();
		} else {
			return "";
		}
	}

	private void init() {
		ctx = this;
		commonTitleBar = (CommonTitleBar) this
				.findViewById(R.id.commonTitleBarVerified);
		commonTitleBar.setActName("实名认证信息");
		commonTitleBar.setCanClickDestory(ctx, true);
		lv_Verified = (MyListView) findViewById(R.id.lv_Verified);
		btnVerified = (Button) findViewById(R.id.btn_Verified);
		btnVerified.setVisibility(View.GONE);
		btnVerified.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ctx,
						RealNameAuthenticationActivity.class);
				startActivity(intent);
				// Finishing after starting the authentication screen removes this screen from the
				// back stack, so going back does not show the old data.
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.verified, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything; every other item goes to the
		// superclass.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
