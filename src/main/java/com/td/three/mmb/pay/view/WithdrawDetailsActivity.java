/*
 * Loads one withdrawal order and lists its fields as rows. onCreate reads the order number from
 * the intent and the token from AppContext, then starts WithdrawDetailTask with them. The task
 * posts them in the background behind a non-cancelable dialog. On a "000000" reply it fills the
 * status fields and appends inflated key/value rows to llShow. A "099990" reply calls checkLogin,
 * and a null result or any other code leaves the screen empty.
 */
package com.td.three.mmb.pay.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.utils.CardUtil;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.widget.swipeback.SwipeBackActivity;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 提现详情
 * 
 * 
 */
public class WithdrawDetailsActivity extends SwipeBackActivity {

	private String userName;
	
	private LinearLayout llShow;
	
	private TextView tvOrderStatus, tvTransportName;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_details);
		String prdOrdNo = getIntent().getStringExtra("prdOrdNo");
		// The token, not a display name, is what is sent as USRMP.
		userName = ((AppContext) getApplicationContext()).getToken();
		
		llShow = (LinearLayout) findViewById(R.id.ll_withdraw_detail);
		tvOrderStatus = (TextView) findViewById(R.id.tv_withdraw_detail_orderStatus);
		tvTransportName = (TextView) findViewById(R.id.tv_withdraw_detail_transportName);

		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_dealdetail);
		titleBar.setActName("提现详情")
				.setCanClickDestory(this, true);
		
		// Argument order matters: doInBackground reads params[0] as USRMP and params[1] as
		// prdOrdNo.
		new WithdrawDetailTask().execute(userName, prdOrdNo);
		
	};

	
	class WithdrawDetailTask extends AsyncTask<String, Integer, Map<String, Object>> {		
		private ShowDialog dialog;
		@Override
		protected void onPreExecute() {			
			dialog = new ShowDialog(WithdrawDetailsActivity.this);
			// The dialog cannot be dismissed by the user; onPostExecute cancels it on every path,
			// including a null result.
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {			
			HashMap<String, Object> mapParams = new HashMap<String, Object>();
			mapParams.put("USRMP", params[0]);
			mapParams.put("prdOrdNo", params[1]);
			String url = "https://mobilepay.example/RMobPay/800027.xml";
			return ApiClient.postForXmlMap(url, mapParams);
		}

		@Override
		protected void onPostExecute(Map<String, Object> resultMap) {			
			dialog.cancel();
			if (resultMap != null) {
				if ("000000".equals(resultMap.get("RSPCOD"))) {					
					showDetail(resultMap);
				} else if ("099990".equals(resultMap.get("RSPCOD"))) {
					checkLogin();
				}
			}
			super.onPostExecute(resultMap);
		}
	}
	
	/**
	 * Adds six rows, plus a seventh when a failure reason exists, each time it runs, so it relies
	 * on being called once per screen. Fields read with a bare toString throw NullPointerException
	 * when missing; the others go through toS.
	 */
	private void showDetail(Map<String, Object> map) {		
		
		tvOrderStatus.setText(map.get("ORDSTATUSNAME").toString());
		tvTransportName.setText(map.get("TRANSORTNAME").toString());		
		
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout lContainer1 = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
		((TextView) lContainer1.findViewById(R.id.deal_detail_explain_key)).setText("交易流水");
		((TextView) lContainer1.findViewById(R.id.deal_detail_explain_value)).setText(map.get("PRDORDNO").toString());
		llShow.addView(lContainer1);
		
		LinearLayout lContainer2 = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt, null);
		((TextView) lContainer2.findViewById(R.id.deal_detail_amt_key)).setText("提现金额");
		((TextView) lContainer2.findViewById(R.id.deal_detail_amt_value)).setText(map.get("CASHAMT").toString());
		llShow.addView(lContainer2);
		
		LinearLayout lContainer3 = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_amt, null);
		((TextView) lContainer3.findViewById(R.id.deal_detail_amt_key)).setText("到账金额");
		double d1 = Double.parseDouble(map.get("CASHAMT").toString()); //提现金额
		double d2 = Double.parseDouble(map.get("FEEAMT").toString()); //手续费
		// Received amount is cash minus fee, rounded to two decimals: 100.00 and 2.5 give
		// Math.round(97.5*100)=9750, then 9750/100.0 = 97.5, shown as "97.5".
		double d3 = Math.round((d1-d2)*100)/100.0;
		((TextView) lContainer3.findViewById(R.id.deal_detail_amt_value)).setText("" + d3);
		llShow.addView(lContainer3);
			
		LinearLayout lContainer4 = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
		((TextView) lContainer4.findViewById(R.id.deal_detail_explain_key)).setText("提现银行");
		((TextView) lContainer4.findViewById(R.id.deal_detail_explain_value)).setText(toS(map.get("BANKNAME")));
		llShow.addView(lContainer4);
		
		LinearLayout lContainer5 = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
		((TextView) lContainer5.findViewById(R.id.deal_detail_explain_key)).setText("银行卡号");
		((TextView) lContainer5.findViewById(R.id.deal_detail_explain_value)).setText(CardUtil
				.getCardNo(toS(map.get("BANKNO"))));
		llShow.addView(lContainer5);
		
		LinearLayout lContainer6 = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
		((TextView) lContainer6.findViewById(R.id.deal_detail_explain_key)).setText("交易时间");
		((TextView) lContainer6.findViewById(R.id.deal_detail_explain_value)).setText(toS(map.get("ORDERDATE")));
		llShow.addView(lContainer6);

		// Concatenating with "" turns a missing value into the text "null" rather than null, so
		// isEmpty never receives null here.
		if(!StringUtils.isEmpty(map.get("FAILSMR")+"")){
			LinearLayout lContainer7 = (LinearLayout) inflater.inflate(R.layout.deal_detail_item_explain, null);
			((TextView) lContainer7.findViewById(R.id.deal_detail_explain_key)).setText("失败原因");
			((TextView) lContainer7.findViewById(R.id.deal_detail_explain_value)).setText(toS(map.get("FAILSMR")));
			llShow.addView(lContainer7);
		}

	}

	/**
	 * Null becomes "", and every "null" substring is removed, e.g. "nullABC" becomes "ABC"; other
	 * values pass through unchanged.
	 */
	private String toS(Object obj) {
		return obj == null ? "" : obj.toString().contains("null") ? obj.toString().replace("null", "") : obj.toString();
	}
	
}
