/*
 * Callback for loading a PIN key: onLoadPinKeySucc on success, or onErron with a code and a
 * message. loadPinKey and the four-argument loadWorkingKey report through it.
 */
package com.td.three.mmb.pay.device.newland;

/**
 * 
 * PIN密钥加载监听器
 * 
 */
public interface PinKeyLoadListener {

	void onLoadPinKeySucc();

	void onErron(int code, String comment);
}
