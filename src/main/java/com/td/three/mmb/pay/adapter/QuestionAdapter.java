/*
 * Lists question entries by showing each map's QUES text in a single TextView per row, reusing
 * inflated rows through a QuestionHolder stored as the view tag.
 */
package com.td.three.mmb.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xyf.app.ts.pay.R;

import java.util.List;
import java.util.Map;

public class QuestionAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Must be non-null while the adapter is attached, because getCount and getView read it
	 * directly.
	 */
	private List<Map<String, Object>> records;
	
	
	public QuestionAdapter(Context context, List<Map<String, Object>> records) {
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
		QuestionHolder holder;
		if(convertView!=null){
			holder = (QuestionHolder) convertView.getTag();
		}else{
			holder = new QuestionHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.problem_item, null);
			holder.problemType = (TextView) convertView.findViewById(R.id.tv_problem_type);
			convertView.setTag(holder);
		}
		
		// A missing or null QUES value shows as an empty line through stringOf.
		holder.problemType.setText(stringOf(records.get(position).get("QUES")));
		
		return convertView;
	}

	public static class QuestionHolder {
		TextView problemType;
	}
	
	/**
	 * Swaps the list the rows read from; the view refreshes only after notifyDataSetChanged is
	 * called.
	 */
	public void setRecords(List<Map<String, Object>> records) {
		this.records = records;
	}
	
	/**
	 * Returns an empty string for null so absent keys never reach setText as null.
	 */
	private String stringOf(Object value){
		if(value == null){
			return "";
		}
		
		return value.toString();
	}

}
