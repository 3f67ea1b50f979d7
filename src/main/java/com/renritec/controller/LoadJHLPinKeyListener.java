package com.renritec.controller;

/**
 * 载入pin密钥回调
 * 
 */
public interface LoadJHLPinKeyListener
{
	/**
	 * Success callback for the PIN key load; failures come through onError.
	 */
	public void LoadPinKeySucc();
	/**
	 * 错误回调
	 * @param error 错误ID
	 * @param errorMessage 错误信息
	 */
	public void onError(int error, String errorMessage);
}
