/*
 * Tests a string against a fixed alphabet or digit list by substring search, with letters matched
 * case-insensitively.
 */
package com.calmeza.safeinputlib;

public final class InputCharChecks {

	public static boolean isLetter(String character) {
		return "abcdefghijklmnopqrstuvwxyz".indexOf(character.toLowerCase()) >= 0;
	}

	public static boolean isDigit(String character) {
		return "0123456789".indexOf(character) >= 0;
	}

}
