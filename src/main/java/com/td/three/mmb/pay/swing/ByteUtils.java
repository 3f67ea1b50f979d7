/*
 * Byte and hexadecimal helpers, plus an ANSI X9.8 (ISO format 0) PIN block builder.
 * ANSIFormat.process packs a six-digit PIN and the twelve account digits before the check digit
 * into two 8-byte fields using Util.uniteBytes, then XORs the two fields. Util packs pairs of
 * ASCII hex digits into bytes, and the outer methods convert whole hex strings to byte arrays and
 * back.
 */
package com.td.three.mmb.pay.swing;

final class ByteUtils {

    public static class ANSIFormat {
        private String pin;
        private String accno;

        public ANSIFormat(String pin, String accno) {
            this.pin = pin;
            this.accno = accno;
        }

        /**
         * Works from its arguments. Example: PIN "123456" gives 06 12 34 56 FF FF FF FF; XOR with
         * the account field 00 00 45 67 89 01 23 45 gives the block 06 12 71 31 76 FE DC BA.
         */
        public byte[] process(String pin, String accno) {
            byte[] hPin = getHPin(pin);
            byte[] hAccno = getHAccno(accno);

            int i;
            byte[] pinBlock = new byte[8];
            for (i = 0; i < 8; i++) {
                pinBlock[i] = (byte) (hPin[i] ^ hAccno[i]);
            }
            Util.printHexString("PinBlock\uff1a", pinBlock);
            return pinBlock;
        }

        private byte[] getHPin(String pin) {
            byte[] spin = pin.getBytes();
            // First byte 0x06 is control nibble 0 plus PIN length 6, followed by three packed
            // digit pairs and 0xFF fill. Only six characters are read, and a shorter PIN throws
            // ArrayIndexOutOfBoundsException.
            byte[] hpin = new byte[] {
                    0x06,
                            Util.uniteBytes(spin[0], spin[1]),
                            Util.uniteBytes(spin[2], spin[3]),
                            Util.uniteBytes(spin[4], spin[5]),
                            (byte) 0xFF,
                            (byte) 0xFF,
                            (byte) 0xFF,
                            (byte) 0xFF,
            };
            Util.printHexString("encoded pin\uff1a", hpin);
            return hpin;
        }

        private byte[] getHAccno(String accno) {
            // fetch the right-most 13 digit and ignore accno checking digit
            int size = accno.length();
            // Example: "1234567890123456" gives start 3 and end 15, so the substring is
            // "456789012345". The last character is always dropped, and an empty accno makes end
            // -1 and throws.
            int start = (size < 13) ? 0 : size - 13;
            int end = size - 1;

            accno = accno.substring(start, end);
            byte[] saccno = accno.getBytes();
            byte[] saccnook = new byte[12];
            // Left-pads with '0' to 12 characters: "12345" is cut to "1234", which becomes
            // "000000001234".
            for (int i = 0; i < 12; i++) {
                saccnook[i] = (i < 12 - saccno.length) ? (byte) '0' : saccno[i - (12 - saccno.length)];
            }
            // Two zero bytes, then six packed digit pairs: 00 00 45 67 89 01 23 45 for the
            // 16-digit example above.
            byte[] hpin = new byte[] {
                    0x00,
                            0x00,
                            Util.uniteBytes(saccnook[0], saccnook[1]),
                            Util.uniteBytes(saccnook[2], saccnook[3]),
                            Util.uniteBytes(saccnook[4], saccnook[5]),
                            Util.uniteBytes(saccnook[6], saccnook[7]),
                            Util.uniteBytes(saccnook[8], saccnook[9]),
                            Util.uniteBytes(saccnook[10], saccnook[11])
            };
            Util.printHexString("encoded accno\uff1a", hpin);
            return hpin;
        }

    }

    public static class Util {


        public static void printHexString(String prefix, byte[] b) {
            for (int i = 0; i < b.length; i++) {
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
            }
        }


        /**
         * Uppercase, two digits per byte, with no separators: {0x0A, (byte) 0xFF} gives "0AFF".
         */
        public static String Bytes2HexString(byte[] b) {
            String ret = "";
            for (int i = 0; i < b.length; i++) {
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                ret += hex.toUpperCase();
            }
            return ret;
        }


