/*
 * Decodes binary replies from a card terminal into CommandResponse objects. parseFrame reads a
 * fixed header, extracts the payload and checks a trailing 4-byte MAC against the stored key. The
 * apply* helpers then copy parts of that payload into typed fields. The parse* methods instead
 * walk a cursor through length-prefixed fields of a transaction buffer, where control-flag bits
 * decide which fields are present. The only shared state is the key, which setKey can replace.
 * Every method except parseFrame fills a CommandResponse it is given and returns it, usually the
 * same object.
 */
package com.elvotro.protol.android;

import com.elvotro.android.config.ByteUtils;
import com.elvotro.android.config.Logger2;
import com.elvotro.android.fsk.ByteUtil;

import java.util.Arrays;

/**
 * Holds only the MAC key and a logger. Every parse method writes into the CommandResponse it is
 * given and returns the same object, so a parse that stops early leaves the fields already filled
 * and nulls elsewhere.
 */
public class FrameParser {

	public static byte SUCCESS_FLAG = 1;
	public static byte FAILURE_FLAG = (byte) 0xFF;
	public static byte LINE_FEED = '\n';
	public static byte PAD_BYTE = (byte) 0xf7;
	
	/**
	 * The MAC key. When it is null, verifyMac accepts every frame and extractMac returns null, so
	 * a null key turns MAC handling off.
	 */
	private byte[] key;
	private Logger2 log = Logger2.getLogger(FrameParser.class);

	/**
	 * The array is stored as given, not copied, so later changes to the caller's array affect MAC
	 * checks.
	 */
	public FrameParser(byte[] key) {
		this.key = key;
	}

	/**
	 * 获取数据域
	 */

	private byte[] extractPayload(byte[] rawBuffer) {
		// The result stays null when the declared length is zero or the buffer is too short to
		// hold it.
		byte[] payload = null;
		// Example: bytes 6 and 7 of 0x01 and 0x02 give 0x0100 + 0x02 = 258 payload bytes, which
		// must start at index 8.
		int len = 0;
		// high byte
		len += (ByteUtil.toUnsignedInt(rawBuffer[6])) << 8;

		// low byte
		len += ByteUtil.toUnsignedInt(rawBuffer[7]);

		// The check needs 8 header bytes plus the declared length. A frame with extra trailing
		// bytes, such as the MAC, still passes, and only the declared span is copied.
		if (len != 0 && rawBuffer.length >= 8 + len) {
			payload = new byte[len];
			System.arraycopy(rawBuffer, 8, payload, 0, len);
		}

		return payload;
	}

	/**
	 * Reads the 2-byte big-endian value at the frame start and copies four bytes starting two
	 * before that offset. Example: bytes 0-1 of 0x00 0x14 give 20, so with a 22-byte frame the
	 * copy takes indices 18 to 21, the last four bytes.
	 */
	private byte[] extractMac(byte[] rawBuffer) {
		byte[] mac = null;
		if (key != null && rawBuffer.length >= 2) {
			int len = 0;
			len += (ByteUtil.toUnsignedInt(rawBuffer[0])) << 8;
			len += ByteUtil.toUnsignedInt(rawBuffer[1]);
			// len + 2 <= length guarantees that the four bytes from len - 2 fit, and len >= 2
			// keeps the start index non-negative.
			if (len >= 2 && len + 2 <= rawBuffer.length) {
				mac = new byte[4];
				System.arraycopy(rawBuffer, len - 2, mac, 0, 4);
			}
		}
		return mac;
	}

	/**
	 * Treats the last four bytes as the MAC and the bytes between the 2-byte length prefix and
	 * that MAC as the signed data. It then compares the MAC with CryptoUtil.computeMac over that
	 * data under the given key.
	 */
	private boolean verifyMac(byte[] rawBuffer, byte[] key) {
		boolean isVerified = false;
		// A null key makes every frame pass.
		if (key == null) {
			isVerified = true;
		} else if (rawBuffer.length >= 6) {
			byte[] mac = new byte[4];
			System.arraycopy(rawBuffer, rawBuffer.length - 4, mac, 0, 4);
			// Example: a 22-byte frame gives 16 data bytes at indices 2 to 17 and the MAC at
			// indices 18 to 21. Frames shorter than 6 bytes skip this branch and fail
			// verification.
			byte[] data = new byte[rawBuffer.length - 2 - 4];
			System.arraycopy(rawBuffer, 2, data, 0, rawBuffer.length - 2 - 4);
			try {
				isVerified = Arrays.equals(mac,
						CryptoUtil.computeMac(data, key));

			} catch (Exception e) {
				// Any exception from the MAC computation leaves isVerified false, so the frame
				// counts as unverified and the error does not propagate.
				e.printStackTrace();
			}
		}
		return isVerified;
	}

	/**
	 * 获取命令码
	 */

	public byte getCommandIndex(byte[] rawBuffer) {
		// Byte 5 of the raw frame. There is no length check, so a frame under 6 bytes throws
		// ArrayIndexOutOfBoundsException.
		return rawBuffer[5];
	}

	/**
	 * 获取状态码
	 */

	private byte getStatusCode(byte[] packetData) {
		// Byte 2 of the frame header.
		return packetData[2];
	}

	/**
	 * 获取应答码
	 */

	private byte[] getResponseCode(byte[] packetData) {
		// Bytes 3 and 4, in wire order. parseFrame renders them as hex to recognise the one
		// response code that keeps its command index when the MAC fails.
		byte[] responseCode = new byte[2];
		System.arraycopy(packetData, 3, responseCode, 0, 2);
		return responseCode;
	}

	/**
	 * A null pin leaves any earlier value in frame.pin untouched.
	 */
	public CommandResponse applyPin(byte[] pin, CommandResponse frame) {
		if (pin != null) {
			frame.pin = pin;
			log.debug("返回的PIN:****");
		}
		return frame;
	}

	/**
	 * Stores the payload array itself, not a copy, so userAmount and payload share storage.
	 */
	private CommandResponse applyUserAmount(CommandResponse frame) {
		if (frame.payload != null) {
			frame.userAmount = frame.payload;
			log.debug("用户输入金额"+ByteUtil.toHexString(frame.userAmount,0,frame.userAmount.length));
		}
		return frame;
	}
	
	/**
	 * As in applyUserAmount, userInput and payload end up as the same array.
	 */
	private CommandResponse applyUserInput(CommandResponse frame) {
		if (frame.payload != null) {
			frame.userInput = frame.payload;
			log.debug("用户输入"+ByteUtil.toHexString(frame.userInput,0,frame.userInput.length));
		}
		return frame;
	}
	
	/**
	 * Byte 8 is the IC result, byte 9 the script-result length, the script result starts at index
	 * 10, and every byte after it becomes tag data. Example: a 30-byte buffer with byte 9 equal to
	 * 5 gives a script result at 10 to 14 and 15 bytes of tag data at 15 to 29.
	 */
	public CommandResponse parseScriptData(byte[] data, CommandResponse frame) {
		log.debug("receiveData"+ByteUtil.toHexString(data,0,data.length));
		int responseLenghtH = ByteUtil.toUnsignedInt(data[6]);
		int responseLenghtL = ByteUtil.toUnsignedInt(data[7]);
		frame.icResult = data[8];
		// Read as a signed byte, so a value above 0x7F becomes negative. Both blocks below are
		// then skipped, leaving icResult as the only field set.
		int scriptLen = data[9];
        // When the declared script does not fit in the buffer, no script result is stored.
        if(scriptLen>0 && data.length>=(10+scriptLen)){
        	byte[] resuiltScriptIC = new byte[scriptLen];
        	System.arraycopy(data, 10, resuiltScriptIC, 0, scriptLen);
        	frame.scriptResult = resuiltScriptIC;
        	log.debug("resuiltScriptIC:"+ ByteUtil.toHexString(frame.scriptResult,0,frame.scriptResult.length));
        }
        // A zero script length still reaches here, making every byte from index 10 tag data. A
        // buffer that ends exactly after the script leaves tagData unset.
        if(scriptLen>=0 && data.length>(10+scriptLen)){
        	int tagDatalen = data.length-10-scriptLen;
        	log.debug("有返回TAG Tag lenght"+tagDatalen);
        	byte[] resuiltTagIC = new byte[tagDatalen];
        	System.arraycopy(data, 10+scriptLen, resuiltTagIC, 0, tagDatalen);
        	frame.tagData = resuiltTagIC; 
        	log.debug("resuiltDataIC:"+ ByteUtil.toHexString(frame.tagData,0,frame.tagData.length));
        } 
		return frame;
	}

