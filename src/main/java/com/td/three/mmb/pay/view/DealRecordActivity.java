/*
 * The adapter is bound once in onCreate to the list field. Every reload in onResume clears and
 * refills that same list before notifyDataSetChanged, so the rows always come from the latest
 * reply. The request runs in DealRecordTask with the app token as USRMP, and its reply map carries
 * the orders under GRP. Row clicks read the same list by position to open a detail screen.
 */
package com.td.three.mmb.pay.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.td.three.mmb.pay.beans.URLs;
import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.activity.BarCodeActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 交易记录: the merchant's orders (账户明细, 800017), newest first. A row opens the detail screen
 * of its order type (PRDORDTYPE).
 */
public class DealRecordActivity extends BaseActivity {
	private ListView listView;
	private TextView tvEmpty;
	/**
	 * Shared with the adapter, so it must be changed in place and never replaced, or the list view
	 * stops seeing updates.
	 */
	private final ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_record);
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_deal_record);
		titleBar.setActName("交易记录").setCanClickDestory(this, true);
		tvEmpty = (TextView) findViewById(R.id.tv_deal_record_empty);
		listView = (ListView) findViewById(R.id.lv_deal_record);
		adapter = new SimpleAdapter(this, list, R.layout.deal_record_item,
				new String[] { "TRANSORTNAME", "ORDAMT", "ORDERDATE", "ORDSTATUSNAME" },
				new int[] { R.id.tv_deal_record_name, R.id.tv_deal_record_amt, R.id.tv_deal_record_date,
						R.id.tv_deal_record_status });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDetail(list.get(position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so the list refreshes after a detail screen closes.
		new DealRecordTask().execute(((AppContext) getApplicationContext()).getToken());
	}

	/** Opens the detail screen of the order's type. */
	final void showDetail(Map<String, Object> order) {
		// A missing PRDORDTYPE becomes the text null and falls through to the unsupported toast.
		String type = String.valueOf(order.get("PRDORDTYPE"));
		Class<?> detail;
		if ("1".equals(type)) {
			detail = RechargeDetailActivity.class;
		} else if ("3".equals(type)) {
			detail = WithdrawDetailsActivity.class;
		} else if ("4".equals(type)) {
			detail = CreditcardActivity.class;
		} else if ("5".equals(type)) {
			detail = GamechargeActivity.class;
		} else if ("6".equals(type)) {
			detail = PhonerechargeActivity.class;
		} else if ("7".equals(type)) {
			detail = CouponDealActivity.class;
		} else if ("8".equals(type)) {
			detail = BarCodeActivity.class;
		} else {
			Toast.makeText(this, "暂不支持查看该交易详情", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, detail);
		// Each detail screen receives the order number and status name under prdOrdNo and
		// ordStatus.
		intent.putExtra("prdOrdNo", String.valueOf(order.get("PRDORDNO")));
		intent.putExtra("ordStatus", String.valueOf(order.get("ORDSTATUSNAME")));
		startActivity(intent);
	}

	class DealRecordTask extends AsyncTask<String, Integer, Map<String, Object>> {
		private ShowDialog dialog;

		@Override
		protected void onPreExecute() {
			// The task shows its own ShowDialog, separate from the base class's loading dialog.
			dialog = new ShowDialog(DealRecordActivity.this);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Map<String, Object> doInBackground(String... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("USRMP", params[0]);
			// Runs off the main thread; onPostExecute treats a null result as a network failure.
			return ApiClient.postForXmlMap(URLs.DEAL_RECORD_QUERY, map);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, Object> map) {
			dialog.cancel();
			if (map == null) {
				Toast.makeText(DealRecordActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			} else if ("000000".equals(map.get("RSPCOD"))) {
				list.clear();
				Object obj = map.get("GRP");
				// GRP comes either as a list of order maps or, for a single order, as one map. For
				// example, one order gives a list of size one, and no GRP gives an empty list and
				// shows the empty view.
				if (obj instanceof List<?>) {
					list.addAll((List<Map<String, Object>>) obj);
				} else if (obj instanceof Map<?, ?>) {
					list.add((Map<String, Object>) obj);
				}
				adapter.notifyDataSetChanged();
				tvEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
			} else if ("099990".equals(map.get("RSPCOD"))) {
				// 099990 returns to login; other codes toast RSPMSG and keep the old rows.
				checkLogin();
			} else {
				Toast.makeText(DealRecordActivity.this, String.valueOf(map.get("RSPMSG")), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(map);
		}
	}
}
