/*
 * Handles Bluetooth connection results for the device opened by OpenDeviceRunnable. On success it
 * reads the terminal number from the device response. It stores that number as the activity's
 * serial and as the order's terminal model number. It then builds an IcCardParams set with date,
 * time, currency code and trade type, and starts the card read through swingCard. Failure and
 * not-found results are logged and shown as error dialogs on the UI thread, and disconnects are
 * ignored.
 */
package com.td.three.mmb.pay.swing;

import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.protol.android.CommandResponse;
import com.elvotro.protol.android.CurrencyCode;
import com.elvotro.protol.android.IcCardParams;
import com.elvotro.protol.android.TradeDate;
import com.elvotro.protol.android.TradeTime;
import com.elvotro.protol.android.TradeType;
import com.melnonex.control.BtConnectListener;

import java.util.Date;

class BtConnectCallback implements BtConnectListener {

    final OpenDeviceRunnable openDevice;

    BtConnectCallback(OpenDeviceRunnable o) {
        openDevice = o;
    }

    @Override
    public void onConnectSucc() {
        CommandResponse retInfo = null;
        if (openDevice.activity.mBluetoothMposDevice != null) {
            retInfo = openDevice.activity.mBluetoothMposDevice.getResponse();
        }

        // With no device or no terminal number in the response, the callback ends silently: no
        // card read starts and no dialog is shown.
        if (retInfo == null || retInfo.terminalNumber == null) {
            return;
        }

        openDevice.activity.deviceSn = ByteUtil.bytesToString(retInfo.terminalNumber, 0, retInfo.terminalNumber.length);
        openDevice.activity.order.setTrmmodno(openDevice.activity.deviceSn);

        openDevice.activity.info = new IcCardParams();
        TradeDate tradeDate = new TradeDate();
        tradeDate.setValue(ByteUtil.getDefaultData());
        TradeTime tradeTime = new TradeTime();
        // Time is formatted as HHmmss, so 14:05:09 becomes "140509".
        tradeTime.setValue(ByteUtil.formatDate(new Date(), "HHmmss"));

        CurrencyCode currencyCode = new CurrencyCode();
        currencyCode.setValue("0156");
        TradeType tradeType = new TradeType();
        tradeType.setValue("00");

        // Parameters are added as date, currency, time, type, which is not the order they were
        // built in.
        openDevice.activity.info.add(tradeDate);
        openDevice.activity.info.add(currencyCode);
        openDevice.activity.info.add(tradeTime);
        openDevice.activity.info.add(tradeType);

        openDevice.activity.flag0 = ByteUtil.parseFlags("10000011");

        //启动swing卡程序
        openDevice.activity.swingCard(openDevice.activity.info, openDevice.activity.flag0);

    }

    @Override
    public void onConnectFail() {
        openDevice.logger.log("onConnectFail");
        openDevice.activity.runOnUiThread(new ConnectFailRunnable(this));

    }

    @Override
    public void onDeviceNotFind() {
        openDevice.logger.log("onDeviceNotFind");
        openDevice.activity.runOnUiThread(new DeviceNotFoundRunnable(this));
    }

    @Override
    public void onDisconnected() {
    }

}
