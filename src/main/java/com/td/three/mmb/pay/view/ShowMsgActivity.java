/*
 * Shows the outcome of a request passed as the code and msg extras, and closes on its button.
 */
package com.td.three.mmb.pay.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.xyf.app.ts.pay.R;

/**
 * The result of a submitted request: code "000000" shows success, any other code a failure, with
 * the server's message.
 */
public class ShowMsgActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_msg);
		// Only the exact string 000000 counts as success, so a missing code extra shows failure;
		// the flag picks both the title text and its colour.
		boolean success = "000000".equals(getIntent().getStringExtra("code"));
		TextView title = (TextView) findViewById(R.id.tv_show_msg_title);
		title.setText(success ? "提交成功" : "提交失败");
		title.setTextColor(getResources().getColor(success ? R.color.sweet_success : R.color.sweet_error));
		((TextView) findViewById(R.id.tv_show_msg)).setText(getIntent().getStringExtra("msg"));
		findViewById(R.id.btn_show_msg_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
