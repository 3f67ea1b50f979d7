/*
 * Displays the dial test layout; the screen adds no listeners or state beyond inflating that
 * resource in onCreate.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;

import com.xyf.app.ts.pay.R;

public class DialTestActivity extends Activity{
	
	private static final String logTag = "demo_tag_dialTestActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_device_dial);
	}

}
