/*
 * Static helpers for building and reading byte-level messages. They convert between strings (GBK
 * or UTF-8), hex or BCD digit strings, packed bytes and big- or little-endian integers, and turn
 * cent amounts into two-decimal text. They encode and decode TLV items with one- or two-byte tags
 * and short or 0x81–0x83 long-form lengths. Most array helpers route through copyBytesRange, which
 * clamps lengths and catches index errors, so short inputs give truncated or zero-filled results
 * instead of exceptions. On the TLV side, readTlvTag and then readTlvLength are called at an
 * advancing cursor by decodeTlvList and findTlvPosition.
 */
package com.renlario.minipos.pub;

import android.annotation.SuppressLint;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

@SuppressLint("DefaultLocale") public class BytesUtil {
	private static String logTag = "pub.misc";
	private static int loadedSoundCount = 0;
	private static int playingStreamId = 0;
	private static SoundPool soundPool = null;

	public static String padIntToLength(int value, String padding, int targetLength, int position) {
		return padToLength(String.valueOf(value), padding, targetLength, position);
	}
	
	public static String padLongToLength(long value, String padding, int targetLength, int position) {
		return padToLength(String.valueOf(value), padding, targetLength, position);
	}

	/**
	 * Grows text by whole copies of padding until its GBK byte length reaches targetLength, so a
	 * multi-byte padding can overshoot; for example "12" with "0", target 5 and position 0 gives
	 * "00012", and text already long enough is returned unchanged.
	 */
	public static String padToLength(String text, String padding, int targetLength, int position) {
		String paddedText = text;
		// Guarded because toGbkBytes returns null for an empty string.
		int currentLength = text.length() > 0 ? toGbkBytes(text).length : 0;
		int paddingLength = toGbkBytes(padding).length;
		while (currentLength < targetLength) {
			// Position 0 prepends the padding; any other value appends it.
			paddedText = position == 0 ? padding + paddedText : paddedText + padding;
			currentLength += paddingLength;
		}

		return paddedText;
	}

	public static void fillBytesFromStart(byte[] buffer, int value, int length) {
		fillBytes(buffer, 0, value, length);
	}

