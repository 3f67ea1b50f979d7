/*
 * Fills a list row for each card record map, showing its card number, a creation time reformatted
 * from a compact timestamp, and a status label. getView reuses recycled rows through a
 * CardRecordHolder stored as the view tag, and setRecords swaps the backing list in place.
 */
package com.td.three.mmb.pay.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xyf.app.ts.pay.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class CardRecordAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Each map is one record, read by the keys CARD_NO, CREAT_TIME and STATUS; getCount
	 * dereferences the list directly, so it must not be null.
	 */
	private List<Map<String, Object>> records;
	
	
	public CardRecordAdapter(Context context, List<Map<String, Object>> records) {
		super();
		this.context = context;
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		CardRecordHolder holder;
		if(convertView!=null){
			holder = (CardRecordHolder) convertView.getTag();
		}else{
			holder = new CardRecordHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.texbill_record_item, null);
			holder.cardNo = (TextView) convertView.findViewById(R.id.tv_texbill_card_no);
			holder.time = (TextView) convertView.findViewById(R.id.tv_texbill_creat_time);
			holder.status = (TextView) convertView.findViewById(R.id.tv_texbill_status);
			// Keeps the layout's default status colours so each later bind can restore them before
			// choosing green or red.
			holder.statusColor = holder.status.getTextColors();
			convertView.setTag(holder);
		}
		holder.cardNo.setText("卡号："+stringOf(""+records.get(position).get("CARD_NO")));
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Parses a fourteen-digit yyyyMMddHHmmss value and prints it with dashes and colons; an
		// empty or missing value skips the time, and a parse error is only logged.
		if(!"".equals(stringOf(records.get(position).get("CREAT_TIME")))){
			try {
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
				holder.time.setText("时间："+sdf.format(sdf2.parse(stringOf(records.get(position).get("CREAT_TIME")))));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String status = stringOf(records.get(position).get("STATUS"));
		// Status codes run from 0 to 3. Only 2 and 3 set a colour, so 0 and 1 show the view's
		// original colour.
		holder.status.setTextColor(holder.statusColor);
		if("0".equals(status)){
			holder.status.setText("未提交");
		}else if("1".equals(status)){
			holder.status.setText("审核中");
		}else if("2".equals(status)){
			holder.status.setText("已通过");
			holder.status.setTextColor(Color.GREEN);
		}else if("3".equals(status)){
			holder.status.setText("未通过");
			holder.status.setTextColor(Color.RED);
		}
		return convertView;
	}

	public static class CardRecordHolder {
		TextView cardNo;
		TextView time;
		TextView status;
		ColorStateList statusColor;
	}
	
	/**
	 * Replaces the backing list; rows only redraw after notifyDataSetChanged is called on this
	 * adapter.
	 */
	public void setRecords(List<Map<String, Object>> records) {
		this.records = records;
	}
	
	/**
	 * Turns null into an empty string so missing map keys compare as empty.
	 */
	private String stringOf(Object value){
		if(value == null){
			return "";
		}
		
		return value.toString();
	}

}
