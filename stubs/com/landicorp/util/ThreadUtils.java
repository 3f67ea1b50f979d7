// Stand-in for the Landi AndComLib thread helper (com.landicorp.util.ThreadUtils).
package com.landicorp.util;

public class ThreadUtils {
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