	/**
	 * Stores only the low 8 bits of value; an index past the buffer is caught and printed, leaving
	 * the bytes already written in place.
	 */
	public static void fillBytes(byte[] buffer, int startOffset, int value, int length) {
		try {
			for (int index = 0; index < length; index++) {
				buffer[index + startOffset] = (byte) (value & 0xff);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int copyBytes(byte[] destination, byte[] source, int length) {
		return copyBytesRange(destination, 0, source, 0, length);
	}

	/**
	 * Returns the number of bytes actually copied after clamping to the room left in both arrays;
	 * other helpers add this return value to their offsets.
	 */
	public static int copyBytesRange(byte[] destination, int destinationOffset, byte[] source, int sourceOffset, int length) {
		try {
			// For example, a destination of 4 bytes at offset 2 with a request for 5 copies only
			// 2, assuming the source has at least 2 bytes left.
			if (length > destination.length - destinationOffset) {
				length = destination.length - destinationOffset;
			}
			if (length > source.length - sourceOffset) {
				length = source.length - sourceOffset;
			}

			for (int index = 0; index < length; index++) {
				destination[index + destinationOffset] = source[index + sourceOffset];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return length;
	}

	public static int writeGbkString(byte[] destination, int destinationOffset, String text, int length) {
		return copyBytesRange(destination, destinationOffset, toGbkBytes(text), 0, length);
	}

	public static int compareBytes(byte[] left, byte[] right, int length) {
		return compareBytesRange(left, 0, right, 0, length);
	}

	/**
	 * Compares signed bytes, so 0x80 (-128) sorts below 0x7F; the first differing byte decides 1
	 * or -1, and an index error before any difference leaves the result 0.
	 */
	public static int compareBytesRange(byte[] left, int leftOffset, byte[] right, int rightOffset, int length) {
		int result = 0;
		try {
			for (int index = 0; index < length; index++) {
				if (left[index + leftOffset] > right[index + rightOffset]) {
					result = 1;
					break;
				}
					if (left[index + leftOffset] < right[index + rightOffset]) {
						result = -1;
						break;
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static int compareBytesWithString(byte[] left, int leftOffset, String text, int length) {
		return compareBytesRange(left, leftOffset, toGbkBytes(text), 0, length);
	}

	public static void copyBytesInto(byte[] destination, int destinationOffset, byte[] source, int sourceOffset, int length) {
		copyBytesRange(destination, destinationOffset, source, sourceOffset, length);
	}

	/**
	 * Renders the first (length+1)/2 bytes as uppercase two-character hex, then keeps length
	 * characters; with an odd length and mode 1 it drops the leading nibble, so {0x01,0x23} with
	 * length 3 gives "123" in mode 1 and "012" otherwise.
	 */
	public static String bytesToHexDigits(byte[] data, int length, int mode) {
		int byteCount = (length + 1) / 2;
		String hex = "";
		for (int index = 0; index < byteCount; index++) {
			String value = Integer.toHexString(data[index] & 0xff).toUpperCase();
			if (value.length() == 1) {
				hex = hex + "0" + value;
			} else {
				hex = hex + value;
			}
		}

		String result = "";
		int start = length & 1;
		if (start != 1 || mode != 1) {
			start = 0;
		}
		result = safeSubstring(hex, start, start + length);
		return result;
	}

	/**
	 * Here length counts digits, not bytes; subBytes takes length bytes, but only the first
	 * (length+1)/2 of them are rendered.
	 */
	public static String bcdToStringRange(byte[] data, int offset, int length, int mode) {
		byte[] slice = subBytes(data, offset, length);
		return bytesToHexDigits(slice, length, mode);
	}

	public static int packBcdRange(byte[] data, int offset, int length, int mode, byte[] destination, int destinationOffset) {
		byte[] slice = subBytes(data, offset, length);
		return writeBcdString(slice, length, mode, destination, destinationOffset);
	}

	/**
	 * Unpacks data into hex digit characters and writes them into destination as single bytes,
	 * returning the digit count rather than the packed byte count.
	 */
	public static int writeBcdString(byte[] data, int length, int mode, byte[] destination, int destinationOffset) {
		String source = bytesToHexDigits(data, length, mode);
		byte[] bytes = toGbkBytes(source);
		copyBytesRange(destination, destinationOffset, bytes, 0, bytes.length);
		return bytes.length;
	}

	/**
	 * Parses text as hex digit pairs into packed bytes and copies them into destination, returning
	 * the packed byte count.
	 */
	public static int writeAsciiString(byte[] destination, int destinationOffset, String text, int flag, int mode) {
		byte[] bytes = hexStringToBytes(text, text.length(), 0);
		copyBytesRange(destination, destinationOffset, bytes, 0, bytes.length);
		return bytes.length;
	}

	/**
	 * Reads data as GBK text of hex digits, packs it into destination from index 0, and returns
	 * the digit count passed in rather than the byte count written.
	 */
	public static int writeBcdBytes(byte[] data, int length, byte[] destination, int mode) {
		String text = bytesToGbkString(data);
		byte[] bytes = hexStringToBytes(text, length, mode);
		copyBytesRange(destination, 0, bytes, 0, bytes.length);
		return length;
	}

	/**
	 * Same packing as writeBcdBytes, but the text is decoded from a slice of source.
	 */
	public static int writeTextAsHex(byte[] source, int offset, int length, byte[] destination, int mode) {
		String text = decodeGbk(source, offset, length);
		byte[] bytes = hexStringToBytes(text, length, mode);
		copyBytesRange(destination, 0, bytes, 0, bytes.length);
		return length;
	}

	public static byte[] hexSubstringToBytes(String text, int offset, int length, int mode) {
		String slice = safeSubstring(text, offset, offset + length);
		return hexStringToBytes(slice, length, mode);
	}

	/**
	 * Packs hex digit pairs into bytes; for an odd length, mode 1 pads with a leading "0" and
	 * other modes pad with a trailing one, so "123" becomes {0x01,0x23} or {0x12,0x30}.
	 */
	public static byte[] hexStringToBytes(String text, int length, int mode) {
		String normalized = text;
		if (length % 2 == 1) {
			normalized = mode == 1 ? "0" + text : text + "0";
		}

		// The array size comes from length, not from the text, so text longer than length
		// overflows the array inside the try and only logs.
		int byteCount = ((length + 1) / 2) * 2;
		byte[] result = new byte[byteCount / 2];

		int index = 0;
		while (index < normalized.length()) {
			try {
				// A pair that does not parse as hex is logged and leaves that byte zero.
				result[index / 2] = (byte) Integer.decode("0x" + safeSubstring(normalized, index, index + 2)).intValue();
			} catch (Exception e) {
				Log.v("error", "asc2hex error");
			}

			index += 2;
		}

		return result;
	}

	/**
	 * Builds byteCount*2 decimal digits from value and packs them as BCD.
	 */
	public static byte[] intToBcdBytes(int value, int byteCount, int mode) {
		String text = String.valueOf(value);
		int targetLength = byteCount * 2;
		if (text.length() < targetLength) {
			if (mode == 0) {
				// the bound is re-evaluated while text grows
				for (int index = 0; index < targetLength - text.length(); index++) {
					text = text + "0";
				}
			} else {
				// Mode 1 left-pads with zeros; for example, 12 with 2 bytes becomes "0012" and
				// then {0x00,0x12}.
				text = String.format("%0" + targetLength + "d", value);
			}
		}

		return hexStringToBytes(text, byteCount * 2, mode);
	}

	/**
	 * Each int is truncated to its low byte before dumping.
	 */
	public static void logIntArrayHex(String tag, String title, int[] data, int length) {
		byte[] bytes = new byte[length];
		for (int index = 0; index < length; index++) {
			bytes[index] = (byte) data[index];
		}

		logHexDump(tag, title, bytes, length);
	}

	public static void logHex(String tag, String title, byte[] data) {
		logHexDump(tag, title, data, data.length);
	}

	/**
	 * Logs title, then rows of 16 uppercase two-digit hex values separated by spaces.
	 */
	public static void logHexDump(String tag, String title, byte[] data, int length) {
		Log.d(tag, title);
		String line = "";
		for (int index = 0; index < length; index++) {
			int value = data[index];
			if (value < 0) {
				value += 256;
			}

			String hex = Integer.toHexString(value).toUpperCase();
			if (value < 16) {
				hex = "0" + hex;
			}

			line = line + hex + " ";
			if (index % 16 == 15) {
				Log.d(tag, line);
				line = "";
			}
		}

		// The condition always holds, so the last partial row is flushed, and an empty row is
		// logged when length is a multiple of 16.
		if (line != null) {
			Log.d(tag, line);
		}
	}

	@SuppressLint("DefaultLocale")
	public static byte[] subBytesFrom(byte[] data, int offset) {
		return subBytes(data, offset, data.length - offset);
	}

	/**
	 * Always returns an array of exactly length bytes; if data has fewer bytes past offset, the
	 * tail stays zero.
	 */
	public static byte[] subBytes(byte[] data, int offset, int length) {
		byte[] result = new byte[length];
		copyBytesRange(result, 0, data, offset, length);
		return result;
	}

	/**
	 * Dispatches on the runtime simple class name; null and any type other than String, byte[],
	 * Integer or Long give "".
	 */
	public static String objectToString(Object value) {
		String result = "";
		if (value != null) {
			String type = value.getClass().getSimpleName();
			if (type.compareTo("String") == 0) {
				result = (String) value;
			} else if (type.compareTo("byte[]") == 0) {
				result = bytesToGbkString((byte[]) value);
			} else if (type.compareTo("Integer") == 0) {
				result = ((Integer) value).toString();
			} else if (type.compareTo("Long") == 0) {
				result = ((Long) value).toString();
			}
		}

		return result;
	}

	/**
	 * Strings become GBK bytes and Integers four big-endian bytes; Long and other types yield an
	 * empty array.
	 */
	public static byte[] objectToBytes(Object value) {
		byte[] result = new byte[0];
		if (value != null) {
			String type = value.getClass().getSimpleName();
			if (type.compareTo("String") == 0) {
				String text = (String) value;
				try {
					result = text.getBytes("GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (type.compareTo("byte[]") == 0) {
				// The caller's array is returned itself, not a copy.
				result = (byte[]) value;
			} else if (type.compareTo("Integer") == 0) {
				int number = ((Integer) value).intValue();
				result = new byte[4];
				writeIntBigEndian(number, result, 0, 4);
			}
		}

		return result;
	}

	/**
	 * Peels off the low byte byteCount times, filling from the end, so 0x1234 with 2 bytes gives
	 * {0x12,0x34}; higher bytes beyond byteCount are dropped.
	 */
	public static void writeIntBigEndian(int value, byte[] destination, int destinationOffset, int byteCount) {
		byte[] bytes = new byte[byteCount];
		for (int index = 0; index < byteCount; index++) {
			bytes[byteCount - index - 1] = (byte) (value % 256);
			value /= 256;
		}

		copyBytesRange(destination, destinationOffset, bytes, 0, byteCount);
	}

	/**
	 * Same peeling as writeIntBigEndian, but filled from the front, so 0x1234 gives {0x34,0x12}.
	 */
	public static void writeIntLittleEndian(int value, byte[] destination, int destinationOffset, int byteCount) {
		byte[] bytes = new byte[byteCount];
		for (int index = 0; index < byteCount; index++) {
			bytes[index] = (byte) (value % 256);
			value /= 256;
		}

		copyBytesRange(destination, destinationOffset, bytes, 0, byteCount);
	}

	/**
	 * Treats each byte as unsigned, so {0x01,0x02} reads as 258.
	 */
	public static int readUnsignedBigEndian(byte[] data, int offset, int byteCount) {
		int total = 0;
		for (int index = 0; index < byteCount; index++) {
			int value = data[offset + index];
			if (value < 0) {
				value += 256;
			}
			total = total * 256 + value;
		}

		return total;
	}

	public static int unsignedByte(byte value) {
		int result = value;
		if (result < 0) {
			result += 256;
		}
		return result;
	}

	/**
	 * Decodes as UTF-8 up to the first zero byte, or the whole array if there is none; a leading
	 * zero gives "".
	 */
	public static String bytesToCString(byte[] data) {
		int length = 0;
		while (length < data.length && data[length] != 0) {
			length++;
		}
		if (length >= data.length) {
			length = data.length;
		}

		return decodeBytes(data, 0, length, "UTF8");
	}

	public static String bytesToGbkString(byte[] data) {
		return decodeGbk(data, 0, data.length);
	}

	/**
	 * A non-positive length or an unsupported charset yields "".
	 */
	public static String decodeBytes(byte[] data, int offset, int length, String charset) {
		String result = "";
		if (length > 0) {
			try {
				byte[] slice = subBytes(data, offset, length);
				result = new String(slice, charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public static String decodeGbk(byte[] data, int offset, int length) {
		return decodeBytes(data, offset, length, "GBK");
	}

	public static String formatNow(String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		Calendar calendar = Calendar.getInstance();
		Date date = new Date(calendar.getTimeInMillis());
		return formatter.format(date);
	}

	/**
	 * Divides cents by 100 and prints two decimals using the default locale, so 12345 gives
	 * "123.45" and -5 gives "-0.05".
	 */
	public static String formatYuan(long cents) {
		return String.format("%.2f", Double.valueOf((double) cents / 100.0D));
	}

	/**
	 * Appends the high nibble and then the low nibble of each byte as decimal digits, so
	 * {0x12,0x34} traces 1, 12, 123, 1234; nibbles above 9 add 10 to 15 as they are.
	 */
	public static long bcdToLong(byte[] data, int byteCount) {
		long result = 0L;
		if (data != null && byteCount > 0) {
			for (int index = 0; index < byteCount; index++) {
				result = result * 10L + (unsignedByte(data[index]) / 16);
				result *= 10L;
				result += unsignedByte(data[index]) % 16;
			}
		}

		return result;
	}

	/**
	 * Six digits ab cd ef become "20ab/cd/ef"; any other length gives "".
	 */
	public static String formatDateYyyymmdd(String digits) {
		String result = "";
		if (digits.length() == 6) {
			result = result + "20";
			result = result + safeSubstring(digits, 0, 2) + "/";
			result = result + safeSubstring(digits, 2, 4) + "/";
			result = result + safeSubstring(digits, 4, 6);
		}

		return result;
	}

	/**
	 * "123045" becomes "12:30:45"; any other length gives "".
	 */
	public static String formatTimeHhmmss(String digits) {
		String result = "";
		if (digits.length() == 6) {
			result = result + safeSubstring(digits, 0, 2) + ":";
			result = result + safeSubstring(digits, 2, 4) + ":";
			result = result + safeSubstring(digits, 4, 6);
		}

		return result;
	}

	/**
	 * Zeroes the first 13 bytes, then writes the decimal digits of value from the start, so 500
	 * leaves '5','0','0' followed by zeros.
	 */
	public static void writeLongField(byte[] destination, long value) {
		String digits = String.valueOf(value);
		byte[] bytes = toGbkBytes(digits);
		fillBytesFromStart(destination, 0, 13);
		copyBytes(destination, bytes, bytes.length);
	}

	/**
	 * Interruption is printed and swallowed, ending the sleep early.
	 */
	public static void sleepQuietly(long timeout) {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static boolean containsString(String[] values, String target) {
		boolean result = false;
		for (int index = 0; index < values.length; index++) {
			if (target.equals(values[index])) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Rounds the length up to a multiple of 8 and zero-fills the tail, so 13 bytes become 16 and
	 * 16 stay 16.
	 */
	public static byte[] padToEightBytes(byte[] data) {
		int length = (data.length + 7) / 8 * 8;
		byte[] result = new byte[length];
		fillBytesFromStart(result, 0, result.length);
		copyBytes(result, data, result.length);
		return result;
	}

	/**
	 * Unlike the copy helpers, this neither clamps nor catches, so an out-of-range index throws.
	 */
	public static void xorBytes(byte[] destination, int destinationOffset, byte[] source, int sourceOffset, int length) {
		for (int index = 0; index < length; index++) {
			destination[destinationOffset + index] = (byte) (destination[destinationOffset + index] ^ source[sourceOffset + index]);
		}
	}

	/**
	 * Returns null, not an empty array, for an empty string.
	 */
	public static byte[] toGbkBytes(String text) {
		byte[] result = null;
		if (text.length() > 0) {
			try {
				result = text.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Despite the extra byte, the text is copied from index 0 and the added byte is a trailing
	 * zero; an empty string gives {0}.
	 */
	public static byte[] toGbkBytesWithPrefix(String text) {
		byte[] result = new byte[] { 0 };
		try {
			byte[] bytes = text.getBytes("GBK");
			result = new byte[bytes.length + 1];
			fillBytesFromStart(result, 0, result.length);
			copyBytes(result, bytes, bytes.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Writes tag, length and value, and returns the number of bytes written, -1 when the tag fails
	 * the checks, or -2 when valueLength exceeds 16777215; for example, tag {0x9F,0x02} with 6
	 * value bytes writes 9F 02 06 plus the value and returns 9.
	 */
	public static int encodeTlv(byte[] destination, int destinationOffset, byte[] tag, int tagLength, byte[] value, int valueLength) {
		int result = -1;
		boolean tagInvalid = false;

		// The flag is set only for a well-formed tag: one byte whose low five bits are not all
		// set, or two bytes whose first byte has them all set.
		if (tagLength >= 1 && tagLength <= 2
			&& ((tag[0] & 31) != 31 || tagLength == 2)
			&& ((tag[0] & 31) == 31 || tagLength == 1)) {
			tagInvalid = true;
		}

		if (tagInvalid) {
			copyBytesRange(destination, destinationOffset, tag, 0, tagLength);
			int cursor = destinationOffset + tagLength;

			// Lengths under 128 take one byte; longer ones use 0x81, 0x82 or 0x83 followed by one
			// to three big-endian length bytes.
			if (valueLength < 128) {
				destination[cursor] = (byte) (valueLength & 0xff);
				copyBytesRange(destination, cursor + 1, value, 0, valueLength);
				cursor += valueLength + 1;
			} else if (valueLength >= 128 && valueLength <= 255) {
				// -127, -126 and -125 are the bytes 0x81, 0x82 and 0x83; with 200 value bytes the
				// header is 81 C8.
				destination[cursor] = -127;
				destination[cursor + 1] = (byte) (valueLength & 0xff);
				copyBytesRange(destination, cursor + 2, value, 0, valueLength);
				cursor += valueLength + 2;
			} else if (valueLength > 255 && valueLength <= 65535) {
				destination[cursor] = -126;
				destination[cursor + 1] = (byte) (valueLength >> 8 & 0xff);
				destination[cursor + 2] = (byte) (valueLength & 0xff);
				copyBytesRange(destination, cursor + 3, value, 0, valueLength);
				cursor += valueLength + 3;
			} else if (valueLength > 65535 && valueLength <= 16777215) {
				destination[cursor] = -125;
				destination[cursor + 1] = (byte) (valueLength >> 16 & 0xff);
				destination[cursor + 2] = (byte) (valueLength >> 8 & 0xff);
				destination[cursor + 3] = (byte) (valueLength & 0xff);
				copyBytesRange(destination, cursor + 4, value, 0, valueLength);
				cursor += valueLength + 4;
			} else {
				return -2;
			}

			result = cursor - destinationOffset;
		}

		return result;
	}

	public static int encodeTlvString(byte[] destination, int destinationOffset, byte[] tag, int tagLength, String value) {
		// Needed because toGbkBytes returns null for empty text.
		byte[] bytes = value.length() > 0 ? toGbkBytes(value) : new byte[0];
		return encodeTlv(destination, destinationOffset, tag, tagLength, bytes, bytes.length);
	}

	/**
	 * Encodes the items back to back and returns the offset just past the last one, not the byte
	 * count.
	 */
	public static int encodeTlvList(byte[] destination, int destinationOffset, Vector<TlvItem> items) {
		int offset = destinationOffset;
		for (int index = 0; index < items.size(); index++) {
			TlvItem item = items.get(index);
			offset += encodeTlv(destination, offset, item.tag, item.tagLength, item.value, item.valueLength);
		}

		return offset;
	}

	/**
	 * Appends each parsed item to items and returns 0, or 1 when a length field uses an
	 * unsupported form; items read before the failure stay appended.
	 */
	public static int decodeTlvList(Vector<TlvItem> items, byte[] data, int length) {
		int cursor = 0;
		int result = 0;

		while (cursor < length) {
			TlvItem item = new TlvItem();
			int tagLength = readTlvTag(item, data, cursor);
			if (tagLength < 0) {
				result = 1;
				break;
			}

			cursor += tagLength;
			int lengthBytes = readTlvLength(item, data, cursor);
			if (lengthBytes < 0) {
				result = 1;
				break;
			}

			cursor += lengthBytes;
			// The cursor skips the full declared length even if the copy into item.value was
			// clamped to that array's size.
			cursor += item.valueLength;
			items.add(item);
		}

		return result;
	}

	/**
	 * Walks top-level items until the tag matches; on success it returns 0 with state[0] set to
	 * the tag's offset and consumed[0] to the item's total size, and otherwise it returns -1.
	 */
	public static int findTlvPosition(byte[] tag, byte[] data, int length, int[] state, int[] consumed) {
		int result = -1;
		boolean found = false;
		int cursor = 0;

		while (!found && cursor < length) {
			TlvItem item = new TlvItem();

			int tagLength = readTlvTag(item, data, cursor);
			if (tagLength < 0) {
				break;
			}

			cursor += tagLength;

			if (item.tagLength == tag.length && compareBytes(item.tag, tag, item.tagLength) == 0) {
				// Backs up over the tag just read so that state[0] points at the tag's first byte.
				state[0] = cursor - item.tagLength;
				found = true;
			}

			int lengthBytes = readTlvLength(item, data, cursor);
			if (lengthBytes < 0) {
				found = false;
				break;
			}

			cursor += lengthBytes;
			cursor += item.valueLength;
			if (found) {
				consumed[0] = cursor - state[0];
			}
		}

		if (found) {
			result = 0;
		}

		return result;
	}

	public static int parseTlv(TlvItem destination, byte[] data) {
		return 0;
	}

	/**
	 * Takes a second tag byte when the low five bits of the first are all set; the return value is
	 * the number of tag bytes.
	 */
	public static int readTlvTag(TlvItem item, byte[] data, int offset) {
		int consumed = 1;
		if ((data[offset] & 31) == 31) {
			consumed = 2;
		}

		item.tagLength = consumed;
		copyBytesRange(item.tag, 0, data, offset, consumed);
		return consumed;
	}

	/**
	 * Returns the number of bytes in the length field, or -1 for 0x80 and for 0x84 and above; the
	 * value bytes are copied into item.value.
	 */
	public static int readTlvLength(TlvItem item, byte[] data, int offset) {
		int consumed = 0;
		// A zero length returns before any value is copied.
		if (data[offset] == 0) {
			item.valueLength = 0;
			return 1;
		}

		int lengthByte = data[offset] & 0xff;
		if (128 > lengthByte) {
			item.valueLength = lengthByte;
			copyBytesRange(item.value, 0, data, offset + 1, item.valueLength);
			consumed = 1;
		} else if (129 == lengthByte) {
			item.valueLength = data[offset + 1] & 0xff;
			copyBytesRange(item.value, 0, data, offset + 2, item.valueLength);
			consumed = 2;
		} else if (130 == lengthByte) {
			// For example, 82 01 2C gives 300 with 3 bytes consumed.
			item.valueLength = ((data[offset + 1] & 0xff) << 8) + (data[offset + 2] & 0xff);
			copyBytesRange(item.value, 0, data, offset + 3, item.valueLength);
			consumed = 3;
		} else if (131 == lengthByte) {
			item.valueLength = ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
			copyBytesRange(item.value, 0, data, offset + 4, item.valueLength);
			consumed = 4;
		} else {
			consumed = -1;
		}

		return consumed;
	}

	/**
	 * Returns the index of the first item with the same tag length and bytes, or -1.
	 */
	public static int indexOfTlvTag(Vector<TlvItem> items, byte[] tag, int tagLength) {
		int result = -1;
		for (int index = 0; index < items.size(); index++) {
			if (items.get(index).tagLength == tagLength
					&& compareBytes(items.get(index).tag, tag, tagLength) == 0) {
				result = index;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the first position at or after startOffset where target occurs, or -1; the
	 * first-byte test skips the full compare on most positions.
	 */
	public static int indexOfBytes(byte[] data, int startOffset, byte[] target) {
		int result = -1;
		for (int index = startOffset; index <= data.length - target.length; index++) {
			if (data[index] == target[0] && compareBytesRange(target, 0, data, index, target.length) == 0) {
				result = index;
				break;
			}
		}

		return result;
	}

	/**
	 * A negative end means to the end of the string; out-of-range bounds print the exception and
	 * give "".
	 */
	public static String safeSubstring(String source, int start, int end) {
		String result = "";
		try {
			if (end >= 0) {
				result = source.substring(start, end);
			} else {
				result = source.substring(start);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns false when the source does not exist or any read or write throws; otherwise streams
	 * the file in 1 KB chunks.
	 */
	public static Boolean copyFile(String source, String destination) {
		boolean result = true;

		try {
			if (!new File(source).exists()) {
				result = false;
				return result;
			}

			InputStream input = new FileInputStream(source);
			FileOutputStream output = new FileOutputStream(destination);
			byte[] buffer = new byte[1024];
			int totalRead = 0;

			while (true) {
				int read = input.read(buffer);
				if (read == -1) {
					break;
				}

				totalRead += read;
				output.write(buffer, 0, read);
			}

			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Recreates the tree under destinationDir, copying files in 5 KB chunks and recursing into
	 * subdirectories.
	 */
	public static Boolean copyDirectory(String sourceDir, String destinationDir) {
		boolean result = true;

		try {
			new File(destinationDir).mkdirs();
			// File.list returns null for a path that is not a directory, and the resulting
			// exception makes the method return false.
			String[] children = new File(sourceDir).list();

			for (int index = 0; index < children.length; index++) {
				File sourceFile;
				if (sourceDir.endsWith(File.separator)) {
					sourceFile = new File(sourceDir + children[index]);
				} else {
					sourceFile = new File(sourceDir + File.separator + children[index]);
				}

				if (sourceFile.isFile()) {
					FileInputStream input = new FileInputStream(sourceFile);
					FileOutputStream output = new FileOutputStream(destinationDir + "/" + sourceFile.getName().toString());
					byte[] buffer = new byte[1024 * 5];

					while (true) {
						int read = input.read(buffer);
						if (read == -1) {
							break;
						}

						output.write(buffer, 0, read);
					}

					output.flush();
					output.close();
					input.close();
				}

				if (sourceFile.isDirectory()) {
					copyDirectory(sourceDir + "/" + children[index], destinationDir + "/" + children[index]);
				}
			}
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * A non-numeric slice throws NumberFormatException from Long.parseLong.
	 */
	public static String parseYuanAt(String source, int start, int length) {
		String slice = safeSubstring(source, start, start + length);
		long cents = Long.parseLong(slice);
		return BytesUtil.formatYuan(cents);
	}

	public static String formatYuanString(String cents) {
		long value = 0L;
		try {
			value = Long.parseLong(cents);
		} catch (Exception e) {
			// non-numeric input is treated as zero
		}

		return BytesUtil.formatYuan(value);
	}

	public static String parseMoneyAt(String source, int start, int length) {
		String slice = safeSubstring(source, start, start + length);
		long cents = Long.parseLong(slice);
		return BytesUtil.formatMoney(cents);
	}

	/**
	 * Keeps the first 6 and last 4 characters and replaces the ones between with '*' (42); for 16
	 * characters that leaves 6 stars, and inputs shorter than 10 bytes give "".
	 */
	public static String maskCardNumber(String cardNo) {
		byte[] digits = cardNo.getBytes();
		String result = "";
		int length = digits.length;
		if (length >= 10) {
			for (int index = 6; index < length - 4; index++) {
				digits[index] = 42;
			}

			result = bytesToGbkString(digits);
		}

		return result;
	}

	public static String formatMoneyString(String cents) {
		long value = 0L;
		try {
			value = Long.parseLong(cents);
		} catch (Exception e) {
			// non-numeric input is treated as zero
		}

		return BytesUtil.formatMoney(value);
	}

	/**
	 * Same cents-to-two-decimals formatting as formatYuan, also in the default locale.
	 */
	public static String formatMoney(long cents) {
		return String.format("%.2f", Double.valueOf((double) cents / 100.0D));
	}

	public static byte[] toLengthPrefixedBytes(String value) {
		byte[] bytes = toGbkBytes(value);
		return prefixLength(bytes);
	}

	/**
	 * Prepends the byte count as two BCD bytes, so 300 bytes give a 03 00 prefix; null yields just
	 * 00 00.
	 */
	public static byte[] prefixLength(byte[] value) {
		byte[] result;
		if (value != null) {
			result = new byte[value.length + 2];
			copyBytes(result, intToBcdBytes(value.length, 2, 1), 2);
			copyBytesRange(result, 2, value, 0, value.length);
		} else {
			result = new byte[2];
			copyBytes(result, intToBcdBytes(0, 2, 1), 2);
		}

		return result;
	}

	/**
	 * Uses the given length for both the prefix and the copy; a shorter value leaves zeros after
	 * it.
	 */
	public static byte[] prefixLengthFixed(byte[] value, int length) {
		byte[] result = new byte[length + 2];
		copyBytes(result, intToBcdBytes(length, 2, 1), 2);
		copyBytesRange(result, 2, value, 0, length);
		return result;
	}

	/**
	 * The array is totalLength plus two bytes; the first two hold segments.length as BCD, and the
	 * segments follow back to back from offset 2, clipped at the end of the array.
	 */
	public static byte[] buildLengthPrefixed(int totalLength, byte[]... segments) {
		byte[] result = new byte[totalLength + 2];
		int offset = 0;
		offset += copyBytes(result, intToBcdBytes(segments.length, 2, 1), 2);

		for (byte[] segment : segments) {
			offset += copyBytesRange(result, offset, segment, 0, segment.length);
		}

		return result;
	}

	/**
	 * Returns null when value is null or shorter than 2 bytes.
	 */
	public static byte[] unpackBcdField(byte[] value, boolean zeroPaddedNibble) {
		byte[] result = null;
		if (value != null && value.length >= 2) {
			// The two header bytes are printed as hex and read as decimal, so {0x01,0x23} gives
			// 123.
			int encodedLength = Integer.parseInt(String.format("%02x%02x", value[0], value[1]));
			Log.v("uninapy", "bcdLen " + String.valueOf(encodedLength));
			// When true, the header counts packed bytes: header 2 with 12 34 after it yields the
			// four characters "1234".
			if (zeroPaddedNibble) {
				int digitLength = encodedLength * 2;
				result = new byte[digitLength];
				Log.v("uninapy", "actualLen " + String.valueOf(digitLength));
				packBcdRange(value, 2, digitLength, 0, result, 0);
			} else {
				result = new byte[encodedLength];
				copyBytesRange(result, 0, value, 2, encodedLength);
			}
		}

		return result;
	}

	/**
	 * Copies segments back to back into an array of totalLength, clipping any overflow and leaving
	 * unused space zero.
	 */
	public static byte[] concatBytes(int totalLength, byte[]... segments) {
		byte[] result = new byte[totalLength];
		int offset = 0;
		for (byte[] segment : segments) {
			offset += copyBytesRange(result, offset, segment, 0, segment.length);
		}

		return result;
	}
}
