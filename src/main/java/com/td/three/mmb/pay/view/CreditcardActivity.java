/*
 * Shows the details of one transaction. onCreate reads the order number from the "prdOrdNo" extra
 * and the token from the application context, binds the views, and starts ConsumptionDetailTask.
 * The task shows a blocking dialog and posts both values in the background. Back on the UI thread
 * it closes the dialog and, depending on RSPCOD, either fills the screen through showDetail or
 * calls checkLogin. showDetail sets the two header texts and appends six inflated key/value rows
 * to llShow.
 */
package com.td.three.mmb.pay.view;

import android.content.Intent;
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

/** 交易详情 */
public class CreditcardActivity extends BaseActivity {
	private LinearLayout llShow;
	private TextView tvOrderStatus;//交易状态
	private TextView tvTransportName;
	private String userName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_details);
		Intent intent=getIntent();
		String prdOrdNo=intent.getStringExtra("prdOrdNo");
		
		// The token is kept in userName and sent as the USRMP field of the request.
		userName = ((AppContext) getApplicationContext()).getToken();
		llShow = (LinearLayout) findViewById(R.id.ll_withdraw_detail);
		tvOrderStatus = (TextView) findViewById(R.id.tv_withdraw_detail_orderStatus);//交易状态
		tvTransportName = (TextView) findViewById(R.id.tv_withdraw_detail_transportName);
		CommonTitleBar titlebar = (CommonTitleBar)findViewById(R.id.titlebar_dealdetail);
		titlebar.setActName(getResources().getString(R.string.deal_detail)).setCanClickDestory(this, true);
		// Argument order matters: doInBackground reads params[0] as the user and params[1] as the
		// order number. If the extra is absent, prdOrdNo is null and is sent as such.
		new ConsumptionDetailTask().execute(userName,prdOrdNo);
	}
	
	/**
	 * A non-static inner class, so it can open the dialog on this activity and call showDetail and
	 * checkLogin directly.
	 */
	class ConsumptionDetailTask extends AsyncTask<String, Integer, Map<String, Object>> {
		private ShowDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(CreditcardActivity.this);
			// The user cannot dismiss the dialog while the request runs; only onPostExecute closes
			// it.
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("USRMP", params[0]);
			paramsMap.put("prdOrdNo", params[1]);
			String url = "https://pay.example/RMobPay/TRANSACTIONFLOW_DETAIL.xml";
			// May return null; onPostExecute treats a null map the same as an unknown code.
			return ApiClient.postForXmlMap(url, paramsMap);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// The dialog is cancelled before the result is checked, so it closes on every outcome.
			dialog.cancel();
			if (result != null) {
				String key = "RSPCOD";
				// Calling equals on the literal avoids a null dereference when RSPCOD is missing.
				// Any code other than the two handled here, or a null map, leaves the screen
				// without rows and shows no message.
				if ("000000".equals(result.get(key))) {
					showDetail(result);
				}else if ("099990".equals(result.get(key))) {// 重新检查登录
					checkLogin();
                }
			}
			super.onPostExecute(result);
		}
	}
	
	/** 显示*/
	private void showDetail(Map<String, Object> map) {
		// An absent field shows as empty (toS).
		String orderStatusName = toS(map.get("ORDSTATUSNAME"));
		String ordercurrency = toS(map.get("ORDERNAME"));
		tvOrderStatus.setText(orderStatusName);//交易状态
		tvTransportName.setText(ordercurrency);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		// Rows are inflated without a parent and appended to llShow in order. llShow is never
		// cleared, so calling showDetail twice would show every row twice.
		LinearLayout llTransferCardNO = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
		TextView detailExplainKey = (TextView)llTransferCardNO.findViewById(R.id.deal_detail_explain_key);
		detailExplainKey.setText("信用卡卡号");
		TextView detailExplainVlue = (TextView)llTransferCardNO.findViewById(R.id.deal_detail_explain_value);
		detailExplainVlue.setText(toS(map.get("TRANSFEREE_CARD_NO")));
		llShow.addView(llTransferCardNO);
		
		LinearLayout llTransferCard = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
		TextView detailExplainKeyName = (TextView)llTransferCard.findViewById(R.id.deal_detail_explain_key);
		detailExplainKeyName.setText("还款卡号");
		TextView detailExplainVlueName = (TextView)llTransferCard.findViewById(R.id.deal_detail_explain_value);
		detailExplainVlueName.setText(toS(map.get("TRANSFER_CARD_NO")));
		llShow.addView(llTransferCard);
		
		// The three amount rows use the amt item layout and the others use the explain layout.
		// Values are shown exactly as received, with no formatting.
		LinearLayout llAmt = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt, null);
		TextView tvAmtKey = (TextView)llAmt.findViewById(R.id.deal_detail_amt_key);
		tvAmtKey.setText("还款金额");
		TextView tvAmtValue = (TextView)llAmt.findViewById(R.id.deal_detail_amt_value);
		tvAmtValue.setText(toS(map.get("ORDREALAMT")));
		llShow.addView(llAmt);
		
		LinearLayout llAmtFee = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt, null);
		TextView tvAmtKeyFee = (TextView)llAmtFee.findViewById(R.id.deal_detail_amt_key);
		tvAmtKeyFee.setText("手续费");
		TextView tvAmtValueFee = (TextView)llAmtFee.findViewById(R.id.deal_detail_amt_value);
		tvAmtValueFee.setText(toS(map.get("ORDFEE")));
		llShow.addView(llAmtFee);
		
		LinearLayout llAmtAmt = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt, null);
		TextView tvAmtKeyAmt = (TextView)llAmtAmt.findViewById(R.id.deal_detail_amt_key);
		tvAmtKeyAmt.setText("刷卡金额");
		TextView tvAmtValueAmt = (TextView)llAmtAmt.findViewById(R.id.deal_detail_amt_value);
		tvAmtValueAmt.setText(toS(map.get("ORDAMT")));
		llShow.addView(llAmtAmt);
		
		LinearLayout llRemark = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
		TextView tvRemarkKey = (TextView)llRemark.findViewById(R.id.deal_detail_explain_key);
		tvRemarkKey.setText("交易时间");
		TextView tvRemarkValue = (TextView) llRemark.findViewById(R.id.deal_detail_explain_value);
		tvRemarkValue.setText(toS(map.get("ORDERDATE")));
		llShow.addView(llRemark);
		
		LinearLayout llRemarkFAILSMR = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
		TextView tvRemarkKeyFAILSMR = (TextView)llRemarkFAILSMR.findViewById(R.id.deal_detail_explain_key);
		tvRemarkKeyFAILSMR.setText("备注");
		TextView tvRemarkValueFAILSMR = (TextView) llRemarkFAILSMR.findViewById(R.id.deal_detail_explain_value);
		tvRemarkValueFAILSMR.setText(toS(map.get("FAILSMR")));
		llShow.addView(llRemarkFAILSMR);
	}
	
	/** 空值转为空字符串 */
	private String toS(Object obj) {
		// Any non-null value goes through toString, so numbers and strings alike become display
		// text.
		return obj == null ? "" : obj.toString();
	}
}