        /**
         * Each argument is an ASCII hex digit parsed by Byte.decode. The first is shifted into the
         * high nibble and XOR merges in the low one, so '4','5' give 0x45 and 'F','F' give (byte)
         * 0xFF. A non-hex character throws NumberFormatException.
         */
        public static byte uniteBytes(byte src0, byte src1) {
            byte b0 = Byte.decode("0x" + new String(new byte[]{src0})).byteValue();
            b0 = (byte) (b0 << 4);
            byte b1 = Byte.decode("0x" + new String(new byte[]{src1})).byteValue();
            byte ret = (byte) (b0 ^ b1);
            return ret;
        }


        /**
         * Always reads exactly 16 characters into 8 bytes; extra characters are ignored, and fewer
         * throw ArrayIndexOutOfBoundsException.
         */
        public static byte[] HexString2Bytes(String src) {
            byte[] ret = new byte[8];
            byte[] tmp = src.getBytes();
            for (int i = 0; i < 8; i++) {
                ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
            }
            return ret;
        }

    }


    /**
     * 将16进制字符串转换为byte数组
     *
     * @param hex
     * @return byte[]
     */
    public static byte[] hexString2ByteArray(String hex) {
        // Returns null rather than throwing for null input, odd length or any non-hex character,
        // so callers must check for null. Example: "0aFF" gives {0x0A, (byte) 0xFF}.
        if (hex == null) {
            return null;
        }

        if (hex.length() % 2 != 0) {
            return null;
        }

        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() / 2; i++) {
            char high = hex.charAt(i * 2);
            char low = hex.charAt(i * 2 + 1);
            byte bHigh = hexChar2Byte(high);
            byte bLow = hexChar2Byte(low);
            if (bHigh < 0 || bLow < 0) {
                return null;
            }
            // bHigh and bLow are each 0 to 15 here, so the sum stays within 0 to 255 and the cast
            // keeps the bit pattern.
            data[i] = (byte) ((bHigh << 4) + bLow);
        }

        return data;
    }

    /**
     * Case-insensitive; -1 marks any non-hex character.
     */
    public static byte hexChar2Byte(char c) {
        if (c >= '0' && c <= '9') {
            return (byte) (c - '0');
        }
        if (c >= 'a' && c <= 'f') {
            return (byte) (c - 'a' + 10);
        }
        if (c >= 'A' && c <= 'F') {
            return (byte) (c - 'A' + 10);
        }

        return (byte) -1;
    }

    /**
     * 将byte数组转换为16进制字符串
     *
     * @param data
     * @return String
     */
    public static String byteArray2HexString(byte[] data) {
        // Lowercase counterpart of Util.Bytes2HexString.
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() < 2) {
                hex = "0" + hex;
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * 将byte数组转换为16进制字符串
     *
     * @param data
     * @return String
     */
    public static String byteArray2HexStringWithSpace(byte[] data) {
        // Every byte, including the last, is followed by a space: {0x0A, (byte) 0xFF} gives "0a ff
        // ".
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() < 2) {
                hex = "0" + hex;
            }
            sb.append(hex);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * 获取数组数据
     *
     * @param data   数组
     * @param start  开始坐标
     * @param length 结束坐标（含）
     * @return 16进制字符串表示
     */
    public static String getBCDString(byte[] data, int start, int length) {
        // length is an end index, not a count: start 2 with length 4 copies 3 bytes. The bytes are
        // rendered as plain lowercase hex, and an end past the array throws.
        byte[] bytes = new byte[length - start + 1];
        System.arraycopy(data, start, bytes, 0, bytes.length);
        return byteArray2HexString(bytes);
    }

    /**
     * 获取数组数据
     *
     * @param data   数组
     * @param start  开始坐标
     * @param length 结束坐标（含）
     * @return 16进制字符串表示
     */
    public static String getHexString(byte[] data, int start, int length) {
        // Same range rule as getBCDString, but output is spaced, e.g. "0a ff ".
        byte[] bytes = new byte[length - start + 1];
        System.arraycopy(data, start, bytes, 0, bytes.length);
        return byteArray2HexStringWithSpace(bytes);
    }


}
