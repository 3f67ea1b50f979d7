/*
 * Shows an order's name, number and amount from the launching intent, collects a payment password
 * and posts a balance payment in the background. The confirm button calls goPay, which starts
 * BalancePayTask with the stored token, order fields and password. The task shows a progress
 * dialog, posts the form, then routes on the response code.
 */
package com.td.three.mmb.pay.swing;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.ShowDialog;
import com.td.three.mmb.pay.view.ShowMsgActivity;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

public class PayOrderShowActivity extends BaseActivity {
	private TextView tvOrderName, tvOrderNo, tvOrderMoney;
	private EditText etPayPwd;
	Button btnConfirm;
	/**
	 * Filled in onCreate from the intent extras and the application token before initView reads
	 * them.
	 */
	private String orderName, orderNo, orderMoney, userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_order_show);
		orderName = getIntent().getStringExtra("PRDNAME");
		orderNo = getIntent().getStringExtra("ORD_ID");
		orderMoney = getIntent().getStringExtra("ORD_AMT");
		userName = ((AppContext) getApplicationContext()).getToken();
		initView();
	}

	private void initView() {
		tvOrderName = (TextView) findViewById(R.id.tv_pay_order_show_order_name);
		tvOrderNo = (TextView) findViewById(R.id.tv_pay_order_show_order_no);
		tvOrderMoney = (TextView) findViewById(R.id.tv_pay_order_show_pay_money);
		tvOrderName.setText(orderName);
		tvOrderNo.setText(orderNo);
		tvOrderMoney.setText("￥" + orderMoney);
		etPayPwd = (EditText) findViewById(R.id.et_pay_order_show_pay_pwd);
		etPayPwd.addTextChangedListener(watcher);
		btnConfirm = (Button) findViewById(R.id.btn_pay_order_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goPay();
			}
		});
	}

	/**
	 * Decides from start + count of each edit: typing the first character into an empty field
	 * gives 0 + 1 = 1 and enables the button, while deleting the only character gives 0 + 0 and
	 * disables it.
	 */
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if ((start + count) == 0) {
				btnConfirm.setEnabled(false);
				btnConfirm.setBackgroundResource(R.drawable.bg_rect_corner_gray);
			} else {
				btnConfirm.setEnabled(true);
				btnConfirm.setBackgroundResource(R.drawable.btn_next_step);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	final void goPay() {
		String passwd = etPayPwd.getText().toString().trim();
		// The eight arguments are positional, and doInBackground maps indexes 0 to 7 onto USRMP,
		// ORD_ID, TRATYP, BANKNO, AMOUNT, PAYPWD, CARD_PWD and PAYTYPE, so any reordering must be
		// mirrored there. The bank number and card password go empty.
		new BalancePayTask().execute(userName, orderNo, "00", "", orderMoney, passwd, "", "00");
	}

	private void showMsg(String code, String msg) {
		Intent intent = new Intent(this, ShowMsgActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("msg", msg);
		startActivity(intent);
	}

	class BalancePayTask extends AsyncTask<String, Integer, Map<String, Object>> {

		private ShowDialog dialog;

		/**
		 * Runs on the UI thread before doInBackground, and onPostExecute cancels the dialog
		 * created here.
		 */
		protected void onPreExecute() {
			dialog = new ShowDialog(PayOrderShowActivity.this);
			dialog.show();
			super.onPreExecute();
		};

		@Override
		protected Map<String, Object> doInBackground(String... args) {
			// balance payment endpoint
			String baseUrl = "/RMobPay/800221.xml";
			String url = "https://api.example" + baseUrl;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("USRMP", args[0]);
			params.put("ORD_ID", args[1]);
			params.put("TRATYP", args[2]);
			params.put("BANKNO", args[3]);
			params.put("AMOUNT", args[4]);
			params.put("PAYPWD", args[5]);
			params.put("CARD_PWD", args[6]);
			params.put("PAYTYPE", args[7]);
			// Runs off the UI thread, and onPostExecute receives the map it returns, with a null
			// check there.
			return ApiClient.postForXmlMap(url, params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// Closes the dialog before any branch, so it goes away even when the result is null
			// and nothing else is shown.
			dialog.cancel();
			if (result != null) {
				// Code "000000" opens ShowMsgActivity with the code and message, "099990" calls
				// checkLogin, and any other code shows RSPMSG in a short toast.
				if ("000000".equals(result.get("RSPCOD"))) {
					showMsg(result.get("RSPCOD").toString(), result.get("RSPMSG").toString());
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(PayOrderShowActivity.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}
}
