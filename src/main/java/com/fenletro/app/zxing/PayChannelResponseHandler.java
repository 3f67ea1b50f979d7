/*
 * Handles the asynchronous reply to the channel request. The body is parsed as XML with dom4j and
 * turned into a map, and when RSPCOD equals "000000" each of the seven channel keys whose value is
 * "1" is added to the activity's channelMap. It then posts message 222 on the activity's handler
 * so that initTabs rebuilds the tabs. A failed request shows a toast, and a parse error is only
 * printed.
 */
package com.fenletro.app.zxing;

import android.os.Message;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.T;

import java.io.StringReader;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class PayChannelResponseHandler extends AsyncHttpResponseHandler {
	final MipcaActivityCapture activity;
	PayChannelResponseHandler(MipcaActivityCapture activity){
		this.activity = activity;
	}
	@Override
	public void onStart() {
	super.onStart();
	}
	@Override
	public void onSuccess(int statusCode, Header[] headers,
			byte[] responseBody) {
		try {
			SAXReader reader = new SAXReader();
			// external entities in the response resolve to nothing
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// new String decodes the bytes with the platform default charset, and parseToMap gives
			// the flat key map that the checks below read.
			Map<String, Object> map = XmlResponseParser.parseToMap(reader.read(new StringReader(new String(responseBody))));
			// A null map or any other RSPCOD leaves channelMap untouched and sends no message, so
			// the tab row stays as it was.
			if(map != null && "000000".equals(map.get("RSPCOD"))){ 
				// A key is added only when its value's string form is exactly "1"; keys added by
				// an earlier response are never removed.
				if( null!=StringUtils.toString(map.get("ZFBCHANNEL")) && ""!=StringUtils.toString(map.get("ZFBCHANNEL")) && StringUtils.toString(map.get("ZFBCHANNEL")).equals("1")){
					
					activity.channelMap.put("ZFBCHANNEL", 1);
				}
				if( null!=StringUtils.toString(map.get("WXCHANNEL")) && ""!=StringUtils.toString(map.get("WXCHANNEL")) && StringUtils.toString(map.get("WXCHANNEL")).equals("1")){
					activity.channelMap.put("WXCHANNEL", 1);
				}
				if( null!=StringUtils.toString(map.get("BDCHANNEL")) && ""!=StringUtils.toString(map.get("BDCHANNEL")) && StringUtils.toString(map.get("BDCHANNEL")).equals("1")){
					activity.channelMap.put("BDCHANNEL", 1);
				}
				if( null!=StringUtils.toString(map.get("SNCHANNEL")) && ""!=StringUtils.toString(map.get("SNCHANNEL")) && StringUtils.toString(map.get("SNCHANNEL")).equals("1")){
					activity.channelMap.put("SNCHANNEL", 1);
				}
				if( null!=StringUtils.toString(map.get("JDCHANNEL")) && ""!=StringUtils.toString(map.get("JDCHANNEL")) && StringUtils.toString(map.get("JDCHANNEL")).equals("1")){
					activity.channelMap.put("JDCHANNEL", 1);
				}
				if( null!=StringUtils.toString(map.get("QQCHANNEL")) && ""!=StringUtils.toString(map.get("QQCHANNEL")) && StringUtils.toString(map.get("QQCHANNEL")).equals("1")){
					activity.channelMap.put("QQCHANNEL", 1);
				}
				if( null!=StringUtils.toString(map.get("YZFCHANNEL")) && ""!=StringUtils.toString(map.get("YZFCHANNEL")) && StringUtils.toString(map.get("YZFCHANNEL")).equals("1")){
					activity.channelMap.put("YZFCHANNEL", 1);
				}
				// 222 is the what value that LayoutUpdateHandler maps to initTabs.
				Message message = activity.handler.obtainMessage();
				message.what = 222;
				activity.handler.sendMessage(message);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] t,
			Throwable error) {
		// Every failed request, whatever its status code, shows the same toast and leaves
		// channelMap unchanged.
		T.makeToast(activity.getApplicationContext(),"获取支付通道失败！", Toast.LENGTH_SHORT).show();
	}
}
