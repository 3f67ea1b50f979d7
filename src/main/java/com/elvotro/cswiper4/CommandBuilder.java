/*
 * Builds the byte frames sent to the card reader. The byte-level builders put a two-byte
 * big-endian length at offsets 4 and 5 that counts every byte after the six-byte header. The other
 * builders assemble hex text with toHexByte and toHexShort and convert it once with
 * ByteUtils.hexStringToBytes at the end. The secure builders size their payload from the random
 * number, the ta text, the IcCardParams data and the tr bytes, and drop the random number unless
 * op's flag allows it.
 */
package com.elvotro.cswiper4;

import com.elvotro.android.config.ByteUtils;
import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.protol.android.Customer;
import com.elvotro.protol.android.IcCardParams;

public class CommandBuilder {

	public static byte[] CMD_SELECT_APP = ByteUtils.hexStringToBytes("0009500A0000"
			.toUpperCase());//选择应用
	
	public static byte[] CMD_READ_RECORD = ByteUtils.hexStringToBytes("00091B040000"
			.toUpperCase());//读取记录
	
	public static byte[] CMD_GET_DATA = ByteUtils.hexStringToBytes("00092604"
			.toUpperCase());
	
	public static byte[] CMD_READ_CONFIG = ByteUtils.hexStringToBytes("000200040000"
			.toUpperCase());// 读取设备配置
	
	public static byte[] CMD_EMPTY = ByteUtils.hexStringToBytes(""); // 无命令
	
	public static byte[] TEST_DATA = ByteUtils.hexStringToBytes("11223344556677889900112233445566778899001122334455667788990011223344556677889900112233445566778899001122334455667788990011223344556677889900112233445566778899001122334455667788990011223344556677889900");
	
	public static byte[] pendingCommand = null;
	public static byte[] pendingResponse = null;
	
	public static byte[] CMD_SET_TERMINAL = ByteUtils.hexStringToBytes("000907040000".toUpperCase());//终端设置
	public static byte[] CMD_SET_AMOUNT = ByteUtils.hexStringToBytes("000909040000".toUpperCase());//金额设置
	public static byte[] CMD_LOAD_KEY = ByteUtils.hexStringToBytes("000221050000".toUpperCase());
	
	// 不足位数补零, 转换为十六进制
	public static String toHexByte(int sw) {
		String result;

		// Pads to an even number of hex digits: 10 gives "0a", 200 gives "c8" and 300 gives
		// "012c", so values from 256 up take four digits, not two. Values of 0x10000 and above
		// return a non-hex message instead.
		if (sw < 16)
			result = "0" + Integer.toHexString(sw);
		else if (sw >= 16 && sw < 0x100)
			result = Integer.toHexString(sw);
		else if (sw >= 0x100 && sw < 0x1000)
			result = "0" + Integer.toHexString(sw);
		else if (sw >= 0x1000 && sw < 0x10000)
			result = Integer.toHexString(sw);
		else
			result = "数据表示超过2字节范围";

		return result;
	}

	// 补零至四位, 转换为十六进制
	public static String toHexShort(int sw) {
		String result;

		// Always gives four digits for 0 to 0xFFFF: 10 gives "000a", 300 gives "012c" and 0x1234
		// gives "1234". Above that range it returns the same message text as toHexByte.
		if (sw < 16)
			result = "000" + Integer.toHexString(sw);
		else if (sw >= 16 && sw < 0x100)
			result = "00" + Integer.toHexString(sw);
		else if (sw >= 0x100 && sw < 0x1000)
			result = "0" + Integer.toHexString(sw);
		else if (sw >= 0x1000 && sw < 0x10000)
			result = Integer.toHexString(sw);
		else
			result = "数据表示超过2字节范围";

		return result;
	}

