/*
 * Checks and unpacks a signed request into the engine context. parseParams undoes three layers,
 * URL encoding, HexCodec and the upper-case hex of hexDecode, then recomputes the sign as
 * HashUtil.hash of the text before "&sign=" with md5key appended. After a match the fields are
 * parsed, those named in pwds are decrypted with HexDesCipher using another field's value as the
 * password, and each is written to Etf. Any failure sets RSPCOD and RSPMSG and returns -1;
 * hexEncode builds the hex layer that hexDecode reads.
 */
package com.payment.util;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

import tangdi.engine.context.Etf;
import tangdi.engine.context.Log;

public class PayParamParser {
	/**
	 * Upper-case only, so hexDecode recognises only upper-case digits.
	 */
	private static final String HEX_DIGITS = "0123456789ABCDEF";
	
	/*
	 * 验签并解析请求参数，解析结果写入Etf；失败返回-1
	 */
	@Named(value = "parseParams")
	public static int parseParams(@Named(value = "text") final String text, @Named(value = "md5key") final String md5key, 
			@Named(value = "pwds") final String pwds) {
		Log.info("传入的参数密文:" + text);
		try {
			String text1 = URLDecoder.decode(text, "UTF-8");
			byte[] u = HexCodec.decode(text1);
			String param = new String(u);
			String param1 = hexDecode(param);

			String p = stripSign(param1);
			String sign = extractSign(param1);
			String verifySign = HashUtil.hash(p + md5key);
			Log.info("传入的参数对应Base64的转码值:" + text1);
			Log.info("传入的参数对应Base64转码前的值:" + param);
			Log.info("传入的参数对应BCD转码前的值:" + param1);
			Log.info("传入的参数值:" + p);
			Log.info("传入的加签值:" + sign);
			Log.info("算法的加签值:" + verifySign);
			//验签
			if (!verifySign.equals(sign)) {
				Log.info("验签失败！");
				Etf.setChildValue("RSPCOD", "099999");
				Etf.setChildValue("RSPMSG", "验签失败！");
				return -1;
			} 
			
			
			// Fields are written to Etf one at a time in HashMap order, so a failure on a later
			// field returns -1 with the earlier fields already set.
			Map<String, String> paramMap = parseQueryMap(param1);
			Map<String, String> pwdMap = parseKeyMap(pwds);
			
			for (String name : paramMap.keySet()) {
				String value = paramMap.get(name);
				String keyField = pwdMap.get(name);
				String keyValue = paramMap.get(keyField);
				// parseKeyMap upper-cases the names, so only fields sent with upper-case names are
				// decrypted.
				if (keyField != null) {//手动解密的字段
					//解密
					if (keyValue == null) {
						Log.info("加密随机数未找到！");
						Etf.setChildValue("RSPCOD", "099999");
						Etf.setChildValue("RSPMSG", "加密随机数未找到！");
						return -1;
					}
					value = new String(HexDesCipher.decryptHex(value, keyValue));
				}
				// 解密后的字段不写入日志
				Log.info("Set name[%s] value=[%s]", name, keyField != null ? "******" : value);
				Etf.setChildValue(name, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Etf.setChildValue("RSPCOD", "099999");
			Etf.setChildValue("RSPMSG", "报文格式错误！");
			return -1;
		}
		return 0;
	}
	
	/**
	 * 将字符串表示形式进行16进制编码，并将16进制数进行hex编码
	 * @param str 明文
	 * @return String
	 */
	public static String hexEncode(String str){
		// Each UTF-8 byte becomes two upper-case digits, and masking before the shift keeps
		// negative bytes correct. 'A' (0x41) gives "41"; byte 0xE4 gives (0xE0 >> 4) = 14, which
		// is 'E', then 4, making "E4".
		byte[] key = null;
		try {
			key = str.getBytes("UTF-8");//明文按照utf-8的方式进行编码
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuilder hex = new StringBuilder(key.length * 2);
		int bi;
		for(int i = 0; i < key.length; i++){
			bi = key[i];
			hex.append(HEX_DIGITS.charAt((bi&0xf0)>>4));
			hex.append(HEX_DIGITS.charAt((bi&0x0f)>>0));
		}
		return hex.toString();
	}
	
	/***
	 * 将已经进行过hex编码的字符串解码成byte[]的形式展现出来，并返回UTF-8格式的字符串
	 * @param str
	 * @return 返回UTF-8字符串
	 */
	public static String hexDecode(String str){
		// Input must have even length and upper-case digits: an odd length makes charAt(i+1)
		// throw, and indexOf does not find a lower-case digit. For example, "4142" gives bytes
		// 0x41 and 0x42, which decode to "AB".
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(str.length()/2);
		for(int i=0; i<str.length(); i+=2){
			buffer.write( ( (HEX_DIGITS.indexOf(str.charAt(i)) << 4) | HEX_DIGITS.indexOf(str.charAt(i+1)) ) );
		}
		String result = "";
		try {
			result = new String(buffer.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 从此类型形式的字符串中找到需要解密的字段
	 * @param pwds 字段名:密钥字段名，以逗号分隔
	 */
	private static Map<String, String> parseKeyMap(String pwds) {
		Map<String, String> map = new HashMap<String, String>();
		if (pwds == null || "".equals(pwds)) return map;
		// Only items holding ':' are used, and names on both sides are upper-cased: "pin:rnd,x"
		// gives PIN mapped to RND. "a:" throws ArrayIndexOutOfBoundsException, because split drops
		// the empty tail.
		String[] value = pwds.split(",");
		for (String item : value) {
			if (item.indexOf(":") != -1) {
				map.put(item.split(":")[0].toUpperCase(), item.split(":")[1].toUpperCase());
			}
		}
		return map;
	}
	
	private static Map<String, String> parseQueryMap(String queryString) {
		Map<String, String> map = new HashMap<String, String>();
		if (queryString == null || "".equals(queryString)) return map;
		String str = stripSign(queryString);
		String[] value = str.split("&");
		String name = null;
		String value1 = null;
		for (String item : value) {
			int index = item.indexOf("=");
			// A second '=' means the value itself contains '=', so everything after the first one
			// is kept: "k=a=b" gives "a=b". With a single '=', "k=" gives "". For a repeated name
			// the last value wins.
			if (index != -1) {
				if (item.indexOf("=", index + 1) != -1) {
					name = item.substring(0, index);
					value1 = item.substring(index + 1);
				} else {
					String[] arr = item.split("=");
					name = arr[0];
					value1 = arr.length == 2 ? arr[1] : "";
				}
			}
			map.put(name, value1);
		}
		return map;
	}
	
	/** stripSign
	 * 去除URL地址的签名字段
	 * @param 需处理的URL地址
	 * */
	private static String stripSign(String u){
		if (u == null || "".equals(u)) return null;
		// Keeps the text before the first "&sign=": "A=1&sign=XY" gives "A=1"; null or empty input
		// gives null.
		return u.split("&sign" + "=")[0];
	}
	
	/** extractSign
	 * 提取URL地址的签名
	 * @param 需处理的URL地址
	 * */
	private static String extractSign(String s){
		if (s == null || "".equals(s)) return null;
		if (s.toUpperCase().indexOf("&SIGN") == -1) return null;
		String[] arr = s.split("&");
		String s1 = arr[arr.length - 1];
		if (s1.indexOf("=") != -1) {
			String[] item = s1.split("=");
			// Removes "name=" from the last field, so any '=' inside the sign survives:
			// "sign=AB==" gives "AB==". replace removes every occurrence of that text, not just
			// the leading one.
			s1 = s1.replace(item[0] + "=" ,"");
		}
		return s1;
	}
	
}
