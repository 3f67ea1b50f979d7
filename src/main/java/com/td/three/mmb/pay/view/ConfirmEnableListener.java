/*
 * Ties the confirm button to a checkable control. Checking it makes btnConfirm clickable with the
 * active background, and unchecking it blocks clicks and shows the gray background.
 */
package com.td.three.mmb.pay.view;

import android.widget.CompoundButton;

import com.xyf.app.ts.pay.R;

class ConfirmEnableListener implements CompoundButton.OnCheckedChangeListener {
  final MyBankCardAddActivity activity;

  ConfirmEnableListener(MyBankCardAddActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCheckedChanged(CompoundButton arg0, boolean state) {
    if (state) {
      // Clickability and background always change together, so the button's look matches whether
      // taps are accepted.
      activity.btnConfirm.setClickable(true);
      activity.btnConfirm.setBackgroundResource(R.drawable.btn_next_step);
    } else {
      activity.btnConfirm.setClickable(false);
      activity.btnConfirm.setBackgroundResource(R.drawable.bg_rect_corner_gray);
    }
  }
}