	// 构建 00 02 04 04 帧: 长度, 序列号, 参数长度, 参数, 数据
	public static byte[] buildFrame04(int sn, byte[] param, byte[] data) {
		// Frame size is the 9 header bytes plus param and data. With a 3-byte param and 4-byte
		// data it is 16, and bytes 4 and 5 carry 16 - 6 = 10 as 0x00, 0x0A.
		int size;
		if (param != null)
			size = param.length + 9;
		else
			size = 9;
		if (data != null)
			size += data.length;
		byte[] result = new byte[size];
		result[0] = 0x00;
		result[1] = 0x02;
		result[2] = 0x04;
		result[3] = 0x04;
		result[4] = (byte) ((size - 6) / 256);
		result[5] = (byte) ((size - 6) % 256);
		result[6] = 0x00;
		result[7] = (byte) sn;
		int offset;
		if (param != null) {
			// The param length takes one byte at offset 8. Data follows straight after param with
			// no length of its own, so its size is only implied by the frame length at offsets 4
			// and 5.
			result[8] = (byte) param.length;
			System.arraycopy(param, 0, result, 9, param.length);
			offset = param.length + 9;
		} else {
			result[8] = 0;
			offset = 9;
		}
		if (data != null)
			System.arraycopy(data, 0, result, offset, data.length);
		return result;
	}

	// 构建 00 02 22 04 帧: 长度, 序列号, 参数长度, 参数, 数据
	public static byte[] buildFrame22(int sn, byte[] param, byte[] data) {
		// Same layout as buildFrame04; only byte 2 differs.
		int size;
		if (param != null)
			size = param.length + 9;
		else
			size = 9;
		if (data != null)
			size += data.length;
		byte[] result = new byte[size];
		result[0] = 0x00;
		result[1] = 0x02;
		result[2] = 0x22;
		result[3] = 0x04;
		result[4] = (byte) ((size - 6) / 256);
		result[5] = (byte) ((size - 6) % 256);
		result[6] = 0x00;
		result[7] = (byte) sn;
		int offset;
		if (param != null) {
			result[8] = (byte) param.length;
			System.arraycopy(param, 0, result, 9, param.length);
			offset = param.length + 9;
		} else {
			result[8] = 0;
			offset = 9;
		}
		if (data != null)
			System.arraycopy(data, 0, result, offset, data.length);
		return result;
	}

	// 构建查询设备状态命令
	public static byte[] buildStatusCommand(int sn) {
		// Byte 3 of the template is overwritten with the low 8 bits of sn, so sn 257 is sent as
		// 0x01. buildStatusCommandExt does the same on its own template.
		byte[] result = ByteUtils.hexStringToBytes("0003001C0000"
				.toUpperCase());
		// 根据设备序列号设置命令序列
		result[3] = (byte) sn;
		return result;
	}

	public static byte[] buildStatusCommandExt(int sn) {
		byte[] result = ByteUtils.hexStringToBytes("0003011c0000"
				.toUpperCase());
		result[3] = (byte) sn;
		return result;
	}

