/*
 * Loads one electronic-coupon order and displays its details. onCreate reads the "prdOrdNo" extra
 * and the AppContext token, then starts WithdrawDetailTask with them in that order. The task posts
 * both values behind a blocking dialog. On reply code "000000", showDetail fills two text views
 * and appends four key/value rows. On "099990", it calls checkLogin. Any other code, or a null
 * reply, leaves the screen unfilled.
 */
package com.td.three.mmb.pay.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 电子券充值信息<br>
 *
 */
public class CouponDealActivity extends BaseActivity {
	private LinearLayout llShow;
	private TextView tvOrderStatus;
	private TextView tvTransportName;
	/**
	 * Holds the AppContext token, which is sent as the USRMP field.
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

		CommonTitleBar title = (CommonTitleBar) findViewById(R.id.titlebar_dealdetail);
		title.setActName("电子券充值").setCanClickDestory(this, true);

		// Argument order matters: doInBackground reads params[0] as USRMP and params[1] as
		// prdOrdNo.
		new WithdrawDetailTask().execute(userName, prdOrdNo);
	}

	class WithdrawDetailTask extends AsyncTask<String, Integer, Map<String, Object>> {
		private ShowDialog dialog;

		protected void onPreExecute() {

			dialog = new ShowDialog(CouponDealActivity.this);
			dialog.setCancelable(false);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> requestDataMap = new HashMap<String, Object>();
			requestDataMap.put("USRMP", params[0]);
			requestDataMap.put("prdOrdNo", params[1]);

			String _url = "https://pay-server.example/RMobPay/SPECIAL_ORDER_DETAIL.xml";

			return ApiClient.postForXmlMap(_url, requestDataMap);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {

			// The dialog is cancelled whatever the outcome, including a null result.
			dialog.cancel();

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
	 * ORDER_STATUS_NAME, TRANSORTNAME, SPECIAL_ORDER_NO and SPECIAL_ORDER_AMOUNT are read with a
	 * direct toString. The coupon key and date instead go through toS, which returns "" for a
	 * missing value.
	 */
	private void showDetail(Map<String, Object> result) {
		tvOrderStatus.setText(result.get("ORDER_STATUS_NAME").toString());
		tvTransportName.setText(result.get("TRANSORTNAME").toString());

		// Each row is inflated without a parent and appended to llShow in the order: serial
		// number, amount, coupon number, time. Every call adds four more rows.
		LayoutInflater mInflater = LayoutInflater.from(this);
		LinearLayout llView = (LinearLayout) mInflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) llView.findViewById(R.id.deal_detail_explain_key))
				.setText("交易流水");
		((TextView) llView.findViewById(R.id.deal_detail_explain_value))
				.setText(result.get("SPECIAL_ORDER_NO").toString());
		llShow.addView(llView);
		LinearLayout llView_amt = (LinearLayout) mInflater.inflate(
				R.layout.deal_detail_item_amt, null);
		((TextView) llView_amt.findViewById(R.id.deal_detail_amt_key))
				.setText("交易金额");
		((TextView) llView_amt.findViewById(R.id.deal_detail_amt_value))
				.setText(result.get("SPECIAL_ORDER_AMOUNT").toString());
		llShow.addView(llView_amt);
		LinearLayout llView_key = (LinearLayout) mInflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) llView_key.findViewById(R.id.deal_detail_explain_key))
				.setText("电子券号");
		((TextView) llView_key.findViewById(R.id.deal_detail_explain_value))
				.setText(toS(result.get("SPECIAL_ORDER_CDKEY")));
		llShow.addView(llView_key);
		LinearLayout llView_createTime = (LinearLayout) mInflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) llView_createTime.findViewById(R.id.deal_detail_explain_key))
				.setText("交易时间");
		((TextView) llView_createTime.findViewById(R.id.deal_detail_explain_value))
				.setText(toS(result.get("SPECIAL_ORDER_DATE")));
		llShow.addView(llView_createTime);

	}

	/**
	 * 判断null
	 */
	private String toS(Object str) {
		// Strips every "null" substring rather than only an exact match. For example, null gives
		// "", "null" gives "", and "AB null" gives "AB ".
		if (str == null)
			return "";
		else {
			if (str.toString().contains("null"))
				return str.toString().replace("null", "");
			else
				return str.toString();
		}
	}
}
