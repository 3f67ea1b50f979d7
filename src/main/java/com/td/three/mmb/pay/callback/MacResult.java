package com.td.three.mmb.pay.callback;

/**
 * Message codes sent to the handler by the device callbacks.
 */
public class MacResult {

	/**
	 * Handlers switch on these values as Message.what, so they must stay distinct from each other
	 * and from 1.
	 */
	public static final int RESULT = 31;
	public static final int FAILURE = 32;
	public static final int CODE_95 = 95;
	public static final int CODE_97 = 97;
	public static final int CODE_98 = 98;
	public static final int CODE_99 = 99;
	public static final int CODE_100 = 100;
	public static final int CODE_101 = 101;
	public static final int ERROR = 102;
}
