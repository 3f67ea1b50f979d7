// Stand-in for the WeChat SDK's helpers (com.tencent.mm.sdk.platformtools.Util): only stringsToList.
package com.tencent.mm.sdk.platformtools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Util {
	/** A modifiable list of the strings (empty for null). */
	public static List<String> stringsToList(String[] strs) {
		return strs == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(strs));
	}
}
