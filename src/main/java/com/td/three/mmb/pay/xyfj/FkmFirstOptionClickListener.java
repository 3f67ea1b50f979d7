/*
 * Forwards a click on whatever view it is attached to as selectOption(0), the index of the first
 * option.
 */
package com.td.three.mmb.pay.xyfj;

import android.view.View;

/**
 * 支付通道第一个选项点击监听
 */
class FkmFirstOptionClickListener implements View.OnClickListener {
    final FKMActivity activity;

    FkmFirstOptionClickListener(FKMActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectOption(0);
    }
}
