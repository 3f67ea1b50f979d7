/*
 * Handles the server reply to the device-info post. On success it stores the reader's MAC and a
 * Bluetooth DeviceInfo in PayConstants, then starts the pending intent. The activity, MAC and
 * intent are all reached through the DeviceInfoListener's getDeviceMac object. onStart shows a
 * loading dialog and onFinish dismisses it, so the dialog stays up for the whole request.
 */
package com.td.three.mmb.pay.view;

import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.view.common.T;

import java.io.StringReader;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class DeviceInfoPostHandler extends AsyncHttpResponseHandler {

  private final DeviceInfoListener infoListener;

  DeviceInfoPostHandler(DeviceInfoListener infoListener) {
    this.infoListener = infoListener;
  }

  @Override
  public void onSuccess(int state, Header[] headers, byte[] body) {
    try {
      Document document = null;
      SAXReader reader = new SAXReader();
      // external entities resolve to nothing
      reader.setEntityResolver(new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
          // Entities resolve to empty input, so parsing depends only on the body bytes.
          return new InputSource(new StringReader(""));
        }
      });
      document = reader.read(new StringReader(new String(body)));
      Map<String, Object> params = XmlResponseParser.parseToMap(document);
      if ("000000".equals(params.get("RSPCOD"))) {//成功
        // These static fields are filled before startActivity, so they are already set when the
        // next screen starts.
        PayConstants.bluetoothMac = infoListener.deviceMac.mac;
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setName(PayConstants.deviceName);
        deviceInfo.setIdentifier(infoListener.deviceMac.mac);
        deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
        PayConstants.deviceInfo = deviceInfo;
        infoListener.deviceMac.activity.startActivity(infoListener.deviceMac.intent);
      } else {
        // Any code other than "000000" leaves PayConstants untouched and starts nothing. RSPMSG is
        // passed to T.ss instead.
        T.ss(infoListener.deviceMac.activity, "" + params.get("RSPMSG"));
      }
    } catch (DocumentException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onFailure(int error, Header[] headers, byte[] body, Throwable throwable) {
    infoListener.deviceMac.activity.netWorkError(error, throwable);
  }

  @Override
  public void onStart() {
    super.onStart();
    infoListener.deviceMac.activity.showLoadingDialog("正在获取设备信息");
  }

  @Override
  public void onFinish() {
    super.onFinish();
    infoListener.deviceMac.activity.dismissLoadingDialog();
  }
}
