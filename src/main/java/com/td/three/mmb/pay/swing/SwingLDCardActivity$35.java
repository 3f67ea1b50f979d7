/*
 * Thread that starts a card read on deviceApi with the amount in digits only and the current time
 * in yyMMddHHmmss form.
 */
package com.td.three.mmb.pay.swing;

import java.text.SimpleDateFormat;
import java.util.Date;

class SwingLDCardActivity$35 extends Thread {
    final SwingLDCardActivity activity;

    SwingLDCardActivity$35(SwingLDCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String dateTime = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        StringBuffer buffer = new StringBuffer(this.activity.amount);
        int i = buffer.indexOf(".");
        // The first dot is removed, so "12.50" becomes "1250", while an amount with no dot gets
        // "00" appended, so "12" becomes "1200". One decimal place, as in "12.5", gives "125".
        if (buffer.indexOf(".") != -1) {
            buffer.deleteCharAt(i);
        } else {
            buffer.append("00");
        }
        this.activity.deviceApi.readCard(buffer.toString(), dateTime, (byte) 0, true);
    }
}