	/**
	 * Copies random into a new array. A null random makes the method return null instead of the
	 * frame, so callers must handle a null result.
	 */
	public CommandResponse applyRandom(CommandResponse frame, byte[] random) {
		if (random != null) {
			frame.random = new byte[random.length];
			System.arraycopy(random, 0, frame.random, 0, random.length);
			log.debug("返回随机数："+ByteUtil.toHexString(frame.random,0,frame.random.length));
		}else{
			frame = null;
		}
		return frame;
	}

	/**
	 * Walks a cursor through a transaction-result buffer. Bytes 0 to 3 are control flags whose
	 * bits say which optional fields appear, and the low nibble of byte 4 is the card type. Card
	 * type 3 has its own layout and returns early. Every other type uses the shared layout after
	 * that branch, where keyType decides whether an input card number and a PIN are present.
	 */
	public CommandResponse parseResponse(int keyType, byte[] receivedData,
			CommandResponse frame) {
		// A null buffer returns the frame unchanged.
		if (receivedData != null) {
			try {
			int len = receivedData.length;
			byte[] controlFlag = new byte[4];
			System.arraycopy(receivedData, 0, controlFlag, 0, controlFlag.length);
			log.debug("控制标志:"+ByteUtil.toHexString(controlFlag, 0, 4));
			// Only the low four bits are the card type; bits 0x10 and 0x20 of the same byte are
			// flags tested below.
			frame.cardType = (receivedData[4] & 0x0F);
			
			log.debug("卡类型:"+frame.cardType);
			// The card type 3 branch has no length checks. A field that overruns the buffer, or a
			// length byte read as negative, throws. The catch blocks at the end log it and the
			// frame keeps whatever was already filled.
			if((receivedData[4] & 0x0F)==3){
				int dataLen = 0;
				log.debug("非接卡");
				
				if((receivedData[4] & 0x20)==0x20){
					log.debug("终端是否存在待上送的脱机交易 :是");
				}else{
					log.debug("终端是否存在待上送的脱机交易 :否");
				}
				
				// With bit 0x10 set, byte 5 holds a transaction result and fields start at byte 6.
				// With it clear, fields start at byte 5 and there is no result byte.
				if((receivedData[4] & 0x10)==0x10){
						log.debug("卡交易方式 :脱机	");
						frame.transResult = receivedData[5];
						// p starts just past the result byte.
						int p = 5;
						p++;
						// Result 1 is parsed as an online transaction, 2 as a decline with a
						// reason code, and 3 as an offline approval. Any other value sets only
						// transResult.
						if(frame.transResult==0X01){
							frame.tradeType=TradeType.ONLINE_TRADE;
							log.debug("联机交易");
							// The card number is one length byte followed by that many bytes,
							// stored in both inputCardNo and cardNo as the same array.
							if((controlFlag[1] & 0x08)==0x08){
								int cardNumberLen = receivedData[p];
								frame.inputCardNo = new byte[cardNumberLen];
								System.arraycopy(receivedData, p+1, frame.inputCardNo, 0, cardNumberLen);
								p+=(1+frame.inputCardNo.length);
								frame.cardNo = frame.inputCardNo;
							}else{
								log.debug("无卡号");
							}
							//磁道密文
							dataLen = ByteUtil.toUnsignedInt(receivedData[p]);
							// The track block carries trailing expiry and PAN bytes, which are
							// split off below.
							p++;
							frame.encTrackData = new byte[dataLen];
							System.arraycopy(receivedData, p, frame.encTrackData, 0, dataLen);
							p+=dataLen;
							// The expiry must be removed before the PAN because it sits last.
							// Example: a 40-byte block with both present gives expiry at 36 to 39,
							// then PAN at 28 to 35, leaving 28 bytes of track data.
							if((controlFlag[2] & 0x04)==0x04){
								frame.expiryDate = new byte[4];
								//转存
								byte[] temp_N = new byte[frame.encTrackData.length-4];
								System.arraycopy(frame.encTrackData, 0, temp_N, 0, temp_N.length);
								//取有效期
								System.arraycopy(frame.encTrackData, frame.encTrackData.length-4, frame.expiryDate, 0, 4);
								
								frame.encTrackData = new byte[temp_N.length];
								System.arraycopy(temp_N,0,frame.encTrackData,0,temp_N.length);
							}else{
								log.debug("无卡有效期");
							}
							
							//pan
							if((controlFlag[0] & 0x20)==0X20){
								log.debug("没有pan");
							}else{
								log.debug("有pan");
								// The PAN is present unless bit 0x20 of flag byte 0 is set. It is
								// the last 8 bytes of what remains after the expiry cut.
								frame.pan = new byte[8];
								//转存
								byte[] temp_N = new byte[frame.encTrackData.length-8];
								System.arraycopy(frame.encTrackData, 0, temp_N, 0, temp_N.length);
								//取pan
								System.arraycopy(frame.encTrackData, frame.encTrackData.length-8, frame.pan, 0, 8);
								
								frame.encTrackData = new byte[temp_N.length];
								System.arraycopy(temp_N,0,frame.encTrackData,0,temp_N.length);
							}
							
							//密文磁道
							if((controlFlag[0] & 0x80)==0X80){
								// In this branch the track-length field has its own length byte.
								// The generic layout below instead reads a fixed three bytes.
								log.debug("上送了密文磁道长度");
								int trackLenLength = receivedData[p];
								p++;
								frame.encTrackLengths = new byte[trackLenLength];
								System.arraycopy(receivedData, p, frame.encTrackLengths, 0, trackLenLength);
								p+=trackLenLength;
							}else{
								log.debug("没有上送密文磁道长度");
							}
							
							//明文磁道
							if((controlFlag[0] & 0x08)==0X08){
								log.debug("上送了明文磁道长度");
								int orignalTrackLen = receivedData[p];
								p++;
								frame.plainTrackLengths = new byte[orignalTrackLen];
								System.arraycopy(receivedData, p, frame.plainTrackLengths, 0, orignalTrackLen);
								p+=orignalTrackLen;
							}else{
								log.debug("没有上送明文磁道长度");
							}
							
							//密码
							int pinLen = receivedData[p];
							p++;
							frame.pin = new byte[pinLen];
							System.arraycopy(receivedData, p, frame.pin, 0, pinLen);
							// The two bytes after the PIN are stepped over without being read.
							p+=pinLen+2;
							//卡序列号
							int cardsequenceNumber = receivedData[p];
							p++;
							frame.cardSeqNo = new byte[cardsequenceNumber];
							System.arraycopy(receivedData, p, frame.cardSeqNo, 0, cardsequenceNumber);
							p+=cardsequenceNumber;
							//CVM
							int CVM = 3;
							frame.cvm = new byte[CVM];
							System.arraycopy(receivedData, p, frame.cvm, 0, CVM);
							p+=CVM;
							
							//IC卡数据
							if((controlFlag[3] & 0x08)==0x08){
								log.debug("上送了电子现金余额");
								int ecashLen = 6;
								frame.ecashBalance = new byte[ecashLen];
								System.arraycopy(receivedData, p, frame.ecashBalance, 0, ecashLen);
								log.debug("电子现金余额: "+ByteUtil.toHexString(frame.ecashBalance, 0, frame.ecashBalance.length));
								p+=ecashLen;
							}else{
								log.debug("没有上送电子现金余额");
							}
				            // IC data has a 2-byte big-endian length. For example, 0x01 0x2C gives
				            // 256 + 44 = 300 bytes.
				            int hightlen = 256*(receivedData[p]&0xFF);
				            int lowlen = receivedData[p+1]&0xFF;
				            int icCardDataFiled = hightlen+lowlen;
				            p += 2;
				            frame.icData = new byte[icCardDataFiled];
				            System.arraycopy(receivedData, p, frame.icData, 0, icCardDataFiled);
				            p+=icCardDataFiled;
				            log.debug("55域: "+ByteUtil.toHexString(frame.icData));
							//PSAM卡号
				            if((controlFlag[1] & 0x10) == 0x10){
				            	int psamNumberLen = receivedData[p];
								p++;
								frame.psamNo = new byte[psamNumberLen];
								System.arraycopy(receivedData, p, frame.psamNo, 0, psamNumberLen);
								p+=psamNumberLen;
								log.debug("psam卡号: "+ByteUtil.toHexString(frame.psamNo));
							}else{
								log.debug("无psam卡号");
							}
				            //终端号
				            if((controlFlag[1] & 0x20) == 0x20){
				            	int terNumberLen = receivedData[p];
								p++;
								frame.terminalSerialNo = new byte[terNumberLen];
								System.arraycopy(receivedData, p, frame.terminalSerialNo, 0, terNumberLen);
								p+=terNumberLen;
								log.debug("终端号: "+ByteUtil.toHexString(frame.terminalSerialNo));
							}else{
								log.debug("无终端号");
							}
				            //MAC
				            if((controlFlag[0] & 0x02) == 0x02){
				            	int macNumberLen = receivedData[p];
								p++;
								frame.mac = new byte[macNumberLen];
								System.arraycopy(receivedData, p, frame.mac, 0, macNumberLen);
								log.debug("终端号: "+ByteUtil.toHexString(frame.mac));
							}else{
								log.debug("无终端号");
							}
							
						}else if(frame.transResult ==0X02){
							log.debug("脱机交易拒绝");
							// The decline code is read directly from byte 6, the byte right after
							// the result.
							frame.declineCode = receivedData[6];
							frame.tradeType=TradeType.OFFLINE_TRADE;
						}else if(frame.transResult ==0X03){
							frame.tradeType=TradeType.OFFLINE_TRADE;
							log.debug("脱机批准");
							//卡号
							if((controlFlag[1] & 0x08)==0x08){
								int cardNumberLen = receivedData[p];
								frame.inputCardNo = new byte[cardNumberLen];
								System.arraycopy(receivedData, p+1, frame.inputCardNo, 0, cardNumberLen);
								p+=(1+frame.inputCardNo.length);
								log.debug("有卡号");
								log.debug("卡号:****");
							}else{
								log.debug("无卡号");
							}
							//磁道密文
							dataLen = ByteUtil.toUnsignedInt(receivedData[p]);
							p++;
							frame.encTrackData = new byte[dataLen];
							System.arraycopy(receivedData, p, frame.encTrackData, 0, dataLen);
							p+=dataLen;
							
							if((controlFlag[2] & 0x04)==0x04){
								frame.expiryDate = new byte[4];
								//转存
								byte[] temp_N = new byte[frame.encTrackData.length-4];
								System.arraycopy(frame.encTrackData, 0, temp_N, 0, temp_N.length);
								//取有效期
								System.arraycopy(frame.encTrackData, frame.encTrackData.length-4, frame.expiryDate, 0, 4);
								
								frame.encTrackData = new byte[temp_N.length];
								System.arraycopy(temp_N,0,frame.encTrackData,0,temp_N.length);
								log.debug("卡有效期: "+ByteUtil.toHexString(frame.expiryDate));
							}else{
								log.debug("无卡有效期");
							}
							
							//pan
							if((controlFlag[0] & 0x20)==0X20){
								log.debug("没有pan");
							}else{
								log.debug("有pan");
								frame.pan = new byte[8];
								//转存
								byte[] temp_N = new byte[frame.encTrackData.length-8];
								System.arraycopy(frame.encTrackData, 0, temp_N, 0, temp_N.length);
								//取pan
								System.arraycopy(frame.encTrackData, frame.encTrackData.length-8, frame.pan, 0, 8);
								
								frame.encTrackData = new byte[temp_N.length];
								System.arraycopy(temp_N,0,frame.encTrackData,0,temp_N.length);
							}
							
							//密文磁道
							if((controlFlag[0] & 0x80)==0X80){
								log.debug("上送了密文磁道长度");
								int trackLenLength = receivedData[p];
								p++;
								frame.encTrackLengths = new byte[trackLenLength];
								System.arraycopy(receivedData, p, frame.encTrackLengths, 0, trackLenLength);
								p+=trackLenLength;
								log.debug("trackLengths: "+ByteUtil.toHexString(frame.encTrackLengths));
							}else{
								log.debug("没有上送密文磁道长度");
							}
							//明文磁道
							if((controlFlag[0] & 0x08)==0X08){
								log.debug("上送了明文磁道长度");
								int orignalTrackLen = receivedData[p];
								p++;
								frame.plainTrackLengths = new byte[orignalTrackLen];
								System.arraycopy(receivedData, p, frame.plainTrackLengths, 0, orignalTrackLen);
								p+=orignalTrackLen;
								log.debug("orignalTrackLengths: "+ByteUtil.toHexString(frame.plainTrackLengths));
							}else{
								log.debug("没有上送明文磁道长度");
							}
							//密码
							int pinLen = receivedData[p];
							p++;
							frame.pin = new byte[pinLen];
							System.arraycopy(receivedData, p, frame.pin, 0, pinLen);
							log.debug("密码: ****");
							p+=pinLen+2;
							//卡序列号
							int cardsequenceNumber = receivedData[p];
							p++;
							frame.cardSeqNo = new byte[cardsequenceNumber];
							System.arraycopy(receivedData, p, frame.cardSeqNo, 0, cardsequenceNumber);
							p+=cardsequenceNumber;
							log.debug("卡序列号: " +ByteUtil.toHexString(frame.cardSeqNo));
							//CVM
							int CVM = 3;
							frame.cvm = new byte[CVM];
							System.arraycopy(receivedData, p, frame.cvm, 0, CVM);
							p+=CVM;
							log.debug("CVM: " +ByteUtil.toHexString(frame.cvm));
							//IC卡数据
							if((controlFlag[3] & 0x08)==0x08){
								int ecashLen = 6;
								frame.ecashBalance = new byte[ecashLen];
								System.arraycopy(receivedData, p, frame.ecashBalance, 0, ecashLen);
								p+=ecashLen;
								log.debug("电子现金余额: "+ByteUtil.toHexString(frame.ecashBalance));
							}else{
								log.debug("无电子现金余额");
							}
				            int hightlen = 256*(receivedData[p]&0xFF);
				            int lowlen = receivedData[p+1]&0xFF;
				            int icCardDataFiled = hightlen+lowlen;
				            p += 2;
				            frame.icData = new byte[icCardDataFiled];
				            System.arraycopy(receivedData, p, frame.icData, 0, icCardDataFiled);
				            p+=icCardDataFiled;
				            log.debug("55域: "+ByteUtil.toHexString(frame.icData));
							//PSAM卡号
				            if((controlFlag[1] & 0x10) == 0x10){
				            	int psamNumberLen = receivedData[p];
								p++;
								frame.psamNo = new byte[psamNumberLen];
								System.arraycopy(receivedData, p, frame.psamNo, 0, psamNumberLen);
								p+=psamNumberLen;
								log.debug("psam卡号: "+ByteUtil.toHexString(frame.psamNo));
							}else{
								log.debug("无psam卡号");
							}
				            //终端号
				            if((controlFlag[1] & 0x20) == 0x20){
				            	int terNumberLen = receivedData[p];
								p++;
								frame.terminalSerialNo = new byte[terNumberLen];
								System.arraycopy(receivedData, p, frame.terminalSerialNo, 0, terNumberLen);
								p+=terNumberLen;
								log.debug("终端号: "+ByteUtil.toHexString(frame.terminalSerialNo));
							}else{
								log.debug("无终端号");
							}
				            //MAC
				            if((controlFlag[0] & 0x02) == 0x02){
				            	int macNumberLen = receivedData[p];
								p++;
								frame.mac = new byte[macNumberLen];
								System.arraycopy(receivedData, p, frame.mac, 0, macNumberLen);
								log.debug("终端号: "+ByteUtil.toHexString(frame.mac));
							}else{
								log.debug("无终端号");
							}
						}
				}else{
						log.debug("卡交易方式 :联机	");
						// Without bit 0x10, the same field sequence starts at byte 5 and the trade
						// type is always online.
						int p = 5;
						frame.tradeType = TradeType.ONLINE_TRADE;
						if((controlFlag[1] & 0x08)==0x08){
						    int cardNumberLen = receivedData[p];
						    frame.inputCardNo = new byte[cardNumberLen];
							System.arraycopy(receivedData, p+1, frame.inputCardNo, 0, cardNumberLen);
							p+=(1+frame.inputCardNo.length);
							frame.cardNo = frame.inputCardNo;
						}else{
							log.debug("无卡号");
						}
						//磁道密文
						dataLen = ByteUtil.toUnsignedInt(receivedData[p]);
						p++;
						frame.encTrackData = new byte[dataLen];
						System.arraycopy(receivedData, p, frame.encTrackData, 0, dataLen);
						p+=dataLen;
						if((controlFlag[2] & 0x04)==0x04){
							log.debug("有卡有效期");
							frame.expiryDate = new byte[4];
							//转存
							byte[] temp_N = new byte[frame.encTrackData.length-4];
							System.arraycopy(frame.encTrackData, 0, temp_N, 0, temp_N.length);
							//取有效期
							System.arraycopy(frame.encTrackData, frame.encTrackData.length-4, frame.expiryDate, 0, 4);
							
							frame.encTrackData = new byte[temp_N.length];
							System.arraycopy(temp_N,0,frame.encTrackData,0,temp_N.length);
							log.debug("卡有效期: "+ByteUtil.toHexString(frame.expiryDate));
						}else{
							log.debug("无卡有效期");
						}
						
						//pan
						if((controlFlag[0] & 0x20)==0X20){
							log.debug("没有pan");
						}else{
							log.debug("有pan");
							frame.pan = new byte[8];
							//转存
							byte[] temp_N = new byte[frame.encTrackData.length-8];
							System.arraycopy(frame.encTrackData, 0, temp_N, 0, temp_N.length);
							//取pan
							System.arraycopy(frame.encTrackData, frame.encTrackData.length-8, frame.pan, 0, 8);
							
							frame.encTrackData = new byte[temp_N.length];
							System.arraycopy(temp_N,0,frame.encTrackData,0,temp_N.length);
						}
						
						//密文磁道
						if((controlFlag[0] & 0x80)==0X80){
							log.debug("上送了密文磁道长度");
							int trackLenLength = receivedData[p];
							log.debug("encTrackLen: "+trackLenLength);
							p++;
							frame.encTrackLengths = new byte[trackLenLength];
							System.arraycopy(receivedData, p, frame.encTrackLengths, 0, trackLenLength);
							p+=trackLenLength;
						}else{
							log.debug("没有上送密文磁道长度");
						}
						
						//明文磁道
						if((controlFlag[0] & 0x08)==0X08){
							log.debug("上送了明文磁道长度");
							int orignalTrackLen = receivedData[p];
							p++;
							frame.plainTrackLengths = new byte[orignalTrackLen];
							System.arraycopy(receivedData, p, frame.plainTrackLengths, 0, orignalTrackLen);
							p+=orignalTrackLen;
							log.debug("orignalTrackLengths: "+ByteUtil.toHexString(frame.plainTrackLengths));
						}else{
							log.debug("没有上送明文磁道长度");
						}
						//密码
						int pinLen = receivedData[p];
						p++;
						frame.pin = new byte[pinLen];
						System.arraycopy(receivedData, p, frame.pin, 0, pinLen);
						log.debug("密码: ****");
						p+=pinLen+2;
						//卡序列号
						int cardsequenceNumber = receivedData[p];
						p++;
						frame.cardSeqNo = new byte[cardsequenceNumber];
						System.arraycopy(receivedData, p, frame.cardSeqNo, 0, cardsequenceNumber);
						p+=cardsequenceNumber;
						log.debug("卡序列号: " +ByteUtil.toHexString(frame.cardSeqNo));
						//CVM
						int CVM = 3;
						frame.cvm = new byte[CVM];
						System.arraycopy(receivedData, p, frame.cvm, 0, CVM);
						p+=CVM;
						log.debug("CVM: " +ByteUtil.toHexString(frame.cvm));
						//IC卡数据
						if((controlFlag[3] & 0x08)==0x08){
							log.debug("上送了电子现金余额");
							int ecashLen = 6;
							frame.ecashBalance = new byte[ecashLen];
							System.arraycopy(receivedData, p, frame.ecashBalance, 0, ecashLen);
							log.debug("电子现金余额: "+ByteUtil.toHexString(frame.ecashBalance, 0, frame.ecashBalance.length));
							p+=ecashLen;
						}else{
							log.debug("没有上送电子现金余额");
						}
			            int hightlen = 256*(receivedData[p]&0xFF);
			            int lowlen = receivedData[p+1]&0xFF;
			            int icCardDataFiled = hightlen+lowlen;
			            p += 2;
			            log.debug("55域长度: "+icCardDataFiled);
			            frame.icData = new byte[icCardDataFiled];
			            System.arraycopy(receivedData, p, frame.icData, 0, icCardDataFiled);
			            p+=icCardDataFiled;
			            log.debug("55域: "+ByteUtil.toHexString(frame.icData));
			          
						//PSAM卡号
			            if((controlFlag[1] & 0x10) == 0x10){
			            	int psamNumberLen = receivedData[p];
							p++;
							frame.psamNo = new byte[psamNumberLen];
							System.arraycopy(receivedData, p, frame.psamNo, 0, psamNumberLen);
							p+=psamNumberLen;
							log.debug("psam卡号: "+ByteUtil.toHexString(frame.psamNo));
						}else{
							log.debug("无psam卡号");
						}
			            //终端号
			            if((controlFlag[1] & 0x20) == 0x20){
			            	int terNumberLen = receivedData[p];
							p++;
							frame.terminalSerialNo = new byte[terNumberLen];
							System.arraycopy(receivedData, p, frame.terminalSerialNo, 0, terNumberLen);
							p+=terNumberLen;
							log.debug("终端号: "+ByteUtil.toHexString(frame.terminalSerialNo));
						}else{
							log.debug("无终端号");
						}
			            //MAC
			            if((controlFlag[0] & 0x02) == 0x02){
			            	int macNumberLen = receivedData[p];
							p++;
							frame.mac = new byte[macNumberLen];
							System.arraycopy(receivedData, p, frame.mac, 0, macNumberLen);
							log.debug("终端号: "+ByteUtil.toHexString(frame.mac));
						}else{
							log.debug("无终端号");
						}		         
					}
					
					// Card type 3 never reaches the generic layout below.
					return frame;
		       }
			// The generic layout starts at byte 5. Each length-prefixed field is bounds-checked,
			// and a field that would overrun stops parsing with an early return.
			int ptr = 5;
			// Only key types 2 and 3 carry an input card number. Further down, only key type 0
			// omits the PIN.
			if ((keyType == 2) || (keyType == 3)) {
				int inputCardNumberLen = ByteUtil.toUnsignedInt(receivedData[ptr]);
				ptr++;
				if (ptr + inputCardNumberLen > len) {
					return frame;
				}
				if (inputCardNumberLen != 0) {
					frame.inputCardNo = new byte[inputCardNumberLen];
					System.arraycopy(receivedData, ptr, frame.inputCardNo, 0,
							inputCardNumberLen);
					ptr += inputCardNumberLen;
					log.debug("输入卡号：****");
				}
			}
			// Bit 0x08 of flag byte 1 announces a card-number field.
			if ((controlFlag[1] & 0x08)==0X08) {
				int encPanLen = ByteUtil.toUnsignedInt(receivedData[ptr]);
				ptr++;
				// With bit 0x40 of flag byte 2, the first length byte only marks presence. If it
				// is non-zero, two length-prefixed fields follow: the encrypted card number, then
				// the plain one. These inner reads are not bounds-checked, so an overrun goes to
				// the catch blocks.
				if(((controlFlag[2] & 0x40)==0X40)){
					log.debug("华星卡号密文和明文");
					if(encPanLen != 0){
						encPanLen = ByteUtil.toUnsignedInt(receivedData[ptr]);
						ptr++;
						if (encPanLen != 0) {
							frame.encCardNo = new byte[encPanLen];
							System.arraycopy(receivedData, ptr, frame.encCardNo, 0,
									encPanLen);
							ptr += encPanLen;
							log.debug("华星卡号密文："
									+ByteUtil.toHexString(frame.encCardNo, 0,
											encPanLen));
						}
						encPanLen = ByteUtil.toUnsignedInt(receivedData[ptr]);
						ptr++;
						if (encPanLen != 0) {
							frame.cardNo = new byte[encPanLen];
							System.arraycopy(receivedData, ptr, frame.cardNo, 0,
									encPanLen);
							ptr += encPanLen;
							log.debug("华星卡号明文：****");
						}	
					}
					
				}else{
					if (ptr + encPanLen > len) {
						return frame;
					}
					if (encPanLen != 0) {
						frame.cardNo = new byte[encPanLen];
						System.arraycopy(receivedData, ptr, frame.cardNo, 0,
								encPanLen);
						ptr += encPanLen;
						log.debug("卡号密文："
								+ByteUtil.toHexString(frame.cardNo, 0,
										encPanLen));
					}
				}
			}
			// Bit 0x10 of flag byte 0 means the track block is split into separate tracks;
			// otherwise it is stored whole as encTrackData.
			if ((controlFlag[0] & 0x10)==0X10) {
				int encTrackLen = ByteUtil.toUnsignedInt(receivedData[ptr]);
				// The length byte counts the PAN and expiry that trail the track bytes, so they
				// are subtracted to get the track part. Example: a length of 52 with both present
				// gives 40 track bytes, then 8 PAN bytes and 4 expiry bytes read separately.
				if ((controlFlag[0] & 0x20)!=0X20) {
					encTrackLen -= 8; // pan
				}
				//过滤掉有效期
				if((controlFlag[2] & 0x04)==0X04){
					encTrackLen -= 4; // exp
				}

				ptr++;
				if (ptr + encTrackLen > len) {
					return frame;
				}
				if (encTrackLen != 0) {
					byte[] encTrack = new byte[encTrackLen];
					System.arraycopy(receivedData, ptr, encTrack, 0,
							encTrackLen);
					ptr += encTrackLen;
					// parseTrackData fills track2 and track3 rather than encTrackData.
					parseTrackData(encTrack, frame);
				}

				// The PAN and expiry are read after the track bytes even when the track part was
				// empty.
				if ((controlFlag[0] & 0x20)!=0X20) {
					frame.pan = new byte[8];
					System.arraycopy(receivedData, ptr, frame.pan, 0, 8);
					log.debug("PAN:****");
					ptr += 8;
				}
				if((controlFlag[2] & 0x04)==0X04){
					frame.expiryDate = new byte[4];
					System.arraycopy(receivedData, ptr, frame.expiryDate, 0, 4);
					log.debug("卡有效期:"
							+ByteUtil.toHexString(frame.expiryDate, 0,
									frame.expiryDate.length));
					ptr += 4;
				}
			} else {
				int encTrackLen1 = ByteUtil.toUnsignedInt(receivedData[ptr]);
				//过滤掉pan
				if ((controlFlag[0] & 0x20) != 0X20) {
					// When bit 0x10 of flag byte 2 is set, the length byte excludes the PAN, which
					// still follows as a separate 8-byte field.
					if ((controlFlag[2] & 0x10)==0X10) {
						log.debug("PAN定长8字节,单独作为独立字段");
					} else {
						encTrackLen1 -= 8; // pan
					}
				}
				
				if((controlFlag[2] & 0x04)==0X04){
					// Likewise, bit 0x40 of flag byte 2 means the length byte does not count the
					// expiry, which is still read afterwards.
					if((controlFlag[2] & 0x40)==0X40){
						log.debug("华星有效期");
					}else{
						encTrackLen1 -= 4; // exp
					}
					
				}
				ptr++;
				// encTrackLen1 can turn negative after the subtractions. This check then passes,
				// the non-zero test is entered, and the allocation throws
				// NegativeArraySizeException, which is caught below.
				if (ptr + encTrackLen1 > len) {
					return frame;
				}
				if (encTrackLen1 != 0) {
					frame.encTrackData = new byte[encTrackLen1];
					System.arraycopy(receivedData, ptr, frame.encTrackData, 0,
							encTrackLen1);
					ptr += encTrackLen1;
					log.debug("磁道密文："
							+ByteUtil.toHexString(frame.encTrackData, 0,
									encTrackLen1));
				}
				if ((controlFlag[0] & 0x20) != 0X20) {
					frame.pan = new byte[8];
					System.arraycopy(receivedData, ptr, frame.pan, 0, 8);
					log.debug("PAN:****");
					ptr += 8;
				}
				if((controlFlag[2] & 0x04)==0X04){
					frame.expiryDate = new byte[4];
					System.arraycopy(receivedData, ptr, frame.expiryDate, 0, 4);
					log.debug("卡有效期:"
							+ByteUtil.toHexString(frame.expiryDate, 0,
									frame.expiryDate.length));
					ptr += 4;
				}
			}
			
			//单独上送随机数
			if((controlFlag[3] & 0x04)==0X04){
				log.debug("蓝海版本单独上送随机数"+receivedData[ptr]);
				int randomLen = receivedData[ptr];
				frame.random = new byte[randomLen];
				ptr++;
				System.arraycopy(receivedData, ptr, frame.random, 0, randomLen);
				log.debug("蓝海版本随机数:"
						+ByteUtil.toHexString(frame.random, 0,
								frame.random.length));
				ptr += randomLen;
			}
			
			//上送磁道密文长度
			if((controlFlag[0] & 0x80)==0X80){
				log.debug("上送磁道密文长度:"+ receivedData[ptr+1]+" "+receivedData[ptr+2]+" "+receivedData[ptr+3]);
				// The byte at ptr is skipped and the next three are taken as the encrypted track
				// lengths, so this field always uses four bytes.
				int encTrackLen3 = 3;
				frame.encTrackLengths = new byte[encTrackLen3];
				System.arraycopy(receivedData, ptr+1, frame.encTrackLengths, 0, encTrackLen3);
				ptr += 4;
			}
			//上送磁道原始文长度
			if((controlFlag[0] & 0x08)==0X08){
				log.debug("上送磁道原始文长度:"+ receivedData[ptr+1]+" "+receivedData[ptr+2]+" "+receivedData[ptr+3]);
				int orignalTrackLen = 3;
				frame.rawTrackLengths = new byte[orignalTrackLen];
				System.arraycopy(receivedData, ptr+1, frame.rawTrackLengths, 0, orignalTrackLen);
				ptr += 4;
			}
			
			// Any non-zero key type carries a length-prefixed PIN.
			if (keyType != 0) {
				int pinLen = ByteUtil.toUnsignedInt(receivedData[ptr]);
				ptr++;

				if (ptr + pinLen > len) {
					return frame;
				}

				if (pinLen != 0) {
					frame.pin = new byte[pinLen];
					System.arraycopy(receivedData, ptr, frame.pin, 0, pinLen);
					ptr += pinLen;
					log.debug("密码：****");
				}
			}
			
			//插入IC卡
			if(frame.cardType==0X01){
				//IC卡数据域
				int datalen = (receivedData[ptr]&0xFF)*256 + (receivedData[ptr+1]&0xFF);
				// The two-byte IC block length is only logged. The cursor advances by the sizes of
				// the inner fields instead.
				log.debug("IC卡数据域长度"+datalen);
				ptr += 2;
//				DE23
				int seqLen = ByteUtil.toUnsignedInt(receivedData[ptr]);
				// The card sequence number is a length byte followed by the bytes.
				ptr++;
				frame.cardSeqNo = new byte[seqLen];
				System.arraycopy(receivedData, ptr, frame.cardSeqNo, 0, seqLen);
				log.debug("IC卡序列号:"
					+ByteUtil.toHexString(frame.cardSeqNo, 0,
							frame.cardSeqNo.length));
				ptr += seqLen;
				System.arraycopy(receivedData, ptr-seqLen, frame.cardSeqNo, 0, seqLen);
//				DE23		=============
				int CVM = 3;
				frame.cvm = new byte[CVM];
				System.arraycopy(receivedData, ptr, frame.cvm, 0, CVM);
				log.debug("CVM:"
						+ByteUtil.toHexString(frame.cvm, 0,
								CVM));
				ptr += CVM;
				//电子现金余额
				if((controlFlag[3] & 0x08)==0X08){
					log.debug("上送了电子现金余额");
					int ecashLen = 6;
					frame.ecashBalance = new byte[ecashLen];
					System.arraycopy(receivedData, ptr, frame.ecashBalance, 0, ecashLen);
					log.debug("电子现金余额: "+ByteUtil.toHexString(frame.ecashBalance, 0, frame.ecashBalance.length));
					ptr += ecashLen;
				}else{
					log.debug("没有上送电子现金余额");
				}
	            int hightlen = 256*(receivedData[ptr]&0xFF);
	            int lowlen = receivedData[ptr+1]&0xFF;
	            int icCardDataFiled = hightlen+lowlen;
	            ptr += 2;
	            log.debug("55域数据长度:"+icCardDataFiled);
	            frame.icData = new byte[icCardDataFiled];
	            System.arraycopy(receivedData, ptr, frame.icData, 0, icCardDataFiled);
	            log.debug("55域数据:"
						+ByteUtil.toHexString(frame.icData, 0,
								frame.icData.length));
	            ptr += icCardDataFiled;
			}
			
			// The PSAM number and terminal serial each appear under their own bit of flag byte 1
			// and are bounds-checked like the card number.
			if ((controlFlag[1] & 0x10)==0X10) {
				int PSAMnumberLen = ByteUtil.toUnsignedInt(receivedData[ptr]);
				ptr++;
				if (ptr + PSAMnumberLen > len) {
					return frame;
				}
				if (PSAMnumberLen != 0) {
					frame.psamNo = new byte[PSAMnumberLen];
					System.arraycopy(receivedData, ptr, frame.psamNo, 0,
							PSAMnumberLen);
					ptr += PSAMnumberLen;
					log.debug("PSAM卡号："
							+ByteUtil.toHexString(frame.psamNo, 0,
									PSAMnumberLen));
				}
			}
			//终端序列号
			if ((controlFlag[1] & 0x20)==0X20) {
				int sequenceLen = ByteUtil.toUnsignedInt(receivedData[ptr]);
				ptr++;
				if (ptr + sequenceLen > len) {
					return frame;
				}
				if (sequenceLen != 0) {
					frame.terminalSerialNo = new byte[sequenceLen];
					System.arraycopy(receivedData, ptr, frame.terminalSerialNo, 0,
							sequenceLen);
					ptr += sequenceLen;
					log.debug("终端序列号："
							+ByteUtil.toHexString(frame.terminalSerialNo, 0,
									sequenceLen));
				}
			}
			//MAC 
			if ((controlFlag[0] & 0x02)==0X02) {
				int MacLen = ByteUtil.toUnsignedInt(receivedData[ptr]);
				ptr++;
				// The MAC must end exactly at the buffer end. A trailing extra byte or a missing
				// byte returns without setting frame.mac.
				if (ptr + MacLen != len) {
					return frame;
				}
				if (MacLen != 0) {
					frame.mac = new byte[MacLen];
					System.arraycopy(receivedData, ptr, frame.mac, 0,
							MacLen);
					ptr += MacLen;
					log.debug("MAC："
							+ByteUtil.toHexString(frame.mac, 0,
									MacLen));
				}
			}
			} catch (IndexOutOfBoundsException e) {
				// Both catch blocks only log, so the frame is returned partially filled and
				// callers must check its fields for null.
				log.debug("数据长度错误");
			} catch (NegativeArraySizeException e) {
				log.debug("数据长度错误");
			}
		}
		return frame;

	}
	