	public byte[] buildSecureCommand(int sn, byte cmdType, byte[] op,
			byte[] sp, String ta, byte[] tr, IcCardParams iccard) {
		StringBuffer sb = new StringBuffer();
		sb.append("0002a0");
		sb.append(toHexByte(sn));

		// 判断设备是否返回一个随机数
		byte[] flag = op;
		// Reads op[0]'s bits into result so that result[0] comes from the last character of the
		// binary string. The string must have at least 8 characters, and op must be non-null and
		// non-empty.
		char[] ddd = ByteUtil.toBinaryString(flag[0]).toCharArray();
		boolean[] result = new boolean[8];
		for (int i = 7; i >= 0; i--) {
			if (ddd[i] == '1')
				result[7 - i] = true;
			else
				result[7 - i] = false;
		}

		// 判断允许服务器返回随机数, 默认不返回
		if (!result[0])
			sp = null;

		int tagOne = 0;
		int valOne = 0;
		// 判断SP, EC密文所占字节数
		if (sp != null)
			valOne = sp.length;
		// tagOne sums sp length + 16 + 1 + ta bytes + 1 + IC data length + 1 + tr length. For
		// example, with sp dropped, ta "abc", 10 bytes of IC data and tr null: 0 + 17 + 3 + 1 + 10
		// + 1 + 0 = 32, written as "0020".
		tagOne += valOne + 16 + 1;

		// 判断DA密文所占字节数
		byte[] da = ta.getBytes();
		tagOne += da.length;
		tagOne += 1;

		// 判断IcCardParams所占字节数
		int tagThree = iccard.getLength();
		tagOne += tagThree;
		tagOne += 1;

		// 判断ICC密文所占字节数
		int tagFour = 0;
		if (tr != null)
			tagFour = tr.length;
		tagOne += tagFour;

		// 设置操作指令长度
		String cmdlength = toHexShort(tagOne);
		sb.append(cmdlength);

		String command = toHexByte(cmdType);
		// 设置操作指令范围
		sb.append(command);

		// 设置操作指令
		sb.append(ByteUtil.toHexString(op, 0, op.length));

		// 设置应用数据
		sb.append(ByteUtil.getDefaultFirstData());

		sb.append(ByteUtil.getDefaultSecondData());

		String length = toHexByte(1);
		sb.append(length);
		sb.append(length);
		sb.append(length);

		// 判断是否返回带一个随机数
		int tagtwo = 0;
		if (sp != null)
			tagtwo = sp.length;
		String randomlength = toHexByte(tagtwo);
		sb.append(randomlength);
		String randomNum = "";
		if (tagtwo != 0)
			randomNum = ByteUtil.toHexString(sp, 0, tagtwo);
		sb.append(randomNum);

		// 设置需要ICC密文长度
		String da2 = toHexByte(ta.getBytes().length);
		sb.append(da2);
		String dadata = ByteUtil.toHexString(ta.getBytes(), 0, ta.getBytes().length);
		sb.append(dadata);
		
		// 设置IC数据长度
		String data = toHexByte(iccard.getLength());
		sb.append(data);
		String data2 = iccard.getHexData();
		sb.append(data2);

		// 判断ICC密文传入长度, 0无卡, 不为0存在卡
		String length2 = toHexByte(tagFour);
		sb.append(length2);
		// 设置ICC密文命令
		String length3 = "";
		if (tagFour != 0)
			length3 = ByteUtil.toHexString(tr, 0, tagFour);
		sb.append(length3);
		// The whole frame is uppercased and converted once, so every part above must have produced
		// an even number of hex digits.
		return ByteUtils.hexStringToBytes(sb.toString().toUpperCase());
	}

	public byte[] buildSecureCommandForCustomer(int sn, byte cmdType, byte[] op,
			byte[] sp, String ta, byte[] tr, IcCardParams iccard,
			Customer customer) {
		StringBuffer sb = new StringBuffer();
		sb.append("0002a0");

		sb.append(toHexByte(sn));

		byte[] flag = op;
		char[] ddd = ByteUtil.toBinaryString(flag[0]).toCharArray();
		boolean[] result = new boolean[8];
		for (int i = 7; i >= 0; i--) {
			if (ddd[i] == '1')
				result[7 - i] = true;
			else
				result[7 - i] = false;
		}
		if (!result[0])
			sp = null;
		int tagone = 0;
		int valtwo = 0;
		if (sp != null)
			valtwo = sp.length;
		tagone = tagone + valtwo + 16 + 1;
		byte[] da = ta.getBytes();
		tagone = tagone + da.length;
		tagone = tagone + 1;
		int tag3 = iccard.getLength();
		tagone = tagone + tag3;
		tagone = tagone + 1;
		int tag4 = 0;
		if (tr != null)
			tag4 = tr.length;
		tagone = tagone + tag4;
		String cmdlength = toHexShort(tagone);
		sb.append(cmdlength);
		String command = toHexByte(cmdType);
		sb.append(command);
		sb.append(ByteUtil.toHexString(op, 0, op.length));
		String test = ByteUtil.getDefaultFirstData();
		String test2 = ByteUtil.getDefaultSecondData();
		// 该客户使用IC卡参数中的数据
		if (customer != null && customer == Customer.HAN_YIN) {
			test = iccard.getFirstData().getHex();
			test2 = iccard.getSecondData().getHex();
		}

		sb.append(test);
		sb.append(test2);

		String length = toHexByte(1);
		sb.append(length);
		sb.append(length);
		sb.append(length);
		int tagtwo = 0;
		if (sp != null)
			tagtwo = sp.length;
		String randomlength = toHexByte(tagtwo);
		sb.append(randomlength);
		String randomNum = "";
		if (tagtwo != 0)
			randomNum = ByteUtil.toHexString(sp, 0, tagtwo);
		sb.append(randomNum);

		String da2 = toHexByte(ta.getBytes().length);
		sb.append(da2);
		String dadata = ByteUtil.toHexString(ta.getBytes(), 0, ta.getBytes().length);
		sb.append(dadata);
		String data = toHexByte(iccard.getLength());
		sb.append(data);
		String data2 = iccard.getHexData();
		sb.append(data2);
		String length2 = toHexByte(tag4);
		sb.append(length2);
		String length3 = "";
		if (tag4 != 0)
			length3 = ByteUtil.toHexString(tr, 0, tag4);
		sb.append(length3);

		return ByteUtils.hexStringToBytes(sb.toString().toUpperCase());
	}

