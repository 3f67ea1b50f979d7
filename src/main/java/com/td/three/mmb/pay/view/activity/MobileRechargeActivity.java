/*
 * Checks a mobile number and a face value chosen in a radio group, writes the order into the
 * shared DataInfo singleton, then starts the card-swipe screen that reads it. The number field
 * starts filled with the logged-in user's number from PayConstants. The notice link opens
 * HelpActivity with content 2. One listener serves both the notice link and the confirm button,
 * switching on the view id.
 */
package com.td.three.mmb.pay.view.activity;

import com.td.three.mmb.pay.swing.SwingLDCardActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.td.three.mmb.pay.beans.DataInfo;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.HelpActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机充值: the number to top up and a face value; the order goes to the card-swipe screen
 * (DataInfo flag 3, mobile_num, option_value), which pays it by card.
 */
public class MobileRechargeActivity extends BaseActivity implements View.OnClickListener {

	private String title;
	EditText etPhone;
	RadioGroup rgAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_recharge);
		title = getIntent().getStringExtra("title");
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_mobile_recharge);
		titleBar.setActName(title).setCanClickDestory(this, true);
		etPhone = (EditText) findViewById(R.id.et_mobile_recharge_phone);
		etPhone.setText(PayConstants.userMobile);
		rgAmount = (RadioGroup) findViewById(R.id.rg_mobile_recharge_amount);
		findViewById(R.id.tv_mobile_recharge_notice).setOnClickListener(this);
		findViewById(R.id.btn_mobile_recharge_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_mobile_recharge_notice:
			Intent help = new Intent(this, HelpActivity.class);
			help.putExtra("content", 2);
			startActivity(help);
			break;
		case R.id.btn_mobile_recharge_confirm:
			confirm();
			break;
		default:
			break;
		}
	}

	private void confirm() {
		String phone = etPhone.getText().toString().trim();
		// Exactly eleven digits starting with 1; surrounding spaces were trimmed first, so "
		// 12345678901 " passes but "+8612345678901" does not.
		if (!phone.matches("1\\d{10}")) {
			T.showCustomeShort(this, "请输入正确的手机号码");
			return;
		}
		int checked = rgAmount.getCheckedRadioButtonId();
		// RadioGroup returns -1 when no button is checked, so the user must pick a face value
		// before going on.
		if (checked == -1) {
			T.showCustomeShort(this, "请选择充值金额");
			return;
		}
		// The amount comes from the checked button's tag, not its label, so every button in the
		// group needs a tag; a button without one throws a NullPointerException here.
		String money = ((RadioButton) findViewById(checked)).getTag().toString();
		try {
			JSONObject order = new JSONObject();
			order.put("flag", "3");
			order.put("flag_txt", title);
			order.put("money", money);
			order.put("mobile_num", phone);
			// The face value chosen is the supplier's product the swipe screen sends (AppSupplierId).
			order.put("option_value", money);
			DataInfo.getInstance().setJsonObject(order);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		Intent swipe = new Intent();
		swipe.setClass(this, SwingLDCardActivity.class);
		startActivity(swipe);
	}
}
