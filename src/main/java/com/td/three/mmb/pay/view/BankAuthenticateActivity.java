package com.td.three.mmb.pay.view;

import android.os.Bundle;

import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

/** 银行卡认证: tells why the card has to be authenticated (a withdrawal above the limit). */
public class BankAuthenticateActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_authenticate);
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_bank_authenticate);
		titleBar.setActName("银行卡认证").setCanClickDestory(this, true);
	}
}
