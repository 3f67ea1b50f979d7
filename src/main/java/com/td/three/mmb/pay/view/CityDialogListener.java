/*
 * Applies a city pick from a list dialog. The clicked index selects the name shown on btnCity and
 * the matching entry from cityIds.
 */
package com.td.three.mmb.pay.view;

import android.content.DialogInterface;

class CityDialogListener implements DialogInterface.OnClickListener {
  final MyBankCardAddActivity activity;

  CityDialogListener(MyBankCardAddActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface arg0, int arg1) {
    activity.btnCity.setText(activity.cityNames[arg1]);
    activity.cityName = activity.btnCity.getText().toString();
    activity.cityId = activity.cityIds[arg1];
  }
}
