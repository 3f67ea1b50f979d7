/*
 * Shows the details of one order, identified by the "prdOrdNo" intent extra. onCreate binds the
 * header views and starts ConsumptionDetailTask with the application token and that order number.
 * The task posts both through ApiClient.postForXmlMap behind a progress dialog that cannot be
 * cancelled. On RSPCOD "000000", showDetail fills in the status and name and appends five inflated
 * key/value rows to llShow. "099990" calls checkLogin, and any other code or a null result leaves
 * the screen empty with no message.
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

public class GamechargeActivity extends BaseActivity {

	private TextView tvOrderStatus;
	private TextView tvTransportName;
	private LinearLayout llShow;
	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_details);

		String prdOrdNo = this.getIntent().getStringExtra("prdOrdNo");
		// The value sent as USRMP is the application token, not a name read from shared
		// preferences.
		userName = ((AppContext) getApplicationContext()).getToken();

		llShow = (LinearLayout) findViewById(R.id.ll_withdraw_detail);
		tvOrderStatus = (TextView) findViewById(R.id.tv_withdraw_detail_orderStatus);
		tvTransportName = (TextView) findViewById(R.id.tv_withdraw_detail_transportName);
		((CommonTitleBar) findViewById(R.id.titlebar_dealdetail))
				.setActName(getResources().getString(R.string.deal_detail))
				.setCanClickDestory(this, true);
		// A missing "prdOrdNo" extra gives null, which is put into the request unchanged.
		new ConsumptionDetailTask().execute(new String[] { userName, prdOrdNo });
	}

	/**
	 * Rows are appended in a fixed order: account, recharge amount, card amount, time and memo.
	 * Nothing is removed first, so a second call would add a duplicate set; the task calls this at
	 * most once.
	 */
	private void showDetail(Map<String, Object> result) {
		tvOrderStatus.setText(toS(result.get("ORDSTATUSNAME")));
		tvTransportName.setText(toS(result.get("ORDERNAME")));

		LayoutInflater inflater = LayoutInflater.from(this);

		// Inflating with a null parent means the row root's layout_ attributes are not applied;
		// addView then gives it llShow's default layout params.
		LinearLayout llOrdNo = (LinearLayout) inflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) llOrdNo.findViewById(R.id.deal_detail_explain_key))
				.setText("充值账号");
		((TextView) llOrdNo.findViewById(R.id.deal_detail_explain_value))
				.setText(toS(result.get("PAYMENT_NO")));
		llShow.addView(llOrdNo);

		// Amount rows use deal_detail_item_amt with their own key and value ids; text rows use
		// deal_detail_item_explain, so each layout's ids must match the one inflated.
		LinearLayout llAmt = (LinearLayout) inflater.inflate(
				R.layout.deal_detail_item_amt, null);
		((TextView) llAmt.findViewById(R.id.deal_detail_amt_key))
				.setText("充值金额");
		((TextView) llAmt.findViewById(R.id.deal_detail_amt_value))
				.setText(toS(result.get("ORDREALAMT")));
		llShow.addView(llAmt);

		LinearLayout llShouldPay = (LinearLayout) inflater.inflate(
				R.layout.deal_detail_item_amt, null);
		((TextView) llShouldPay.findViewById(R.id.deal_detail_amt_key))
				.setText("刷卡金额");
		((TextView) llShouldPay.findViewById(R.id.deal_detail_amt_value))
				.setText(toS(result.get("ORDAMT")));
		llShow.addView(llShouldPay);

		LinearLayout llDate = (LinearLayout) inflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) llDate.findViewById(R.id.deal_detail_explain_key))
				.setText("交易时间");
		((TextView) llDate.findViewById(R.id.deal_detail_explain_value))
				.setText(toS(result.get("ORDERDATE")));
		llShow.addView(llDate);
		LinearLayout llMemo = (LinearLayout) inflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) llMemo.findViewById(R.id.deal_detail_explain_key))
				.setText("备注");
		((TextView) llMemo.findViewById(R.id.deal_detail_explain_value))
				.setText(toS(result.get("FAILSMR")));
		llShow.addView(llMemo);
	}

	/**
	 * Maps null to "" so a missing field shows blank instead of "null"; for example, a response
	 * without FAILSMR gives an empty memo row.
	 */
	private String toS(Object obj) {
		if (obj == null) {
			return "";
		} else {
			return obj.toString();
		}
	}

	class ConsumptionDetailTask extends
			AsyncTask<String, Integer, Map<String, Object>> {

		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(GamechargeActivity.this);
			// Not cancellable, so the user cannot dismiss it and touch the screen until
			// onPostExecute cancels it.
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> reqParams = new HashMap<String, Object>();
			reqParams.put("USRMP", params[0]);
			reqParams.put("prdOrdNo", params[1]);

			Map<String, Object> resultMap = ApiClient.postForXmlMap(
					"https://pay.example/RMobPay/TRANSACTIONFLOW_DETAIL.xml", reqParams);
			return resultMap;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			dialog.cancel();
			// A null result or any other code neither fills the rows nor shows an error, so the
			// detail area stays blank.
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
}
