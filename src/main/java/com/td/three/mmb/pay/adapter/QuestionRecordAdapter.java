/*
 * Shows submitted question records in rows built from the same layout the card records use, with a
 * type/heading title, a reformatted submit time and a solved or pending label. Rows are recycled
 * through a QuestionRecordHolder tag, and setRecords swaps the backing list.
 */
package com.td.three.mmb.pay.adapter;

import android.content.Context;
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

public class QuestionRecordAdapter extends BaseAdapter {

	private Context context;

	private List<Map<String, Object>> records;
	
	
	public QuestionRecordAdapter(Context context, List<Map<String, Object>> records) {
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
		QuestionRecordHolder holder;
		if(convertView!=null){
			holder = (QuestionRecordHolder) convertView.getTag();
		}else{
			
			holder = new QuestionRecordHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.texbill_record_item, null);
			// The card-number view of the shared layout holds the question title here.
			holder.title = (TextView) convertView.findViewById(R.id.tv_texbill_card_no);
			holder.time = (TextView) convertView.findViewById(R.id.tv_texbill_creat_time);
			holder.status = (TextView) convertView.findViewById(R.id.tv_texbill_status);
			convertView.setTag(holder);
		}
		// Joins QUES_TYPE and QUES_HEAD with a slash; missing values become empty strings, so a
		// record with only a heading shows as "/heading".
		holder.title.setText(stringOf(records.get(position).get("QUES_TYPE"))+"/"+stringOf(records.get(position).get("QUES_HEAD")));
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// SUB_TIME arrives as yyyyMMddHHmmss and is shown as yyyy-MM-dd HH:mm:ss; an empty value
		// skips this, and a parse error is logged without changing the text.
		if(!"".equals(stringOf(records.get(position).get("SUB_TIME")))){
			try {
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
				holder.time.setText("时间："+sdf.format(sdf2.parse(stringOf(records.get(position).get("SUB_TIME")))));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String status = stringOf(records.get(position).get("STATUS"));
		// Status "0" means solved and gets an orange label, "1" means pending and gets grey; other
		// codes set nothing.
		if("0".equals(status)){
			holder.status.setText("已解决");
			holder.status.setTextColor(Color.parseColor("#ff9900"));
		}else if("1".equals(status)){
			holder.status.setText("待解决");
			holder.status.setTextColor(Color.GRAY);
		}
		return convertView;
	}

	public static class QuestionRecordHolder {
		TextView title;
		TextView time;
		TextView status;
	}
	
	public void setRecords(List<Map<String, Object>> records) {
		this.records = records;
	}
	
	private String stringOf(Object value){
		if(value == null){
			return "";
		}
		
		return value.toString();
	}

}