	public byte[] buildRequestFrame(int p1, int p2, byte[] key) {
		StringBuffer sb = new StringBuffer();
		sb.append("00092210");
		// The two-byte length counts p1 and p2 plus the key, so an 8-byte key gives 10, written as
		// "000a". key must not be null.
		String test = toHexShort(key.length + 2);

		sb.append(test);
		sb.append(toHexByte(p1));
		sb.append(toHexByte(p2));
		sb.append(ByteUtil.toHexString(key, 0, key.length));
		return ByteUtils.hexStringToBytes(sb.toString().toUpperCase());
	}

	public byte[] buildRawFrame(int sn, int cmd, byte[] cmdData, int type) {
		byte[] result = null;
		// Eight header bytes plus cmdData. The length at offsets 4 and 5 counts sn, cmd and
		// cmdData, so 5 data bytes give 7. cmdData must be non-null, though it may be empty.
		result = new byte[6 + 2 + cmdData.length];

		result[0] = 0x00;
		result[1] = 0x02;
		result[2] = (byte) 0xFF;
		result[3] = (byte) type;

		result[4] = (byte) ((result.length - 6) / 256);
		result[5] = (byte) ((result.length - 6) % 256);

		result[6] = (byte) sn;
		result[7] = (byte) cmd;

		if (cmdData.length > 0) {
			System.arraycopy(cmdData, 0, result, 8, cmdData.length);
		}

		return result;
	}

	public byte[] buildTlvFrame(int sn, byte[] param, byte[] val, int type) {
		byte[] result = null;
		if (param != null)
			result = new byte[6 + 2 + 1 + param.length];
		else {
			result = new byte[6 + 2 + 1];
		}
		if (val != null) {
			// val's room is added to the size picked above. With a 2-byte param and 3-byte val the
			// frame is 14 bytes and its length field is 8; param sits at 8 and 9, val's length at
			// 10 and val at 11 to 13.
			result = new byte[result.length + val.length];
		}
		result[0] = 0x00;
		result[1] = 0x02;
		result[2] = 0x03;
		result[3] = (byte) type;

		result[4] = (byte) ((result.length - 6) / 256);
		result[5] = (byte) ((result.length - 6) % 256);
		result[6] = (byte) sn;
		if (param != null) {
			result[7] = (byte) param.length;
			System.arraycopy(param, 0, result, 7 + 1, param.length);
			if (val != null) {
				result[7 + 1 + param.length] = (byte) val.length;
				System.arraycopy(val, 0, result, 7 + 1 + 1 + param.length,
						val.length);
			} else {
				result[7 + 1 + param.length] = 0;
			}
		} else {
			// With no param, offset 7 holds a zero length and val's length moves to offset 8. Two
			// nulls give a 9-byte frame with zeros in both places.
			result[7] = 0;
			if (val != null) {
				result[7 + 1] = (byte) val.length;
				System.arraycopy(val, 0, result, 7 + 1 + 1, val.length);
			} else {
				result[7 + 1] = 0;
			}
		}

		return result;
	}

	public byte[] buildStringFrame(String text, byte[] data) {
		StringBuffer sb = new StringBuffer("00092310");
		String hex = "";
		int length;
		if (data != null) {
			length = data.length;
			hex = ByteUtil.toHexString(data, 0, data.length);
		} else {
			length = 0;
		}
		// 文本数据放在前面, 长度按2字节计
		if (text != null) {
			// Text adds 2 to the length whatever its encoded size, and its hex goes before data's.
			// With text "AB" and 3 data bytes the length is 5, written "0005", followed by 41 42
			// and the data.
			length += 2;
			byte[] bytes = text.getBytes();
			String textHex = ByteUtil.toHexString(bytes, 0, bytes.length);
			hex = textHex + hex;
		}
		sb.append(toHexShort(length)).append(hex);
		return ByteUtils.hexStringToBytes(sb.toString().toUpperCase());
	}
}
