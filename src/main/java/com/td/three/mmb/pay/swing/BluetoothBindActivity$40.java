/*
 * Handles another bind reply. On RSPCOD "000000" it shows a success dialog whose confirm, via
 * BluetoothBindActivity$40$1, saves the serial and finishes. Other codes show RSPMSG, and unlike
 * BluetoothBindActivity$39 it never touches the loading dialog or the reader connection.
 */
package com.td.three.mmb.pay.swing;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class BluetoothBindActivity$40 extends AsyncHttpResponseHandler {
  final BluetoothBindActivity activity;

  BluetoothBindActivity$40(BluetoothBindActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    if (responseBody != null)
      try {
        Document document = DocumentHelper.parseText(new String(responseBody));
        Map<String, Object> map = XmlResponseParser.toMap(document);
        if ("000000".equals(map.get("RSPCOD"))) {
          SweetAlertDialog dialog = new SweetAlertDialog(activity, SweetAlertDialog.SUCCESS_TYPE);
          dialog.setTitleText("绑定成功!");
          dialog.setConfirmClickListener(new BluetoothBindActivity$40$1(this)).show();
        } else if (!activity.isFinishing()) {
          activity.showMessage((String)map.get("RSPMSG"), true);
        } 
      } catch (DocumentException e) {
        e.printStackTrace();
      }  
  }
  
  @Override
  public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
  
  @Override
  public void onFinish() {
    super.onFinish();
  }
}