	/**
	 * Splits a buffer into a type byte and the remaining body. An empty buffer leaves the frame
	 * unchanged; a null one throws at the log call, which reads the length first.
	 */
	public CommandResponse parseData(byte[] receivedData, CommandResponse frame) {
		log.debug("data"+ByteUtil.toHexString(receivedData, 0, receivedData.length));
		if (receivedData.length == 0) {
			return frame;
		}
		// Example: a 3-byte buffer starting with 0x02 gives dataType 2 and a 2-byte body.
		frame.dataType = receivedData[0];
		frame.dataBody = new byte[receivedData.length-1];
		System.arraycopy(receivedData, 1, frame.dataBody, 0, receivedData.length-1);
		return frame;
	}

	/**
	 * Splits the block at runs of 0xFF. The bytes before the first 0xFF form the first segment,
	 * the run of 0xFF bytes is skipped, and the bytes up to the next 0xFF form the second segment.
	 * Anything after that is ignored.
	 */
	private void parseTrackData(byte[] encTrack, CommandResponse frame) {
		if (encTrack != null) {
			int len;
			int i = 0;
			for (len = encTrack.length; i < len; i++) {
				if (encTrack[i] == (byte) 0xFF) { // spilt track1 and track2
					break;
				}
			}
			// If the block starts with 0xFF this segment is empty, and the empty array is still
			// stored below.
			byte[] track1 = new byte[i];
			System.arraycopy(encTrack, 0, track1, 0, i);
			for (; i < len; i++) {
				if (encTrack[i] != (byte) 0xFF) {
					break;
				}
			}

			int start = i;
			for (; i < len; i++) {
				if (encTrack[i] == (byte) 0xFF) {
					break;
				}
			}

			int track2Len = i - start;
			byte[] track2 = null;
			if (track2Len != 0) {
				track2 = new byte[track2Len];
				System.arraycopy(encTrack, start, track2, 0, track2Len);
			}

			// A first segment of 21 bytes or more goes to track3, and a shorter one to track2. A
			// second segment always goes to track3 and overwrites a long first segment. Example:
			// 10 bytes, 0xFF 0xFF, then 30 bytes gives a 10-byte track2 and a 30-byte track3.
			if (track1.length >= 21) {
				frame.track3 = track1;
				log.debug("三磁道数据："
						+ByteUtil.toHexString(frame.track3, 0,
								frame.track3.length));
			} else {
				frame.track2 = track1;
				log.debug("二磁道数据："
						+ByteUtil.toHexString(frame.track2, 0,
								frame.track2.length));
			}

			if (track2 != null) {
				frame.track3 = track2;
				log.debug("三磁道数据："
						+ByteUtil.toHexString(frame.track3, 0,
								frame.track3.length));
			}
		}
	}

