/*
 * Callback for loading a master key: onLoadMasterKeySucc on success, or onErron with a code and a
 * message.
 */
package com.td.three.mmb.pay.device.newland;

/**
 * 主密钥加载监听器
 */
public interface MasterKeyLoadListener {
	void onLoadMasterKeySucc();

	void onErron(int code, String comment);
}
