/*
 * Applies a pick from the city dialog. Index i sets both the shown city name and cityId, which
 * relies on cityNames and cityIds being filled in the same order.
 */
package com.td.three.mmb.pay.bank;

import android.content.DialogInterface;

class CityClickListener implements DialogInterface.OnClickListener {
    final BankInforActivity activity;

    CityClickListener(final BankInforActivity bankInfoService) {
        this.activity = bankInfoService;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.bankBranchCityName.setText(this.activity.cityNames[i]);
        this.activity.cityId = this.activity.cityIds[i];
    }
}
