/*
 * Two-byte frame codes, a group byte (0x02 or 0x03) then a sub-type; each Neg name gives the
 * sub-type as a signed byte, e.g. (byte) 0x88 is -120. The shared arrays are mutable.
 */
package com.elvotro.protol.android;

public class FrameConstants {

	public static byte[] frameHeader = { 0x02, 0x00 };
	public static byte[] frameType1 = { 0x02, 0x01 };
	public static byte[] frameType5 = { 0x02, 0x05 };

	public static byte[] frameType6 = { 0x02, 0x06 };
	public static byte[] frameType7 = { 0x02, 0x07 };
	public static byte[] frameType8 = { 0x02, 0x08 };
	public static byte[] frameTypeNeg128 = { 0x02, (byte) 0x80 };
	public static byte[] frameTypeNeg120 = { 0x02, (byte) 0x88 };
	public static byte[] frameTypeNeg109= { 0x02, (byte) 0x93 };
	public static byte[] frameType18 = { 0x02, 0x12 };
	public static byte[] frameThreeHeader= {0x03, 0x00};
	public static byte[] frameType3Sub1={0x03,0x01};

}
