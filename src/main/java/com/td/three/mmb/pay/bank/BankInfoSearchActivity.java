/*
 * Shows the user's bound bank card. onCreate starts an AsyncTask that posts the stored username to
 * the 800025 endpoint off the main thread. On the main thread, the reply fills the views and keeps
 * the card, bank, region and line-number values in fields. startChangeBank forwards those fields
 * and the displayed texts to BankInforActivity. A progress dialog covers the request; code 000000
 * fills the screen, 099990 calls checkLogin, other codes toast RSPMSG, and a null reply toasts a
 * network error and closes the page.
 */
package com.td.three.mmb.pay.bank;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.tool.HttpChannel;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.ShowDialog;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.widget.swipeback.SwipeBackActivity;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 银行卡信息查询
 */
public class BankInfoSearchActivity extends SwipeBackActivity implements View.OnClickListener {

	private CommonTitleBar titleBar;

	/** 银行卡号 */
	private TextView bankNumberView;

	/** 银行名称 */
	private TextView bankNameView;

	/** 银行支行 */
	private TextView branchNameView;

	private TextView authStatusView;

	private Button editButton;

	private Button confirmButton;

	/** 手机号 */
	private TextView phoneView;

	/** 描述 */
	private TextView carMessageView;

	private HttpChannel httpChannel;

	private List bankCardList;

	/**
	 * Set only when the reply carries IS_BIND_AGE, so otherwise it keeps its previous value, null
	 * at first.
	 */
	public String isBindAge;

	private String userId;

	private String bankCardNo;

	private String provinceId;

	private String cityId;

	/** 银行代码 */
	private String bankCode;

	private String lineNumber; // 银行联行号

	private String accountName;

