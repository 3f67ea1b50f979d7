/*
 * Builds the title bar, list and empty view on creation and fetches the list in onResume, so the
 * list reloads every time the screen comes back. That includes returning from a verification
 * started with the new button. The reply is parsed once for its RSPCOD and again by
 * ApiClient.parseToEntity for the rows.
 */
package com.td.three.mmb.pay.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.beans.ListEntity;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import org.apache.http.Header;
import org.dom4j.DocumentHelper;

import java.util.Map;

/**
 * 银行卡认证: the user's bank-card verifications (queryBankCardAuthInfo: card, date, state) and
 * the button that starts a new one on the card-verification screen (photo and a small swipe).
 */
public class BankAuthenticateActivity extends BaseActivity {

	/** The card-verification screen, named so that this list builds before the swipe screens do. */

	private ListView listView;
	/**
	 * Shown only when a successful reply holds no rows; other replies leave it as it was.
	 */
	private View emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_authenticate);
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_bank_authenticate);
		titleBar.setActName("银行卡认证").setCanClickDestory(this, true);
		listView = (ListView) findViewById(R.id.lv_bank_authenticate);
		emptyView = findViewById(R.id.tv_bank_authenticate_empty);
		findViewById(R.id.btn_bank_authenticate_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BankAuthenticateActivity.this, BankCardVerifedActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate refreshes the list when the user returns from
		// BankCardVerifedActivity.
		getData();
	}

	private void getData() {
		java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		HttpRequests.post(this, "https://pay.example/RMobPay/queryBankCardAuthInfo.xml", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Decoded with the platform's default charset.
				String xml = new String(responseBody);
				try {
					Map<String, Object> map = XmlResponseParser.parse(DocumentHelper.parseText(xml));
					if ("000000".equals(map.get("RSPCOD"))) {
						// The same three keys feed the adapter's from-array, so each row binds
						// card, date and state to the item's three text views.
						ListEntity entity = ApiClient.parseToEntity(xml, new String[] {"BANKCARD_CODE", "AUTH_DATE_TEXT", "AUTH_STATUS_TEXT"});
						listView.setAdapter(new SimpleAdapter(BankAuthenticateActivity.this, entity.getList(), R.layout.item_bank_authenticate,
								new String[] {"BANKCARD_CODE", "AUTH_DATE_TEXT", "AUTH_STATUS_TEXT"},
								new int[] {R.id.tv_bank_auth_card, R.id.tv_bank_auth_date, R.id.tv_bank_auth_status}));
						emptyView.setVisibility(entity.getList().isEmpty() ? View.VISIBLE : View.GONE);
					} else if ("099990".equals(map.get("RSPCOD"))) {
						// 099990 leads back to the login screen; any other code shows RSPMSG in a
						// message that leaves this screen open.
						checkLogin();
					} else {
						showMessage(map.get("RSPMSG"), false);
					}
				} catch (Exception e) {
					// A reply that is not XML is only printed; onFinish still closes the loading
					// dialog.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// netWorkError closes the loading dialog and shows a toast chosen by the status
				// code.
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
				dismissLoadingDialog();
			}
		});
	}
}
