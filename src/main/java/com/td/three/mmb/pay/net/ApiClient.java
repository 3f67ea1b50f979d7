/*
 * Sends signed requests to the payment server and turns its XML replies into maps or list
 * entities. The three post methods go through sendSigned, which does four things in order: it
 * encrypts any password fields in place, each with a fresh random key; it adds the fixed fields
 * via buildQueryString; it appends the keys and an MD5 sign; and it Base64- and URL-encodes the
 * result before posting it through postJson. The caller's params map is changed along the way, so
 * reusing it would encrypt its password fields a second time. buildSignedQuery builds the same
 * payload without sending it.
 */
package com.td.three.mmb.pay.net;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.td.three.mmb.pay.beans.ListEntity;
import com.td.three.mmb.pay.utils.CalendarUtil;
import com.td.three.mmb.pay.utils.CipherUtil;
import com.td.three.mmb.pay.utils.DESCryptUtils;
import com.td.three.mmb.pay.utils.HttpUtil;
import com.td.three.mmb.pay.utils.MD5Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApiClient {
	static TrustAllManager trustManager = new TrustAllManager();  
    static TrustAllHostnameVerifier hostnameVerifier=new TrustAllHostnameVerifier();  
    /**
     * Appended to the query string before hashing, so changing it changes every sign the server
     * checks.
     */
    public static String HEX_DIGITS="0123456789ABCDEF";
    
	/**
	 * Returns null when no 200 reply arrives, on an I/O error, or when the reply can't be parsed;
	 * errors are only printed.
	 */
	public static ListEntity postForList(String url, HashMap<String, Object> params, String[] keys) {
		String strResult = sendSigned(url, params);
		ListEntity result = null;
		if (strResult != null) {
			try {
				result = parseToEntity(strResult, keys);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Returns null on any failure; only RSPCOD, RSPMSG and the given keys are kept.
	 */
	public static HashMap<String, Object> postForMap(String url, HashMap<String, Object> params, String[] keys) {
		String strResult = sendSigned(url, params);
		HashMap<String, Object> result = null;
		if (strResult != null) {
			try {
				result = parseToMap(strResult, keys);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else {
			params.put("RSPCOD", "");
			params.put("RSPMSG", "网络异常");
		}
		return result;
	}
	/**
	 * 发送请求，得到响应数据(map形式)
	 * @param url
	 * @param params
	 * @return
	 */
	public static Map<String, Object> postForXmlMap(String url, HashMap<String, Object> params) {
		String strResult = sendSigned(url, params);
		Map<String, Object> resultData = null;
		if (strResult != null) {
			// Wraps the reply in one extra R element, because the first '>' ends the XML
			// declaration when there is one. For example, '<?xml ...?><ROOT>..</ROOT>' becomes
			// '<?xml ...?><R><ROOT>..</ROOT></R>', and the ROOT entry is then taken from the
			// parsed map.
			StringBuffer sb = new StringBuffer(strResult.replaceFirst(">", "><R>")).append("</R>");
			Document doc = null;
			try {
				doc = DocumentHelper.parseText(sb.toString());
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			resultData = (Map<String, Object>) XmlResponseParser.parseDocument(doc).get("ROOT");
		}else {
			// With no reply, callers still get a map with an empty RSPCOD, so they can check it
			// the same way as a server reply.
			resultData = new HashMap<String, Object>();
			resultData.put("RSPCOD", "");
			resultData.put("RSPMSG", "网络异常");
		}
		return resultData;
	}
	/**
	 * Returns the raw reply text, or null when postJson gets no 200 reply or fails.
	 */
	private static String sendSigned(String url, HashMap<String, Object> params) {
		String encodeStr = null;
		String d_random1 = null;
		
		// keyNum counts the password groups: one for USRPWD and one more for PAYPWD or NUSRPWD. At
		// 2 the keys are sent as G_RANDOM1 (user) and G_RANDOM2; otherwise as the single name
		// G_RANDOM.
		int keyNum = 0;
		int usrKeyNum = 0;
		
		if (params.containsKey("USRPWD")) { //用户密码加密
			keyNum += 1;
		}
		if (params.containsKey("PAYPWD") || params.containsKey("NUSRPWD")) { //支付密码或新用户密码加密
			keyNum += 1;
		}
		
		if (params.containsKey("NUSRPWD")) { //新用户密码加密
			try {
				String nusrpwd = CipherUtil.encrypt(params.get("NUSRPWD").toString());
				// randomInt gives 0..89999998, so the key is always an eight-digit string in
				// 10000000..99999998.
				encodeStr = String.valueOf(10000000 + randomInt(89999999));
				byte[] NUsrPwdByte = DESCryptUtils.encrypt(nusrpwd, encodeStr);
				params.put("NUSRPWD", new String(NUsrPwdByte));
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (params.containsKey("USRPWD")) { //用户密码加密
			try {
				String usrpwd = CipherUtil.encrypt(params.get("USRPWD").toString());
				
				// The user-password key is kept in d_random1, apart from encodeStr, so it is still
				// available when the query is built.
				usrKeyNum = 10000000 + randomInt(89999999);
				d_random1 = String.valueOf(usrKeyNum);
				byte[] usrPwdByte = DESCryptUtils.encrypt(usrpwd, d_random1);
				params.put("USRPWD", new String(usrPwdByte));
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (params.containsKey("PAYPWD")) {//支付密码加密
			try {
				String paypwd = CipherUtil.encrypt(params.get("PAYPWD").toString());
				
				encodeStr = String.valueOf(10000000 + randomInt(89999999));
				byte[] payPwdByte = DESCryptUtils.encrypt(paypwd, encodeStr);
				params.put("PAYPWD", new String(payPwdByte));
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// 加密用的随机密钥随请求一并发送
		String sbs = buildQueryString(params);
		// The keys are appended after the query string so the sign below covers them; each pair is
		// added only if its password field is present.
		if (params.containsKey("NUSRPWD")){
			StringBuilder sb1 = new StringBuilder(sbs);
			sb1.append("&");
			if (keyNum == 2) {
				sb1.append("G_RANDOM2");
			}else {
				sb1.append("G_RANDOM");
			}
			sb1.append('=').append(encodeStr);
			sbs = sb1.toString();
		}
		if (params.containsKey("USRPWD")){
			StringBuilder sb1 = new StringBuilder(sbs);
			sb1.append("&");
			if (keyNum == 2) {
				sb1.append("G_RANDOM1");
			}else {
				sb1.append("G_RANDOM");
			}
			sb1.append('=').append(d_random1);
			sbs = sb1.toString();
		}
		if (params.containsKey("PAYPWD")){
			StringBuilder sb1 = new StringBuilder(sbs);
			sb1.append("&");
			if (keyNum == 2) {
				sb1.append("G_RANDOM2");
			}else {
				sb1.append("G_RANDOM");
			}
			sb1.append('=').append(encodeStr);
			sbs = sb1.toString();
		}
        
		// For example, 'A=1&B=2' becomes 'A=1&B=2&sign=' followed by the MD5 of 'A=1&B=2' with
		// HEX_DIGITS appended.
		String md5 = MD5Util.getMD5Str(sbs + HEX_DIGITS);
		String base64_string = new StringBuilder(sbs.toString()).append("&").append("sign").append('=').append(md5)
                .toString();
		// getBytes() uses the platform default charset. URL encoding is needed because Base64
		// output can contain '+', '/' and '='.
		String basestr = Base64Encoder.encode(base64_string.getBytes());
		try {
			basestr = stripLineBreaks(basestr);
			basestr = URLEncoder.encode(basestr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String resultString = postPayload(url, basestr);
		return resultString;
	}
	
	/**提交推荐有礼
	 * @param context
	 * @param params
	 * @param handler
	 */
	public static void submitRecommendation(Context context, HashMap<String, Object> params, Handler handler) {
		// Returns at once; XmlResponseHandler later delivers the parsed reply to handler.
		HttpRequests.post(context, "https://api.example/RMobPay/insertRecommended.xml", params, new XmlResponseHandler(handler));
	}
	
	/**
	 * Matches elements at any depth, and a name seen twice keeps its last text. keys may be null.
	 * nextText moves the parser to the element's end tag.
	 */
	public static HashMap<String, Object> parseToMap(String xmlStr, String[] keys) throws XmlPullParserException, IOException {
		HashMap<String, Object> result = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(new StringReader(xmlStr));
		
		int eventCode = pullParser.getEventType();
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			switch (eventCode) {
			case XmlPullParser.START_DOCUMENT:
				// START_DOCUMENT is the first event, so the map exists before any START_TAG.
				result = new HashMap<String, Object>();
				break;
			case XmlPullParser.START_TAG:
				if("RSPCOD".equals(pullParser.getName())){
					result.put("RSPCOD", pullParser.nextText().toString());
				}else if("RSPMSG".equals(pullParser.getName())){
					result.put("RSPMSG", pullParser.nextText().toString());
				}
				if (keys != null) {
					for (int i = 0; i < keys.length; i++) {
						if(keys[i].equals(pullParser.getName())) {
							result.put(keys[i], pullParser.nextText().toString());
						}
					}
				}
				break;
			default:
				break;
			}
			eventCode = pullParser.next();
		}
		return result;
	}
	
	/**
	 * Each GRP becomes one map holding the texts of its key-named children; key elements outside a
	 * GRP are dropped because map is null there. For example,
	 * '<GRP><A>1</A></GRP><GRP><A>3</A></GRP>' with keys {A} gives the list [{A=1},{A=3}]. keys
	 * must be non-null.
	 */
	public static ListEntity parseToEntity(String xmlStr, String[] keys) throws XmlPullParserException, IOException {
		ListEntity result = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(new StringReader(xmlStr));
		HashMap<String, Object> map = null;
		int eventCode = pullParser.getEventType();
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			switch (eventCode) {
			case XmlPullParser.START_DOCUMENT:
				result = new ListEntity();
				break;
			case XmlPullParser.START_TAG:
				if("RSPCOD".equals(pullParser.getName())){
					result.setState_code(pullParser.nextText().toString());
				}else if("RSPMSG".equals(pullParser.getName())){
					result.setState_description(pullParser.nextText().toString());
				}else if("GRP".equals(pullParser.getName())) {
					map = new HashMap<String, Object>();
				}
				for(int i = 0; i < keys.length; i++) {
					if (keys[i] != null && keys[i].equals(pullParser.getName())) {
						if (map != null)
							map.put(keys[i], pullParser.nextText().toString());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if("GRP".equals(pullParser.getName())) {
					// Clearing map after adding it stops later tags from writing into a group that
					// is already listed.
					result.getList().add(map);
					map = null;
				}
				break;
			default:
				break;
			}
			eventCode = pullParser.next();
		}
		return result;
	}
	
	/**
	 * Adds the fixed terminal, date and time fields into params itself. Pairs go out unescaped, in
	 * HashMap iteration order; the sign is computed over this same string.
	 */
	public static String buildQueryString(HashMap<String, Object> params) {
		params.put("TERMCODE", HttpUtil.getLocalIpAddress());
		params.put("CHANNELTYPE", "ARDAPP");
		params.put("SYSCOD", "2204");
		params.put("TELLERID", "00000000000001");
		params.put("TXNDAT", CalendarUtil.getCurrentDate());
		params.put("TXNTIM", CalendarUtil.getCurrentTime());
		
		if (params.isEmpty()) return null;
		StringBuilder sb = new StringBuilder();
		Set<Entry<String, Object>> entrys = params.entrySet();
		for (Entry<String, Object> entry : entrys) {
			sb.append('&');
			sb.append(entry.getKey());
			sb.append('=');
			sb.append(entry.getValue());
		}
		// Each pair starts with '&', so removing the first one turns '&A=1&B=2' into 'A=1&B=2'.
		String str = sb.toString().replaceFirst("&", "");
		return str;
	}
	
	private static String postPayload(String url, String jsonstr) {
		 // Sends the payload as the body 'sText=<encoded>'.
		 return postJson(url, "sText=" + jsonstr);
	}
	
	/**
	 * Synchronized on the class, so only one request runs at a time. Returns the body with its
	 * line breaks dropped, or null for a non-200 status or an I/O error.
	 */
	public synchronized static String postJson(String url, String jsonStr) {
		String result = null;
		HttpClient httpsClient = HttpClientManager.getClient();
		HttpPost httpPost = new HttpPost(url);
		HttpEntity entity = null;
		try {
			if (null == jsonStr) {
                jsonStr = "";
            }
		    StringEntity se = new StringEntity(jsonStr, "utf-8");
		    se.setContentType("application/json;charset=utf-8");
		    httpPost.setEntity(se);
		    HttpResponse httpResponse = httpsClient.execute(httpPost);
		    entity = httpResponse.getEntity();
		    // Other statuses leave result null, but the finally block still consumes the entity.
		    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 请求成功  
				// 取出回应字串
				 BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				 StringBuilder sb = new StringBuilder();
				 String line = null;
				 while ((line = reader.readLine()) != null) {
					 sb.append(line);
				 }
				 reader.close();
				 if (entity != null) {
				     entity.consumeContent();
				 }
				 result = sb.toString();
		    }
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					// Aborting ensures the connection is not left holding unread content.
					httpPost.abort();
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns a value in 0..max-1 from a new SecureRandom; max must be positive or nextInt throws.
	 */
	public static int randomInt(int max) {  
        SecureRandom rand = new SecureRandom();  
        return rand.nextInt(max);  
    }
	
	/**
	 * Joins a line-wrapped Base64 string into one line. The byte round trip leaves the text
	 * unchanged because Base64 is ASCII.
	 */
	private static String stripLineBreaks(String s) throws UnsupportedEncodingException {  
        StringBuffer s2 = new StringBuffer();  
        for (int i = 0; i < s.length(); i++) {  
            char c = s.charAt(i);  
            if (c != '\n' && c != '\r') {  
                s2.append(s.subSequence(i, i + 1));  
            }  
        }  
        return new String(s2.toString().getBytes(), "UTF-8");  
    }  
	
	/**
	 * Builds the same payload that sendSigned posts, with the same in-place changes to params, but
	 * does not send it.
	 */
	public static String buildSignedQuery(HashMap<String, Object> params) {
		String encodeStr = null;
		String d_random1 = null;
		
		int keyNum = 0;
		int usrKeyNum = 0;
		
		if (params.containsKey("USRPWD")) { //用户密码加密
			keyNum += 1;
		}
		if (params.containsKey("PAYPWD") || params.containsKey("NUSRPWD")) { //支付密码或新用户密码加密
			keyNum += 1;
		}
		
		if (params.containsKey("NUSRPWD")) { //新用户密码加密
			try {
				String nusrpwd = CipherUtil.encrypt(params.get("NUSRPWD").toString());
				encodeStr = String.valueOf(10000000 + randomInt(89999999));
				byte[] NUsrPwdByte = DESCryptUtils.encrypt(nusrpwd, encodeStr);
				params.put("NUSRPWD", new String(NUsrPwdByte));
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (params.containsKey("USRPWD")) { //用户密码加密
			try {
				String usrpwd = CipherUtil.encrypt(params.get("USRPWD").toString());
				
				usrKeyNum = 10000000 + randomInt(89999999);
				d_random1 = String.valueOf(usrKeyNum);
				byte[] usrPwdByte = DESCryptUtils.encrypt(usrpwd, d_random1);
				params.put("USRPWD", new String(usrPwdByte));
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (params.containsKey("PAYPWD")) {//支付密码加密
			try {
				String paypwd = CipherUtil.encrypt(params.get("PAYPWD").toString());
				
				encodeStr = String.valueOf(10000000 + randomInt(89999999));
				byte[] payPwdByte = DESCryptUtils.encrypt(paypwd, encodeStr);
				params.put("PAYPWD", new String(payPwdByte));
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// 加密用的随机密钥随请求一并发送
		String sbs = buildQueryString(params);
		if (params.containsKey("NUSRPWD")){
			StringBuilder sb1 = new StringBuilder(sbs);
			sb1.append("&");
			if (keyNum == 2) {
				sb1.append("G_RANDOM2");
			}else {
				sb1.append("G_RANDOM");
			}
			sb1.append('=').append(encodeStr);
			sbs = sb1.toString();
		}
		if (params.containsKey("USRPWD")){
			StringBuilder sb1 = new StringBuilder(sbs);
			sb1.append("&");
			if (keyNum == 2) {
				sb1.append("G_RANDOM1");
			}else {
				sb1.append("G_RANDOM");
			}
			sb1.append('=').append(d_random1);
			sbs = sb1.toString();
		}
		if (params.containsKey("PAYPWD")){
			StringBuilder sb1 = new StringBuilder(sbs);
			sb1.append("&");
			if (keyNum == 2) {
				sb1.append("G_RANDOM2");
			}else {
				sb1.append("G_RANDOM");
			}
			sb1.append('=').append(encodeStr);
			sbs = sb1.toString();
		}
        
		String md5 = MD5Util.getMD5Str(sbs + HEX_DIGITS);
		String base64_string = new StringBuilder(sbs.toString()).append("&").append("sign").append('=').append(md5)
                .toString();
		String basestr = Base64Encoder.encode(base64_string.getBytes());
		try {
			basestr = stripLineBreaks(basestr);
			basestr = URLEncoder.encode(basestr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return basestr;
	}
	
	/**
	 * Uses 30-second connect and read timeouts and drops line breaks from the body. On any
	 * exception it returns whatever was read, possibly an empty string.
	 */
	public static String httpGet(String string) {
		StringBuffer buffer = new StringBuffer();
		BufferedReader reader = null;
        try {
        	URL realUrl = new URL(string);
            URLConnection connection = realUrl.openConnection();
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.connect();
            
            Map<String, List<String>> map = connection.getHeaderFields();
            for (String key : map.keySet()) {
            }
            
            // 定义 BufferedReader输入流来读取URL的响应
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
		} catch (Exception e) {
            e.printStackTrace();
		} finally {
        	if(reader!=null){
        		try {
					reader.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
        	}
        }
        return buffer.toString();
	}
	
	/**
	 * Every check goes to the platform's default X509TrustManager, which is looked up again on
	 * each call.
	 */
	private static class TrustAllManager implements X509TrustManager {  
        // 使用系统默认的证书校验
        private static X509TrustManager systemTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            // Reached when no X509TrustManager is offered, so the check fails instead of passing.
            throw new CertificateException("No system X509TrustManager");
        }

        @Override  
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {  
            systemTrustManager().checkClientTrusted(chain, authType);
        }  
  
        @Override  
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {  
            systemTrustManager().checkServerTrusted(chain, authType);
        }  
  
        @Override  
        public X509Certificate[] getAcceptedIssuers() {  
            try {
                return systemTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // This method can't throw, so a failed lookup yields an empty issuer list.
                return new X509Certificate[0];
            }
        }  
    } 
	
	/**
	 * Hostname checks go to HttpsURLConnection's default verifier.
	 */
	private static class TrustAllHostnameVerifier implements HostnameVerifier {  
        @Override  
        public boolean verify(String hostname, SSLSession session) {  
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);  
        }  
	}
}
