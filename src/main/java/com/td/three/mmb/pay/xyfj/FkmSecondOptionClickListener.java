/*
 * Forwards a click on whatever view it is attached to as selectOption(1), the index of the second
 * option.
 */
package com.td.three.mmb.pay.xyfj;

import android.view.View;

/**
 * 支付通道第二个选项点击监听
 */
class FkmSecondOptionClickListener implements View.OnClickListener {
    final FKMActivity activity;

    FkmSecondOptionClickListener(FKMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectOption(1);
    }
}
