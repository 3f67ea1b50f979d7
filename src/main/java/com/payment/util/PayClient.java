/*
 * Builds a signed, hex-encoded request for a payment platform, sends it over HTTPS and checks the
 * signature on strings the platform returns. On the way out, joinParams joins field/value pairs, a
 * HashUtil hash of that text plus a fixed key is appended as a final "sign" pair, and the bytes
 * are hex-encoded by HexCodec, stripped of line breaks and URL-encoded before going after
 * TRAN_URL. verifySignature reverses these steps: it URL-decodes, calls HexCodec.decode and
 * PayParamParser.hexDecode, compares the hash of the unsigned part plus the key with the trailing
 * sign value, and decrypts the fields named in pwds with HexDesCipher.
 */
package com.payment.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class PayClient {
	// The platform's address; the system property payclient.base.url points the client elsewhere.
	public static final String BASE_URL = System.getProperty("payclient.base.url", "https://203.0.113.10/RMobPay/");
	public static final String TRAN_SUFFIX = ".tran?sText=";
	/**
	 * Computed once when the class loads, so payclient.base.url must be set before PayClient is
	 * first used; the encoded request goes directly after "sText=".
	 */
	public static final String TRAN_URL = BASE_URL + "800000" + TRAN_SUFFIX;
	
	/** Sends the request and gives the platform's answer, or null when it could not be had. */
	public String sendPayRequest() {
		// Fields and values pair by index, so joinParams gives "USRMP=13800000000&RANDOM=4443".
		String[] filds = new String[] { "USRMP", "RANDOM" };
		String[] values = new String[] {"13800000000", "4443"};
		String param = joinParams(filds, values);
		System.out.println(param);
		String md5Text = "0123456789ABCDEF";
		// The key is appended with no separator; verifySignature rebuilds the same text from the
		// part before "&sign=" plus its key argument.
		String signText = param + md5Text;
		String sign = HashUtil.hash(signText);
		param = param + "&" + "sign" + '=' + sign;
		String hexStr = HexCodec.encode(param.toString().getBytes());
		
		try {
			hexStr = removeLineBreaks(hexStr);
			hexStr = URLEncoder.encode(hexStr, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		System.out.println("base64字符串" + hexStr);
		
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			TrustManager[] tm = { new TrustAllManager() };
			ctx.init(null, tm, new java.security.SecureRandom());
			
			final SSLSocketFactory ssf = ctx.getSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(ssf);
			HttpsURLConnection.setDefaultHostnameVerifier(new AllowAllHostnameVerifier());
			
			HttpsURLConnection conn = (HttpsURLConnection) new URL(TRAN_URL + hexStr).openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			
			conn.connect();
			System.out.println("连接字符串" + conn.getURL().toString());
			
			// 读取返回内容
			BufferedReader buffer = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			final StringBuffer stringBuffer = new StringBuffer();
			String line = "";
			// readLine drops line terminators, so a multi-line answer comes back as one joined
			// string.
			while ((line = buffer.readLine()) != null) {
				stringBuffer.append(line);
			}
			return stringBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in TLS setup, connecting or reading ends here and gives null.
			return null;
		}
	}
	
	/**
	 * Runs the same steps as sendPayRequest up to URL-encoding and returns that string, which is
	 * what sendPayRequest appends to TRAN_URL.
	 */
	public String buildRequestUrl() {
		String[] filds = new String[] { "USRMP", "RANDOM" };
		String[] values = new String[] {"13800000000", "4443"};
		String param = joinParams(filds, values);
		System.out.println(param);
		
		String md5Text = "0123456789ABCDEF";
		//2.生成签名
		String signText = param + md5Text;
		String sign = HashUtil.hash(signText);
		param = param + "&" + "sign" + '=' + sign;
		//3.16进制处理
		String hexStr = HexCodec.encode(param.toString().getBytes());
		
		try {
			hexStr = removeLineBreaks(hexStr);
			hexStr = URLEncoder.encode(hexStr, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		System.out.println("base64字符串" + hexStr);
		return hexStr;
	}
	
	/**
	 * A new Random each call; the result lies in 0..max-1, and nextInt throws
	 * IllegalArgumentException when max is zero or negative.
	 */
	public int randomInt(int max){
		Random rand = new Random();
		return rand.nextInt(max);
	}
	
	/**
	 * 返回 - 1 表示校验签名失败！
	 * @param hexStr  已经格式为16进制编码的字符串  4B484A49....
	 * @param key 他方签名时生成的
	 * @param pwds 需要解密的字段，格式：字段名:密钥字段名，以逗号分隔
	 */
	public int verifySignature(String hexStr, String key, String pwds) {
		int result = 0;
		try {
			//URL解码
			hexStr = URLDecoder.decode(hexStr, "UTF-8");
		
			//16进制解码
			byte[] u = HexCodec.decode(hexStr);
			String param = PayParamParser.hexDecode(new String(u));
			
			String p = stripSign(param);

			// extractSign reads the last '&' item, so the sign pair must come last for this
			// comparison to match.
			String sign = extractSign(param);
			String verifySign = HashUtil.hash(p + key);
			//验签
			if (!verifySign.equals(sign)) {
				System.out.println("验签失败！");
				result = -1;
			} 
			// parseQueryMap strips the sign pair first, so "sign" never becomes a key here.
			Map<String, String> paramMap = parseQueryMap(param);
			Map<String, String> pwdMap = parseKeyMap(pwds);
			
			for (String name : paramMap.keySet()) {
				String value = paramMap.get(name);
				// parseKeyMap uppercases names, so only upper-case parameter names match; with
				// pwds "PWD:RANDOM", PWD is decrypted using the value of RANDOM.
				String keyField = pwdMap.get(name);
				String keyValue = paramMap.get(keyField);
				if (keyField != null) {//手动解密的字段
					//解密
					value = new String(HexDesCipher.decryptHex(value, keyValue));
				}
				System.out.printf("set[%s]=[%s]", name, value);
			}
			System.out.println("" + pwdMap);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	public static void main(String[] args) {
		PayClient client = new PayClient();
		
		new PayClient().sendPayRequest();
		try {
			String str = HashUtil.hash("123456");
			System.out.println("****:" + str);
			
			try {
				System.out.println("Before:" + str);
				String rtnStr = new String(HexDesCipher.encryptHex(str, "10000001"));
				System.out.println("After:" + rtnStr);
				String rtnStrDecrypt = HexDesCipher.decryptHex(rtnStr, "10000001");
				System.out.println("解密后：" + rtnStrDecrypt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 从此类型形式的字符串中找到需要解密的字段
	 * @param pwds 字段名:密钥字段名，以逗号分隔
	 */
	private Map<String, String> parseKeyMap(String pwds) {
		// Items without ':' are skipped; "pwd:rnd" becomes PWD→RND, and an item ending in ':'
		// throws ArrayIndexOutOfBoundsException, which verifySignature turns into -1.
		Map<String, String> map = new HashMap<String, String>();
		if (pwds == null || "".equals(pwds)) return map;
		String[] value = pwds.split(",");
		for (String item : value) {
			if (item.indexOf(":") != -1) {
				map.put(item.split(":")[0].toUpperCase(), item.split(":")[1].toUpperCase());
			}
		}
		return map;
	}
	
	private Map<String, String> parseQueryMap(String queryString) {
		Map<String, String> map = new HashMap<String, String>();
		if (queryString == null || "".equals(queryString)) return map;
		String str = stripSign(queryString);
		String[] value = str.split("&");
		
		for (String item : value) {
			if (item.indexOf("=") != -1) {
				// The key is the text before the first '=' and the value everything after it, so
				// "A=b=c" maps A to "b=c"; a repeated name keeps its last value.
				map.put(item.split("=")[0], item.split("=", 2)[1]);
			}
		}
		
		return map;
	}
	
	/** stripSign
	 * 去除URL地址的签名字段
	 * @param 需处理的URL地址
	 * */
	private String stripSign(String u){
		if (u == null || "".equals(u)) return null;
		// Case-sensitive and keeps only the text before the first "&sign="; without one, the whole
		// string comes back.
		return u.split("&sign=")[0];
	}
	
	/** extractSign
	 * 提取URL地址的签名
	 * @param 需处理的URL地址
	 * */
	private String extractSign(String s){
		if (s == null || "".equals(s)) return null;
		// The check ignores case, but the value is the text between the first and second '=' of
		// the last item, so "A=1&sign=F0" gives "F0", and a last item of "sign=" throws.
		if (s.toUpperCase().indexOf("&SIGN") == -1) return null;
		String[] arr = s.split("&");
		String s1 = arr[arr.length - 1];
		if (s1.indexOf("=") != -1) {
			s1 = s1.split("=")[1];
		}
		return s1;
	}
	
	/**
	 * 拼接请求参数
	 */
	public static String joinParams(String[] filds, String[] values) {
		// Unequal lengths give null; values are not escaped, so an '&' or '=' inside one splits it
		// on the reading side.
		if (filds.length != values.length) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			sb.append('&').append(filds[i]).append('=').append(values[i]);
		}
		// ["A","B"] with ["1","2"] builds "&A=1&B=2" and dropping the first '&' gives "A=1&B=2";
		// empty arrays give "".
		String form = sb.toString().replaceFirst("&", "");
		return form;
	}

	private class  TrustAllManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(java.security.cert.X509Certificate[] arg0, String arg1) throws CertificateException {}
		@Override
		public void checkServerTrusted(java.security.cert.X509Certificate[] arg0, String arg1) throws CertificateException {}
		@Override
		public X509Certificate[] getAcceptedIssuers() {return null;}
	}
	
	private class AllowAllHostnameVerifier implements HostnameVerifier{
		@Override
		public boolean verify(String arg0, SSLSession arg1) {return true;}
	}
	
	private String removeLineBreaks(String str) throws UnsupportedEncodingException {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch != '\n' && ch != '\r') {
				buffer.append(str.subSequence(i, i+1));
			}
		}
		// Bytes from the default charset are read back as UTF-8; hex text is ASCII, so it comes
		// back unchanged.
		return new String(buffer.toString().getBytes(), "UTF-8");
	}
	
}
