/*
 * Shows the crash toast on its own thread, which needs its own Looper; loop() keeps the thread
 * alive so the toast can display.
 */
package com.td.three.mmb.pay.net;

import android.os.Looper;
import android.widget.Toast;

class CrashToastThread extends Thread {
	final CrashHandler2 crashHandler;
	
	CrashToastThread(CrashHandler2 crashHandler) {
		this.crashHandler = crashHandler;
	}
	@Override
	public void run() {
		Looper.prepare();
		Toast.makeText(crashHandler.appContext.getApplicationContext(),
				"很抱歉,程序出现异常,即将退出.", Toast.LENGTH_SHORT)
				.show();
		Looper.loop();
	}
}
