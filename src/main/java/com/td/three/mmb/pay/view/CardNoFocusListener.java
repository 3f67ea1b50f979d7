/*
 * Listens for focus changes and holds the owning activity, but onFocusChange takes no action when
 * focus is gained or lost.
 */
package com.td.three.mmb.pay.view;

import android.view.View;

class CardNoFocusListener implements View.OnFocusChangeListener {
  final MyBankCardAddActivity activity;

  CardNoFocusListener(MyBankCardAddActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {

  }
}
