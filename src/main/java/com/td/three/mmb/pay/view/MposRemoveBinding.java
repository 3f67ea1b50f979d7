/*
 * Shows the account's bound card-reader terminal and lets the user unbind it with an SMS code.
 * onCreate runs init, which hides the get-code and unbind buttons, then getdata, which posts the
 * stored username to getTermInf. That request's onFinish reveals both buttons with unbind
 * disabled. A 000000 reply fills a four-row list and keeps the raw terminal number in pos_sno.
 * Get-code first asks for confirmation, then GetVerifyTask enables unbind on 000000; unbind posts
 * username, pos_sno and the typed code.
 */
package com.td.three.mmb.pay.view;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.Common;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class MposRemoveBinding extends BaseActivity {
	/**
	 * Assigned in init and used as the request and dialog context, so init must run before
	 * getdata.
	 */
	Activity ctx;
	ListView lv_card;
	/**
	 * names and values are parallel arrays: index i of each forms list row i, and values is filled
	 * only by a 000000 getTermInf reply.
	 */
	String[] names = { "商户编号:", "登陆账号:", "绑定时间:", "终端序列号:" };
	String[] values = new String[4];
	EditText etphoneVerify;
	Button btnGetVerify, posUnbunding;
	private HashMap<String, Object> map;
	/**
	 * pos_sno is set only by a 000000 getTermInf reply and is sent as TER_NO by the unbind
	 * request; identifying_code holds the typed code at tap time.
	 */
	protected String identifying_code, pos_sno;
	private LinearLayout terminal_remove_check_ly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card);
		// init comes first because getdata's callbacks use ctx, the list and both buttons, which
		// init assigns.
		init();
		getdata();
	}

	private void getdata() {
		map = new HashMap<String, Object>();
		map.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		HttpRequests.post(ctx, "https://pay.example/RMobPay/getTermInf.xml", map, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				showLoadingDialog("正在查询中...");
			}
			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after success and after failure alike, so the buttons appear even
				// when the lookup failed. Unbind starts disabled until GetVerifyTask gets a 000000
				// reply.
				posUnbunding.setVisibility(View.VISIBLE);
				posUnbunding.setEnabled(false);
				btnGetVerify.setVisibility(View.VISIBLE);
				dismissLoadingDialog();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Map<String, Object> infomap = new HashMap<String, Object>();
				try {
					// new String(responseBody) decodes with the platform default charset before
					// the XML is parsed.
					Document doc = DocumentHelper.parseText(new String(responseBody));
					infomap = XmlResponseParser.toMap(doc);
					if ("000000".equals(infomap.get("RSPCOD"))) {
						values[0] = valueOrEmpty(infomap.get("CUST_ID"));
						// The login account and the terminal number go through
						// StringUtils.hideString for display only; pos_sno keeps the unaltered
						// TER_NO for the unbind request.
						values[1] = StringUtils.hideString(valueOrEmpty(AppContext.sharedPref.getSharePrefString("username")), 3, 4);
						values[2] = valueOrEmpty(infomap.get("BINDTIME"));
						values[3] = StringUtils.hideString(valueOrEmpty(infomap.get("TER_NO")), 0, 4);
						pos_sno = valueOrEmpty(infomap.get("TER_NO"));
						// A BINDTIME of 14 digits in yyyyMMddHHmmss order is rewritten as
						// yyyy-MM-dd HH:mm:ss, with dashes and colons.
						SimpleDateFormat date = new SimpleDateFormat("yyyyMMddHHmmss");
						// An empty or malformed BINDTIME is shown as it came.
						try {
							Date val_o = date.parse(values[2]);
							SimpleDateFormat val00 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String val11 = val00.format(val_o);
							values[2] = val11;
						} catch (ParseException e) {
							e.printStackTrace();
						}
						List<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
						// Builds one map per label, whose "key" and "value" entries the adapter
						// binds to the item layout's name and value views.
						for (int i = 0; i < names.length; i++) {
							HashMap<String, String> m = new HashMap<String, String>();
							m.put("key", names[i]);
							m.put("value", values[i]);
							datas.add(m);
						}
						SimpleAdapter adapter = new SimpleAdapter(ctx, datas, R.layout.item_storeinfo_layout, new String[] { "key", "value" }, new int[] { R.id.item_sinfo_name,
								R.id.item_sinfo_val });
						lv_card.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						// Any other code shows RSPMSG and leaves the list empty and pos_sno unset.
						showMessage(infomap.get("RSPMSG"), true);
					}
				} catch (DocumentException e) {
					// A malformed body is only logged; the list stays empty and onFinish still
					// reveals the buttons.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// HTTP failures go to the base activity's netWorkError with the status code and
				// the error.
				netWorkError(statusCode, error);
			}
		});
	}

	private void init() {
		ctx = this;
		CommonTitleBar title = (CommonTitleBar) findViewById(R.id.commonTitleBar1);
		title.setActName("刷卡器解绑");
		title.setCanClickDestory(ctx, true);
		lv_card = (ListView) findViewById(R.id.lv_card);
		terminal_remove_check_ly = (LinearLayout) findViewById(R.id.terminal_remove_check_ly);
		// The verification block and the two tip text views are hidden by default in the shared
		// layout and are shown for this screen.
		terminal_remove_check_ly.setVisibility(View.VISIBLE);
		findViewById(R.id.tv_ac_tstl).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_ac_tscont).setVisibility(View.VISIBLE);
		etphoneVerify = (EditText) findViewById(R.id.et_mobile_verify_phoneverify);
		btnGetVerify = (Button) findViewById(R.id.btn_mobile_verify_getverify);
		btnGetVerify.setEnabled(true);
		// A tap only opens a warning dialog; a code is requested only through its confirm button,
		// and the cancel button has no listener.
		btnGetVerify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SweetAlertDialog dialog = new SweetAlertDialog(MposRemoveBinding.this, SweetAlertDialog.WARNING_TYPE);
				dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						getVerify();
					}
				}).setCancelClickListener(null).setConfirmText("继续解绑").setCancelText("不解绑了").setContentText("您的终端刷卡器只允许解除绑定3次哦").setTitleText("提示");
				dialog.show();
			}
		});
		posUnbunding = (Button) findViewById(R.id.btn_unbunding);
		// Both buttons stay hidden until getdata's onFinish, so neither can be tapped before the
		// terminal lookup ends.
		posUnbunding.setVisibility(View.GONE);
		btnGetVerify.setVisibility(View.GONE);
		posUnbunding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				identifying_code = etphoneVerify.getText().toString();
				// Only an empty code is rejected; its length and content are left for the server
				// to judge.
				if (identifying_code == null || "".equals(identifying_code)) {
					Toast.makeText(MposRemoveBinding.this, "请输入验证码", Toast.LENGTH_SHORT).show();
				} else {
					HashMap<String, Object> m = new HashMap<String, Object>();
					m.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
					m.put("TER_NO", pos_sno);
					m.put("VERIFYNUM", identifying_code);
					// Unlike getdata, this request shows no loading dialog, and its onFinish and
					// onFailure add nothing to the default handler.
					HttpRequests.post(ctx, "https://pay.example/RMobPay/unwrapTrem.xml", m, new AsyncHttpResponseHandler() {
						@Override
						public void onFinish() {
							super.onFinish();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							try {
								Document doc = DocumentHelper.parseText(new String(responseBody));
								HashMap<String, Object> result = (HashMap<String, Object>) XmlResponseParser.toMap(doc);
								if ("000000".equals(result.get("RSPCOD"))) {
									// The bound terminal number is cleared before the success
									// dialog, so it is already null when the activity finishes.
									PayConstants.terminalNo = null;
									new SweetAlertDialog(ctx, SweetAlertDialog.SUCCESS_TYPE).setTitleText("解绑成功!").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetAlertDialog sweetAlertDialog) {
											sweetAlertDialog.dismissWithAnimation();
											finish();
										}
									}).show();
								} else {
									// A non-000000 reply shows RSPMSG in a warning dialog, and
									// dismissing it keeps the screen open so another code can be
									// entered.
									SweetAlertDialog dialog = new SweetAlertDialog(ctx, SweetAlertDialog.WARNING_TYPE);
									dialog.setTitleText("解绑失败").setContentText(result.get("RSPMSG").toString());
									dialog.setConfirmText("确定");
									dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetAlertDialog sddialog) {
											sddialog.dismissWithAnimation();
										}
									});
									dialog.show();
								}
							} catch (DocumentException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						}
					});
				}
			}
		});
	}

	/**
	 * Requests the code for the stored username, not for a typed number, with an empty RANDOM
	 * value; the button timing starts without waiting for the reply.
	 */
	final void getVerify() {
		new GetVerifyTask().execute(AppContext.sharedPref.getSharePrefString("username"), "");
		Common.timing(btnGetVerify);
	}

	/**
	 * Maps null to "" and anything else to its toString. Missing XML fields therefore display
	 * blank, and hideString and the date parser always receive a non-null string.
	 */
	final String valueOrEmpty(Object t) {
		return t == null ? "" : t.toString();
	}

	/**
	 * Same endpoint and parameters as the registration code request, but a 000000 reply enables
	 * the unbind button instead of a next-step button.
	 */
	class GetVerifyTask extends AsyncTask<String, android.R.integer, HashMap<String, Object>> {

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			map.put("RANDOM", params[1]);
			return ApiClient.postForMap("https://pay.example/RMobPay/800000.xml", map, null);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			if (result != null) {
				if ("000000".equals(result.get("RSPCOD"))) {
					Toast.makeText(MposRemoveBinding.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
					posUnbunding.setEnabled(true);
					posUnbunding.setBackgroundResource(R.drawable.btn_next_step);
				} else {// 获取验证码失败
					Toast.makeText(MposRemoveBinding.this, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}
}