	/**
	 * 解析请求命令
	 */

	public CommandResponse parseRequest(int keyType, byte[] encBuffer,
			CommandResponse frame) {
		// Byte 0 is a flag byte. Length-prefixed fields follow for the input card number (key
		// types 2 and 3), card number (flag 0x08), track data, PIN (any non-zero key type), PSAM
		// number, terminal serial and MAC. Unlike in parseResponse, the PSAM, serial and MAC
		// length bytes are always present.
		int ptr = 0;
		if (encBuffer != null) {
			try {
			int len = encBuffer.length;
			byte flag = encBuffer[ptr++];

			if ((keyType == 2) || (keyType == 3)) {
				int inputCardNumberLen = ByteUtil.toUnsignedInt(encBuffer[ptr++]);
				if (ptr + inputCardNumberLen > len) {
					return frame;
				}
				if (inputCardNumberLen != 0) {
					frame.inputCardNo = new byte[inputCardNumberLen];
					System.arraycopy(encBuffer, ptr, frame.inputCardNo, 0,
							inputCardNumberLen);
					ptr += inputCardNumberLen;
					log.debug("输入卡号：****");
				}
			}
			if ((flag & 0x08) == 0x08) {
				int encPanLen = ByteUtil.toUnsignedInt(encBuffer[ptr++]);
				if (ptr + encPanLen > len) {
					return frame;
				}
				if (encPanLen != 0) {
					frame.cardNo = new byte[encPanLen];
					System.arraycopy(encBuffer, ptr, frame.cardNo, 0, encPanLen);
					ptr += encPanLen;
					log.debug("卡号密文："
							+ByteUtil.toHexString(frame.cardNo, 0,
									encPanLen));
				}
			}
			// Flag 0x20 sends the track block through parseTrackData; otherwise it is kept whole
			// in encTrackData.
			if ((flag & 0x20) == 0x20) {
				int encTrackLen = ByteUtil.toUnsignedInt(encBuffer[ptr++]);
				if (ptr + encTrackLen > len) {
					return frame;
				}
				if (encTrackLen != 0) {
					byte encTrack[] = new byte[encTrackLen];
					System.arraycopy(encBuffer, ptr, encTrack, 0, encTrackLen);
					ptr += encTrackLen;
					parseTrackData(encTrack, frame);
				}

			} else {
				int encTrackLen1 = ByteUtil.toUnsignedInt(encBuffer[ptr++]);
				if (ptr + encTrackLen1 > len) {
					return frame;
				}
				if (encTrackLen1 != 0) {
					frame.encTrackData = new byte[encTrackLen1];
					System.arraycopy(encBuffer, ptr, frame.encTrackData, 0, encTrackLen1);
					ptr += encTrackLen1;
					log.debug("磁道密文："
							+ByteUtil.toHexString(frame.encTrackData, 0,
									encTrackLen1));
				}
			}
			if (keyType != 0) {
				int pinLen = ByteUtil.toUnsignedInt(encBuffer[ptr++]);
				if (ptr + pinLen > len) {
					return frame;
				}
				if (pinLen != 0) {
					frame.pin = new byte[pinLen];
					System.arraycopy(encBuffer, ptr, frame.pin, 0, pinLen);
					ptr += pinLen;
					log.debug("密码：****");
				}
			}
			int PSAMnumberLen = ByteUtil.toUnsignedInt(encBuffer[ptr++]);
			if (ptr + PSAMnumberLen > len) {
				return frame;
			}
			if (PSAMnumberLen != 0) {
				frame.psamNo = new byte[PSAMnumberLen];
				System.arraycopy(encBuffer, ptr, frame.psamNo, 0, PSAMnumberLen);
				ptr += PSAMnumberLen;
				log.debug("PSAM卡号："
						+ ByteUtil.toHexString(frame.psamNo, 0,
								PSAMnumberLen));
			}
			int sequenceLen = ByteUtil.toUnsignedInt(encBuffer[ptr++]);
			if (ptr + sequenceLen > len) {
				return frame;
			}
			if (sequenceLen != 0) {
				frame.terminalSerialNo = new byte[sequenceLen];
				System.arraycopy(encBuffer, ptr, frame.terminalSerialNo, 0, sequenceLen);
				ptr += sequenceLen;
				log.debug("终端序列号："
						+ ByteUtil.toHexString(frame.terminalSerialNo, 0,
								sequenceLen));
			}
			int MacLen = ByteUtil.toUnsignedInt(encBuffer[ptr++]);
			// As in parseResponse, the MAC must end exactly at the last byte or it is not stored.
			if (ptr + MacLen != len) {
				return frame;
			}
			if (MacLen != 0) {
				frame.mac = new byte[MacLen];
				System.arraycopy(encBuffer, ptr, frame.mac, 0, MacLen);
				ptr += MacLen;
				log.debug("MAC："
						+ByteUtil.toHexString(frame.mac, 0, MacLen));
			}
			} catch (IndexOutOfBoundsException e) {
				// Only IndexOutOfBoundsException is caught here, and the frame is returned with
				// the fields read so far.
				log.debug("数据长度错误");
			}
		}
		return frame;

	}

