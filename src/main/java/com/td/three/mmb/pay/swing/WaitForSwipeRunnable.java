/*
 * Tells the controller to wait for a swipe, passing 30000 and the amount. The amount is converted
 * by AmountUtils.changeY2F and parsed as a long, so a result that is not a whole number throws
 * NumberFormatException.
 */
package com.td.three.mmb.pay.swing;

import com.td.three.mmb.pay.utils.AmountUtils;

class WaitForSwipeRunnable implements Runnable {

    final SwingLDCardActivity activity;

    WaitForSwipeRunnable(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SwingLDCardActivity.mJHLController.waitForSwipe(30000,
                Long.parseLong(AmountUtils.changeY2F(activity.amount)));
    }
}
