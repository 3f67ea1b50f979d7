/*
 * Static DES and two-key triple-DES helpers in ECB mode with no padding, plus 4-byte MAC builders
 * on top of them. appendMac and computeMac DES-encrypt the ByteUtil.toMacBlock form of a message
 * and keep the first 4 cipher bytes. appendRandomMac and computeSeededMac instead derive a session
 * key from the base key and an 8-byte block holding four seed bytes. appendRandomMac picks the
 * seeds and sends them after the MAC, while computeSeededMac takes seeds back and rebuilds the
 * same block, so both sides reach the same MAC. All cipher methods need input lengths that are a
 * multiple of 8 bytes.
 */
package com.elvotro.protol.android;

import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.android.config.Logger2;
import com.elvotro.android.config.MacCalculator;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unused")
public class CryptoUtil {
	private Logger2 logger ;
	public CryptoUtil(){
		logger = Logger2.getLogger(CryptoUtil.class);
	}
	/**
	 * 3des加密，密钥取前16字节并以前8字节补足24字节
	 * @param message 待加密的字节数组
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws ShortBufferException
	 */
	public static byte[] tripleDesEncrypt(byte[] message, byte[] key)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		// Expands a 16-byte key K1|K2 into K1|K2|K1 for DESede; the key needs at least 16 bytes or
		// arraycopy throws, and bytes past 16 are ignored.
		byte[] myKey = new byte[24];
		System.arraycopy(key, 0, myKey, 0, 16);
		System.arraycopy(key, 0, myKey, 16, 8);
		SecretKeySpec key1 = new SecretKeySpec(myKey, "DESede");
		Cipher c1 = Cipher.getInstance("DESede/ECB/NOPADDING");
		c1.init(Cipher.ENCRYPT_MODE, key1);

		// With no padding the output size equals the input length, e.g. 16 bytes in gives 16 out;
		// a length that is not a multiple of 8 makes doFinal throw IllegalBlockSizeException, and
		// an empty message returns an empty array.
		byte[] cipherText = new byte[c1.getOutputSize(message.length)];

		int ctLength = c1.update(message, 0, message.length, cipherText, 0);

