/*
 * Finds the first non-loopback IPv4 address by walking every network interface in the order the
 * system lists them; any exception or no match gives "".
 */
package com.td.three.mmb.pay.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The handset's own network address, sent as the terminal code of each request.
 */
public class HttpUtil {

	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					// IPv6 addresses are skipped, so a device with only IPv6 addresses gets "".
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
