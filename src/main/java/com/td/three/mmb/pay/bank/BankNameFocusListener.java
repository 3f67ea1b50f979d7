/*
 * When the card-number field loses focus, posts the number with blanks stripped, along with the
 * stored username, to the bank-name lookup. BankNameLookupHandler applies the reply.
 */
package com.td.three.mmb.pay.bank;

import android.view.View;

import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.utils.StringUtils;

import java.util.HashMap;

class BankNameFocusListener implements View.OnFocusChangeListener {
    final BankInforActivity activity;

    BankNameFocusListener(final BankInforActivity bankInfoService) {
        this.activity = bankInfoService;
    }

    public void onFocusChange(View view, boolean z) {
        // Only focus loss triggers the request. Gaining focus does nothing, and an empty number is
        // still sent.
        if (!z) {
            String editText = StringUtils.getStrWithoutBlank(this.activity.cardNumberEdit.getText().toString());
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
            hashMap.put("BALANCE_CARD_NO", editText);
            HttpRequests.post(this.activity, "https://api.example/RMobPay/getBankNameForC.xml", hashMap, new BankNameLookupHandler(this));
        }
    }
}
