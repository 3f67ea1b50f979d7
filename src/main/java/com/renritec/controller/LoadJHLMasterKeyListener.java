package com.renritec.controller;

/**
 * 载入主密钥回调
 * 
 */
public interface LoadJHLMasterKeyListener
{
	/**
	 * Success callback for the master key load; failures come through onError.
	 */
	public void LoadMasterKeySucc();
	/**
	 * 错误回调
	 * @param error 错误ID
	 * @param errorMessage 错误信息
	 */
	public void onError(int error, String errorMessage);
}