	private ShowDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = ((AppContext) getApplicationContext()).getToken();
		setContentView(R.layout.bank_info_search);
		httpChannel = new HttpChannel(3);
		bankCardList = new ArrayList();
		// The task is started before initViews, but its onPostExecute is queued on the main thread
		// and can only run after onCreate returns, so the views are bound by then.
		loadBankInfo();
		initViews();
	}

	// 加载布局
	private void initViews() {

		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_bankinfo_1);
		titleBar.setCanClickDestory(this, true);

		titleBar.getTv_more().setVisibility(View.VISIBLE);
		titleBar.getTv_more().setText("修改");
		titleBar.getTv_more().setOnClickListener(new BankSearchClickListener(this));
		bankNumberView = (TextView) findViewById(R.id.tv_bank_num);

		bankNameView = (TextView) findViewById(R.id.tv_bank_name);

		branchNameView = (TextView) findViewById(R.id.tv_bank_branch);

		phoneView = (TextView) findViewById(R.id.tv_phone2);

		// 提示信息
		carMessageView = (TextView) findViewById(R.id.more_message);
		authStatusView = (TextView) findViewById(R.id.tv_user_info_explain);
	}

	/** 加载银行卡信息 */
	private void loadBankInfo() {

		new BankInfoQueryTask().execute(AppContext.sharedPref.getSharePrefString("username"));
	}

	// 按钮点击监听：
	@Override
	public void onClick(View v) {

		v.getId();
	}

	/**
	 * 前往修改银行卡信息页面
	 */
	final void startChangeBank() {
		Intent intent = new Intent(this, BankInforActivity.class);
		// Appending "" turns a missing REALNAME extra into the text "null" instead of a null
		// extra.
		intent.putExtra("REALNAME", getIntent().getStringExtra("REALNAME") + "");
		intent.putExtra("type", "changeBank");

		intent.putExtra("bankName", bankNameView.getText() + "");
		// bankCode and the other fields below stay null until a 000000 reply has been rendered.
		intent.putExtra("bankId", bankCode);
		intent.putExtra("provinceId", provinceId);
		intent.putExtra("cityId", cityId);
		intent.putExtra("bankBranch", branchNameView.getText() + "");
		intent.putExtra("LINENUMBER", lineNumber); // 银行联行号
		intent.putExtra("bankNum", bankCardNo);
		intent.putExtra("RESERVED_PHONE", phoneView.getText() + "");
		intent.putExtra("bno", accountName);

		startActivity(intent);
	}

	/**
	 * 返回上一级页面
	 */
	private void goBack() {
		finish();
	}

	class BankInfoQueryTask extends AsyncTask<String, Void, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			return fetchBankInfo(params);
		}

		@Override
		protected void onPostExecute(Map<String, Object> map) {
			renderBankInfo(map);
		}

		@Override
		protected void onPreExecute() {
			// Created and shown on the main thread before the background call starts;
			// renderBankInfo cancels it first, whatever the outcome.
			progressDialog = new ShowDialog(BankInfoSearchActivity.this);
			progressDialog.show();
			super.onPreExecute();
		}

		protected Map<String, Object> fetchBankInfo(String... params) {

			HashMap<String, Object> requestParams = new HashMap<String, Object>();
			// The request carries only the username read from shared preferences.
			requestParams.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
			Map<String, Object> result = ApiClient.postForXmlMap("https://pay-server.example/RMobPay/800025.xml",
					requestParams);
			return result;
		}

		protected void renderBankInfo(Map<String, Object> map) {

			progressDialog.cancel();
			if (map != null) {
				if ("000000".equals(map.get("RSPCOD"))) {
					bankCardList.clear();
					Object o = map.get("GRP");
					if (map.get("AUTHSTAT") != null) {
						authStatusView.setText(map.get("AUTHSTAT").toString());
					}
					if (map.get("IS_BIND_AGE") != null) {
						isBindAge = map.get("IS_BIND_AGE").toString();
					}
					// GRP arrives either as a list of card records, of which only the first is
					// shown, or as a single record map. In the list branch a missing field becomes
					// the text "null" through + "". In the map branch BANKNAME, PROVINCE, CITY,
					// BRANCHNAME, PROVINCEID, CITYID and BANKCODE must be present, and LINENUMBER
					// falls back to "".
					if ((o instanceof List)) {
						List lst = (ArrayList) o;
						Map subMap = new HashMap();

						// The list is expected to hold at least one record.
						Map curMap = (Map) lst.get(0);
						bankCardNo = curMap.get("BANKCARDNO").toString();
						// The card number is shown masked through StringUtils.hideString with 4
						// and 4.
						bankNumberView.setText(StringUtils.hideString(bankCardNo, 4, 4));

						bankNameView.setText(curMap.get("BANKNAME") + "");
						branchNameView.setText(curMap.get("BRANCHNAME") + "");
						accountName = StringUtils.toString(curMap.get("ACCOUNT_NAME"));

						if (curMap.get("RESERVED_PHONE") == null) {
							phoneView.setText("");
						} else {
							phoneView.setText(curMap.get("RESERVED_PHONE").toString());
						}
						provinceId = curMap.get("PROVINCEID") + "";
						cityId = curMap.get("CITYID") + "";
						bankCode = curMap.get("BANKCODE") + "";
						lineNumber = curMap.get("LINENUMBER") + "";
					} else {
						Map curMap = (Map) o;
						bankCardNo = curMap.get("BANKCARDNO").toString();

						String bankName = curMap.get("BANKNAME").toString();
						String province = curMap.get("PROVINCE").toString();
						String city = curMap.get("CITY").toString();
						String branch = curMap.get("BRANCHNAME").toString();
						bankNumberView.setText(StringUtils.hideString(bankCardNo, 4, 4));
						bankNameView.setText(bankName);
						branchNameView.setText(branch);
						provinceId = curMap.get("PROVINCEID").toString();
						cityId = curMap.get("CITYID").toString();
						bankCode = curMap.get("BANKCODE").toString();
						accountName = StringUtils.toString(curMap.get("ACCOUNT_NAME"));
						if (curMap.get("LINENUMBER") == null) {
							lineNumber = "";
						} else {
							lineNumber = curMap.get("LINENUMBER").toString();
						}
					}
					// CARMSG comes from the top-level reply, not from the card record, and is
					// blank when absent.
					carMessageView.setText(map.get("CARMSG") == null ? "" : map.get("CARMSG").toString());
				} else if ("099990".equals(map.get("RSPCOD"))) {
					checkLogin();
				} else {
					// Any other response code is shown as a toast and expects RSPMSG to be
					// present.
					Toast.makeText(BankInfoSearchActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(BankInfoSearchActivity.this, "网络异常,请重新再试一次。", Toast.LENGTH_SHORT).show();
				// With no reply there is nothing to show, so the page closes after the toast.
				finish();
			}

			super.onPostExecute(map);
		}

	}
}
