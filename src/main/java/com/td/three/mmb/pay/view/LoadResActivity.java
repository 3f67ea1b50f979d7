/*
 * Shows its layout, then on a worker thread installs MultiDex, saves the digest through AppContext
 * and finishes from that thread. Back presses do nothing until then.
 */
package com.td.three.mmb.pay.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.td.three.mmb.pay.net.AppContext;
import com.xyf.app.ts.pay.R;

/**
 * Shown in its own process (":mini") while the main process waits at its first start after an
 * update: loads the secondary dex files, records their digest for AppContext, and closes.
 */
public class LoadResActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load_res);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Install comes first so that the digest is saved only once the dex files are
				// loaded.
				MultiDex.install(getApplication());
				((AppContext) getApplication()).saveDexSha1(getApplicationContext());
				finish();
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// The main process is waiting for the dex files: the screen cannot be left.
	}
}
