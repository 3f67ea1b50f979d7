/*
 * Constants for the terminal's Bluetooth frames: frame marker bytes, field widths, two-character
 * codes, bit flags and small integer codes for actions and states, plus a Callback interface for
 * reporting progress and completion.
 */
package com.renlario.minipos.pub;

/**
 * 蓝牙数据报文的常量类
 */
public class BluetoothConstants {

	/**
	 * Two-step listener: onProgress is called with an int value as work advances, and onComplete
	 * is called once at the end.
	 */
	public interface Callback {
		void onProgress(int progress);
		void onComplete();
	}

	// 帧头
	public static final int FRAME_HEAD = (byte) 0xFC;

	// 帧尾
	public static final int FRAME_TAIL = (byte) 0xF8;

	// 转义
	public static final int FRAME_ESCAPE = (byte) 0xF7;

	/**
	 * Field widths used when building or slicing frame fields. Several share a value (19 for
	 * ERROR_APDU_LENGTH, TRACK_INFO_LENGTH and VOLUME_TIME_LENGTH), so change each one by name
	 * rather than by searching for the number.
	 */
	public static final int ERROR_APDU_LENGTH = 19;

	public static final int VERSION_LENGTH = 4;

	public static final int SEPARATOR_LENGTH = 8;

	public static final int TERMINAL_IP_LENGTH = 6;

	public static final int AMOUNT_INPUT_LENGTH = 30;

	public static final int AMOUNT_LENGTH = 12;

	public static final int SIGNATURE_LENGTH = 30;

	public static final int TERMINAL_MASK_LENGTH = 6;

	public static final int TRACK_INFO_LENGTH = 19;

	/**
	 * The length field is three wide and sits beside the three-wide command code.
	 */
	public static final int LENGTH_FIELD_SIZE = 3;

	public static final int COMMAND_CODE_LENGTH = 3;

	public static final int STATUS_CODE_LENGTH = 2;

	public static final int RESPONSE_CODE_LENGTH = 2;

	public static final int ORIGINAL_TRANSACTION_LENGTH = 11;

	public static final int BATCH_NUMBER_LENGTH = 6;

	public static final int SWIPE_MODE_LENGTH = 2;

	public static final int TLV_MODE_LENGTH = 3;

	public static final int EXCHANGE_RESULT_LENGTH = 2;

	public static final int RANDOM_NUMBER_LENGTH = 20;

	public static final int TRANSACTION_INFO_LENGTH = 11;

	public static final int REFERENCE_NUMBER_LENGTH = 11;

	public static final int TEXT_INPUT_LENGTH = 12;

	public static final int MASTER_KEY_INDEX_LENGTH = 4;

	public static final int TRACE_NUMBER_LENGTH = 6;

	public static final int EXPIRY_DATE_LENGTH = 4;

	public static final int AUTH_CODE_LENGTH = 6;

	public static final int KEY_LENGTH = 12;

	public static final int TRACK_INFO_RESPONSE_LENGTH = 10;

	public static final int SCRIPT_RESULT_LENGTH = 2;

	public static final int CARD_NO_STATUS_LENGTH = 8;

	public static final int COM_KEY_LENGTH = 15;

	public static final int CALLBACK_REQUEST_LENGTH = 3;

	public static final int EXCHANGE_LENGTH = 6;

	public static final int PUBLIC_KEY_LENGTH = 30;

	public static final int RECORD_LENGTH = 28;

	public static final int MERCHANT_NUMBER_LENGTH = 11;

	public static final int PIN_LENGTH = 6;

	public static final int CARD_SEQUENCE_LENGTH = 3;

	public static final int TIME_LENGTH = 6;

	public static final int DISPLAY_TEXT_LENGTH = 100;

	public static final int CARD_SERIAL_LENGTH = 100;

	public static final int SIGNATURE_DATA_LENGTH = 37;

	public static final int CARD_NO_LENGTH = 104;

