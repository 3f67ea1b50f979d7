/*
 * Checks identity numbers and returns "" on success or a user-facing reason. The checks run in
 * this order: length, digits, birth date, region, checksum. The first failure wins.
 */
package com.td.three.mmb.pay.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Checks of identity data typed by the user.
 */
public class Checkingroutine {

	/** Mainland resident ID numbers (GB 11643): 15 or 18 characters. */
	public static class IDCard {
		private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		private static final String CHECK_CODES = "10X98765432";
		private static final String PROVINCE_CODES = ",11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,44,45,46,50,51,52,53,54,61,62,63,64,65,71,81,82,91,";

		/** "" for a valid number, else the reason it is not. */
		public static String IDCardValidate(String id) throws ParseException {
			if (id.length() != 15 && id.length() != 18) {
				return "身份证号码长度应该为15位或18位";
			}
			// A 15-digit number is widened by putting "19" in front of its six-digit birth part,
			// so both lengths share the date and region checks; an 18-digit number drops its check
			// character here.
			String body = id.length() == 18 ? id.substring(0, 17) : id.substring(0, 6) + "19" + id.substring(6);
			if (!body.matches("[0-9]+")) {
				return "身份证15位号码都应为数字，18位号码除最后一位外都应为数字";
			}
			String birth = body.substring(6, 14);
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			// Non-lenient parsing rejects dates such as 19990230 instead of rolling them into
			// March.
			format.setLenient(false);
			Date date;
			try {
				date = format.parse(birth);
			} catch (ParseException e) {
				return "身份证生日无效";
			}
			Calendar earliest = Calendar.getInstance();
			earliest.add(Calendar.YEAR, -150);
			if (date.after(new Date()) || date.before(earliest.getTime())) {
				return "身份证生日不在有效范围";
			}
			if (!PROVINCE_CODES.contains("," + body.substring(0, 2) + ",")) {
				return "身份证地区编码错误";
			}
			if (id.length() == 18) {
				int sum = 0;
				for (int i = 0; i < 17; i++) {
					sum += (body.charAt(i) - '0') * WEIGHTS[i];
				}
				// The weighted digit sum modulo 11 picks the expected check character: remainder 0
				// needs '1' and remainder 2 needs 'X'. A lower-case x is also accepted.
				if (Character.toUpperCase(id.charAt(17)) != CHECK_CODES.charAt(sum % 11)) {
					return "身份证无效，不是合法的身份证号码";
				}
			}
			return "";
		}
	}
}
