/*
 * A menu screen with two buttons: one starts XYFJActivity to take a payment, the other starts
 * MyCodeActivity for the merchant's own code. Unlike the recharge screens, its title is fixed
 * rather than read from the intent.
 */
package com.td.three.mmb.pay.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.xyfj.XYFJActivity;
import com.xyf.app.ts.pay.R;

/**
 * 二维码支付 (home tile QRCODEPAY): take a QR payment (amount, then scan the customer's code or
 * show a code for the customer) or show the merchant's own collection code.
 */
public class QRCodePayActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_pay);
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_qrcode_pay);
		titleBar.setActName("二维码支付").setCanClickDestory(this, true);
		findViewById(R.id.btn_qrcode_pay_collect).setOnClickListener(this);
		findViewById(R.id.btn_qrcode_pay_mycode).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// There is no default branch, so a click from any other view does nothing.
		switch (v.getId()) {
		case R.id.btn_qrcode_pay_collect:
			startActivity(new Intent(this, XYFJActivity.class));
			break;
		case R.id.btn_qrcode_pay_mycode:
			startActivity(new Intent(this, MyCodeActivity.class));
			break;
		}
	}
}
