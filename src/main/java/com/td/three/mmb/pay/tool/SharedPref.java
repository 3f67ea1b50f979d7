/*
 * Wraps one named private SharedPreferences file in typed getters and setters. getInstance builds
 * a new wrapper on each call, so two wrappers with the same name share one file. Every put commits
 * before it returns, so the next get on any wrapper sees the value.
 */
package com.td.three.mmb.pay.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store (one SharedPreferences file).
 */
public class SharedPref {
	private final SharedPreferences preferences;

	private SharedPref(String name, Context context) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static SharedPref getInstance(String name, Context context) {
		return new SharedPref(name, context);
	}

	public String getSharePrefString(String key) {
		// A key that was never written reads as "", so callers cannot tell an absent value from a
		// stored empty one.
		return preferences.getString(key, "");
	}

	public String getSharePrefString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void putSharePrefString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public boolean getSharePrefBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void putSharePrefBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public int getSharePrefInteger(String key) {
		return preferences.getInt(key, 0);
	}

	public void putSharePrefInteger(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	/** Keeps the reader chosen in a search: its name and address. */
	public void putDeviceInfo(com.landicorp.robert.comm.api.DeviceInfo info) {
		// A null info writes "" to both keys in the same commit, so name and address are always
		// replaced together.
		preferences.edit().putString("DEVICE_NAME", info == null ? "" : info.getName())
				.putString("DEVICE_ADDRESS", info == null ? "" : info.getIdentifier()).commit();
	}
}