	/**
	 * After an optional input card number and a length-prefixed track block, the PIN has no length
	 * byte. Its size is inferred from the 26 bytes reserved at the end for an 8-byte PSAM number,
	 * a 10-byte terminal serial and an 8-byte MAC.
	 */
	private CommandResponse parseFixedRequest(int keyType, byte[] encBuffer,
			CommandResponse frame) {
		// ptr starts at 1 so that a zero-length input card number still skips its length byte.
		int ptr = 1;
		if (encBuffer != null && encBuffer.length > 0) {
			int len = encBuffer.length;
			// Other key types have no input card number, so the track length byte is at index 0.
			if ((keyType != 2) && (keyType != 3)) {
				ptr = 0;
			} else {
				int inputCardNumberLen = ByteUtil.toUnsignedInt(encBuffer[0]);
				if (inputCardNumberLen + 1 > len) {
					return frame;
				}
				if (inputCardNumberLen != 0) {
					frame.inputCardNo = new byte[inputCardNumberLen];
					System.arraycopy(encBuffer, 1, frame.inputCardNo, 0,
							inputCardNumberLen);
					ptr = inputCardNumberLen + 1;
					log.debug("输入卡号：****");
				}
			}
			// A buffer holding only the card-number field stops here with no track data.
			if (ptr >= len) {
				return frame;
			}
			int encTrackLen = ByteUtil.toUnsignedInt(encBuffer[ptr]);
			ptr++;
			if (ptr + encTrackLen <= len) {
				if (encTrackLen != 0) {
					frame.encTrackData = new byte[encTrackLen];
					System.arraycopy(encBuffer, ptr, frame.encTrackData, 0, encTrackLen);
					ptr += encTrackLen;
					log.debug("磁道密文："
							+ByteUtil.toHexString(frame.encTrackData, 0,
									encTrackLen));
				}
				if (keyType != 0) {
					// 密码之后还有PSAM卡号(8)、终端序列号(10)和MAC(8)
					int pinLen = len - ptr - 26;
					// Example: a 60-byte buffer with ptr at 20 after the track gives a 14-byte
					// PIN. A buffer too short for the 26-byte tail gives a zero or negative length
					// and no PIN.
					if (ptr + pinLen > len) {
						return frame;
					}
					if (pinLen > 0) {
						frame.pin = new byte[pinLen];
						System.arraycopy(encBuffer, ptr, frame.pin, 0, pinLen);
						ptr += pinLen;
						log.debug("密码：****");
					}
				}
				// Each trailing field is taken only when it fits, so a short tail yields the PSAM
				// number alone, or the PSAM number and serial without a MAC.
				if (ptr + 8 <= len) {
					frame.psamNo = new byte[8];
					System.arraycopy(encBuffer, ptr, frame.psamNo, 0, 8);
					ptr += 8;
					log.debug("PSAM卡号："
							+ ByteUtil.toHexString(frame.psamNo, 0, 8));
					if (ptr + 10 <= len) {
						frame.terminalSerialNo = new byte[10];
						System.arraycopy(encBuffer, ptr, frame.terminalSerialNo, 0, 10);
						ptr += 10;
						log.debug("终端序列号："
								+ ByteUtil.toHexString(frame.terminalSerialNo, 0, 10));
						if (ptr + 8 <= len) {
							frame.mac = new byte[8];
							System.arraycopy(encBuffer, ptr, frame.mac, 0, 8);
							log.debug("MAC："
									+ByteUtil.toHexString(frame.mac, 0, 8));
						}
					}
				}
			}
		}
		return frame;
	}

