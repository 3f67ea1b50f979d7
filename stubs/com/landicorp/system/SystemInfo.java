// Stand-in for the Landi terminal system info (com.landicorp.system.SystemInfo): the area id comes
// from the setting landi.areaId (default "0000").
package com.landicorp.system;

public class SystemInfo {
	public static String getAreaId() {
		return System.getProperty("landi.areaId", "0000");
	}
}
