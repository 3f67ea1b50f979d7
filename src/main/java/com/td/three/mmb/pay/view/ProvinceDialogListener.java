/*
 * Applies a province pick. The clicked index sets the province button text, provinceId and
 * provinceName, and the activity's loadData is then called with "2" and the chosen id.
 */
package com.td.three.mmb.pay.view;

import android.content.DialogInterface;

class ProvinceDialogListener implements DialogInterface.OnClickListener {
  final MyBankCardAddActivity activity;

  ProvinceDialogListener(MyBankCardAddActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface arg0, int arg1) {
    activity.btnProvince.setText(activity.provinceNames[arg1]);
    // One position indexes both provinceNames and provinceIds, so the two arrays must stay
    // aligned.
    activity.provinceId = activity.provinceIds[arg1];
    activity.provinceName = activity.btnProvince.getText().toString();
    activity.loadData("2", activity.provinceId);
  }
}