	/**
	 * 根据接收到的数据返回命令对象
	 */
	public CommandResponse parseFrame(byte[] receivedData) {
		// Header layout: status at byte 2, response code at bytes 3 and 4, command index at byte
		// 5, payload length at bytes 6 and 7, payload from byte 8. A frame shorter than 8 bytes
		// throws out of this method.
		CommandResponse response = new CommandResponse();
		response.status = getStatusCode(receivedData);
		response.responseCode = getResponseCode(receivedData);
		response.commandIndex = getCommandIndex(receivedData);
		response.payload = extractPayload(receivedData);
		// frameMac and the MAC that verifyMac checks both come from the end of the frame but are
		// found differently: extractMac uses the length prefix, verifyMac the array length.
		response.frameMac = extractMac(receivedData);
		String responseCode = ByteUtils.toHexString(response.responseCode);
		// A frame whose response code renders as 0200 keeps its command index even when the MAC
		// fails. Any other failure replaces the index with -2.
		if (!verifyMac(receivedData, key)&&!responseCode.equals("0200")) {
			log.debug("校验不对返回 FE");
			response.commandIndex = -2;
		}
		// the callers read the status byte as result or resultCode
		response.result = response.commandIndex;
		// result and resultCode are both set from commandIndex after the MAC check, so they read
		// -2 for a rejected frame.
		response.resultCode = response.commandIndex;
		return response;
	}

