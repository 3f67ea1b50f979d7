/*
 * Opens the Bluetooth card reader for the swipe activity and starts a card read once it connects.
 * run first shows a non-cancellable progress dialog on the UI thread and posts a delayed message
 * to acHandler. It then connects through mBluetoothMposDevice using deviceName and mac. The
 * connect listener is created once and kept in mBtConnectListener, so later runs reuse it. On
 * success the listener reads the serial number, stores it on the order and builds a TradeInfo that
 * goes to swingCard with flag0. A failed connect or a missing device shows an error dialog.
 */
package com.td.three.mmb.pay.swing;

import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.melnonex.control.BtConnectListener;
import com.elvotro.android.config.Logger;
import com.elvotro.android.fsk.DataUtil;
import com.elvotro.protol.android.CurrencyCode;
import com.elvotro.protol.android.DeviceInfo;
import com.elvotro.protol.android.TradeDate;
import com.elvotro.protol.android.TradeInfo;
import com.elvotro.protol.android.TradeTime;
import com.elvotro.protol.android.TradeType;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class SwintCardForCreditcardActivity$10
  implements Runnable
{
  final SwintCardForCreditcardActivity activity;
  final Logger logger;

  SwintCardForCreditcardActivity$10(SwintCardForCreditcardActivity activity, Logger logger)
  {
    this.activity = activity;
    this.logger = logger;
  }

  public void run()
  {
    this.activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        activity.progressDialog.setMessage("正在打开设备...");
        activity.progressDialog.show();
        activity.progressDialog.setCancelable(false);
        // Message 2 is queued with a 40000 ms delay, so acHandler receives it 40 seconds after the
        // dialog appears, whatever the connection does in the meantime.
        Message message = activity.acHandler.obtainMessage();
        message.what = 2;
        activity.acHandler.sendMessageDelayed(message, 40000L);
      }
    });
    // The listener is built only when none exists yet. A listener left from an earlier run is
    // reused as it is.
    if (this.activity.mBtConnectListener == null)
    {
      this.activity.mBtConnectListener = new BtConnectListener()
      {

        public void onConnectFail()
        {
          logger.debug("onConnectFail");
          activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              activity.showMessage("提示", "连接失败！", SweetAlertDialog.ERROR_TYPE, true);
            }
          });
        }

        public void onConnectSucc()
        {
          // Read the device serial number, then build the trade info and start the swipe
          DeviceInfo deviceInfo = null;
          // If the device, its info or its serial number is missing, nothing happens: no trade
          // starts and no message is shown.
          if (activity.mBluetoothMposDevice != null)
            deviceInfo = activity.mBluetoothMposDevice.getDeviceInfo();
          if ((deviceInfo != null) && (deviceInfo.serialNumber != null))
          {
            // The serial number bytes become deviceSn, which is also set on the order through
            // setTrmmodno.
            activity.deviceSn = DataUtil.bytesToString(deviceInfo.serialNumber, 0, deviceInfo.serialNumber.length);
            activity.order.setTrmmodno(activity.deviceSn);
            activity.info = new TradeInfo();
            TradeDate tradeDate = new TradeDate();
            tradeDate.setValue(DataUtil.getCurrentDate());
            TradeTime tradeTime = new TradeTime();
            // The trade time is the current time as HHmmss, like the date, which comes from
            // DataUtil.getCurrentDate.
            tradeTime.setValue(new SimpleDateFormat("HHmmss", Locale.US).format(new Date()));
            CurrencyCode currencyCode = new CurrencyCode();
            currencyCode.setValue("0156");
            TradeType tradeType = new TradeType();
            tradeType.setValue("00");
            activity.info.setTradeDate(tradeDate);
            activity.info.setCurrencyCode(currencyCode);
            activity.info.setTradeTime(tradeTime);
            activity.info.setTradeType(tradeType);
            // DataUtil.binaryToByte turns the bit string 10000011 into flag0, which is passed with
            // the trade info to swingCard.
            activity.flag0 = DataUtil.binaryToByte("10000011");
            activity.swingCard(activity.info, activity.flag0);
          }
        }

        public void onDeviceNotFind()
        {
          logger.debug("onDeviceNotFind");
          activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              activity.showMessage("提示", "未发现设备！", SweetAlertDialog.ERROR_TYPE, true);
            }
          });
        }

        // Disconnects are ignored here.
        public void onDisconnected()
        {
        }
      };
    }
    this.activity.mBluetoothMposDevice.connect(this.activity.deviceName, this.activity.mac, this.activity.mBtConnectListener);
  }
}
