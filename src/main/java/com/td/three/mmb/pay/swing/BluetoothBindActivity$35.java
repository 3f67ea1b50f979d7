/*
 * Handles the server reply that supplies the PIN key and main key for a reader being bound.
 * onSuccess parses the XML body into a map. On success it stores PINKEY and ZMKKEY as hex strings
 * and byte arrays on BluetoothBindActivity. It then branches on deviceFlag to write SDK_FLAG and
 * SDK_FLAG_TYPE to shared preferences and start the matching key-loading routine. A refused
 * request disconnects the reader, closes the loading dialog and shows RSPMSG, and a transport
 * failure goes to netWorkError and also disconnects.
 */
package com.td.three.mmb.pay.swing;

import android.util.Log;

import com.renritec.controller.LoadJHLMasterKeyListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.ByteArrayUtils;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

class BluetoothBindActivity$35 extends AsyncHttpResponseHandler {
  final BluetoothBindActivity activity;

  BluetoothBindActivity$35(BluetoothBindActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    if (responseBody != null)
      try {
        Document doc = DocumentHelper.parseText(new String(responseBody));
        Map<String, Object> map = XmlResponseParser.toMap(doc);
        // Only an RSPCOD equal to "000000" counts as success; a missing code takes the else
        // branch, because equals with a null argument returns false.
        if ("000000".equals(map.get("RSPCOD"))) {
          // pinKeySrt and pinKey are static, so the values outlive this activity instance;
          // BluetoothBindActivity$38 later passes pinKey to the reader's loadPinKey.
          BluetoothBindActivity.pinKeySrt = map.get("PINKEY").toString();
          BluetoothBindActivity.pinKey = ByteArrayUtils.hexString2ByteArray(map.get("PINKEY").toString());
          // The JHL PIN key is the PINKEY hex repeated three times, so a 16-character value
          // becomes a 48-character string before conversion.
          String str = String.valueOf(map.get("PINKEY").toString()) + 
            map.get("PINKEY").toString() + map.get("PINKEY").toString();
          BluetoothBindActivity.mJHLpinKey = ByteArrayUtils.hexString2ByteArray(str);
          // mainKey is read later by the master-key loaders in BluetoothBindActivity$36,
          // BluetoothBindActivity$37 and the deviceFlag "6" branch below.
          activity.mainKeySrt = map.get("ZMKKEY").toString();
          activity.mainKey = ByteArrayUtils.hexString2ByteArray(map.get("ZMKKEY").toString());
          AppContext.sharedPref.putSharePrefString("XN_ICPublicKey", "");
          // Pick the reader SDK from the device type and start loading its keys
          if (activity.deviceFlag.equals("0")) {
            AppContext.sharedPref.putSharePrefString("SDK_FLAG", "02");
            AppContext.sharedPref.putSharePrefString("SDK_FLAG_TYPE", "04");
            activity.loadXNPinKey();
          } else if (activity.deviceFlag.equals("1")) {
            AppContext.sharedPref.putSharePrefString("SDK_FLAG", "01");
            AppContext.sharedPref.putSharePrefString("SDK_FLAG_TYPE", "04");
            activity.loadPinKey();
          } else if (activity.deviceFlag.equals("2")) {
            AppContext.sharedPref.putSharePrefString("SDK_FLAG", "01");
            AppContext.sharedPref.putSharePrefString("SDK_FLAG_TYPE", "03");
            activity.loadPinKey();
          } else if (activity.deviceFlag.equals("3")) {
            // Flags "3" and "4" write no SDK_FLAG values, so whatever the preferences held before
            // stays in place.
            activity.loadTYPinKey();
          } else if (activity.deviceFlag.equals("4")) {
            activity.loadNewLandKey();
          } else if (activity.deviceFlag.equals("5")) {
            AppContext.sharedPref.putSharePrefString("SDK_FLAG", "06");
            AppContext.sharedPref.putSharePrefString("SDK_FLAG_TYPE", "04");
            Log.d("JHL", "灌注主密钥");
            activity.loadJHLMasterKey();
          } else if (activity.deviceFlag.equals("6")) {
            AppContext.sharedPref.putSharePrefString("SDK_FLAG", "07");
            AppContext.sharedPref.putSharePrefString("SDK_FLAG_TYPE", "02");
            (new Thread(new Runnable() {
                  public void run() {
                    // Runs on a fresh thread and loads mainKey at index 0; success posts message 1
                    // to JHLHandler, failure shows an error dialog.
                    BluetoothBindActivity.mJHLController.loadMasterKey((byte)0, BluetoothBindActivity$35.this.activity.mainKey, new LoadJHLMasterKeyListener() {
                          public void LoadMasterKeySucc() {
                            Log.d("JHL", "灌注主密钥成功");
                            BluetoothBindActivity$35.this.activity.JHLHandler.sendEmptyMessage(1);
                          }
                          
                          public void onError(int error, String msg) {
                            Log.d("JHL", "灌注主密钥失败");
                            BluetoothBindActivity$35.this.activity.showMessage("提示", "灌注主密钥失败！", SweetAlertDialog.ERROR_TYPE, true);
                          }
                        });
                  }
                })).start();
          } else {
            // Any unlisted deviceFlag runs the same routine as flag "0" but writes no SDK flags.
            activity.loadXNPinKey();
          } 
        } else {
          // The reader is disconnected only when a device object exists, and the loading dialog is
          // closed before the server's message is shown.
          if (activity.mBluetoothMposDevice != null)
            activity.mBluetoothMposDevice.disconnect(); 
          activity.dismissLoadingDialog();
          activity.showMessage((String)map.get("RSPMSG"), false);
        } 
      } catch (DocumentException e) {
        // A body that is not well-formed XML is only printed; this handler leaves the loading
        // dialog as it is.
        e.printStackTrace();
      }  
  }
  
  @Override
  public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    activity.netWorkError(statusCode, error);
    if (activity.mBluetoothMposDevice != null)
      activity.mBluetoothMposDevice.disconnect(); 
  }
}
