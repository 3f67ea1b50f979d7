/*
 * Tag constants as byte arrays of one or two bytes each. The fields are final but the arrays are
 * not, so their contents must be treated as read-only by every user.
 */
package com.renlario.minipos.pub;

/**
 * EMV tags the SDK asks the reader for. The names after the first four do not tell the tags'
 * meaning; the FIRST..BEEP_FREQ set is the default list of getEmvData, in the order of the
 * UnionPay field 55 (9F26 9F27 9F10 9F37 9F36 95 9A 9C 9F02 5F2A 82 9F1A 9F03 9F33 9F34 9F35
 * 9F1E 84 9F09 9F41). startEmv sends the amount under SERV_CODE_TAG (9F02), the other amount
 * under TRACK3_LEN_TAG (9F03) and the transaction type under DATETIME_TAG (9C).
 */
public class ProtocolTags {
    /**
     * The four card-data tags need no cast, because each of their bytes is at most 0x7F.
     */
    public static final byte[] PAN_TAG = {0x5A};
    public static final byte[] TRACK2_TAG = {0x57};
    public static final byte[] EXPIRY_TAG = {0x5F, 0x24};
    public static final byte[] PAN_SERIAL_TAG = {0x5F, 0x34};

    /**
     * The (byte) casts are needed for tag bytes above 0x7F, which are out of Java's signed byte
     * range without them.
     */
    public static final byte[] FIRST_DEFAULT_TAG = {(byte) 0x9F, 0x26};
    public static final byte[] SECOND_DEFAULT_TAG = {(byte) 0x9F, 0x27};
    public static final byte[] RVAL_TAG = {(byte) 0x9F, 0x10};
    public static final byte[] RESET_STATUS_TAG = {(byte) 0x9F, 0x37};
    public static final byte[] FIFTH_DEFAULT_TAG = {(byte) 0x9F, 0x36};
    /**
     * Single-byte tags are one-element arrays, so the array length tells a one-byte tag from a
     * two-byte one.
     */
    public static final byte[] SN_TAG = {(byte) 0x95};
    public static final byte[] RANDOM_TAG = {(byte) 0x9A};
    public static final byte[] DATETIME_TAG = {(byte) 0x9C};
    public static final byte[] SERV_CODE_TAG = {(byte) 0x9F, 0x02};
    public static final byte[] VER_TAG = {0x5F, 0x2A};
    public static final byte[] ELEVENTH_DEFAULT_TAG = {(byte) 0x82};
    public static final byte[] EXEC_RESULT_TAG = {(byte) 0x9F, 0x1A};
    public static final byte[] TRACK3_LEN_TAG = {(byte) 0x9F, 0x03};
    public static final byte[] CURRENT_TIME_TAG = {(byte) 0x9F, 0x33};
    public static final byte[] AID_INFO_TAG = {(byte) 0x9F, 0x34};
    public static final byte[] AUTH2_RESULT_TAG = {(byte) 0x9F, 0x35};
    public static final byte[] TRADE_ATTR_TAG = {(byte) 0x9F, 0x1E};
    public static final byte[] EIGHTEENTH_DEFAULT_TAG = {(byte) 0x84};
    public static final byte[] FUNC_SET_TAG = {(byte) 0x9F, 0x09};
    public static final byte[] BEEP_FREQ_TAG = {(byte) 0x9F, 0x41};
}
