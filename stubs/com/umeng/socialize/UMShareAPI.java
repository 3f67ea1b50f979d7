// Stand-in for the Umeng share SDK (outside service, not rebuilt): the app only initialises it.
package com.umeng.socialize;

import android.content.Context;

public class UMShareAPI {
	private static UMShareAPI instance;

	public static synchronized UMShareAPI get(Context context) {
		if (instance == null) {
			instance = new UMShareAPI();
		}
		return instance;
	}
}