	/**
	 * Splits the block into encrypted track data and an 8-byte PAN taken from its end. Blocks
	 * under 8 bytes leave the frame unchanged, and exactly 8 bytes gives an empty encTrackData.
	 */
	public CommandResponse parseEncTrack(byte[] encTrack, CommandResponse frame) {
		if (encTrack != null && encTrack.length >= 8) {
			frame.encTrackData = new byte[encTrack.length - 8];
			System.arraycopy(encTrack, 0, frame.encTrackData, 0, encTrack.length - 8);
			log.debug("磁道密文="
					+ByteUtil.toHexString(frame.encTrackData, 0, frame.encTrackData.length));
			frame.pan = new byte[8];
			System.arraycopy(encTrack, encTrack.length - 8, frame.pan, 0, 8);
			log.debug("PAN=****");
		}
		return frame;
	}

	/**
	 * Reads two length-prefixed fields, vendor then terminalId. A zero length skips a field, and a
	 * length running past the end stops parsing with the earlier field kept.
	 */
	public CommandResponse parseVendorInfo(byte[] receivedData,
			CommandResponse frame) {
		int ptr = 0;
		if (receivedData != null) {
			if (receivedData.length == 0) {
				return frame;
			}
			int len = ByteUtil.toUnsignedInt(receivedData[ptr++]);
			if (ptr + len > receivedData.length) {
				return frame;
			}
			if (len != 0) {
				frame.vendor = new byte[len];
				System.arraycopy(receivedData, ptr, frame.vendor, 0, len);
				ptr += len;
				log.debug("return vendor="
						+ByteUtil.toHexString(frame.vendor, 0, frame.vendor.length));
			}
			if (ptr >= receivedData.length) {
				return frame;
			}
			len = ByteUtil.toUnsignedInt(receivedData[ptr++]);
			if (ptr + len > receivedData.length) {
				return frame;
			}
			if (len != 0) {
				frame.terminalId = new byte[len];
				System.arraycopy(receivedData, ptr, frame.terminalId, 0, len);
				ptr += len;
				log.debug("ter id="
						+ByteUtil.toHexString(frame.terminalId, 0, frame.terminalId.length));
			}
		} else {
			// A null buffer clears both fields, while an empty one leaves them as they were.
			frame.vendor = null;
			frame.terminalId = null;
		}
		return frame;
	}

