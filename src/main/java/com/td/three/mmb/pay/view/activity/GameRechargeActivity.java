/*
 * Collects an account and a whole-yuan amount, picks game card or QQ coins from the radio group,
 * stores the order as a JSON object in the DataInfo singleton and opens the card-swipe screen,
 * which reads that shared object. The order must be stored before the swipe screen starts. The
 * title comes from the launching intent and goes both to the title bar and into the order as
 * flag_txt.
 */
package com.td.three.mmb.pay.view.activity;

import com.td.three.mmb.pay.swing.SwingLDCardActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.td.three.mmb.pay.beans.DataInfo;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏充值: a game card or QQ coins (flag_sub "1") for an account, paid by card on the card-swipe
 * screen (DataInfo flag 4; the account goes as charge_type).
 */
public class GameRechargeActivity extends BaseActivity {

	private String title;
	RadioGroup rgType;
	EditText etAccount;
	EditText etAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_recharge);
		title = getIntent().getStringExtra("title");
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_game_recharge);
		titleBar.setActName(title).setCanClickDestory(this, true);
		rgType = (RadioGroup) findViewById(R.id.rg_game_recharge_type);
		etAccount = (EditText) findViewById(R.id.et_game_recharge_account);
		etAmount = (EditText) findViewById(R.id.et_game_recharge_amount);
		findViewById(R.id.btn_game_recharge_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
	}

	private void confirm() {
		String account = etAccount.getText().toString().trim();
		if (account.length() == 0) {
			T.showCustomeShort(this, "请输入充值账号");
			return;
		}
		String money = etAmount.getText().toString().trim();
		// The amount must be one to five digits with no leading zero, so 1 to 99999; "0", "050",
		// "100000" and "12.5" are all refused.
		if (!money.matches("[1-9]\\d{0,4}")) {
			T.showCustomeShort(this, "请输入正确的充值金额");
			return;
		}
		// Any other checked button, or none at all (-1), counts as a game card, so flag_sub falls
		// back to "0".
		boolean qq = rgType.getCheckedRadioButtonId() == R.id.rb_game_recharge_qq;
		try {
			JSONObject order = new JSONObject();
			order.put("flag", "4");
			order.put("flag_sub", qq ? "1" : "0");
			order.put("flag_txt", title);
			order.put("money", money);
			order.put("charge_type", account);
			DataInfo.getInstance().setJsonObject(order);
		} catch (JSONException e) {
			e.printStackTrace();
			// On a JSON failure the order is never handed to DataInfo and the swipe screen is not
			// opened.
			return;
		}
		Intent swipe = new Intent();
		swipe.setClass(this, SwingLDCardActivity.class);
		startActivity(swipe);
	}
}
