/*
 * Fills the activity's bank picker arrays from a bank-list reply. Code 099990 hands off to
 * checkLogin, and other failure codes toast RSPMSG. The progress dialog is cancelled on every
 * outcome.
 */
package com.td.three.mmb.pay.bank;

import android.widget.Toast;

import com.td.three.mmb.pay.tool.ResponseCallback;

import java.util.Collections;
import java.util.List;
import java.util.Map;

class BankListCallback implements ResponseCallback {
    final BankInforActivity activity;

    BankListCallback(BankInforActivity bankInfoService) {
        this.activity = bankInfoService;
    }

    public void onSuccess(Map<String, Object> map, int i) {
        String obj;
        int i2 = 0;
        if ("000000".equals(map.get("RSPCOD"))) {
            List<Map> list = (List) map.get("NODE");
            // Entries are sorted before they are copied, so bankNames[k] and bankCodeList[k]
            // always come from the same entry.
            Collections.sort(list, new BankNameComparator(this));
            int size = list.size();
            this.activity.bankCodeList = new String[size];
            this.activity.bankNames = new String[size];
            while (i2 < size) {
                this.activity.bankNames[i2] = ((Map) list.get(i2)).get("BANKNAME").toString();
                this.activity.bankCodeList[i2] = ((Map) list.get(i2)).get("BANKCODE").toString();
                i2++;
            }
        } else if ("099990".equals(map.get("RSPCOD"))) {
            this.activity.checkLogin();
        } else {
            obj = map.get("RSPMSG").toString();
            Toast.makeText(this.activity, obj, 0).show();
        }
        this.activity.progressDialog.cancel();
    }

    public void onFailure(int i) {
        // A failure leaves the previously loaded arrays untouched.
        Toast.makeText(this.activity, "网络异常", 0).show();
        this.activity.progressDialog.cancel();
    }
}
