/*
 * Watches MobileVerifyActivity's phone field: an entry of exactly 11 characters starts a
 * registration lookup, and any other length clears the status label and greys out the next-step
 * button.
 */
package com.td.three.mmb.pay.view;

import android.text.Editable;
import android.text.TextWatcher;

import com.xyf.app.ts.pay.R;

class PhoneTextWatcher implements TextWatcher {
    final MobileVerifyActivity activity;

    PhoneTextWatcher(MobileVerifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // a full 11-digit phone number: ask whether it is already registered
        if (s.length() == 11) {
            // Every edit that lands on 11 starts another task; for example, deleting and retyping
            // the last digit runs the lookup twice.
            activity.new UserNameStatusTask().execute(activity.etPhone.getText().toString());
        } else {
            activity.tvIsExist.setText("");
            activity.btnNextStep.setEnabled(false);
            activity.btnNextStep.setBackgroundResource(R.drawable.bg_rect_corner_gray);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
