/*
 * Process-wide frame counter: next returns the current value and advances it by 8 modulo 65536, so
 * 65528 is followed by 0.
 */
package com.landicorp.download;

/**
 * Number of the next frame sent. A data frame takes the number and moves it on by 8 (16-bit,
 * wrapping); the device acknowledges frame N with an ACK numbered N+1.
 */
class SequenceCounter {
	private static int value;

	static synchronized int getValue() {
		return value;
	}

	/**
	 * Masking stores a negative short as unsigned, so -1 becomes 65535.
	 */
	static synchronized void setValue(short v) {
		value = v & 0xFFFF;
	}

	static synchronized int next() {
		int n = value;
		value = (value + 8) & 0xFFFF;
		return n;
	}
}