	/**
	 * Splits the same way as parseTrackData, except the last 8 bytes are the PAN and the scans
	 * stop before them, so the PAN is never taken as track data.
	 */
	public CommandResponse parseTracksAndPan(byte[] encTrack,
			CommandResponse frame) {
		if (encTrack != null && encTrack.length >= 8) {

			frame.pan = new byte[8];
			System.arraycopy(encTrack, encTrack.length - 8, frame.pan, 0, 8);
			log.debug("PAN：****");

			int end = encTrack.length - 8;
			byte[] track2 = null;
			int i = 0;
			for (; i < end; i++) {
				if (encTrack[i] == (byte) 0xFF) { // spilt track1 and track2
					break;
				}
			}

			byte[] track1 = new byte[i];
			System.arraycopy(encTrack, 0, track1, 0, i);

			for (; i < end; i++) {
				if (encTrack[i] != (byte) 0xFF) {
					break;
				}
			}

			int start = i;
			for (; i < end; i++) {
				if (encTrack[i] == (byte) 0xFF) {
					break;
				}
			}

			int track2Len = i - start;
			if (track2Len != 0) {
				track2 = new byte[track2Len];
				System.arraycopy(encTrack, start, track2, 0,
						track2Len);
			}

			if (track1.length >= 21) {
				frame.track3 = track1;
				log.debug("三磁道数据："
						+ByteUtil.toHexString(frame.track3, 0,
								frame.track3.length));
			} else {
				frame.track2 = track1;
				log.debug("二磁道数据："
						+ByteUtil.toHexString(frame.track2, 0,
								frame.track2.length));
			}

			if (track2 != null) {
				frame.track3 = track2;
				log.debug("三磁道数据："
						+ByteUtil.toHexString(frame.track3, 0,
								frame.track3.length));
			}
		}
		return frame;
	}

	/**
	 * Payload layout: PSAM number at 0 to 7, terminal serial at 8 to 17, a version length byte at
	 * 18, and version text from 19. A null payload changes nothing.
	 */
	public CommandResponse applyPsamAndTerminal(CommandResponse frame) {
		if (frame.payload != null) {
			// Too short for a PSAM number, so both identifiers are cleared here and versionInfo is
			// cleared at the bottom.
			if (frame.payload.length < 8) {
				frame.psamNo = null;
				frame.terminalSerialNo = null;
			} else {
				frame.psamNo = new byte[8];
				System.arraycopy(frame.payload, 0, frame.psamNo, 0, 8);
				log.debug("PSAM卡号="
						+ByteUtil.toHexString(frame.psamNo, 0, 8));

				if (frame.payload.length < 18) {
					frame.terminalSerialNo = null;
				} else {
					frame.terminalSerialNo = new byte[10];
					System.arraycopy(frame.payload, 8, frame.terminalSerialNo, 0, 10);
					log.debug("   终端ID="
							+ ByteUtil.toHexString(frame.terminalSerialNo, 0,
									10));

					// Only payloads longer than 18 bytes can carry version info; payloads of 8 to
					// 18 bytes fall through to the clear below.
					if (frame.payload.length > 18) {
						int len = ByteUtil.toUnsignedInt(frame.payload[18]);
						// Example: a 25-byte payload with byte 18 equal to 6 gives a version at 19
						// to 24. A length of 7 would not fit and clears versionInfo.
						if (len != 0 && 19 + len <= frame.payload.length) {
							frame.versionInfo = new byte[len];
							System.arraycopy(frame.payload, 19, frame.versionInfo, 0, len);
						} else {
							frame.versionInfo = null;
						}
						if (frame.versionInfo != null) {
							log.debug("    版本信息="
									+ ByteUtil.toText(
											frame.versionInfo, 0, frame.versionInfo.length));
						}
						// Returns early so the clearing below does not undo the version just
						// parsed.
						return frame;
					}
				}
			}
			frame.versionInfo = null;
		}
		return frame;
	}

	/**
	 * Works like applyPsamAndTerminal without the version handling. Unlike it, a null or short
	 * payload clears both fields.
	 */
	private CommandResponse applyPsamInfo(CommandResponse frame) {
		if (frame.payload != null && frame.payload.length >= 8) {
			byte[] psamNo = new byte[8];
			System.arraycopy(frame.payload, 0, psamNo, 0, 8);
			frame.psamNo = psamNo;
			log.debug("返回卡号："
					+ByteUtil.toHexString(frame.psamNo, 0, frame.psamNo.length));
			if (frame.payload.length < 18) {
				frame.terminalSerialNo = null;
			} else {
				byte[] terminalNo = new byte[10];
				System.arraycopy(frame.payload, 8, terminalNo, 0, 10);
				frame.terminalSerialNo = terminalNo;
				log.debug("返回终端号："
						+ByteUtil.toHexString(frame.terminalSerialNo, 0, frame.terminalSerialNo.length));
			}
		} else {
			frame.psamNo = null;
			frame.terminalSerialNo = null;
		}
		return frame;
	}

	/**
	 * dataEnc shares the payload array rather than copying it.
	 */
	public CommandResponse applyDataEnc(CommandResponse frame) {
		if (frame.payload != null) {
			frame.dataEnc = frame.payload;
			log.debug("返回的DataEnc:"+ByteUtil.toHexString(frame.dataEnc, 0, frame.dataEnc.length));		}
		return frame;
	}
	
	/**
	 * inputCardNo shares the payload array, and a null payload leaves it unchanged.
	 */
	public CommandResponse applyCardNo(CommandResponse frame) {
		if (frame.payload != null) {
			frame.inputCardNo = frame.payload;
			log.debug("card no=****");
		}
		return frame;
	}

	/**
	 * The MAC field shares the payload array. This is the MAC carried in the payload, separate
	 * from frameMac.
	 */
	public CommandResponse applyReturnedMac(CommandResponse frame) {
		if (frame.payload != null) {
			frame.mac = frame.payload;
			log.debug("返回的MAC:"
					+ByteUtil.toHexString(frame.mac, 0, frame.mac.length));			
		}
		return frame;
	}

	/**
	 * The new key applies to the next parseFrame call, and a null key turns MAC checking off.
	 */
	public void setKey(byte[] key) {
		this.key = key;
	}
}
