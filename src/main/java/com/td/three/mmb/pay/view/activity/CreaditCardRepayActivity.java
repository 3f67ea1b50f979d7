/*
 * Collects a credit-card repayment order and hands it to the card-swipe screen. confirm validates
 * the fields in order and stops at the first failure with a toast. Only when all pass does it
 * store the order as a JSONObject in the DataInfo singleton and start SwingLDCardActivity, so the
 * order travels through DataInfo, not through the intent.
 */
package com.td.three.mmb.pay.view.activity;

import com.td.three.mmb.pay.swing.SwingLDCardActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.td.three.mmb.pay.beans.DataInfo;
import com.td.three.mmb.pay.utils.Checkingroutine;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信用卡还款: the credit card, its holder and ID number and the amount, paid by card on the
 * card-swipe screen (DataInfo flag 2: credit_num, credit_people, certid).
 */
public class CreaditCardRepayActivity extends BaseActivity {

	/**
	 * Shown as the screen title and sent as flag_txt.
	 */
	private String title;
	EditText etCardNo;
	EditText etName;
	EditText etIdNo;
	EditText etAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creadit_card_repay);
		title = getIntent().getStringExtra("title");
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_credit_repay);
		titleBar.setActName(title).setCanClickDestory(this, true);
		etCardNo = (EditText) findViewById(R.id.et_credit_repay_card_no);
		etName = (EditText) findViewById(R.id.et_credit_repay_name);
		etIdNo = (EditText) findViewById(R.id.et_credit_repay_id_no);
		etAmount = (EditText) findViewById(R.id.et_credit_repay_amount);
		findViewById(R.id.btn_credit_repay_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
	}

	private void confirm() {
		// Spaces are stripped first, so a number typed in groups of four still passes; 13 to 19
		// digits are accepted.
		String cardNo = etCardNo.getText().toString().replace(" ", "");
		if (!cardNo.matches("\\d{13,19}")) {
			T.showCustomeShort(this, "请输入正确的信用卡卡号");
			return;
		}
		String name = etName.getText().toString().trim();
		if (name.length() == 0) {
			T.showCustomeShort(this, "请输入持卡人姓名");
			return;
		}
		// Upper-cased so a lowercase x check character is validated and stored as X.
		String idNo = etIdNo.getText().toString().trim().toUpperCase();
		try {
			// Any non-empty text returned is shown as the error, and an exception also counts as
			// an invalid number.
			String idError = Checkingroutine.IDCard.IDCardValidate(idNo);
			if (idError.length() > 0) {
				T.showCustomeShort(this, idError);
				return;
			}
		} catch (Exception e) {
			T.showCustomeShort(this, "请输入正确的身份证号码");
			return;
		}
		String money = etAmount.getText().toString().trim();
		// Whole amounts only, 1 to 999999, with no leading zero or decimals: 500 passes, while 0,
		// 050 and 12.5 fail.
		if (!money.matches("[1-9]\\d{0,5}")) {
			T.showCustomeShort(this, "请输入正确的还款金额");
			return;
		}
		try {
			JSONObject order = new JSONObject();
			order.put("flag", "2");
			order.put("flag_txt", title);
			order.put("money", money);
			order.put("credit_num", cardNo);
			order.put("credit_people", name);
			order.put("certid", idNo);
			DataInfo.getInstance().setJsonObject(order);
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON failure returns without opening the swipe screen.
			return;
		}
		Intent swipe = new Intent();
		swipe.setClass(this, SwingLDCardActivity.class);
		startActivity(swipe);
	}
}
