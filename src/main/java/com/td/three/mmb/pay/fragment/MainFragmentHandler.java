/*
 * Turns message 1 into the banner rotation of MainFragment's adView. Every list entry but the last
 * becomes a banner whose values are all converted to strings, and the last entry's time value, in
 * seconds, sets the interval in milliseconds. Other message codes are ignored.
 */
package com.td.three.mmb.pay.fragment;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the banners (message 1: the banner entries, then the change interval in seconds).
 */
class MainFragmentHandler extends Handler {
	final MainFragment fragment;

	MainFragmentHandler(MainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) msg.obj;
			List<HashMap<String, String>> banners = new ArrayList<HashMap<String, String>>();
			// The list must hold at least the timing entry, since with an empty list subList(0,
			// -1) throws. For example, four entries give three banners.
			for (HashMap<String, Object> entry : list.subList(0, list.size() - 1)) {
				HashMap<String, String> banner = new HashMap<String, String>();
				for (String key : entry.keySet()) {
					banner.put(key, String.valueOf(entry.get(key)));
				}
				banners.add(banner);
			}
			// A time of 5 gives 5000 ms; a value that is not a whole number throws
			// NumberFormatException here.
			long seconds = Long.parseLong(String.valueOf(list.get(list.size() - 1).get("time")));
			fragment.adView.setImageResources(banners, seconds * 1000, fragment.adClickListener);
			fragment.adView.a();
		}
	}
}