		// update has already written every full block, so doFinal adds nothing here, and the whole
		// buffer is returned whatever ctLength holds.
		ctLength += c1.doFinal(cipherText, ctLength);
		return cipherText;
	}

	/**
	 * 根据随机数部分和密钥计算出MAC
	 * @param seeds 参与会话密钥计算的4字节随机数
	 * @return 4字节MAC
	 */
	public static byte[] computeSeededMac(byte[] randomNum, byte[] key, byte[] seeds){
		// Same block layout as appendRandomMac, FF 00 s0 s1 s2 s3 AA 55 with s from the first 4
		// seed bytes; the matching layout is what lets a MAC built there be checked here.
		byte[] random = new byte[8];
		random[0]=(byte) 0xFF;
		random[1]=(byte) 0x00;
		System.arraycopy(seeds, 0, random, 2, 4);
		random[6]=(byte) 0xAA;
		random[7]=(byte) 0x55;
		MacCalculator calc=new MacCalculator();
		// MacCalculator turns key and block into a session key, which then encrypts the MAC block;
		// only the first 4 cipher bytes are kept.
		byte[] session = calc.deriveSessionKey(key, random);
		byte[] cipherText = calc.encrypt(ByteUtil.toMacBlock(randomNum), session);
		byte[] mac=new byte[4];
		System.arraycopy(cipherText, 0, mac, 0, 4);
		return mac;
	}

	/**
	 * 3des解密
	 * @param message 待解密的字节数据
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws ShortBufferException
	 */
	public static byte[] tripleDesDecrypt(byte[] message, byte[] key)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		// Same K1|K2|K1 key expansion as tripleDesEncrypt, so a buffer encrypted there with the
		// same 16-byte key decrypts back here.
		byte[] myKey = new byte[24];
		System.arraycopy(key, 0, myKey, 0, 16);
		System.arraycopy(key, 0, myKey, 16, 8);
		SecretKeySpec key1 = new SecretKeySpec(myKey, "DESede");
		Cipher c1 = Cipher.getInstance("DESede/ECB/NOPADDING");
		c1.init(Cipher.DECRYPT_MODE, key1);

		byte[] cipherText = new byte[c1.getOutputSize(message.length)];

		int ctLength = c1.update(message, 0, message.length, cipherText, 0);

		ctLength += c1.doFinal(cipherText, ctLength);
		return cipherText;
	}

	/**
	 * des加密算法
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws ShortBufferException
	 */
	public static byte[] desEncrypt(byte[] message, byte[] key)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		// Only the first 8 key bytes are used; a shorter key makes arraycopy throw.
		byte[] myKey = new byte[8];
		System.arraycopy(key, 0, myKey, 0, 8);
        SecretKeySpec key1 = new SecretKeySpec(myKey, "DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/NOPADDING");
		cipher.init(Cipher.ENCRYPT_MODE, key1);

		// Output length equals input length; the input must be a whole number of 8-byte blocks or
		// doFinal throws.
		byte[] cipherText = new byte[cipher.getOutputSize(message.length)];
		int ctLength = cipher.update(message, 0, message.length, cipherText, 0);
		ctLength += cipher.doFinal(cipherText, ctLength);

		return cipherText;
	}

	/**
	 * des解密算法
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws ShortBufferException
	 */
	public static byte[] desDecrypt(byte[] message, byte[] key)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		byte[] myKey = new byte[8];
		System.arraycopy(key, 0, myKey, 0, 8);
        SecretKeySpec key1 = new SecretKeySpec(myKey, "DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/NOPADDING");
		cipher.init(Cipher.DECRYPT_MODE, key1);

		byte[] cipherText = new byte[cipher.getOutputSize(message.length)];
		int ctLength = cipher.update(message, 0, message.length, cipherText, 0);
		ctLength += cipher.doFinal(cipherText, ctLength);

		return cipherText;

	}

	/**
	 * 追加MAC算法：计算报文的MAC并将其前4字节附加在报文之后
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws ShortBufferException
	 */
	public static byte[] appendMac(byte[] message, byte[] key)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		// The result is the message followed by 4 MAC bytes, e.g. a 10-byte message returns 14
		// bytes, built in a new array.
		byte[] cipherText = desEncrypt(ByteUtil.toMacBlock(message), key);
		byte[] result = new byte[message.length + 4];
		System.arraycopy(message, 0, result, 0, message.length);
		System.arraycopy(cipherText, 0, result, message.length, 4);

		return result;
	}
	/**
	 * 随机数追加MAC算法：由密钥和随机数得到会话密钥，计算报文的MAC，并将4字节MAC和4字节随机数附加在报文之后
	 */
	public static byte[] appendRandomMac(byte[] message, byte[] key){
		byte[] random = new byte[8];//待加密的随机数
		byte[] secRan=new byte[4];
		random[0]=(byte) 0xFF;
		random[1]=(byte) 0x00;
		SecureRandom rand=new SecureRandom();
		// The same four seed bytes go into both the session block and secRan, so they can be sent
		// after the MAC for the receiver to rebuild the block with computeSeededMac.
		for (int i=0;i<4;i++){
			int value=rand.nextInt(255)%256;
			secRan[i]=(byte) value;//4幅随机数
			random[2+i]=(byte) value;
		}
		random[6]=(byte) 0xAA;
		random[7]=(byte) 0x55;
		MacCalculator calc=new MacCalculator();
		byte[] session = calc.deriveSessionKey(key, random);//通过原密钥和随机数获得会话密钥
		byte[] cipherText = calc.encrypt(ByteUtil.toMacBlock(message), session);
		// Layout is message, then 4 MAC bytes, then the 4 seed bytes; a 10-byte message yields 18
		// bytes.
		byte[] result= new byte[message.length + 8];//返回最终响应数据包
		System.arraycopy(message, 0, result, 0, message.length);
		System.arraycopy(cipherText, 0, result, message.length, 4);
		System.arraycopy(secRan, 0, result, message.length + 4, 4);
		return result;
	}
	/**
	 * 计算报文的MAC
	 * @return 4字节MAC
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws ShortBufferException
	 */
	public static byte[] computeMac(byte[] message, byte[] key)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		// Same MAC that appendMac appends, returned alone so a caller can compare it with the 4
		// bytes trailing a received message.
		byte[] cipherText = desEncrypt(ByteUtil.toMacBlock(message), key);
		byte[] result = new byte[4];
		System.arraycopy(cipherText, 0, result, 0, 4);
		return result;
	}


}
