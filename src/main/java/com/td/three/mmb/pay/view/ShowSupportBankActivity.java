/*
 * Fetches the bank list once in onCreate through an HttpChannel and shows each node's BANKNAME in
 * a plain ListView. The loading dialog shown before the request is dismissed in both callbacks,
 * and the channel is released in onDestroy.
 */
package com.td.three.mmb.pay.view;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.td.three.mmb.pay.tool.HttpChannel;
import com.td.three.mmb.pay.tool.HttpRequest;
import com.td.three.mmb.pay.tool.ResponseCallback;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支持银行列表：the banks a settlement card may belong to, from the bank list request (800244).
 */
public class ShowSupportBankActivity extends BaseActivity {
	private HttpChannel channel;
	private ListView bankList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_support_bank);
		((CommonTitleBar) findViewById(R.id.titlebar_support_bank)).setActName("支持银行").setCanClickDestory(this, true);
		bankList = (ListView) findViewById(R.id.lv_support_bank);
		channel = new HttpChannel(1);
		showLoadingDialog();
		channel.request(new HttpRequest("https://mobilepay.example/RMobPay/800244.xml",
				new HashMap<String, Object>(), new ResponseCallback() {

					@Override
					public void onSuccess(Map<String, Object> data, int status) {
						dismissLoadingDialog();
						if (!"000000".equals(data.get("RSPCOD"))) {
							Toast.makeText(ShowSupportBankActivity.this, String.valueOf(data.get("RSPMSG")), Toast.LENGTH_SHORT).show();
							return;
						}
						List<Object> nodes = new ArrayList<Object>();
						// NODE is accepted either as a List of rows or as a single Map row, and
						// both become one list; any other value, including a missing NODE, leaves
						// it empty and the list view blank.
						if (data.get("NODE") instanceof List) {
							nodes.addAll((List<?>) data.get("NODE"));
						} else if (data.get("NODE") instanceof Map) {
							nodes.add(data.get("NODE"));
						}
						List<String> names = new ArrayList<String>();
						for (Object node : nodes) {
							// Each node is cast to Map; a node without BANKNAME shows the text
							// null, since String.valueOf renders null that way.
							names.add(String.valueOf(((Map<?, ?>) node).get("BANKNAME")));
						}
						bankList.setAdapter(new ArrayAdapter<String>(ShowSupportBankActivity.this,
								android.R.layout.simple_list_item_1, names));
					}

					@Override
					public void onFailure(int status) {
						dismissLoadingDialog();
						Toast.makeText(ShowSupportBankActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
					}
				}));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		channel.release();
	}
}
