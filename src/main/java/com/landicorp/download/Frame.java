/*
 * Builds one link frame and serializes it: encode writes the header, data and trailer and appends
 * a one-byte XOR check. Downloader.resolve rechecks received frames by calling encode on what it
 * parsed.
 */
package com.landicorp.download;

import java.util.ArrayList;
import java.util.List;

/**
 * A link frame: STX, type ('A' ACK, 'N' NAK, 'D' data, 'M' message, 'P' parameter), 16-bit
 * number, 16-bit length, data, ETX, and the LRC (XOR of type through ETX).
 */
class Frame {
	static final byte STX = 0x02;
	static final byte ETX = 0x03;

	private final byte type;
	private int number;
	private final List<Byte> data;

	Frame(byte type, List<Byte> data) {
		this.type = type;
		this.data = data == null ? new ArrayList<Byte>() : data;
	}

	Frame(byte type, int number, List<Byte> data) {
		this(type, data);
		this.number = number;
	}

	static List<Byte> bytes(byte[] b) {
		List<Byte> l = new ArrayList<Byte>(b.length);
		for (byte x : b) l.add(x);
		return l;
	}

	byte getType() {
		return type;
	}

	int getNumber() {
		return number;
	}

	void setNumber(int number) {
		this.number = number & 0xFFFF;
	}

	List<Byte> getData() {
		return data;
	}

	byte[] encode() {
		int n = data.size();
		// Eight framing bytes: STX, type, two number bytes, two length bytes, ETX and LRC. For
		// example, 3 data bytes give an 11-byte frame.
		byte[] b = new byte[n + 8];
		b[0] = STX;
		b[1] = type;
		b[2] = (byte) (number >> 8);
		b[3] = (byte) number;
		b[4] = (byte) (n >> 8);
		b[5] = (byte) n;
		for (int i = 0; i < n; i++) b[6 + i] = data.get(i);
		b[6 + n] = ETX;
		byte lrc = 0;
		// The XOR covers index 1 through the ETX at n + 6, leaving out STX and the LRC slot.
		for (int i = 1; i < n + 7; i++) lrc ^= b[i];
		b[7 + n] = lrc;
		return b;
	}
}
