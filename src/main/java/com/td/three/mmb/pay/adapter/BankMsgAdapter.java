/*
 * A ListView adapter over a list of maps, one row per map; it holds the list by reference and
 * never copies it.
 */
package com.td.three.mmb.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.td.three.mmb.pay.utils.StringUtils;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of card verification records: card number, date and state of the verification. The list
 * is the caller's and is shown as it stands at each notifyDataSetChanged.
 */
public class BankMsgAdapter extends BaseAdapter {
	private final ArrayList<HashMap<String, Object>> list;
	private final LayoutInflater inflater;

	public BankMsgAdapter(ArrayList<HashMap<String, Object>> list, Context context) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; all three texts are set again below, so no stale text
		// from another row remains.
		if (convertView == null) {
			// attachToRoot is false because the ListView adds the row itself.
			convertView = inflater.inflate(R.layout.item_bank_msg, parent, false);
		}
		// Each row reads the keys BANKCARD_CODE, AUTH_DATE_TEXT and AUTH_STATUS_TEXT, and each
		// value goes through StringUtils.toString before it is shown.
		HashMap<String, Object> item = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_bank_msg_card)).setText(StringUtils.toString(item.get("BANKCARD_CODE")));
		((TextView) convertView.findViewById(R.id.tv_bank_msg_date)).setText(StringUtils.toString(item.get("AUTH_DATE_TEXT")));
		((TextView) convertView.findViewById(R.id.tv_bank_msg_status)).setText(StringUtils.toString(item.get("AUTH_STATUS_TEXT")));
		return convertView;
	}
}
