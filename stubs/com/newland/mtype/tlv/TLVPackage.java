// Stand-in for the Newland ME3x SDK (outside code): a TLV (BER tag, length, value) package.
package com.newland.mtype.tlv;

import java.io.ByteArrayOutputStream;

public class TLVPackage {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void append(int tag, byte[] value) {
		if (tag > 0xFF) out.write((tag >> 8) & 0xFF);
		out.write(tag & 0xFF);
		if (value.length > 0x7F) out.write(0x81);
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	public byte[] pack() {
		return out.toByteArray();
	}
}
