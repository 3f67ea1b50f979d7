// Stand-in for the Cylalix SDK's card-BIN table helper (outside code): joins the BIN entries the
// server sends into the one string DeviceApi.addBinB / LoadBinC load into the reader.
package com.common.util.bin;

import java.util.List;

public class BinInfoBuilder {
	public static String buildBinB(List list) {
		return join(list);
	}

	public static String buildBinC(List list) {
		return join(list);
	}

	private static String join(List list) {
		StringBuilder sb = new StringBuilder();
		if (list == null) return "";
		for (Object o : list) {
			if (o == null) continue;
			if (sb.length() > 0) sb.append(',');
			sb.append(o.toString().trim());
		}
		return sb.toString();
	}
}
