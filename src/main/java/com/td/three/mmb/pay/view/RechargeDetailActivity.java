/*
 * Shows the details of one order. onCreate reads the order number and status from the intent and
 * the token from AppContext, then starts RechargeDetailTask with the token and order number. The
 * task shows a modal dialog while ApiClient.postForXmlMap fetches the order on a background
 * thread. Back on the main thread it closes the dialog and, on a success code, loads the signature
 * image and calls showDetail to build the rows. ordStatus and the signature views are set in
 * onCreate and read again when the result arrives.
 */
package com.td.three.mmb.pay.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 充值明细主界面
 */
public class RechargeDetailActivity extends BaseActivity {
	/**
	 * Order status passed in by the caller; it decides both signature-area visibility in onCreate
	 * and image loading in onPostExecute.
	 */
	private String ordStatus;
	private LinearLayout llShow;
	private TextView tvOrderStatus;
	private TextView tvTransportName;
	private TextView tv_withdraw_detail_transportType;
	/**
	 * Token from AppContext, sent to the server as USRMP.
	 */
	private String userName;// 参数

	/**
	 * Container of the signature picture; iv inside it receives the image from PICURL.
	 */
	private LinearLayout ll;
	private ImageView iv;
	private TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.deal_details);
		String prdOrdNo = getIntent().getStringExtra("prdOrdNo");
		ordStatus = getIntent().getStringExtra("ordStatus");
		userName = ((AppContext) getApplicationContext()).getToken();
		llShow = (LinearLayout) findViewById(R.id.ll_withdraw_detail);

		tvOrderStatus = (TextView) findViewById(R.id.tv_withdraw_detail_orderStatus);
		tvTransportName = (TextView) findViewById(R.id.tv_withdraw_detail_transportName);
		tv_withdraw_detail_transportType = (TextView) findViewById(R.id.tv_withdraw_detail_transportType);
		
		ll = (LinearLayout) findViewById(R.id.ll_sign_pic);
		iv = (ImageView) findViewById(R.id.deal_iv);
		
		// 签名图片区域只在开关打开且支付成功时显示
		if(!TextUtils.isEmpty(PayConstants.SHOW_SIGN_PIC) && PayConstants.SHOW_SIGN_PIC.equals("1")  && ordStatus.equals("支付成功")){
			ll.setVisibility(View.VISIBLE);
		}
		
		
		CommonTitleBar actionBar = (CommonTitleBar) findViewById(R.id.titlebar_dealdetail);
		actionBar.setActName(getResources().getString(R.string.deal_detail))
				.setCanClickDestory(this, true);
		// Parameter order matters: doInBackground reads params[0] as USRMP and params[1] as
		// prdOrdNo.
		new RechargeDetailTask().execute(userName, prdOrdNo);// 执行充值明细任务
	}

	/**
	 * Fills the two header texts, then inflates one key-value row per field and appends it to
	 * llShow in this order: merchant number, serial, bank, amount, card, time, and optional
	 * failure reason. Nothing is cleared first, so each call appends another full set of rows.
	 */
	private void showDetail(Map<String, Object> detail) {
		Object temp;
		 
		tvOrderStatus.setText(detail.get("ORDSTATUSNAME").toString());
		tvTransportName.setText(detail.get("TRANSORTNAME").toString());
		// PAYMENTTYPE may be absent; null becomes an empty string, giving "()" as the displayed
		// text.
		temp = detail.get("PAYMENTTYPE");
		String type1 = "";
		if (null == temp) {
			type1 = "";
		} else {
			type1 = temp.toString();
		}
		tv_withdraw_detail_transportType.setText("(" + type1 + ")");
		 
		LayoutInflater mInflater = LayoutInflater.from(this);
		LinearLayout mView1 = (LinearLayout) mInflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) mView1.findViewById(R.id.deal_detail_explain_key))
				.setText("商户编号");
		TextView txt1 = (TextView) mView1
				.findViewById(R.id.deal_detail_explain_value);
		txt1.setText(PayConstants.MERCHANT_NO);
		llShow.addView(mView1);
		 
		LinearLayout mView2 = (LinearLayout) mInflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) mView2.findViewById(R.id.deal_detail_explain_key))
				.setText("交易流水");
		 
		TextView txt2 = (TextView) mView2
				.findViewById(R.id.deal_detail_explain_value);
		txt2.setText(detail.get("PRDORDNO").toString());
		llShow.addView(mView2);

		LinearLayout mView3 = (LinearLayout) mInflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) mView3.findViewById(R.id.deal_detail_explain_key))
				.setText("收款银行");
		 
		TextView txt3 = (TextView) mView3
				.findViewById(R.id.deal_detail_explain_value);
		txt3.setText(detail.get("ISSNAM").toString());
		llShow.addView(mView3);
		
		// Amount uses its own row layout with separate key and value ids.
		LinearLayout mView0 = (LinearLayout) mInflater.inflate(
				R.layout.deal_detail_item_amt, null);
		((TextView) mView0.findViewById(R.id.deal_detail_amt_key))
				.setText("交易金额");
		 
		TextView txt0 = (TextView) mView0
				.findViewById(R.id.deal_detail_amt_value);
		txt0.setText(detail.get("ORDAMT").toString());
		llShow.addView(mView0);

		LinearLayout mView4 = (LinearLayout) mInflater.inflate(
				R.layout.deal_detail_item_explain, null);
		 
		// Label follows the transaction name: when TRANSORTNAME equals "消费", the row reads 消费卡号,
		// otherwise 收款卡号.
		if (detail.get("TRANSORTNAME") != null && "消费".equals(detail.get("TRANSORTNAME").toString())) {
			((TextView) mView4.findViewById(R.id.deal_detail_explain_key)).setText("消费卡号");
		}else{
			((TextView) mView4.findViewById(R.id.deal_detail_explain_key)).setText("收款卡号");
		}
		TextView txt4 = (TextView) mView4
				.findViewById(R.id.deal_detail_explain_value);
		// The card number goes through StringUtils.hideString with the arguments 4 and 4 before
		// display.
		txt4.setText(StringUtils.hideString(detail.get("BANKPAYACNO").toString(), 4, 4));
		llShow.addView(mView4);

		LinearLayout mView7 = (LinearLayout) mInflater.inflate(
				R.layout.deal_detail_item_explain, null);
		((TextView) mView7.findViewById(R.id.deal_detail_explain_key))
				.setText("交易时间");
		 
		TextView txt7 = (TextView) mView7
				.findViewById(R.id.deal_detail_explain_value);
		txt7.setText(detail.get("ORDERDATE").toString());
		llShow.addView(mView7);

      // The failure-reason row is added only when the string form of FAILSMR is non-empty.
      if (!StringUtils.isEmpty(""+detail.get("FAILSMR"))) {
			LinearLayout mView8 = (LinearLayout) mInflater.inflate(
					R.layout.deal_detail_item_explain, null);
			((TextView) mView8.findViewById(R.id.deal_detail_explain_key))
					.setText("失败原因");
			 
			TextView txt8 = (TextView) mView8
					.findViewById(R.id.deal_detail_explain_value);
			txt8.setText(toS(detail.get("FAILSMR")));
			llShow.addView(mView8);
		}
	}

	/**
	 * Converts a map value to text, mapping null to an empty string.
	 */
	private String toS(Object object) {
		return object == null ? "" : object.toString();
	}

	/**
	 * 充值明细任务类
	 */
	class RechargeDetailTask extends
			AsyncTask<String, Integer, Map<String, Object>> {

		/**
		 * Created in onPreExecute and cancelled in onPostExecute.
		 */
		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ShowDialog(RechargeDetailActivity.this);
			// Non-cancelable, so the screen stays blocked until the response returns.
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> headMap = new HashMap<String, Object>();
			headMap.put("USRMP", params[0]);
			headMap.put("prdOrdNo", params[1]);

			return ApiClient
					.postForXmlMap(
							"https://pay.example/RMobPay/800029.xml",
							headMap);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// The dialog is closed before any checks, so a null result also removes it.
			dialog.cancel();
			if (result != null) {
				// Only RSPCOD 000000 fills the screen; for any other code no detail rows are
				// added.
				if ("000000".equals(result.get("RSPCOD"))) {
					if (!TextUtils.isEmpty(ordStatus) && ordStatus.equals("支付成功")) {
						ImageLoader.getInstance().displayImage((String)result.get("PICURL"), iv);
					} else {
						// For non-success statuses the signature area is hidden.
						ll.setVisibility(View.GONE);
					}
					showDetail(result);
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				}
			}
			super.onPostExecute(result);
		}

	}

}
