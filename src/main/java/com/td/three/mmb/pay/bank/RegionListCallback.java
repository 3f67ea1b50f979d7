/*
 * Handles region-list replies at both levels, chosen by regionType. Type 1 sorts the provinces by
 * name, stores their IDs and names index-aligned, and opens a picker whose choice loads the
 * cities. Any other type stores city IDs and names in reply order and preselects the first city.
 * Code 099990 calls checkLogin, other codes toast RSPMSG, and the progress dialog is cancelled on
 * every outcome.
 */
package com.td.three.mmb.pay.bank;

import android.app.AlertDialog;
import android.widget.Toast;

import com.td.three.mmb.pay.tool.ResponseCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class RegionListCallback implements ResponseCallback {
    final BankInforActivity activity;
    final String regionType;

    RegionListCallback(BankInforActivity bankInfoService, String str) {
        this.activity = bankInfoService;
        this.regionType = str;
    }

    public void onSuccess(Map<String, Object> map, int i) {
        int i2 = 0;
        String obj;
        if ("000000".equals(map.get("RSPCOD"))) {
            List list;
            // NODE may be a list, a single map, or neither. All three cases become a list, so the
            // loops below work the same way.
            if (map.get("NODE") instanceof List) {
                list = (List) map.get("NODE");
            } else if (map.get("NODE") instanceof Map) {
                list = new ArrayList();
                list.add((Map) map.get("NODE"));
            } else {
                list = new ArrayList();
            }
            int size = list.size();
            if ("1".equals(this.regionType)) {
                this.activity.cities = new String[size];
                this.activity.provinceNames = new String[size];
                // The arrays are sized before the sort but filled after it, so the IDs and names
                // follow sorted order.
                Collections.sort(list, new RegionNameComparator(this));
                while (i2 < size) {
                    this.activity.cities[i2] = ((Map) list.get(i2)).get("ID").toString();
                    this.activity.provinceNames[i2] = ((Map) list.get(i2)).get("NAME").toString();
                    i2++;
                }
                new AlertDialog.Builder(this.activity).setTitle("请选择开户行省份").setItems(this.activity.provinceNames, new ProvinceClickListener(this)).create().show();
            } else {
                this.activity.cityIds = new String[size];
                this.activity.cityNames = new String[size];
                while (i2 < size) {
                    this.activity.cityIds[i2] = ((Map) list.get(i2)).get("ID").toString();
                    this.activity.cityNames[i2] = ((Map) list.get(i2)).get("NAME").toString();
                    i2++;
                }
                // With no cities, the label and cityId keep their earlier values, such as the
                // reset done in ProvinceClickListener.
                if (size > 0) {
                    this.activity.bankBranchCityName.setText(this.activity.cityNames[0]);
                    this.activity.cityId = this.activity.cityIds[0];
                }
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
        Toast.makeText(this.activity, "网络异常", 0).show();
        this.activity.progressDialog.cancel();
    }
}
