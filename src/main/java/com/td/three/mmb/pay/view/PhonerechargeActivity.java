/*
 * Shows the details of one recharge order. onCreate reads the order number from the launching
 * intent and the token from the application context, looks up the views, and starts
 * ConsumptionDetailTask with both values. The task posts them off the main thread. Back on the
 * main thread it either fills the page through showDetail or calls checkLogin, depending on
 * RSPCOD. showDetail writes into views that onCreate found, and the task is only started after
 * that lookup.
 */
package com.td.three.mmb.pay.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

public class PhonerechargeActivity extends BaseActivity {
	
	
	private TextView tvOrderStatus;
	private TextView tvTransportName;
	/**
	 * Holds the application token rather than a user name; it is sent to the server as USRMP.
	 */
	private String userName;
	private LinearLayout llShow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_details);
		
		String prdOrdNo = getIntent().getStringExtra("prdOrdNo");
		userName = ((AppContext) getApplicationContext()).getToken();
		llShow = (LinearLayout) findViewById(R.id.ll_withdraw_detail);
		tvOrderStatus = (TextView) findViewById(R.id.tv_withdraw_detail_orderStatus);
		tvTransportName = (TextView) findViewById(R.id.tv_withdraw_detail_transportName);
		
		CommonTitleBar barDealdetailActTitle = (CommonTitleBar) findViewById(R.id.titlebar_dealdetail);
		barDealdetailActTitle.setActName(getResources().getString(R.string.deal_detail));
		barDealdetailActTitle.setCanClickDestory(this, true);
		// This runs after the views are found because the result handler writes into them.
		// Argument order matters: doInBackground treats index 0 as the token and index 1 as the
		// order number.
		new ConsumptionDetailTask().execute(userName,prdOrdNo);
		
	}
	
	/**
	 * Sets the status and order name, then appends five key/value rows to llShow in a fixed order:
	 * phone number, recharge amount (ORDREALAMT), card amount (ORDAMT), trade time and remark
	 * (FAILSMR). Rows are only appended, never cleared, so each call adds another full set.
	 */
	private void showDetail(Map<String, Object> map){
		tvOrderStatus.setText(toS(map.get("ORDSTATUSNAME")));
		tvTransportName.setText(toS(map.get("ORDERNAME")));
		
		LayoutInflater mInflater = LayoutInflater.from(PhonerechargeActivity.this);
		
		View view3 = (View) mInflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) view3.findViewById(R.id.deal_detail_explain_key)).setText("充值手机号");
		((TextView) view3.findViewById(R.id.deal_detail_explain_value)).setText(
				toS(map.get("PAYMENT_NO")));
		llShow.addView(view3);
		
		//充值金额
		View view2 = (View) mInflater.inflate(R.layout.deal_detail_item_amt,
				null);
		((TextView) view2.findViewById(R.id.deal_detail_amt_key)).setText(
				"充值金额");
		((TextView) view2.findViewById(R.id.deal_detail_amt_value)).setText(
				toS(map.get("ORDREALAMT")));
		llShow.addView(view2);
		
		//刷卡金额
		View view2_1 = (View) mInflater.inflate(R.layout.deal_detail_item_amt,
				null);
		((TextView) view2_1.findViewById(R.id.deal_detail_amt_key)).setText(
				"刷卡金额");
		((TextView) view2_1.findViewById(R.id.deal_detail_amt_value)).setText(
				toS(map.get("ORDAMT")));
		llShow.addView(view2_1);		
		
		//交易时间
		View view3_1 = (View) mInflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) view3_1.findViewById(R.id.deal_detail_explain_key)).setText("交易时间");
		((TextView) view3_1.findViewById(R.id.deal_detail_explain_value)).setText(
				toS(map.get("ORDERDATE")));
		llShow.addView(view3_1);
		
		//备注
		View view3_2 = (View) mInflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) view3_2.findViewById(R.id.deal_detail_explain_key)).setText("备注");
		((TextView) view3_2.findViewById(R.id.deal_detail_explain_value)).setText(
				toS(map.get("FAILSMR")));
		llShow.addView(view3_2);		
		
	}
	
	// null-safe toString, empty string for null
	private String toS(Object o) {
		// For example, a response without FAILSMR produces an empty remark row instead of the text
		// null.
		return o == null ? "" : o.toString();
	}
	
	
	/**
	 * Takes string inputs, reports no progress, and returns the parsed response map to
	 * onPostExecute on the main thread.
	 */
	class ConsumptionDetailTask extends AsyncTask<String, Integer, Map<String, Object>>{
		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(PhonerechargeActivity.this);
			// The dialog cannot be dismissed by the user while the request runs; onPostExecute
			// closes it.
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			String host = "https://pay-server.example/RMobPay/TRANSACTIONFLOW_DETAIL.xml";
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("USRMP", params[0]);
			param.put("prdOrdNo", params[1]);
			// Runs on the background thread, so only the request happens here; all view work waits
			// for onPostExecute.
			Map<String, Object> map = ApiClient.postForXmlMap(host, param);
			return map;
		}
		
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// The dialog is cancelled before any branching, so it closes on every outcome. That
			// includes a null result or an unrecognised code, where nothing else happens.
			dialog.cancel();
			if (result != null) {
				// "000000" fills the page and "099990" hands over to checkLogin. Any other code
				// leaves the page empty and shows no message.
				if("000000".equals(result.get("RSPCOD"))){
					showDetail(result);
				}else if("099990".equals(result.get("RSPCOD"))){
					checkLogin();
				}
			}
			super.onPostExecute(result);
		}
	}
}
