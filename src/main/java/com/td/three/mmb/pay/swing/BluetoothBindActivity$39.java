/*
 * Handles the bind-device request. onStart changes the loading text, and onFinish, which the HTTP
 * library calls after either outcome, dismisses the loading dialog. On RSPCOD success it releases
 * the reader connection for the SDK named by sdkFlag and shows a success dialog; its confirm, via
 * BluetoothBindActivity$39$1, saves the binding and finishes. Any other code disconnects the
 * reader and shows RSPMSG, and transport failures disconnect and report through netWorkError.
 */
package com.td.three.mmb.pay.swing;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class BluetoothBindActivity$39 extends AsyncHttpResponseHandler {
  final BluetoothBindActivity activity;

  BluetoothBindActivity$39(BluetoothBindActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    if (responseBody != null)
      try {
        Document document = DocumentHelper.parseText(new String(responseBody));
        Map<String, Object> map = XmlResponseParser.toMap(document);
        if ("000000".equals(map.get("RSPCOD"))) {
          // Only SDK "06" with a live JHL Bluetooth link and SDK "04" have a connection closed
          // here; other sdkFlag values keep theirs.
          if (activity.sdkFlag.equals("06") && BluetoothBindActivity.mJHLController.isBTConnected())
            BluetoothBindActivity.mJHLController.disconnectBT(); 
          if (activity.sdkFlag.equals("04"))
            activity.controller.close(); 
          SweetAlertDialog dialog = new SweetAlertDialog(activity.mContext, SweetAlertDialog.SUCCESS_TYPE);
          dialog.setTitleText("绑定成功!");
          dialog.setConfirmClickListener(new BluetoothBindActivity$39$1(this)).show();
          if (activity.sdkFlag.equals("06") && BluetoothBindActivity.mJHLController.isBTConnected())
            BluetoothBindActivity.mJHLController.disconnectBT(); 
          if (activity.sdkFlag.equals("04"))
            activity.controller.close(); 
        } else {
          if (activity.mBluetoothMposDevice != null)
            activity.mBluetoothMposDevice.disconnect(); 
          activity.showMessage(StringUtils.toString(map.get("RSPMSG")), true);
        } 
      } catch (DocumentException e) {
        // A body that fails to parse is only printed; onFinish still dismisses the loading dialog.
        e.printStackTrace();
      }  
  }
  
  @Override
  public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    if (activity.mBluetoothMposDevice != null)
      activity.mBluetoothMposDevice.disconnect(); 
    activity.netWorkError(statusCode, error);
  }
  
  @Override
  public void onStart() {
    super.onStart();
    activity.updateDialogDes("正在绑定设备...");
  }
  
  @Override
  public void onFinish() {
    super.onFinish();
    activity.dismissLoadingDialog();
  }
}
