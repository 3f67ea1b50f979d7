package com.td.three.mmb.pay.bank;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

class RegionNameComparator implements Comparator {
    final RegionListCallback callback;

    RegionNameComparator(RegionListCallback regionListCallback) {
        this.callback = regionListCallback;
    }

    public int compare(Object obj, Object obj2) {
        return compareByName((Map) obj, (Map) obj2);
    }

    /**
     * A missing "NAME" compares as the empty string, so such entries sort ahead of named ones
     * under Chinese-locale collation.
     */
    public int compareByName(Map<String, Object> map, Map<String, Object> map2) {
        String str = "";
        String obj = map.get("NAME") != null ? map.get("NAME").toString() : str;
        if (map2.get("NAME") != null) {
            str = map2.get("NAME").toString();
        }
        return Collator.getInstance(Locale.CHINA).compare(obj, str);
    }
}
