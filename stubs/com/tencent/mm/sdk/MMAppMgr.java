// Stand-in for the WeChat SDK's app-state manager (com.tencent.mm.sdk.MMAppMgr): keeps whether the
// app is marked active (a progress dialog is up).
package com.tencent.mm.sdk;

public class MMAppMgr {
	private static volatile boolean active;

	public static void activate(boolean active) {
		MMAppMgr.active = active;
	}

	public static boolean isActive() {
		return active;
	}
}
