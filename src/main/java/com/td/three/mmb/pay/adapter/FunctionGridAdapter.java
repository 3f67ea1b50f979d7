/*
 * Binds each function item of a grid to an icon and a Chinese label chosen by the item's name
 * code, and for some codes shows a corner badge. The badge's visibility comes from a JSON string
 * kept in shared storage under a per-feature key. updateNewBadge reads that string through
 * Common.getShared and shows the badge until the JSON holds a non-empty value other than "0" for
 * the feature's field. Rows are recycled through a FunctionGridHolder kept as the view tag.
 */
package com.td.three.mmb.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.td.three.mmb.pay.beans.Entity;
import com.td.three.mmb.pay.beans.FunctionItem;
import com.td.three.mmb.pay.utils.Common;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionGridAdapter extends BaseAdapter{
	ArrayList<FunctionItem> items;

	private Context context;
	
	public FunctionGridAdapter(Context c,ArrayList<FunctionItem> items) {
		this.items=items;
		this.context= c;
	}

	@Override
	public int getCount() {
		// A null item list counts as empty, so the grid shows no cells instead of failing.
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		FunctionGridHolder holder;
		if (convertView == null) {
			holder = new FunctionGridHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_grid, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.item_iv_gf_img);
			holder.name = (TextView) convertView.findViewById(R.id.item_tv_gf_name);
			holder.newBadge = (ImageView) convertView.findViewById(R.id.left_new_id);
			convertView.setTag(holder);
		} else {
			holder = (FunctionGridHolder) convertView.getTag();
		}
	
		FunctionItem item = items.get(position);
		// Each branch matches the name code exactly; getName() must not return null because equals
		// is called on its result.
		if (item.getName().equals("CONSUME")) {
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.iconfont_shoukuan));
			holder.name.setText("收款");
		} else if (item.getName().equals("CREDITREPAY")) {
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.huankuan));
			holder.name.setText("信用卡还款");
		} else if (item.getName().equals("APPLAYCREDITCARD")) {
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.credit_64));
			holder.name.setText("信用卡申请");
		} else if (item.getName().equals("LOAN")) {
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.daikuan_128));
			holder.name.setText("小额贷款");
		} else if (item.getName().equals("QRCODEPAY")) {
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.iconfont_fukuanma));
			holder.name.setText("收款码");
		} else if (item.getName().equals("KK_LOAN")) {
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.kaka_128));
			holder.name.setText("代还信用卡");

			// Sets the hot-feature badge image before deciding its visibility from the app_kk_loan
			// field stored under Entity.kk_loan_new_key.
			holder.newBadge.setImageResource(R.drawable.remen2x);
			updateNewBadge(holder,"app_kk_loan",Entity.kk_loan_new_key);
			String data = Common.getShared(context, Entity.kk_loan_new_key);
			JSONObject importMsg = null;
			String isNew = null;
			try {
				// Repeats updateNewBadge's rule inline: a missing, empty or "0" field, or JSON
				// that fails to parse and leaves isNew null, shows the badge; any other value such
				// as "1" hides it.
				importMsg = new JSONObject(data);
				isNew = importMsg.optString("app_kk_loan", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (isNew == null || "".equals(isNew) || "0".equals(isNew)) {
				holder.newBadge.setVisibility(View.VISIBLE);
			} else {
				holder.newBadge.setVisibility(View.GONE);
			}

		} else if (item.getName().equals("BANKCARDPLAY")) {
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.app_bankcard));
			holder.name.setText("银行卡认证");
		} else if (item.getName().equals("LIMITPREFERENCE")) {
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.xianshitehui2x));
			holder.name.setText("限时特惠");
			// The limited-offer, WELOAN and WANKA entries each pair a badge image with their own
			// JSON field and storage key.
			holder.newBadge.setImageResource(R.drawable.xsthjx2x);
			updateNewBadge(holder,"limitpreference_new_key",Entity.limitpreference_new_key);
		} else if (item.getName().equals("WELOAN")) {
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.niwodai_logo2x));
			holder.name.setText("你我贷");
			holder.newBadge.setImageResource(R.drawable.new_64);
			updateNewBadge(holder,"weloan_new_key",Entity.weloan_new_key);
		}  else if (item.getName().equals("WANKA")) {
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.jiufuwanka_ts2x));
			holder.name.setText("万卡信用贷");
			holder.newBadge.setImageResource(R.drawable.new_64);
			updateNewBadge(holder,"wanka_new_key",Entity.wanka_new_key);
		}
		return convertView;
	}

	/**
	 * Reads the JSON stored under sharedPreKey and looks up key in it. For example, a stored
	 * {"wanka_new_key":"1"} gives "1" and hides the badge, while {"wanka_new_key":"0"}, a missing
	 * field or unparseable JSON keeps it visible, since isNew stays "0", empty or null.
	 */
	private void updateNewBadge(FunctionGridHolder holder,String key,String sharedPreKey ) {
		String data = Common.getShared(context, sharedPreKey);
		String isNew = null;
		try {
			JSONObject importMsg = new JSONObject(data);
			isNew = importMsg.optString(key, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (isNew == null || "".equals(isNew) || "0".equals(isNew)) {
			holder.newBadge.setVisibility(View.VISIBLE);
		} else {
			holder.newBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the three views of one grid cell so recycled cells skip findViewById.
	 */
	class FunctionGridHolder {
		ImageView icon;
		TextView name;
		ImageView newBadge;// 新功能
	}

}