	public static final int VOLUME_TIME_LENGTH = 19;

	public static final int COMMAND_DATA_LENGTH = 52;

	public static final int FLAG_LENGTH = 3;

	public static final int CHECK_CODE_LENGTH = 4;

	public static final int VERSION_NAME_LENGTH = 20;

	public static final int DEVICE_NAME_LENGTH = 20;

	public static final int PASSWORD_LENGTH = 20;

	public static final int QR_CODE_ID_LENGTH = 20;

	public static final int INSTRUCTION_FIELD_LENGTH = 3;

	public static final int TLV_ID_LENGTH = 12;

	public static final int DISPLAY_MODE_LENGTH = 12;

	public static final int PAGE_NUMBER_LENGTH = 12;

	public static final int SCREEN_DESCRIPTION_LENGTH = 60;

	public static final int EXCHANGE_APDU_LENGTH = 32;

	public static final int DISPLAY_RANDOM_LENGTH = 16;

	public static final int REMARK_LENGTH = 50;

	/**
	 * Two-character code strings. MODE_NONE, TAG_DEFAULT and VALUE_DEFAULT all equal "00" but are
	 * separate names, so one can change without the others.
	 */
	public static final String MODE_NONE = "00";

	public static final String STATUS_FLAG = "01";

	public static final String MODE_FLAG = "02";

	public static final String TAG_DEFAULT = "00";

	public static final String VALUE_DEFAULT = "00";

	/**
	 * Response codes are kept as strings, so compare them with equals rather than ==.
	 */
	public static final String RESPONSE_CODE_05 = "05";

	public static final String RESPONSE_CODE_07 = "07";

	public static final String RESPONSE_CODE_95 = "95";

	public static final String RESPONSE_CODE_96 = "96";

	public static final String RESPONSE_CODE_92 = "92";

	/**
	 * Each flag from FLAG_WORK_KEY to FLAG_NO_VOICE is a distinct power of two, so flags can be
	 * OR'd together and tested with &. For example, FLAG_WORK_KEY | FLAG_VOICE_DONE = 1 | 4 = 5.
	 * FLAG_NON_WORK_KEY (0) means no bits are set.
	 */
	public static final int FLAG_NON_WORK_KEY = 0;

	public static final int FLAG_WORK_KEY = 1;

	public static final int FLAG_COMMAND_DOWNLOAD = 2;

	public static final int FLAG_VOICE_DONE = 4;

	public static final int FLAG_LOCATION_PHOTO = 8;

	public static final int FLAG_LOCATION_FILE = 16;

	public static final int FLAG_VOICE_CACHE = 32;

	public static final int FLAG_NO_VOICE = 512;

	/**
	 * One-digit text values, kept as strings rather than ints.
	 */
	public static final String TEXT_TWO = "2";

	public static final String TEXT_ONE = "1";

	/**
	 * Negative result codes, so they cannot clash with the zero or positive values used elsewhere
	 * in this class.
	 */
	public static final int RESULT_ERROR_9 = -9;

	public static final int RESULT_ERROR_8 = -8;

	public static final int RESULT_ERROR_7 = -7;

	/**
	 * Action codes run from 0 to 6 with no gaps, so a new action can take 7.
	 */
	public static final int ACTION_SIGN_IN = 0;

	public static final int ACTION_NOTIFY_ECASH = 1;

	public static final int ACTION_NOTIFY_POINTS = 2;

	public static final int ACTION_PARAM_DOWNLOAD = 3;

	public static final int ACTION_BIND_TERMINAL = 4;

	public static final int ACTION_PRINT_POINTS = 5;

	public static final int ACTION_OFFLINE_BIND = 6;

	/**
	 * State codes 0 to 2.
	 */
	public static final int STATE_EXIT = 0;

	public static final int STATE_ERROR = 1;

	public static final int STATE_UPDATE = 2;

}
