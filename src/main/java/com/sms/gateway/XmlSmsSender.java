/*
 * Sends an SMS by posting an XML request in the strxml form field and decides success from the
 * state attribute of the reply. sendSms reads the URL, application id, account and key code from
 * the Etf context and escapes every value placed in the XML with escapeXml. It posts the form in
 * UTF-8 and hands the reply body to parseResponse, which SmsSender.sendSmsDirect also uses. It
 * returns 0 only when the reply's state is 1, and -1 on a missing URL, HTTP error, unparseable
 * reply or exception.
 */
package com.sms.gateway;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Named;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import tangdi.engine.context.Etf;
import tangdi.engine.context.Log;

public class XmlSmsSender {
	
	/** http工具 */
	private static HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
	
	/**
	 * Shares its key with SmsSender, so both senders post to the same configured URL.
	 */
	private static String urlKey = "G_SEND_MSG_URL_JS";
	
	private static String addIdKey = "G_ADD_ID";
	
	private static String accountKey = "G_ACCOUNT";
	
	private static String keycodeKey = "G_KEYCODE";
	
    @Named ( "SendSmsMsgJS" )
	public static int sendSms(@Named ( "mobile" ) String mobile, @Named("msg") String content ) {
        client.getParams().setParameter("http.protocol.respBody-charset", "GBK");
        String url = Etf.getChildValue(urlKey);
        String addId = Etf.getChildValue(addIdKey);
        String account = Etf.getChildValue(accountKey);
        String keycode = Etf.getChildValue(keycodeKey);
        // Only a missing URL stops the send early; missing id, account or key code values are
        // still sent.
        if (url == null)
        {
            Log.info("发送信息地址为空，出现错误。%s", new Object[] { url });
            return -1;
        }

        Log.info("Add_id：%s", new Object[] { addId });
        Log.info("Account：%s", new Object[] { account });
        // keycode不写入日志
        Log.info("keycode：%s", new Object[] { "******" });
        Log.info("发送手机号：%s", new Object[] { mobile });
        Log.info("发送内容：%s", new Object[] { content });

        PostMethod method = null;
        try
        {
			// Each value inserted into the XML is escaped first; escapeXml returns null for a null
			// account, key code, mobile or content, and string concatenation writes it as the text
			// null.
			NameValuePair[] params = { 
					new NameValuePair ( "appid", addId ),
					new NameValuePair ( "strxml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?><msg acount=\"" + escapeXml(account) + "\"  keycode=\"" + escapeXml(keycode) + "\"><mobilecount><mobile>" + escapeXml(mobile) + "</mobile></mobilecount><message>" + escapeXml(content) + "</message></msg>" ) };
			 
			StringBuffer pData = new StringBuffer ();
			for ( NameValuePair nvp : params )
			{
				pData.append ( nvp.getName () );
				pData.append ( "=" + nvp.getValue () );
				pData.append ( "&" );
			}
			// Drops the trailing & of the logging copy.
			String reqBuffer = pData.toString ().substring ( 0, pData.toString ().length () - 1 );
			// keycode不写入日志
			if (keycode != null && keycode.length() > 0)
			{
				// The guard skips an empty key code, since replacing an empty string would insert
				// the mask between every character.
				reqBuffer = reqBuffer.replace(keycode, "******");
			}

			method = new PostMethod ( url );

			method.setRequestHeader("Accept",
					"image/jpeg,application/x-ms-application,image/gif,"
							+ "application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/vnd.ms-excel, "
							+ "application/vnd.ms-powerpoint, application/msword, application/x-shockwave-flash, */*");
			method.setRequestHeader("Accent-Language", "zh-CN");
			method.setRequestHeader("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; QQWubi 87; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0)");
			method.setRequestHeader("charset", "GBK");

			// The body is encoded as UTF-8 to match the encoding declared in the XML, while the
			// reply is still read as GBK through the client setting.
			HttpMethodParams hparam = method.getParams ();
			// 设置字符集为UTF-8
			hparam.setParameter ( "http.protocol.content-charset", "UTF-8" );

			Log.info ( "发送的数据地址是: " + url + "?%s", new Object[] { reqBuffer } );
			// 给Post方法添加参数
			method.setRequestBody ( params );
			method.setDoAuthentication ( false );

			int returnCode = client.executeMethod ( method );
			
			if (returnCode == HttpStatus.SC_OK)
			{
				String returnInfo = method.getResponseBodyAsString();

				// parseResponse never throws; on bad input it returns an empty map, so all three
				// values are null.
				Map<String,String> map = parseResponse(returnInfo);
				String state = map.get("state");
				String mobiles = map.get("mobile");
				String num = map.get("num");
				
				Log.info("返回的字符串数据是：%s", new Object[] { returnInfo });
				// Only a state of exactly 1 is success; any other value, including null, returns
				// -1.
				if("1".equals(state)){
					Log.info("发送信息成功：", new Object[] { state+" : "+mobiles+"发"+num+"条信息。" });
					return 0;
				}
				else{
					Log.info("发送信息失败：", new Object[] { state+" : "+mobiles+"发"+num+"条信息。" });
					return -1;
				}
			}
			else
			{
				Log.info(" 接收到的返回数据：%s", new Object[] { "请求返回出现问题！" });
				// Logs the HTTP status that caused the failure.
				Log.info("发送信息失败：", new Object[] { returnCode+" : "+"" });
				return -1;
			}
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
        finally
        {
            if (method != null)
            {
                method.releaseConnection();
            }
        }
    }

	/**
	 * 转义xml中的特殊字符
	 */
	private static String escapeXml(String value) {
		// Null passes through unchanged.
		if (value == null) {
			return null;
		}
		// & is replaced first so the entities added by the later replacements are not escaped
		// again. For example, a<b becomes a&lt;b, not a&amp;lt;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	 /**
	   * 解析返回的xml字符串
	   * @param str 返回的xml字符串
	   */
	  @SuppressWarnings("unchecked")
	public static Map<String,String> parseResponse(String str){
	      // Filled only from message elements; it stays empty when the text is null, malformed or
	      // has none.
	      Map<String,String> map = new HashMap<String,String>();
	      
	      try {
	          SAXReader reader = new SAXReader();
	          // 不允许DOCTYPE，防止外部实体
	          reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	          Document document = reader.read(new StringReader(str));
	          org.dom4j.Element root = document.getRootElement();

	          // Only direct message children of the root are read; with several, each overwrites
	          // the keys so the last one's attributes win, and a missing attribute is stored as
	          // null.
	          Iterator<org.dom4j.Element> iterator = root.elementIterator("message");
	          
	          while (iterator.hasNext ()) {
		            Element hotel = (org.dom4j.Element) iterator.next ();
		            String mobile = hotel.attributeValue("mobile");
		            String num = hotel.attributeValue("num");
		            map.put("state", hotel.attributeValue("state"));
		            map.put("mobile", mobile);
		            map.put("num", num);
	          }
	      } catch (Exception e) {
	          e.printStackTrace();
	      }       

	      return map;
	  }
	  
}
