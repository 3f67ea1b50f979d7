/*
 * Shows a read-only confirmation list of registration, bank-card or merchant details taken from
 * the "info" bundle, and lets the user confirm them. The "tag" extra decides which labels and
 * which bundle keys make up the list. On confirm, an "isChange" value of "0" leads to a prompt and
 * then ChangeAsyncTask, which posts the card details and routes on the reply; any other value
 * returns RESULT_OK to the caller. The bundle and progressDialog fields are shared by init, the
 * click handler and the task, so init must run before the task can start.
 */
package com.td.three.mmb.pay.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注册认证信息类 <br>
 */
public class CommonInfoActivity extends BaseActivity {
	/**
	 * Filled by init with one row per label/value pair.
	 */
	private ListView lv_info;
	private Button btnConfirm;
	private CommonTitleBar commonTitleBar;
	/**
	 * Set from the "info" extra in init and read again by the click handler and by ChangeAsyncTask
	 * in the background.
	 */
	Bundle bundle;
	private Activity ctx;
	/**
	 * Created in onPreExecute and cancelled and cleared in onPostExecute.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Each label array is paired by index with a value array built in init, so the order must
	 * match the bundle keys. For example, names_register[1] shows the "IDcard" value.
	 */
	private String[] names_register = { "注册姓名:", "身份证号码:", "常住省份:",
			"常住城市:" };

	/**
	 * Used only for tag "4" when changeType is "1". Its five labels match the five values built in
	 * that branch.
	 */
	private String[] names_Verified = { "账户姓名:", "银行卡号:", "银行名称:", "开户省份:",
			"开户城市:" };

	private String[] names_business = { "商户名称:", "商户地址:", "营业执照注册号:" };

