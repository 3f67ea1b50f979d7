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

/**
 * Handles the bind request. onStart changes the loading text, and onFinish dismisses the loading
 * dialog after either outcome.
 */
class BluetoothBindActivity$39 extends AsyncHttpResponseHandler {
  final BluetoothBindActivity this$0;

  BluetoothBindActivity$39(BluetoothBindActivity activity) {
    this$0 = activity;
  }
  
  @Override
  public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    if (responseBody != null)
      try {
        Document document = DocumentHelper.parseText(new String(responseBody));
        Map<String, Object> map = XmlResponseParser.toMap(document);
        if ("000000".equals(map.get("RSPCOD"))) {
          // For sdkFlag "06", the JHL link is dropped only if it is still connected. For "04",
          // controller is closed.
          if (this$0.sdkFlag.equals("06") && BluetoothBindActivity.mJHLController.isBTConnected())
            BluetoothBindActivity.mJHLController.disconnectBT(); 
          if (this$0.sdkFlag.equals("04"))
            this$0.controller.close(); 
          SweetAlertDialog dialog = new SweetAlertDialog(this$0.mContext, 2);
          dialog.setTitleText("绑定成功!");
          dialog.setConfirmClickListener(new BluetoothBindActivity$39$1(this)).show();
          if (this$0.sdkFlag.equals("06") && BluetoothBindActivity.mJHLController.isBTConnected())
            BluetoothBindActivity.mJHLController.disconnectBT(); 
          if (this$0.sdkFlag.equals("04"))
            this$0.controller.close(); 
        } else {
          // A rejected bind disconnects the reader before RSPMSG is shown.
          if (this$0.mBluetoothMposDevice != null)
            this$0.mBluetoothMposDevice.disconnect(); 
          this$0.showMessage(StringUtils.toString(map.get("RSPMSG")), true);
        } 
      } catch (DocumentException e) {
        e.printStackTrace();
      }  
  }
  
  @Override
  public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    // Here the disconnect comes before the network error is reported.
    if (this$0.mBluetoothMposDevice != null)
      this$0.mBluetoothMposDevice.disconnect(); 
    this$0.netWorkError(statusCode, error);
  }
  
  @Override
  public void onStart() {
    super.onStart();
    // onStart runs before the request is sent, so the new text appears at once.
    this$0.updateDialogDes("正在绑定设备...");
  }
  
  @Override
  public void onFinish() {
    super.onFinish();
    this$0.dismissLoadingDialog();
  }
}
