/*
 * Persists string settings as a java.util.Properties file named "config" inside the app's private
 * "config" directory. Every read loads the whole file, and every change loads it, edits that copy
 * and rewrites the file, so nothing is cached in memory. A single shared instance holds the
 * context used to locate the directory.
 */
package com.td.three.mmb.pay.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * 配置文件管理类
 */
public class ConfigStore {
	public static final String KEY_UNIQUE_ID = "APP_UNIQUEID";

	public static final String KEY_COOKIE = "cookie";
	
	private static ConfigStore instance;
	private final static String CONFIG_FILE_NAME = "config";
	private Context context;
	
	/**
	 * The first caller's context is kept for the life of the process; later calls ignore their
	 * argument.
	 */
	public static ConfigStore getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigStore();
			instance.context=context;
		}
		return instance;
	}

	public static SharedPreferences getDefaultPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	public String getProperty(String key) {
		Properties props = loadProperties();
		return props != null?props.getProperty(key):null;
	}

	/**
	 * Returns an empty Properties, never null, when the file is missing or unreadable; both load
	 * errors and failures closing a stream that never opened are swallowed.
	 */
	public Properties loadProperties() {
		FileInputStream fis = null;
		Properties props = new Properties();
		try {
			File dirConf = context.getDir("config", 0);
			fis = new FileInputStream(dirConf.getPath()+File.separator+CONFIG_FILE_NAME);
			props.load(fis);
		} catch (Exception e) {
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return props;
	}

	/**
	 * Truncates and rewrites the whole file with the given set; errors are printed, not thrown.
	 */
	private void saveProperties(Properties props) {
		FileOutputStream fos = null;
		try {
			File dirConf = context.getDir("config", 0);
			File conf = new File(dirConf, CONFIG_FILE_NAME);
			fos = new FileOutputStream(conf);
			props.store(fos, null);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Merges rather than replaces: keys in props overwrite stored ones, and every other stored key
	 * is kept.
	 */
	public void updateProperties(Properties props) {
		Properties properties = loadProperties();
		properties.putAll(props);
		saveProperties(properties);
	}

	public void setProperty(String key, String value) {
		Properties props = loadProperties();
		props.setProperty(key, value);
		saveProperties(props);
	}

	public void removeProperties(String... keys) {
		Properties props = loadProperties();
		for (String key : keys) {
			props.remove(key);
		}
		saveProperties(props);
	}
}
