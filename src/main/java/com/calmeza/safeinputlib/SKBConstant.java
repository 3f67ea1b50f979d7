package com.calmeza.safeinputlib;

/**
 * Constants for the keyboard types.
 */
public class SKBConstant {

	/**
	 * 数字字母键盘
	 */
	public static final int NUM_KEYBOARD = 2;

	/**
	 * 字母键盘
	 */
	public static final int LETTERS_KEYBOARD = 1;

}
