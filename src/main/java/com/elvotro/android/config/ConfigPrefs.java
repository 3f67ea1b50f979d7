/*
 * Persists the reader's settings in one private SharedPreferences file named by PREFS_NAME: four
 * integer package numbers (two for plain requests and two for I21 requests) and two prompt
 * strings. Every getter and setter reopens the file through the Context and reaches its value only
 * through one key constant, so a reader and a writer pair up only when they use the same constant.
 * Integer getters fall back to 0 and string getters to null, so an unsaved number reads the same
 * as a saved 0. Setters write with the blocking commit, so a get right after a set sees the new
 * value.
 */
package com.elvotro.android.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Android参数保存使用SharedPreferences
 */
public class ConfigPrefs {
	
	/** 应用xml文件名称 */
	public static final String PREFS_NAME = "elvotro_config";
	
	/** I21请求AID参数 */
	public static final String AID_PACKAGE_NO_KEY = "elvotro_aid_package_no";

	/** I21请求公钥参数 */
	public static final String PUBKEY_PACKAGE_NO_KEY = "elvotro_pubkey_package_no";
	
	/** 键盘输入行文设置 */
	public static final String INPUT_CARD_MSG_KEY = "elvotro_input_card_msg";
	
	/** 刷卡行文设置 */
	public static final String READ_CARD_MSG_KEY = "elvotro_read_card_msg";
	
	/** 请求I21 AID参数 */
	public static final String I21_AID_PACKAGE_NO_KEY = "elvotro_i21_aid_package_no";
	
	/** 请求I21公钥参数 */
	public static final String I21_PUBKEY_PACKAGE_NO_KEY = "elvotro_i21_pubkey_package_no";
	
	/**
	 * 获取请求AID参数
	 * 
	 * @param context
	 * @return 已保存的AID序列号, 未保存时为0
	 */
	public static int getAidPackageNo(Context context) {
		// Mode 0 is Context.MODE_PRIVATE. Every method here opens the same name with the same
		// mode, so they all share one store.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		return settings.getInt(AID_PACKAGE_NO_KEY, 0);
	}
	
	/**
	 * @desc 保存AID序列号
	 * 
	 * @param context
	 * @param packageNo
	 * @return 已设值
	 */
	public static  int setAidPackageNo(Context context, int packageNo){
		SharedPreferences.Editor settings = context.getSharedPreferences(PREFS_NAME, 0).edit();
	    settings.putInt(AID_PACKAGE_NO_KEY, packageNo);
	    // commit blocks until the write is stored. Its boolean result is not checked here, and
	    // packageNo is returned exactly as given.
	    settings.commit();
	    return packageNo;
	}
	
	/**
	 * 设置刷卡行文提示
	 * 
	 * @param context
	 * @param msg
	 * @return 是否设置成功
	 */
	public static boolean setReadCardMsg(Context context, String msg) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putString(READ_CARD_MSG_KEY, msg);
		// Unlike the integer setters, this one returns commit's result, so false means the prompt
		// was not stored.
		return editor.commit();
	}
	
	/**
	 * 获取请求公钥参数
	 * 
	 * @param context
	 * @return
	 */
	public static int getPubkeyPackageNo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		return settings.getInt(PUBKEY_PACKAGE_NO_KEY, 0);
	}
	
	/**
	 * Works like setAidPackageNo but on the separate PUBKEY_PACKAGE_NO_KEY, so the two numbers
	 * never overwrite each other.
	 */
	public static int setPubkeyPackageNo(Context context, int packageNo) {
		SharedPreferences.Editor settings = context.getSharedPreferences(PREFS_NAME,
				0).edit();
		settings.putInt(PUBKEY_PACKAGE_NO_KEY, packageNo);
		settings.commit();
		return packageNo;
	}
	
	/**
	 * 设置键盘输入金额行文
	 * 
	 * @param context
	 * @param msg
	 * @return
	 */
	public static boolean setInputCardMsg(Context context, String msg) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putString(INPUT_CARD_MSG_KEY, msg);
		return editor.commit();
	}
	
	/**
	 * 保存请求I21 AID参数
	 * @param context
	 * @param packageNo
	 * @return
	 */
	public static int setI21AidPackageNo(Context context, int packageNo) {
		SharedPreferences.Editor settings = context.getSharedPreferences(
				PREFS_NAME, 0).edit();
		settings.putInt(I21_AID_PACKAGE_NO_KEY, packageNo);
		settings.commit();
		return packageNo;
	}
	
	/**
	 * 获取刷卡行文提示
	 * 
	 * @param context
	 * @return
	 */
	public static String getReadCardMsg(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// Null means no prompt was ever saved, so a caller needs its own fallback text.
		return settings.getString(READ_CARD_MSG_KEY, null);
	}
	
	/**
	 * 获取请求I21公钥参数
	 * 
	 * @param context
	 * @return
	 */
	public static int getI21PubkeyPackageNo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		return settings.getInt(I21_PUBKEY_PACKAGE_NO_KEY, 0);
	}
	
	/**
	 * 获取请求I21 AID参数
	 * 
	 * @param context
	 * @return
	 */
	public static int getI21AidPackageNo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, 0);
		return settings.getInt(I21_AID_PACKAGE_NO_KEY, 0);
	}
	
	/**
	 * Stored under its own key, apart from PUBKEY_PACKAGE_NO_KEY, so the I21 and plain public-key
	 * numbers change independently.
	 */
	public static int setI21PubkeyPackageNo(Context context, int packageNo) {
		SharedPreferences.Editor settings = context.getSharedPreferences(
				PREFS_NAME, 0).edit();
		settings.putInt(I21_PUBKEY_PACKAGE_NO_KEY, packageNo);
		settings.commit();
		return packageNo;
	}
	
	/**
	 * 获取键盘输入金额行文
	 * 
	 * @param context
	 * @return
	 */
	public static String getInputCardMsg(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		return settings.getString(INPUT_CARD_MSG_KEY, null);
	}
	
}
