/*
 * Holds static screen size and layout scale; scale stays 1 until setScaledParams replaces it.
 */
package com.td.three.mmb.pay.widget.keyboard;

/**
 * Screen size and the scale that keyboard layouts are sized by.
 */
public class LPUtils {
	public static int screenWidth_;
	public static int screenHeight_;
	public static float scale = 1f;

	public static void setScaledParams(float scaledParams) {
		scale = scaledParams;
	}
}
