package com.td.three.mmb.pay.view;

import android.os.Bundle;

import com.xyf.app.ts.pay.R;

/**
 * The main screen after login: the home, account and more tabs.
 */
public class TabMainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_main);
	}
}
