/*
 * Stand-in for the WeChat SDK (outside code): makes the handle on WeChat. WeChat counts as installed
 * when the package com.tencent.mm is on the device. Nothing leaves the phone: every request the
 * app sends is recorded (sent()) and written to the log, which is what a tester checks.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {
	private static final List<BaseReq> SENT = Collections.synchronizedList(new ArrayList<BaseReq>());

	/**
	 * checkSignature is ignored here; the real SDK uses it to verify WeChat's signature.
	 */
	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registered;

			public boolean registerApp(String id) {
				registered = id;
				return isWXAppInstalled();
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				// Never reads the intent or calls the handler, unlike the real SDK, which passes
				// WeChat's answer to onReq or onResp.
				return false;
			}

			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			public boolean isWXAppSupportAPI() {
				return isWXAppInstalled();
			}

			public boolean sendReq(BaseReq req) {
				if (registered == null || !isWXAppInstalled()) {
					return false;
				}
				SENT.add(req);
				System.out.println("WeChat " + registered + " request " + req.transaction);
				return true;
			}
		};
	}

	/** The requests sent so far, oldest first. */
	public static List<BaseReq> sent() {
		return new ArrayList<BaseReq>(SENT);
	}
}
