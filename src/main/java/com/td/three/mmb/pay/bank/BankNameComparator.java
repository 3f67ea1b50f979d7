/*
 * Orders bank-list entries by their BANKNAME text with a Chinese-locale Collator, not by raw char
 * values. An entry without BANKNAME throws on toString.
 */
package com.td.three.mmb.pay.bank;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

class BankNameComparator implements Comparator {
    final BankListCallback callback;

    BankNameComparator(BankListCallback bankListCallback) {
        this.callback = bankListCallback;
    }

    public int compare(Object obj, Object obj2) {
        return compareByBankName((Map) obj, (Map) obj2);
    }

    public int compareByBankName(Map<String, Object> map, Map<String, Object> map2) {
        return Collator.getInstance(Locale.CHINA).compare(map.get("BANKNAME").toString(), map2.get("BANKNAME").toString());
    }
}
