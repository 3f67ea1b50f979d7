// Stand-in for the Landi AndComLib test-frame base screen
// (com.landicorp.testframe.AndComLibBaseActivity): an Activity that logs its start and end.
package com.landicorp.testframe;

import android.app.Activity;
import android.os.Bundle;

import com.landicorp.log.Logger2;

public class AndComLibBaseActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger2.log("landi_tag_testframe", "start " + getClass().getSimpleName());
	}

	@Override
	protected void onDestroy() {
		Logger2.log("landi_tag_testframe", "end " + getClass().getSimpleName());
		super.onDestroy();
	}
}