	/**
	 * Used for tag "2", and for tag "4" when changeType is not "1". Both cases build exactly three
	 * values.
	 */
	private String[] names_realname_authenticate = { "账户姓名:", "银行卡号:", "银行名称:" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_info);
		init();
	}

	/**
	 * 初始化页面
	 */
	private void init() {
		ctx = this;

		// A tag other than "1" to "4" matches no branch below, so the list gets no adapter while
		// the confirm button is still wired.
		String tag = getIntent().getStringExtra("tag").toString();

		bundle = getIntent().getBundleExtra("info");
		lv_info = (ListView) findViewById(R.id.lv_info);
		// 点击事件
		btnConfirm = (Button) findViewById(R.id.btn_Business);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The constant is compared first, so a missing "isChange" key yields null, takes
				// the else branch and simply returns the result.
				if ("0".equals(bundle.getString("isChange"))) {
					/* 账户信息无变化时确认升级 */
					if (!isFinishing())
						new SweetAlertDialog(CommonInfoActivity.this, SweetAlertDialog.NORMAL_TYPE)
								.setTitleText("提示")
								.setContentText(
										"检测到您的账户信息无变化，点击确定后会将结算卡二类卡升级为一类卡")
								.setConfirmText("确定")
								.setConfirmClickListener(
										new SweetAlertDialog.OnSweetClickListener() {

											@Override
											public void onClick(
													SweetAlertDialog dialog) {
												// Closes the prompt before starting the task, which
												// shows its own non-cancelable progress dialog.
												dialog.dismiss();
												new ChangeAsyncTask()
														.execute();
											}
										})
								.setCancelText("取消")
								.setCancelClickListener(
										new SweetAlertDialog.OnSweetClickListener() {

											@Override
											public void onClick(
													SweetAlertDialog dialog) {
												dialog.dismiss();
											}
										}).show();
				} else {
					// Hands the launching intent back unchanged, so the caller gets the same
					// extras it sent.
					setResult(Activity.RESULT_OK, getIntent());
					finish();
				}

			}
		});
		if (tag.equals("1")) {
			commonTitleBar = (CommonTitleBar) findViewById(R.id.commonTitleBarInfo);
			commonTitleBar.setActName("注册信息确认").setCanClickDestory(ctx, true);
			String[] value_register = { bundle.getString("registerName"),
					bundle.getString("IDcard"),
					bundle.getString("registerProvinces"),
					bundle.getString("registerCity") };
			// Each row uses the keys "key" and "value", which the adapter's from-array binds to
			// item_sinfo_name and item_sinfo_val.
			List<Map<String, Object>> mData_register = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < names_register.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("key", names_register[i]);
				map.put("value", value_register[i]);
				mData_register.add(map);
			}
			SimpleAdapter simpleAdapter_register = new SimpleAdapter(ctx,
					mData_register, R.layout.item_storeinfo_layout,
					new String[] { "key", "value" }, new int[] { R.id.item_sinfo_name,
							R.id.item_sinfo_val });
			lv_info.setAdapter(simpleAdapter_register);
		} else if (tag.equals("2")) {
			commonTitleBar = (CommonTitleBar) findViewById(R.id.commonTitleBarInfo);
			commonTitleBar.setActName("银行卡信息确认").setCanClickDestory(ctx, true);
			String[] value_register = { bundle.getString("registerName"),
					bundle.getString("bankNo"), bundle.getString("bankName") };

			List<Map<String, Object>> mData_register = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < names_realname_authenticate.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("key", names_realname_authenticate[i]);
				map.put("value", value_register[i]);
				mData_register.add(map);
			}
			SimpleAdapter simpleAdapter_register = new SimpleAdapter(ctx,
					mData_register, R.layout.item_storeinfo_layout,
					new String[] { "key", "value" }, new int[] { R.id.item_sinfo_name,
							R.id.item_sinfo_val });
			lv_info.setAdapter(simpleAdapter_register);
		} else if (tag.equals("3")) {
			commonTitleBar = (CommonTitleBar) findViewById(R.id.commonTitleBarInfo);
			commonTitleBar.setActName("商户信息确认").setCanClickDestory(ctx, true);
			String value_business[] = { bundle.getString("MER_NAME"),
					bundle.getString("BUSINESS_ADDR"),
					bundle.getString("BUSINESS_NO") };
			List<Map<String, Object>> mData_business = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < names_business.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("key", names_business[i]);
				map.put("value", value_business[i]);
				mData_business.add(map);
			}
			SimpleAdapter simpleAdapter_register = new SimpleAdapter(ctx,
					mData_business, R.layout.item_storeinfo_layout,
					new String[] { "key", "value" }, new int[] { R.id.item_sinfo_name,
							R.id.item_sinfo_val });
			lv_info.setAdapter(simpleAdapter_register);
		} else if (tag.equals("4")) {
			commonTitleBar = (CommonTitleBar) findViewById(R.id.commonTitleBarInfo);
			commonTitleBar.setActName("银行卡信息确认").setCanClickDestory(ctx, true);
			// changeType comes from the intent rather than the bundle. A value of "1" adds
			// province and city, giving five rows instead of three.
			String changeType = getIntent().getStringExtra("changeType");
			String[] value_register;
			if ("1".equals(changeType)) {
				value_register = new String[] {
				bundle.getString("registerName"),
				bundle.getString("bankNo"), bundle.getString("bankName"),
				bundle.getString("provinceName"),bundle.getString("cityName") };
			}else {
				value_register = new String[] {
						bundle.getString("registerName"),
						bundle.getString("bankNo"), bundle.getString("bankName") };
			}

			List<Map<String, Object>> mData_register = new ArrayList<Map<String, Object>>();
			// The loop is bounded by the value count (5 or 3). The same changeType test picks a
			// label array of that size, so the index stays in range.
			for (int i = 0; i < value_register.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				if ("1".equals(changeType)) {
					map.put("key", names_Verified[i]);
				}else {
					map.put("key", names_realname_authenticate[i]);
				}

				map.put("value", value_register[i]);
				mData_register.add(map);
			}
			SimpleAdapter simpleAdapter_register = new SimpleAdapter(ctx,
					mData_register, R.layout.item_storeinfo_layout,
					new String[] { "key", "value" }, new int[] { R.id.item_sinfo_name,
							R.id.item_sinfo_val });
			lv_info.setAdapter(simpleAdapter_register);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed here and does nothing else.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens ShowMsgActivity with the reply code and message as the "code" and "msg" extras.
	 */
	private void showMsg(String key, String value) {
		Intent intent = new Intent(this, ShowMsgActivity.class);
		intent.putExtra("code", key);
		intent.putExtra("msg", value);
		startActivity(intent);
	}

	/***
	 * 账户信息变更
	 */
	class ChangeAsyncTask extends AsyncTask<String, Integer, Map<String, Object>> {

		/**
		 * Posts the bundle's card details and acts on the reply code once back on the UI thread.
		 */
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the user cannot interact with the screen while
			// the request is running.
			progressDialog = new ProgressDialog(CommonInfoActivity.this);
			progressDialog.setMessage("请稍后...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {

			HashMap<String, Object> requestDataMap = new HashMap<String, Object>();
			// The request is built from the logged-in mobile number in PayConstants plus bundle
			// values. The card number is passed through StringUtils.getStrWithoutBlank, and
			// ISPAYPWD is always "1".
			requestDataMap.put("USRMP", PayConstants.userMobile);
			requestDataMap.put("BANKCARDNO",
					StringUtils.getStrWithoutBlank(bundle.getString("bankNo")));
			requestDataMap.put("BRANCHNAME", bundle.getString("bankName"));
			requestDataMap.put("BANKCODE", bundle.getString("BANKCODE"));
			requestDataMap.put("ACCOUNT_NAME",
					bundle.getString("registerName"));
			requestDataMap.put("LINENUMBER", bundle.getString("LINENUMBER"));
			requestDataMap.put("ISPAYPWD", "1");
			String _url = "https://pay-server.example/RMobPay/800023.xml";

			// onPostExecute treats a null map as a network error.
			return ApiClient.postForXmlMap(_url, requestDataMap);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {

			// Cleared after cancelling, so a later run creates a fresh dialog in onPreExecute.
			progressDialog.cancel();
			progressDialog = null;

			if (result != null) {
				// On "000000", the code and message are shown in ShowMsgActivity and this screen
				// finishes without calling setResult. On "099990", control passes to checkLogin.
				// Any other code toasts RSPMSG.
				if ("000000".equals(result.get("RSPCOD"))) {
					showMsg(result.get("RSPCOD").toString(), result.get("RSPMSG")
							.toString());
					finish();
				} else if ("099990".equals(result.get("RSPCOD"))) {
					checkLogin();
				} else {
					Toast.makeText(CommonInfoActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}

			} else {
				Toast.makeText(CommonInfoActivity.this, "网络异常", Toast.LENGTH_SHORT)
						.show();
			}
			super.onPostExecute(result);
		}
	}

}
