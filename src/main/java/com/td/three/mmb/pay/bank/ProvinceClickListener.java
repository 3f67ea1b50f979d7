/*
 * Applies a pick from the province dialog, resets the city choice to empty and requests the cities
 * for that province.
 */
package com.td.three.mmb.pay.bank;

import android.content.DialogInterface;

class ProvinceClickListener implements DialogInterface.OnClickListener {
    final RegionListCallback callback;

    ProvinceClickListener(RegionListCallback regionListCallback) {
        this.callback = regionListCallback;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.callback.activity.bankProviceName.setText(this.callback.activity.provinceNames[i]);
        // The province id comes from the cities array. RegionListCallback fills that array with
        // province IDs at the same index as provinceNames.
        this.callback.activity.provinceId = this.callback.activity.cities[i];
        this.callback.activity.bankBranchCityName.setText("请选择城市");
        this.callback.activity.cityNames = new String[0];
        this.callback.activity.cityId = "";
        this.callback.activity.loadCities("2", this.callback.activity.provinceId);
    }
}
