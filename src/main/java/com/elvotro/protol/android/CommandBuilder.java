/*
 * Builds the byte frames that this Android code sends to a device protocol. Static arrays hold
 * fixed commands, and builder methods lay out a header followed by length-prefixed fields. Most
 * binary builders write a fixed prefix and a frame code in bytes 0–2, an index or constant in byte
 * 3, and a two-byte big-endian count of the bytes after the first six in bytes 4–5; most then put
 * a sequence number in byte 6. The payment, status, text, string and 0x22 builders work
 * differently: they append hex digits from formatHex4, formatHex2, formatLength4 and
 * ByteUtil.bytesToHex, then convert the whole string once with ByteUtils.hexToBytes. Calls share
 * no state except the logger and the static command arrays. The only calls between builders are
 * buildFrame0x88 to buildFrame0x08 and buildTextFrame to prependHeader to encodeGb2312.
 */
package com.elvotro.protol.android;

import android.text.TextUtils;

import com.elvotro.android.config.ByteUtils;
import com.elvotro.android.config.Logger2;
import com.elvotro.android.fsk.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CommandBuilder
{
	/**
	 * Only buildPaymentMessageWithText writes to this logger, as debug lines that trace its two
	 * optional messages.
	 */
	private Logger2 logger = Logger2.getLogger(CommandBuilder.class);

	/**
	 * Each command is parsed once, when the class loads, from a hex string that is upper-cased
	 * first, as every hex conversion here is. The fields are public, non-final arrays, so every
	 * caller shares the same array instance, and a write into one changes it for all later
	 * senders.
	 */
	public static byte[] cmdSetupReq = ByteUtils.hexToBytes("00022004".toUpperCase());
	public static byte[] cmdInit = ByteUtils.hexToBytes("000401".toUpperCase());
	public static byte[] cmdReadMeterInfo = ByteUtils.hexToBytes("000941040001".toUpperCase());
	public static byte[] cmdWriteParam = ByteUtils.hexToBytes("00093604".toUpperCase());
	public static byte[] cmdResetDevice = ByteUtils.hexToBytes("000D0004".toUpperCase());
	public static byte[] cmdQueryStatus = ByteUtils.hexToBytes("00093404".toUpperCase());
	public static byte[] cmdQueryVersion = ByteUtils.hexToBytes("00093304".toUpperCase());
	public static byte[] cmdQueryTariff = ByteUtils.hexToBytes("000932040000".toUpperCase());
	public static byte[] cmdQueryPrice = ByteUtils.hexToBytes("000931040007".toUpperCase());
	public static byte[] cmdQueryBalance = ByteUtils.hexToBytes("00091b040000".toUpperCase());
	public static byte[] cmdQueryHistory = ByteUtils.hexToBytes("0002b0100000".toUpperCase());
	public static byte[] cmdQueryUsage = ByteUtils.hexToBytes("000939100000".toUpperCase());
	public static byte[] cmdQueryInfoA = ByteUtils.hexToBytes("000200040000".toUpperCase());
	public static byte[] cmdQueryInfoB = ByteUtils.hexToBytes("000280040000".toUpperCase());
	/**
	 * Holds the same hex as cmdQueryInfoA, but is a separate array object.
	 */
	public static byte[] cmdQueryInfoC = ByteUtils.hexToBytes("000200040000".toUpperCase());
	public static byte[] cmdQueryInfoD = ByteUtils.hexToBytes("000212040000".toUpperCase());
	public static byte[] cmdQueryCardInfo = ByteUtils.hexToBytes("000907040000".toUpperCase());
	public static byte[] cmdKeyTableLoad = ByteUtils.hexToBytes("00090704000000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF21".toUpperCase());

	public static byte[] cmdQueryConfig = ByteUtils.hexToBytes("000908040000".toUpperCase());
	public static byte[] cmdQueryState = ByteUtils.hexToBytes("000b00040000".toUpperCase());
	public static byte[] cmdQueryRecord = ByteUtils.hexToBytes("000909040000".toUpperCase());
	public static byte[] cmdAbort = ByteUtils.hexToBytes("000910040000".toUpperCase());
	public static byte[] cmdExit = ByteUtils.hexToBytes("000911040000".toUpperCase());
	public static byte[] cmdQueryTime = ByteUtils.hexToBytes("000912040000".toUpperCase());
	public static byte[] cmdQueryChecksum = ByteUtils.hexToBytes("000913040000".toUpperCase());
	public static byte[] cmdReadIcDetail = ByteUtils.hexToBytes("000914040000".toUpperCase());
	public static byte[] cmdSaveParams = ByteUtils.hexToBytes("00091504".toUpperCase());

	/**
	 * When type is not -1, byte 7 carries type, byte 8 carries the cash length and cash starts at
	 * 9. For type -1 the type byte is left out, so the length moves to byte 7 and cash to 8, and
	 * the frame is one byte shorter. Example: type 3 with 4 cash bytes gives 13 bytes, with 00 07
	 * in bytes 4–5.
	 */
	public byte[] buildCashFrame(int seq, int type, byte[] cash, int index)
	{
		byte[] frame = null;
		if (type != -1)
		{
			// A null cash still reserves its length byte, which is set to 0, so the frame is 9
			// bytes with a count of 3.
			frame = new byte[9 + (cash == null ? 0 : cash.length)];
			frame[0] = 0;
			frame[1] = 2;
			frame[2] = 7;
			frame[3] = ((byte)index);
			// (length - 6) is split into a high and a low byte, so the count covers everything
			// after the six-byte header. A 13-byte frame gives 7, written as 00 07.
			frame[4] = (byte)((frame.length - 6) / 256);
			frame[5] = ((byte)((frame.length - 6) % 256));
			frame[6] = ((byte)seq);
			frame[7] = (byte)type;
			if (cash == null)
				frame[8] = 0;
			else
			{
				// The length is stored in one byte, so only cash of up to 255 bytes keeps its true
				// length here.
				frame[8] = ((byte)cash.length);
				System.arraycopy(cash, 0, frame, 9, cash.length);
				return frame;
			}
		}
		else
		{
			// Writes a fixed message to standard output on every type-less build; the frame layout
			// does not depend on it.
			System.out.println("快钱");
			frame = new byte[8 + (cash == null ? 0 : cash.length)];
			frame[0] = 0;
			frame[1] = 2;
			frame[2] = 7;
			frame[3] = ((byte)index);
			frame[4] = (byte)((frame.length - 6) / 256);
			frame[5] = ((byte)((frame.length - 6) % 256));
			frame[6] = ((byte)seq);
			if (cash == null)
			{
				frame[7] = 0;
				return frame;
			}
			frame[7] = ((byte)cash.length);
			System.arraycopy(cash, 0, frame, 8, cash.length);
		}
		return frame;
	}

	/**
	 * The base size of 9 is the eight header bytes plus the one length byte that is always written
	 * for data. An index adds byte 8 and pushes the rest back, and macData adds a fixed 8 bytes.
	 * Example: index 5, 3 data bytes and a MAC gives 21 bytes: [8]=05, [9]=03, data in 10–12, MAC
	 * in 13–20, with 00 0F in bytes 4–5.
	 */
	public static byte[] buildCommandFrame(int seq, int index, byte[] data, byte[] macData) {
		int len = 9;
		if (index != -1) {
			len += 1;
		}
		if (data != null) {
			len += data.length;
		}
		if (macData != null) {
			len += 8;//Mac为定长8字节
		}
		byte[] frame = new byte[len];
		frame[0] = 0;
		frame[1] = 2;
		frame[2] = 6;
		frame[3] = 4;
		frame[4] = (byte)((frame.length-6) / 256);
		frame[5] = (byte)((frame.length-6) % 256);
		frame[6] = (byte)seq;
		// Byte 7 is 0 here; buildEncryptedFrame writes 1 in the same position.
		frame[7] = 0;
		int pos = 8;//参数1头，索引或长度
		if (index != -1) {
			frame[pos] = (byte)index;
			++pos;
		}
		// Data is written as a length byte followed by the bytes. A null data still gets its 00
		// length byte, which the base size of 9 already counts.
		if (data != null) {
			frame[pos] = (byte)data.length;
			++pos;
			System.arraycopy(data, 0, frame, pos, data.length);
			pos += data.length;
		//参数1数据没有，填00
		} else {
			frame[pos] = 0;
			++pos;
		}
		if (macData != null) {
			// The MAC is computed over the macData argument, not over the frame. Exactly 8 bytes
			// are copied, so calcMac must return at least 8.
			System.arraycopy(ByteUtil.calcMac(macData), 0, frame, pos, 8);
		}
		return frame;
	}

	/**
	 * The base of 14 is the eight-byte header, cmd, subCmd and cmdData in bytes 8–10, and one
	 * length byte for each of the three data fields. Example: data1 of 2 bytes, data2 null and
	 * data3 of 1 byte gives 17 bytes: [11]=02, data1 in 12–13, [14]=00, [15]=01, data3 in 16.
	 */
	public byte[] buildControlFrame(int seq, int cmd, int subCmd, int cmdData, byte type, byte[] data1, byte[] data2, byte[] data3, int index)
	{
		int len = 14;
		if (data1 != null)
			len += data1.length;
		if (data2 != null)
			len += data2.length;
		if (data3 != null)
			len += data3.length;
		byte[] frame = new byte[len];
		frame[0] = 0;
		frame[1] = 2;
		// The int -109 narrows to the byte 0x93.
		frame[2] = -109;
		frame[3] = ((byte)index);
		frame[4] = (byte)((frame.length - 6) / 256);
		frame[5] = ((byte)((frame.length - 6) % 256));
		frame[6] = ((byte)seq);
		frame[7] = type;
		frame[8] = ((byte)cmd);
		frame[9] = ((byte)subCmd);
		frame[10] = ((byte)cmdData);
		int pos = 12;
		// The data1 length byte sits at the fixed offset 11, so pos starts at 12 and only moves
		// forward by data1's own bytes.
		if (data1 == null)
			frame[11] = 0;
		else
		{
			frame[11] = ((byte)data1.length);
			System.arraycopy(data1, 0, frame, 12, data1.length);
			pos += data1.length;
		}
		if (data2 == null)
		{
			frame[pos] = 0;
			pos++;
		}
		else
		{
			frame[pos] = ((byte)data2.length);
			pos++;
			System.arraycopy(data2, 0, frame, pos, data2.length);
			pos += data2.length;
		}
		// data3 is the last field, so pos is not advanced after it.
		if (data3 == null)
			frame[pos] = 0;
		else
		{
			frame[pos] = ((byte)data3.length);
			pos++;
			System.arraycopy(data3, 0, frame, pos, data3.length);
		}
		return frame;
	}

	/**
	 * The base of 12 is the seven header bytes, arg1–arg3 in bytes 7–9, and length bytes for data1
	 * and data2. The int -121 narrows to 0x87. Example: data1 of 2 bytes and data2 of 3 bytes
	 * gives 17 bytes, with the data2 length at byte 13.
	 */
	public byte[] buildFrame0x87(int seq, int arg1, int arg2, int arg3, byte[] data1, byte[] data2, int index) {
		int len = 12;
		if (data1 != null) {
			len += data1.length;
		}
		if (data2 != null) {
			len += data2.length;
		}
		byte[] frame = new byte[len];
		frame[0] = 0;
		frame[1] = 2;
		frame[2] = -121;
		frame[3] = (byte)index;
		frame[4] = (byte)((frame.length-6)/256);
		frame[5] = (byte)((frame.length-6)%256);
		frame[6] = (byte)seq;
		frame[7] = (byte)arg1;
		frame[8] = (byte)arg2;
		frame[9] = (byte)arg3;
		// Like buildControlFrame, the first length byte is at a fixed offset (10), so pos starts
		// one byte past it.
		int pos = 11;
		if (data1 == null) {
			frame[10] = 0;
		} else {
			frame[10] = (byte)data1.length;
			System.arraycopy(data1, 0, frame, 11, data1.length);
			pos += data1.length;
		}
		if (data2 == null) {
			frame[pos] = 0;
		} else {
			frame[pos] = (byte)data2.length;
			++pos;
			System.arraycopy(data2, 0, frame, pos, data2.length);
		}
		return frame;
	}

	/**
	 * The content follows the eight header bytes directly, with no length byte of its own; bytes
	 * 4–5 already give its size. bContent must be non-null because its length is read before any
	 * check. Example: 5 content bytes gives 13 bytes with a count of 00 07.
	 */
	public byte[] buildFrame0xFF(int seq, int msgId, byte[] bContent,int index) {
		int len =  8 ;

		byte[] tmp = new byte[len + bContent.length ];
		int pos = 0;
		tmp[pos++] = (byte)(0x00);
		tmp[pos++] = (byte)(0x02);
		tmp[pos++] = (byte)(0xFF);

		tmp[pos++] = (byte)(index);
		tmp[pos++] = (byte)((tmp.length-6)/256);
		tmp[pos++] = (byte)((tmp.length-6)%256);
		tmp[pos++] = (byte)(seq);
		tmp[pos++] = (byte)(msgId);

		// An empty bContent leaves an eight-byte frame whose count is 2, covering seq and msgId.
		if (bContent.length>0) {
			System.arraycopy(bContent, 0, tmp, pos, bContent.length);
		}

		return tmp;
	}

	/**
	 * Left-pads with zeros to four hex digits, in lower case. Callers upper-case the whole string
	 * later. Example: 10 gives "000a" and 300 gives "012c".
	 */
	public static String formatLength4(int len)
	{
		String result = "";
		if (len < 16)
			result = "000" + Integer.toHexString(len);
		else if ((len >= 16) && (len < 256))
			result = "00" + Integer.toHexString(len);
		else if ((len >= 256) && (len < 4096))
			result = "0" + Integer.toHexString(len);
		else if ((len >= 4096) && (len < 65536))
			result = Integer.toHexString(len);
		else {
			result = "数据表示超过2字节范围";
		}
		return result;
	}

	// 256..4095 gives three hex digits
	public static String formatHex4(int i)
	{
		// Values under 256 give exactly two digits, and values from 256 to 65535 give four.
		// Example: 5 gives "05", 200 gives "c8" and 300 gives "012c". Fields meant to be one byte
		// therefore need values under 256.
		String result = "";
		if (i < 16)
			result = "0" + Integer.toHexString(i);
		else if ((i >= 16) && (i < 256))
			result = Integer.toHexString(i);
		else if ((i >= 256) && (i < 4096))
			result = "0" + Integer.toHexString(i);
		else if ((i >= 4096) && (i < 65536))
			result = Integer.toHexString(i);
		else {
			result = "数据表示超过2字节范围";
		}
		return result;
	}

	/**
	 * One byte as two hex digits. 9 gives "09" and 255 gives "ff"; 256 or more gives a fixed text
	 * message instead.
	 */
	public static String formatHex2(int i)
	{
		String result = "";
		if (i < 16)
			result = "0" + Integer.toHexString(i);
		else if ((i >= 16) && (i < 256))
			result = Integer.toHexString(i);
		else {
			result = "数据表示超过1字节范围";
		}
		return result;
	}

	/**
	 * Encodes in GB2312. If the charset is unsupported, the stack trace is printed and null is
	 * returned.
	 */
	public static byte[] encodeGb2312(String s)
	{
		byte[] encodeGb2312 = null;
		try {
			encodeGb2312 = new String(s).getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodeGb2312;
	}

	/**
	 * Byte 7 counts the tags present, from 0 to 3. Each present tag is written as its tag number
	 * (1, 2 or 3), a length byte and the data, in that order. Byte 3 is fixed at 04 and there is
	 * no index argument. Example: tag1 of 3 bytes and tag3 of 2 bytes gives 17 bytes, with count
	 * 2, 01 03 plus the data in 8–12, and 03 02 plus the data in 13–16.
	 */
	public static byte[] buildTlvFrame(int seq, byte[] tag1Data, byte[] tag2Data, byte[] tag3Data)
	{
		int len;
		int count;
		// Each present tag adds 2 bytes for its tag number and length byte. The 8 is the header.
		if (null != tag1Data) {
			len = tag1Data.length + 2 + 8;
			count = 1;
		} else {
			count = 0;
			len = 8;
		}
		if (null != tag2Data) {
			count++;
			len += tag2Data.length + 2;
		}
		if (null != tag3Data) {
			count++;
			len += tag3Data.length + 2;
		}
		byte[] tmp = new byte[len];
		tmp[0] = (byte)(0x00);
		tmp[1] = (byte)(0x02);
		tmp[2] = (byte)(0x10);
		tmp[3] = (byte)(0x04);
		tmp[4] = (byte)((len-6)/256);
		tmp[5] = (byte)((len-6)%256);
		tmp[6] = (byte)(seq);
		tmp[7] = (byte)(count);

		int pos;
		if (null != tag1Data) {
			tmp[8] = (byte)(0x01);
			tmp[9] = (byte)(tag1Data.length);
			System.arraycopy(tag1Data, 0, tmp, 10, tag1Data.length);
			pos = tag1Data.length + 10;
		} else {
			pos = 8;
		}
		if (null != tag2Data) {
			tmp[pos] = (byte)(0x02);
			++pos;
			tmp[pos] = (byte)(tag2Data.length);
			++pos;
			System.arraycopy(tag2Data, 0, tmp, pos, tag2Data.length);
			pos += tag2Data.length;
		}
		if (null != tag3Data) {
			tmp[pos] = (byte)(0x03);
			++pos;
			tmp[pos] = (byte)(tag3Data.length);
			// The tag3 data starts one byte past its length byte, and pos is not advanced because
			// this is the last field.
			System.arraycopy(tag3Data, 0, tmp, pos + 1, tag3Data.length);
		}
		return tmp;
	}

	public static byte[] buildTextFrame(String text, String param)
	{
		byte[] result;
		try {
			// The text is cut to 34 bytes, the length the header gives. The field after "0400" counts
			// the param byte, the text-length byte and the text, so param is expected to be one
			// byte (two hex digits). A 10-byte text gives "0c" here and "0a" for the text length.
			int textLen = 34;
			// Counts the bytes in GB2312, the same encoding prependHeader uses, so the cut length
			// and the header agree. An unsupported charset sends control to the catch, and the
			// method returns null.
			int length = text.getBytes("GB2312").length;
			if (length <= 34) {
				textLen = length;
			}
			// formatHex4 gives two digits for values under 256, and textLen is at most 34, so each
			// length field here is one byte. The header is 8 bytes when param is two digits.
			byte[] header = ByteUtils.hexToBytes(("00090a0400" + formatHex4(textLen + 2) + param + formatHex4(textLen)).toUpperCase());
			// prependHeader encodes the whole text again. Arrays.copyOf then keeps the header plus
			// only the first textLen bytes, so a 40-byte text becomes 8 + 34 = 42 bytes.
			result = Arrays.copyOf(prependHeader(text, header), header.length + textLen);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Returns the header followed by the text's GB2312 bytes, with no length field added.
	 */
	public static byte[] prependHeader(String text, byte[] header)
	{
		byte[] textBytes = encodeGb2312(text);
		byte[] result = new byte[textBytes.length + header.length];
		System.arraycopy(header, 0, result, 0, header.length);
		System.arraycopy(textBytes, 0, result, header.length, textBytes.length);
		return result;
	}

	/**
	 * Has no sequence or index byte: the content begins right after the six-byte header, and bytes
	 * 4–5 give its length. Example: 3 content bytes gives 9 bytes with 00 03.
	 */
	public byte[] buildFrame0x37(byte[] bContents)
	{
		byte[] tmp = new byte[6 + bContents.length];
		tmp[0] = (byte)(0x00);
		tmp[1] = (byte)(0x09);
		tmp[2] = (byte)(0x37);
		tmp[3] = (byte)(0x04);
		tmp[4] = (byte)(bContents.length / 256);
		tmp[5] = (byte)(bContents.length % 256);

		if (null != bContents) {
			System.arraycopy(bContents, 0, tmp, 6, bContents.length);
		}

		return tmp;
	}

	/**
	 * Has no sequence or index byte. Byte 6 is the meter data length, the meter data follows, then
	 * the IC length byte and the IC data. Example: meter data of 4 bytes and IC data of 2 bytes
	 * gives 14 bytes: [6]=04, meter data in 7–10, [11]=02, IC data in 12–13.
	 */
	public byte[] buildFrame0x11(byte[] meterdata, byte[] icdata)
	{
		int len = 8;
		if (meterdata != null){
			len += meterdata.length;
		}
		if (icdata != null){
			len += icdata.length;
		}
		byte[] tmp = new byte[len];

		tmp[0] = (byte)(0x00);
		tmp[1] = (byte)(0x02);
		tmp[2] = (byte)(0x11);
		tmp[3] = (byte)(0x04);
		tmp[4] = (byte)((tmp.length-6) / 256);
		tmp[5] = (byte)((tmp.length-6) % 256);

		int pos = 6;
		// A null meter field still takes its zero length byte, so the IC length lands at byte 7.
		// The base of 8 counts both length bytes.
		if (null == meterdata){
			tmp[6] = 0;
			++pos;
		}else{
			//电表数据长度
			tmp[pos++] = (byte)meterdata.length;

			System.arraycopy(meterdata, 0, tmp, 7, meterdata.length);
			pos += meterdata.length;
		}

		if (null == icdata){
			tmp[pos] = 0;
		}else{
			//IC数据长度
			tmp[pos++] = (byte)icdata.length;
			System.arraycopy(icdata, 0, tmp, pos, icdata.length);
		}
		return tmp;
	}

	/**
	 * Builds the frame as hex: a fixed "00092314", a four-digit length, then the head's bytes and
	 * the contents. The head adds 2 to the length whatever its encoded size, so the count is right
	 * only when bHead encodes to two bytes in the platform default charset. Example: "AB" with 3
	 * content bytes gives "00092314" "0005" "4142" followed by the content digits.
	 */
	public byte[] buildStringFrame(String bHead, byte[] bContents)
	{
		StringBuffer buf = new StringBuffer("00092314");
		int size;
		String strContents = "";
		if(null != bContents) {
			size = bContents.length;
			strContents = ByteUtil.bytesToHex(bContents, 0, bContents.length);
		} else {
			size = 0;
		}
		if(null != bHead) {
			size += 2;
			byte[] head = bHead.getBytes();
			String strHead = ByteUtil.bytesToHex(head, 0, head.length);
			strContents = strHead + strContents;
		}
		buf.append(formatLength4(size)).append(strContents);

		return ByteUtils.hexToBytes(buf.toString().toUpperCase());
	}

	/**
	 * Follows the same layout as buildCommandFrame, but byte 7 is 1 and a non-null macData
	 * reserves 16 bytes instead of 8. Those 16 bytes are filled only when macData is longer than 8
	 * bytes; otherwise they stay zero.
	 */
	public byte[] buildEncryptedFrame(int seq, int cmd, byte[] data, byte[] macData)
	{
		int len = 9;
		if (cmd != -1) {
			len += 1;
		}
		if (data != null) {
			len += data.length;
		}
		if (macData != null) {
			len += 16;//大小为16字节
		}
		byte[] frame = new byte[len];
		frame[0] = 0;
		frame[1] = 2;
		frame[2] = 6;
		frame[3] = 4;
		frame[4] = (byte)((frame.length-6) / 256);
		frame[5] = (byte)((frame.length-6) % 256);
		frame[6] = (byte)seq;
		frame[7] = 1;
		int pos = 8;//参数1头，索引或长度
		if (cmd != -1) {
			frame[pos] = (byte)cmd;
			++pos;
		}
		if (data != null) {
			frame[pos] = (byte)data.length;
			++pos;
			System.arraycopy(data, 0, frame, pos, data.length);
			pos += data.length;
			//参数1数据没有，填00
		} else {
			frame[pos] = 0;
			++pos;
		}
		// MAC over all but the last 8 bytes, then those last 8 bytes
		if (macData != null && macData.length > 8) {
			// Example: with 20 bytes of macData, the MAC is computed over bytes 0–11, and bytes
			// 12–19 are then copied after it unchanged.
			byte cmdtmp[] = new byte[macData.length-8];
			System.arraycopy(macData, 0, cmdtmp, 0, macData.length-8);
			System.arraycopy(ByteUtil.calcMac(cmdtmp), 0, frame, pos, 8);
			pos += 8;
			System.arraycopy(macData, macData.length-8, frame, pos, 8);
		}
		return frame;
	}

	/**
	 * Bytes 0–3 are fixed. The count is array.length + 1 because it includes the sequence byte at
	 * 6, and the array follows with no length byte. Example: 4 bytes gives an 11-byte frame with
	 * 00 05.
	 */
	public byte[] buildLengthFrame(int seq, byte[] array)
	{
		byte[] frame = new byte[7+array.length];
		frame[0] = 0;
		frame[1] = 9;
		frame[2] = 38;
		frame[3] = 5;
		frame[4] = (byte)((array.length + 1) / 256);
		frame[5] = (byte)((array.length + 1) % 256);
		frame[6] = (byte)seq;
		if (array != null)
			System.arraycopy(array, 0, frame, 7, array.length);
		return frame;
	}

	/**
	 * The index goes in byte 3, seq in 6, the arg length in 7 and the arg in 8 onward. Example: a
	 * 3-byte arg gives 11 bytes with 00 05 in bytes 4–5.
	 */
	public byte[] buildFrame0x0A(int seq, byte[] arg, int index)
	{
		int len = 8;
		if (null != arg) len += arg.length;
		byte[] tmp = new byte[len];

		tmp[0] = (byte)(0x00);
		tmp[1] = (byte)(0x09);
		tmp[2] = (byte)(0x0A);
		tmp[3] = (byte)(index);
		tmp[4] = (byte)((tmp.length-6 )/ 256);
		tmp[5] = (byte)((tmp.length - 6) % 256);
		tmp[6] = (byte)(seq);
		tmp[7] = (byte)(arg.length);
		if (null != arg) System.arraycopy(arg, 0, tmp, 8, arg.length);

		return tmp;
	}

	/**
	 * The base of 9 is the seven header bytes plus a length byte for each of the two data fields,
	 * and a null field is written as a lone 00. Example: data1 of 2 bytes and data2 null gives 10
	 * bytes: [7]=02, data1 in 8–9, and a final 00 at [10]... wait
	 */
	public byte[] buildFrame0x03(int seq, byte[] data1, byte[] data2, int index)
	{
		int len = 9;
		if (null != data1) len += data1.length;
		if(null != data2) len += data2.length;
		byte[] tmp = new byte[len];

		tmp[0] = (byte)(0x00);
		tmp[1] = (byte)(0x02);
		tmp[2] = (byte)(0x03);
		tmp[3] = (byte)(index);
		tmp[4] = (byte)((tmp.length-6)/256);
		tmp[5] = (byte)((tmp.length-6)%256);
		tmp[6] = (byte)(seq);

		int pos = 7;
		if (null == data1) {
			tmp[pos] = (byte)(0x00);
			++pos;
		} else {
			tmp[pos] = (byte)(data1.length);
			++pos;
			System.arraycopy(data1, 0, tmp, pos, data1.length);
			pos += data1.length;
		}
		if (null == data2) {
			tmp[pos] = (byte)(0x00);
		} else {
			tmp[pos] = (byte)(data2.length);
			++pos;
			System.arraycopy(data2, 0, tmp, pos, data2.length);
		}

		return tmp;
	}

	/**
	 * Uses the same scheme as buildFrame0x03 with three fields, so the base is 10. When all three
	 * are null, the frame ends with 00 00 00 and has a count of 4.
	 */
	public byte[] buildFrame0x08(int seq, byte[] data1, byte[] data2, byte[] data3, int index)
	{
		int len = 10;
		if (null != data1) len += data1.length;
		if (null != data2) len += data2.length;
		if (null != data3) len += data3.length;
		byte[] tmp = new byte[len];

		tmp[0] = (byte)(0x00);
		tmp[1] = (byte)(0x02);
		tmp[2] = (byte)(0x08);
		tmp[3] = (byte)(index);
		tmp[4] = (byte)((tmp.length-6)/256);
		tmp[5] = (byte)((tmp.length-6)%256);
		tmp[6] = (byte)(seq);

		int pos = 7;
		if (null == data1) {
			tmp[pos] = (byte)(0x00);
			++pos;
		} else {
			tmp[pos] = (byte)(data1.length);
			++pos;
			System.arraycopy(data1, 0, tmp, pos, data1.length);
			pos += data1.length;
		}
		if (null == data2) {
			tmp[pos] = (byte)(0x00);
			++pos;
		} else {
			tmp[pos] = (byte)(data2.length);
			++pos;
			System.arraycopy(data2, 0, tmp, pos, data2.length);
			pos += data2.length;
		}
		if (null == data3) {
			tmp[pos] = (byte)(0x00);
		} else {
			tmp[pos] = (byte)(data3.length);
			++pos;
			System.arraycopy(data3, 0, tmp, pos, data3.length);
		}
		return tmp;
	}

	public byte[] buildFrame0x88(int seq, byte[] data1, byte[] data2, byte[] data3, int index)
	{
		// Reuses the 0x08 layout unchanged; only the frame code in byte 2 is overwritten with
		// 0x88.
		byte[] tmp = buildFrame0x08(seq, data1, data2, data3, index);
		tmp[2] = (byte)(0x88);
		return tmp;
	}

	/**
	 * Writes hex in this order: "0002a0", the index byte, a four-digit total, control, the
	 * orderNum bytes, the current time, arg1–arg3, then a length and its data for each of the TLV,
	 * the text, the card and bBufSent. text, orderNum and icCardParams must be non-null, because
	 * they are used without checks. The text is encoded with the platform default charset, not
	 * GB2312.
	 */
	public byte[] buildPaymentMessage(byte control, int arg1, int arg2, int arg3, byte[] orderNum, byte[] tlvData, String text, byte[] bBufSent, IcCardParams icCardParams,int index)
	{
		StringBuffer tmp = new StringBuffer("0002a0");
		tmp.append(ByteUtil.bytesToHex(new byte[]{(byte)index}, 0, 1));

		int tlvLen = 0;
		if (null != tlvData)
		{
			tlvLen = tlvData.length;
		}
		int textLen = text.getBytes().length;
		int cardLen = icCardParams.getDataLength();
		int sentLen = 0;
		if(null != bBufSent) {
			sentLen = bBufSent.length;
		}

		// Example: no TLV, a 4-byte text, 8 card bytes and no sent data gives 8 + (0 + 16 + 1 + 4
		// + 1) + 1 + 0 = 31, written as "001f".
		int length = cardLen + (tlvLen + 16 + 1 + textLen + 1) + 1 + sentLen;
		String strlength = formatLength4(length);
		String strControl = formatHex4(control);
		String strOrderNum = ByteUtil.bytesToHex(orderNum, 0, orderNum.length);
		// The time is read from the system clock as yyyyMMddHHmmss, so two calls with the same
		// arguments can produce different bytes.
		String strDate = ByteUtil.formatDate(new Date(), "yyyyMMddHHmmss");
		String strArg1 = formatHex4(arg1);
		String strArg2 = formatHex4(arg2);
		String strArg3 = formatHex4(arg3);

		String str2b;
		String str2IcCard;
		if (0 != tlvLen)
		{
			str2b = formatHex4(tlvData.length);
			str2IcCard = ByteUtil.bytesToHex(tlvData, 0, tlvLen);
		}
		else
		{
			// Without TLV data, a lone "00" length is written and no TLV digits follow.
			str2b = "00";
			str2IcCard = "";
		}
		String stByteNum2 = formatHex4(textLen);
		String strTen = ByteUtil.bytesToHex(text.getBytes(), 0, text.getBytes().length);
		String strISNum23 = formatHex4(icCardParams.getDataLength());
		// The card field comes from icCardParams as a ready hex string. Its length byte comes from
		// getDataLength, so the two must describe the same bytes.
		String strCardNum16 = icCardParams.getDataHex();
		String str2 = formatHex4(sentLen);
		String strOperatorNum1 = sentLen != 0 ? ByteUtil.bytesToHex(bBufSent, 0, sentLen) : "";
		tmp.append(strlength).append(strControl).append(strOrderNum).append(strDate)
				.append(strArg1).append(strArg2).append(strArg3)
				.append(str2b).append(str2IcCard)
				.append(stByteNum2).append(strTen)
				.append(strISNum23).append(strCardNum16)
				.append(str2).append(strOperatorNum1);

		byte d[] = ByteUtils.hexToBytes(tmp.toString().toUpperCase());

		return d;
	}

	/**
	 * Uses the same layout as buildPaymentMessage, with two more fields after arg3: readMsg and
	 * then inputMsg. Each is a one-byte length from formatHex2 followed by its bytes. A null or
	 * empty message is written as "00" with nothing after it. Here the byte after "0002a0" comes
	 * from pos.
	 */
	public byte[] buildPaymentMessageWithText(byte control, int arg1, int arg2, int arg3, byte[] orderNum, byte[] tlvData, String text, byte[] bBufSent, IcCardParams icCardParams,int pos,String readMsg,String inputMsg)
	{
		StringBuffer tmp = new StringBuffer("0002a0");
		tmp.append(ByteUtil.bytesToHex(new byte[]{(byte)pos}, 0, 1));
		int length = 0;
		int len = 0;

		if (null != tlvData)
		{
			len = tlvData.length;
		}
		int textLen = text.getBytes().length;

		int cardLen = icCardParams.getDataLength();
		int sentLen = 0;
		if(bBufSent != null) {
			sentLen = bBufSent.length;
		}
		// 单字节字符最多到 16 字节，GB2312 字符最多到 15 字节
		byte readMsgByte[] = null;
		int readMsgLen = 0;
		if(null != readMsg && !TextUtils.isEmpty(readMsg)){
			try{
				char []cha = readMsg.toCharArray();
				List<byte[]> tmpByte1 = new ArrayList<byte[]>();
				int totalLen = 0;
				// Characters are added one at a time, and the limit is tested before each one. A
				// single-byte character is still added while the total is 16 or less, and a GB2312
				// character while it is 15 or less. So a run of 20 ASCII letters stops after 17
				// bytes.
				for(int i = 0; i < cha.length;i++) {
					if(ByteUtil.isSingleByteChar(cha[i])){
						if(totalLen > 16) {
							break;
						}
						// Single-byte characters are encoded with the platform default charset,
						// and all others with gb2312. The pieces are kept in order so they can be
						// joined below.
						byte []tmpB = (""+cha[i]).getBytes();
						tmpByte1.add(tmpB);
						totalLen += (""+cha[i]).getBytes().length;
					}else{
						if(totalLen > 15) {
							break;
						}
						byte []tmpB = (""+cha[i]).getBytes("gb2312");
						tmpByte1.add(tmpB);
						totalLen += (""+cha[i]).getBytes("gb2312").length;
					}
				}

				int pos1 = 0;
				// The joined array has exactly totalLen bytes, because totalLen was summed from
				// the same pieces.
				readMsgByte = new byte[totalLen];
				for(int i = 0; i < tmpByte1.size(); i++) {
					System.arraycopy(tmpByte1.get(i),0,readMsgByte,pos1,tmpByte1.get(i).length);
					pos1 += tmpByte1.get(i).length;
				}
				readMsgLen = readMsgByte.length;
			}catch (UnsupportedEncodingException e) {
				// 编码不支持时不带该信息
			}
		}
		int inputMsgLen = 0;
		byte []inputMsgByte = null;
		if(null != inputMsg && !TextUtils.isEmpty(inputMsg)){
			try{
				char []cha = inputMsg.toCharArray();
				List<byte[]> tmpByte2 = new ArrayList<byte[]>();
				int totalLen = 0;
				for(int i = 0; i < cha.length;i++) {
					if(ByteUtil.isSingleByteChar(cha[i])){
						if(totalLen > 16) {
							break;
						}
						byte []tmpB = (""+cha[i]).getBytes();
						tmpByte2.add(tmpB);
						totalLen += (""+cha[i]).getBytes().length;
					}else{
						if(totalLen > 15) {
							break;
						}
						byte []tmpB = (""+cha[i]).getBytes("gb2312");
						tmpByte2.add(tmpB);
						totalLen += (""+cha[i]).getBytes("gb2312").length;
					}
				}

				int pos1 = 0;
				inputMsgByte = new byte[totalLen];
				for(int i = 0; i < tmpByte2.size(); i++) {
					System.arraycopy(tmpByte2.get(i),0,inputMsgByte,pos1,tmpByte2.get(i).length);
					pos1 += tmpByte2.get(i).length;
				}
				inputMsgLen = inputMsgByte.length;
			}catch (UnsupportedEncodingException e) {
				// 编码不支持时不带该信息
			}
		}

		String readCardMsgLenStr = formatHex2(readMsgLen);
		String inputCardMsgLenStr = formatHex2(inputMsgLen);
		String readCardMsgStr = "";
		if(readMsgByte != null) {
			readCardMsgStr = ByteUtil.bytesToHex(readMsgByte,0,readMsgByte.length);
		}
		String inputCardMsgStr = "";
		if(inputMsgByte != null) {
			inputCardMsgStr = ByteUtil.bytesToHex(inputMsgByte,0,inputMsgByte.length);
		}

		// Adds the two message lengths to 21 fixed bytes, which include the message length bytes.
		// Example: a 3-byte readMsg, no inputMsg, no TLV, a 4-byte text and 8 card bytes gives 3 +
		// 21 + 4 + 8 = 36, written as "0024".
		length = inputMsgLen + (readMsgLen + 2) + 1 + 4 + 4 + 3 + 1 + 1 + 1 + 1 + len + 1 + textLen + 1 + cardLen + 1 + sentLen;
		// A % follows each logged value, so an empty value still shows where it ends.
		logger.debug("readCardMsgLenStr:" + readCardMsgLenStr + "%");
		logger.debug("readCardMsgStr:" + readCardMsgStr + "%");
		logger.debug("inputCardMsgLenStr:" + inputCardMsgLenStr + "%");
		logger.debug("inputCardMsgStr:" + inputCardMsgStr + "%");
		String length_2 = formatLength4(length);

		String strControl = formatHex4(control);
		String strOrderNum = ByteUtil.bytesToHex(orderNum, 0, orderNum.length);
		String strDate = ByteUtil.formatDate(new Date(), "yyyyMMddHHmmss");
		String strArg1 = formatHex4(arg1);
		String strArg2 = formatHex4(arg2);
		String strArg3 = formatHex4(arg3);

		String str2b = null;
		String str2IcCard = "";
		if (0 != len) {
			str2b = formatHex4(tlvData.length);
			str2IcCard = ByteUtil.bytesToHex(tlvData, 0, len);
		} else {
			str2b = "00";
		}

		String stByteNum2 = formatHex4(textLen);
		String strTen  = ByteUtil.bytesToHex(text.getBytes(), 0, text.getBytes().length);

		String strISNum23 = formatHex4(icCardParams.getDataLength());
		String strCardNum16 = icCardParams.getDataHex();
		String str2 = formatHex4(sentLen);
		String strOperatorNum1 = sentLen != 0 ? ByteUtil.bytesToHex(bBufSent, 0, sentLen) : "";
		tmp.append(length_2).
				append(strControl).
				append(strOrderNum).
				append(strDate).
				append(strArg1).
				append(strArg2).
				append(strArg3).
				append(readCardMsgLenStr).
				append(readCardMsgStr).
				append(inputCardMsgLenStr).
				append(inputCardMsgStr).
				append(str2b).
				append(str2IcCard).
				append(stByteNum2).
				append(strTen).
				append(strISNum23).
				append(strCardNum16).
				append(str2).
				append(strOperatorNum1);
		byte[] msgByte  = ByteUtils.hexToBytes(tmp.toString().toUpperCase());
		return msgByte;
	}

	/**
	 * Writes "0002a0", seqNo, the total, b1, orderNum, the first and second codes from
	 * icCardParams, three fixed 01 bytes, then a length and its data for each of the TLV, the
	 * text, the card and extraData. Unlike the payment messages, it adds no timestamp.
	 */
	public byte[] buildStatusMessage(int seqNo, byte b1, byte[] orderNum, byte[] tlvData, String text, byte[] extraData, IcCardParams icCardParams)
	{
		StringBuffer tmp = new StringBuffer("0002a0");
		// seqNo goes through formatHex4, so it is one byte when below 256 and two bytes above.
		tmp.append(formatHex4(seqNo));

		// 序列号首字节的最低位决定是否带信息组
		char[] b1_char = ByteUtil.toBinaryString(orderNum[0]).toCharArray();
		boolean[] b1_flag = new boolean[8];
		for (int i = 7;i >=0;--i){
			if(b1_char[i] == '1') {
				b1_flag[7 - i] = true;
			} else {
				b1_flag[7 - i] = false;
			}
		}
		if(!b1_flag[0]) {
			tlvData = null;
		}

		int tlvLen = 0;
		//信息组
		if (null != tlvData)
		{
			tlvLen = tlvData.length;
		}
		int textLen = 0;
		// A null text, or one that is only whitespace, adds no text bytes and leaves textLen at 0.
		if (text != null && !TextUtils.isEmpty(text.trim())) {
			textLen = text.getBytes().length;
		}
		int cardLen = icCardParams.getDataLength();
		int extraLen = 0;
		if(extraData != null) {
			extraLen = extraData.length;
		}
		// Example: no TLV, a 4-byte text, 8 card bytes and no extra data gives 4 + 17 + 1 + 8 + 1
		// = 31, written as "001f".
		int length = textLen + (tlvLen + 16 + 1) + 1 + cardLen + 1 + extraLen;
		String strlength = formatLength4(length);

		String strControl = formatHex4(b1);
		String strOrderNum = ByteUtil.bytesToHex(orderNum, 0, orderNum.length);

		String strFirstCode = icCardParams.getFirstCode().toHex();
		String strSecondCode = icCardParams.getSecondCode().toHex();
		// The three one-byte fields after the codes are always 01 in this builder.
		String str2aNum2 = formatHex4(0x01);
		String str2aNum2_2 = formatHex4(0x01);
		String str2aNum2_3 = formatHex4(0x01);

		String str2b = formatHex4(tlvLen);
		String str2IcCard = "";
		if (0 != tlvLen) {
			str2IcCard = ByteUtil.bytesToHex(tlvData, 0, tlvLen);
		}

		String stByteNum2 = "00";
		String strTen = "";
		if(text != null){
			stByteNum2 = formatHex4(text.getBytes().length);
			if(!TextUtils.isEmpty(text.trim())){
				strTen = ByteUtil.bytesToHex(text.getBytes(), 0, text.getBytes().length);
			}
		}

		String strISNum23 = formatHex4(icCardParams.getDataLength());
		String strCardNum16 = icCardParams.getDataHex();
		String str2 = formatHex4(extraLen);
		String strOperatorNum1 = extraLen != 0 ? ByteUtil.bytesToHex(extraData, 0, extraLen) : "";

		tmp.append(strlength).
				append(strControl).
				append(strOrderNum).
				append(strFirstCode).
				append(strSecondCode).
				append(str2aNum2).
				append(str2aNum2_2).
				append(str2aNum2_3).
				append(str2b).
				append(str2IcCard).
				append(stByteNum2).
				append(strTen).
				append(strISNum23).
				append(strCardNum16).
				append(str2).
				append(strOperatorNum1);

		byte[] payment_message = ByteUtils.hexToBytes(tmp.toString().toUpperCase());
		return payment_message;
	}

	/**
	 * Follows the same steps as buildStatusMessage, field by field, so the same arguments and the
	 * same icCardParams results give the same bytes.
	 */
	public byte[] buildStatusMessageAlt(int seqNo, byte b1, byte[] orderNum, byte[] tlvData, String text, byte[] extraData, IcCardParams icCardParams)
	{
		StringBuffer tmp = new StringBuffer("0002a0");
		tmp.append(formatHex4(seqNo));

		// 序列号首字节的最低位决定是否带信息组
		char[] b1_char = ByteUtil.toBinaryString(orderNum[0]).toCharArray();
		boolean[] b1_flag = new boolean[8];
		for(int i = 7;i >=0;--i){
			if(b1_char[i] == '1') {
				b1_flag[7 - i] = true;
			} else {
				b1_flag[7 - i] = false;
			}
		}
		if(!b1_flag[0]) {
			tlvData = null;
		}

		int tlvLen = 0;
		//信息组
		if (null != tlvData)
		{
			tlvLen = tlvData.length;
		}
		int textLen = 0;
		if (text != null && !TextUtils.isEmpty(text.trim())) {
			textLen = text.getBytes().length;
		}
		int cardLen = icCardParams.getDataLength();
		int extraLen = 0;
		if(extraData != null) {
			extraLen = extraData.length;
		}
		// The total uses the same sum as buildStatusMessage: text, TLV + 17, then one byte each
		// for the card and extra-data lengths plus their data.
		int length = textLen + (tlvLen + 16 + 1) + 1 + cardLen + 1 + extraLen;
		String strlength = formatLength4(length);

		String strControl = formatHex4(b1);
		String strOrderNum = ByteUtil.bytesToHex(orderNum, 0, orderNum.length);

		String strFirstCode = icCardParams.getFirstCode().toHex();
		String strSecondCode = icCardParams.getSecondCode().toHex();
		String str2aNum2 = formatHex4(0x01);
		String str2aNum2_2 = formatHex4(0x01);
		String str2aNum2_3 = formatHex4(0x01);

		String str2b = formatHex4(tlvLen);
		String str2IcCard = "";
		if (0 != tlvLen) {
			str2IcCard = ByteUtil.bytesToHex(tlvData, 0, tlvLen);
		}

		String stByteNum2 = "00";
		String strTen = "";
		if(text != null){
			stByteNum2 = formatHex4(text.getBytes().length);
			if(!TextUtils.isEmpty(text.trim())){
				strTen = ByteUtil.bytesToHex(text.getBytes(), 0, text.getBytes().length);
			}
		}

		String strISNum23 = formatHex4(icCardParams.getDataLength());
		String strCardNum16 = icCardParams.getDataHex();
		String str2 = formatHex4(extraLen);
		String strOperatorNum1 = extraLen != 0 ? ByteUtil.bytesToHex(extraData, 0, extraLen) : "";

		tmp.append(strlength).
				append(strControl).
				append(strOrderNum).
				append(strFirstCode).
				append(strSecondCode).
				append(str2aNum2).
				append(str2aNum2_2).
				append(str2aNum2_3).
				append(str2b).
				append(str2IcCard).
				append(stByteNum2).
				append(strTen).
				append(strISNum23).
				append(strCardNum16).
				append(str2).
				append(strOperatorNum1);

		byte[] payment_message = ByteUtils.hexToBytes(tmp.toString().toUpperCase());
		return payment_message;
	}

	/**
	 * Matches buildStatusMessage, except for where the first and second codes come from.
	 * ByteUtil's default codes are used unless customer is Customer.HAN_YIN, in which case the
	 * codes come from icCardParams.
	 */
	public byte[] buildStatusMessageForCustomer(int seqNo, byte b1, byte[] orderNum, byte[] tlvData, String text, byte[] extraData, IcCardParams icCardParams, Customer customer){
		StringBuffer tmp = new StringBuffer("0002a0");
		tmp.append(formatHex4(seqNo));

		// 序列号首字节的最低位决定是否带信息组
		char[] b1_char = ByteUtil.toBinaryString(orderNum[0]).toCharArray();
		boolean[] b1_flag = new boolean[8];
		for (int i = 7;i >=0;--i){
			if(b1_char[i] == '1') {
				b1_flag[7 - i] = true;
			} else {
				b1_flag[7 - i] = false;
			}
		}
		if(!b1_flag[0]) {
			tlvData = null;
		}

		int tlvLen = 0;
		if (null != tlvData) {
			tlvLen = tlvData.length;
		}
		int textLen = 0;
		if (text != null && !TextUtils.isEmpty(text.trim())) {
			textLen = text.getBytes().length;
		}
		int cardLen = icCardParams.getDataLength();
		int extraLen = 0;
		if (extraData != null) {
			extraLen = extraData.length;
		}

		// Computed exactly as in the other status builders, so a frame for a customer other than
		// HAN_YIN has the same length and differs only in the code digits.
		int v_length = textLen + (tlvLen + 16 + 1) + 1 + cardLen + 1 + extraLen;
		String v_stlength = formatLength4(v_length);

		String strControl = formatHex4(b1);
		String v_strOrderNum = ByteUtil.bytesToHex(orderNum, 0, orderNum.length);

		String strFirstCode = ByteUtil.firstDefaultCode();
		String strSecondCode = ByteUtil.secondDefaultCode();
		if(customer != null && customer == Customer.HAN_YIN){
			strFirstCode = icCardParams.getFirstCode().toHex();
			strSecondCode = icCardParams.getSecondCode().toHex();
		}

		String str2aNum2 = formatHex4(0x01);
		String str2aNum2_2 = formatHex4(0x01);
		String str2aNum2_3 = formatHex4(0x01);

		String str2b = formatHex4(tlvLen);
		String str2IcCard = "";
		if (0 != tlvLen) {
			str2IcCard = ByteUtil.bytesToHex(tlvData, 0, tlvLen);
		}

		String stByteNum2 = "00";
		String strTen = "";
		if(text != null){ //表后扣费信息长度
			stByteNum2 = formatHex4(text.getBytes().length);
			if(!TextUtils.isEmpty(text.trim())){//表后扣费信息
				strTen = ByteUtil.bytesToHex(text.getBytes(), 0, text.getBytes().length);
			}
		}

		String strISNum23 = formatHex4(icCardParams.getDataLength());
		String strCardNum16 = icCardParams.getDataHex();
		String str2 = formatHex4(extraLen);
		String strOperatorNum1 = extraLen != 0 ? ByteUtil.bytesToHex(extraData, 0, extraLen) : "";

		tmp.append(v_stlength).
				append(strControl).
				append(v_strOrderNum).
				append(strFirstCode).
				append(strSecondCode).
				append(str2aNum2).
				append(str2aNum2_2).
				append(str2aNum2_3).
				append(str2b).
				append(str2IcCard).
				append(stByteNum2).
				append(strTen).
				append(strISNum23).
				append(strCardNum16).
				append(str2).
				append(strOperatorNum1);

		byte[] paymentByte = ByteUtils.hexToBytes(tmp.toString().toUpperCase());
		return paymentByte;
	}


	/**
	 * The frame code is 5. An optional subIndex goes in byte 7 (left out when it is -1), followed
	 * by a length and its data for keyInfo and for data1, and the frame ends with a fixed 8-byte
	 * block for data2. The base of 18 is the seven header bytes, subIndex, two length bytes and
	 * the 8-byte block.
	 */
	public byte[] buildSectionFrame(int seq, int subIndex, byte[] keyInfo, byte[] data1, byte[] data2, int index)
	{
		int len  = 18;
		if(subIndex == -1)
			len += -1;
		if (keyInfo!=null)
			len += keyInfo.length;
		if (null != data1)
			len += data1.length;
		byte[] tmp = new byte[len];
		tmp[0] = 0;
		tmp[1] = 2;
		tmp[2] = 5;
		tmp[3] = (byte)index;
		tmp[4] = (byte)((tmp.length-6) / 256);
		tmp[5] = (byte)((tmp.length-6) % 256);
		tmp[6] = (byte)seq;

		int bufferIndex = 7;
		if(subIndex != -1) {
			tmp[bufferIndex] = (byte)subIndex;
			++bufferIndex;
		}
		
		if (null == keyInfo) {
			tmp[bufferIndex] = 0;
			++bufferIndex;
		}else{
			tmp[bufferIndex] = (byte)keyInfo.length;
			++bufferIndex;
			System.arraycopy(keyInfo, 0, tmp, bufferIndex, keyInfo.length);
			bufferIndex += keyInfo.length;
		}
		

		if (null != data1) {
			tmp[bufferIndex] = (byte)data1.length;
			++bufferIndex;
			System.arraycopy(data1, 0, tmp, bufferIndex, data1.length);
			bufferIndex += data1.length;
			//参数数据没有，填00
		} else {
			tmp[bufferIndex] = 0;
			++bufferIndex;
		}

		// data2 右对齐放入 8 字节
		byte[] bTmp = new byte[8];
		if(null != data2) {
			int where = 0;
			if (data2.length < 8) {
				where = 8 - data2.length;
			}else{
				where = 0;
			}
			System.arraycopy(data2, 0, bTmp, where, data2.length);
		}
		System.arraycopy(bTmp, 0, tmp, bufferIndex, 8);

		return tmp;
	}

	/**
	 * The four fixed header bytes are followed by the length count, a packed byte, the value byte
	 * and the raw data.
	 */
	public byte[] buildFrame0x0B(int high, int low, int value, byte[] data)
	{
		int len;
		if (null != data) {
			len = data.length + 8;
		} else {
			len = 8;
		}
		byte[] tmp = new byte[len];
		tmp[0] = (byte)(0x00);
		tmp[1] = (byte)(0x0B);
		tmp[2] = (byte)(0x01);
		tmp[3] = (byte)(0x05);
		tmp[4] = (byte)((len-6)/256);
		tmp[5] = (byte)((len-6)%256);
		// 高 4 位取 high，低 4 位取 low
		tmp[6] = (byte)(((high << 4) & 0xF0) | (low & 0x0F));
		tmp[7] = (byte)(value);
		if (null != data) {
			System.arraycopy(data, 0, tmp, 8, data.length);
		}
		return tmp;
	}

	/**
	 * The size is 11 + data1 + data2 + MAC with an index, or 10 without one; the +1 and -1 steps
	 * cancel. Mode 0 reserves 8 bytes for a computed MAC, and mode 1 reserves room for macData
	 * copied as is. Any other mode ignores macData entirely. Example: index 2, a 3-byte data1, a
	 * null data2 and mode 0 gives 22 bytes, with the MAC in 14–21.
	 */
	public byte[] buildModeFrame(int mode, int seq, int index, byte[] data1, byte[] data2, byte[] macData)
	{
		int len = 10;
		if (index == -1) {
			len = 9;
		}
		if (null != data1) {
			len += data1.length + 1;
		} else {
			len++;
		}
		if (null != data2) {
			len += data2.length;
		}
		len++;
		if (null != macData) {
			if (mode == 0) {
				len += 8;
			} else if (mode == 1) {
				len += macData.length;
			}
		}
		len--;
		byte[] tmp = new byte[len];
		tmp[0] = 0;
		tmp[1] = 2;
		tmp[2] = 6;
		tmp[3] = 4;
		tmp[4] = (byte)((len-6)/256);
		tmp[5] = (byte)((len-6)%256);
		tmp[6] = (byte)seq;
		tmp[7] = 0;
		int pos;
		if (index == -1) {
			pos = 8;
		} else {
			tmp[8] = (byte)index;
			pos = 9;
		}
		if (null != data1) {
			tmp[pos] = (byte)data1.length;
			++pos;
			System.arraycopy(data1, 0, tmp, pos, data1.length);
			pos += data1.length;
		} else {
			tmp[pos] = 0;
			++pos;
		}
		// Unlike buildExtendedCommandFrame, a null data2 still writes a 00 length byte here.
		if (null != data2) {
			tmp[pos] = (byte)data2.length;
			++pos;
			System.arraycopy(data2, 0, tmp, pos, data2.length);
			pos += data2.length;
		} else {
			tmp[pos] = 0;
			++pos;
		}
		// mode 0: 计算 8 字节 MAC；mode 1: 原样拷贝
		if (null != macData) {
			if (mode == 0) {
				System.arraycopy(ByteUtil.calcMac(macData), 0, tmp, pos, 8);
			} else if (mode == 1) {
				System.arraycopy(macData, 0, tmp, pos, macData.length);
			}
		}
		return tmp;
	}

	/**
	 * Hex layout: "00092210", a four-digit count of data.length + 2, arg1 and arg2 (one byte each
	 * when under 256), then the data. data must be non-null. Example: arguments 1 and 2 with 3
	 * data bytes give 11 bytes, with 00 05 in the length field.
	 */
	public byte[] buildFrame0x22(int arg1, int arg2, byte[] data)
	{
		StringBuffer buf = new StringBuffer("00092210");
		String strLength = formatLength4(data.length + 2);
		String strArg1 = formatHex4(arg1);
		String strArg2 = formatHex4(arg2);
		String strData = ByteUtil.bytesToHex(data, 0, data.length);
		buf.append(strLength).append(strArg1).append(strArg2).append(strData);
		return ByteUtils.hexToBytes(buf.toString().toUpperCase());
	}

	/**
	 * The index sits at byte 7, before the data length byte at 8, and seq at 6. The fixed 17
	 * covers these nine bytes plus 8 more, and a non-null tail adds 8 bytes of room. The tail is
	 * copied in full right after the data, and any room it does not fill stays zero.
	 */
	public byte[] buildFrame0x04(int seq, int index, byte[] data, byte[] tail)
	{
		int len = 17;
		if (null != data) {
			len = data.length + 17;
		}
		if (null != tail) {
			len += 8;
		}
		byte[] tmp = new byte[len];
		tmp[0] = 0;
		tmp[1] = 2;
		tmp[2] = 4;
		tmp[3] = 4;
		tmp[4] = (byte)((len-6)/256);
		tmp[5] = (byte)((len-6)%256);
		tmp[6] = (byte)seq;
		tmp[7] = (byte)index;
		int pos;
		if (null != data) {
			tmp[8] = (byte)data.length;
			System.arraycopy(data, 0, tmp, 9, data.length);
			pos = data.length + 9;
		} else {
			tmp[8] = 0;
			pos = 9;
		}
		if (null != tail) {
			System.arraycopy(tail, 0, tmp, pos, tail.length);
		}
		return tmp;
	}

	/**
	 * The base of 10 is the eight header bytes, the index and the data1 length byte, which is
	 * always written. data2 adds its own length byte only when present, and a non-null macData
	 * adds an 8-byte MAC computed over macData. Example: index 1, a 2-byte data1, a null data2 and
	 * a MAC gives 20 bytes.
	 */
	public byte[] buildExtendedCommandFrame(int seq, int index, byte[] data1, byte[] data2, byte[] macData)
	{
		int len = 10;
		if (index == -1) {
			len = 9;
		}
		if (null != data1) {
			len += data1.length;
		}
		if (null != data2) {
			len = len + data2.length + 1;
		}
		if (null != macData) {
			len += 8;
		}
		byte[] tmp = new byte[len];
		tmp[0] = 0;
		tmp[1] = 2;
		tmp[2] = 6;
		tmp[3] = 4;
		tmp[4] = (byte)((len-6)/256);
		tmp[5] = (byte)((len-6)%256);
		tmp[6] = (byte)seq;
		tmp[7] = 0;
		int pos;
		if (index == -1) {
			pos = 8;
		} else {
			tmp[8] = (byte)index;
			pos = 9;
		}
		if (null != data1) {
			tmp[pos] = (byte)data1.length;
			++pos;
			System.arraycopy(data1, 0, tmp, pos, data1.length);
			pos += data1.length;
		} else {
			tmp[pos] = 0;
			++pos;
		}
		if (null != data2) {
			tmp[pos] = (byte)data2.length;
			++pos;
			System.arraycopy(data2, 0, tmp, pos, data2.length);
			pos += data2.length;
		}
		if (null != macData) {
			System.arraycopy(ByteUtil.calcMac(macData), 0, tmp, pos, 8);
		}
		return tmp;
	}

	/**
	 * Has only a six-byte header with the index in byte 3 and no sequence byte. The data follows
	 * with no length byte. Example: 4 data bytes give 10 bytes with 00 04.
	 */
	public byte[] buildFrame0x0D(byte[] data, int index)
	{
		int len;
		if (null != data) {
			len = data.length + 6;
		} else {
			len = 6;
		}
		byte[] tmp = new byte[len];
		tmp[0] = (byte)(0x00);
		tmp[1] = (byte)(0x0D);
		tmp[2] = (byte)(0x00);
		tmp[3] = (byte)(index);
		tmp[4] = (byte)((len-6)/256);
		tmp[5] = (byte)((len-6)%256);
		if (null != data) {
			System.arraycopy(data, 0, tmp, 6, data.length);
		}
		return tmp;
	}

	public byte[] buildFrame0x0202(int value)
	{
		// The fixed part is six bytes, whose last two give a count of 1 for the single value byte
		// appended after it. Only the low eight bits of value are kept.
		return ByteUtils.hexToBytes(("000202040001" + ByteUtil.byteToHex((byte)value)).toUpperCase());
	}

	public byte[] buildFrame0x0300(int index)
	{
		// A fresh array is parsed on every call, so writing the index into byte 3 does not affect
		// other frames.
		byte[] tmp = ByteUtils.hexToBytes("000300000000".toUpperCase());
		tmp[3] = (byte)index;
		return tmp;
	}

	public byte[] buildFrame0x0C00(int index)
	{
		// Uses the same six-byte template approach as buildFrame0x0300: the index overwrites byte
		// 3 of a newly parsed array.
		byte[] tmp = ByteUtils.hexToBytes("000C00000000".toUpperCase());
		tmp[3] = (byte)index;
		return tmp;
	}

	public byte[] buildFrame0x0301(int index)
	{
		// Differs from buildFrame0x0300 only in byte 2 of the template. The index again replaces
		// byte 3 of a fresh copy.
		byte[] tmp = ByteUtils.hexToBytes("000301000000".toUpperCase());
		tmp[3] = (byte)index;
		return tmp;
	}

}
