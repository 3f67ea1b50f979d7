/*
 * Posts the user's phone to getUserCertificationInf once, on creation, and shows four label-value
 * rows built from the reply. The labels in names and the values built in the handler are parallel
 * arrays, so a new row needs an entry in both at the same index.
 */
package com.td.three.mmb.pay.view;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的认证: the state of the user's real-name verification (getUserCertificationInf), shown
 * after a submission from the add-card step.
 */
public class CertificationCenterActivity extends BaseActivity {

	private final String[] names = {"系统编号:", "认证状态:", "审核结果:", "商户状态:"};
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certification_center);
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_certification_center);
		titleBar.setActName("我的认证").setCanClickDestory(this, true);
		listView = (ListView) findViewById(R.id.lv_certification_center);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
		HttpRequests.post(this, "https://pay.example/RMobPay/getUserCertificationInf.xml", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					Map<String, Object> map = XmlResponseParser.parse(DocumentHelper.parseText(new String(responseBody)));
					if ("000000".equals(map.get("RSPCOD"))) {
						// LIMIT_STATUS 1 shows 试用期 and 2 shows 实名认证; any other value, a missing
						// one included, shows 商户认证.
						String limit = StringUtils.toString(map.get("LIMIT_STATUS"));
						// The other three values are shown as the reply gives them, through
						// StringUtils.toString.
						String[] vals = {StringUtils.toString(map.get("CUST_ID")),
								StringUtils.toString(map.get("USR_STATUS")),
								StringUtils.toString(map.get("CUST_REG_STATUS")),
								"1".equals(limit) ? "试用期" : "2".equals(limit) ? "实名认证" : "商户认证"};
						List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
						for (int i = 0; i < names.length; i++) {
							Map<String, String> row = new HashMap<String, String>();
							row.put("key", names[i]);
							row.put("value", vals[i]);
							rows.add(row);
						}
						// The keys key and value bind to the item's name and value views.
						listView.setAdapter(new SimpleAdapter(CertificationCenterActivity.this, rows, R.layout.item_storeinfo_layout,
								new String[] {"key", "value"}, new int[] {R.id.item_sinfo_name, R.id.item_sinfo_val}));
					} else if ("099990".equals(map.get("RSPCOD"))) {
						// 099990 returns to login; any other code shows RSPMSG and closes this
						// screen once the message is confirmed.
						checkLogin();
					} else {
						showMessage(map.get("RSPMSG"), true);
					}
				} catch (DocumentException e) {
					// A body that is not XML is only printed, and the list stays empty.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// netWorkError closes the loading dialog and shows a toast; the screen stays open
				// without rows.
				netWorkError(statusCode, error);
			}

			@Override
			public void onStart() {
				super.onStart();
				// onStart and onFinish bracket the request with the loading dialog, so it closes
				// on success and failure alike.
				showLoadingDialog("正在加载中...");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dismissLoadingDialog();
			}
		});
	}
}
