/*
 * Groups the reader module's constants in nested holder classes: a charset and timestamp pattern,
 * transaction status codes, five error codes, key-load outcomes, channel types, a default mode, a
 * retry limit, two timeouts and a priority. Only static final fields are declared, so nothing here
 * holds state.
 */
package com.td.three.mmb.pay.device.newland;

/**
 * 常量类
 */
public class Constants {
	/**
	 * 格式相关常量
	 */
	public static class Format {
		public static final String CHARSET_UTF8 = "utf-8";
		/**
		 * Gives a 14-character timestamp with no separators: four year digits, then two digits
		 * each for month, day, hour, minute and second.
		 */
		public static final String DATETIME_PATTERN = "yyyyMMddHHmmss";
	}

	/**
	 * 交易状态相关常量
	 */
	public static class TransStatus {
		/**
		 * The statuses run from 0 to 3 in order: idle, running, done, error.
		 */
		public static final int STATUS_IDLE = 0;
		public static final int STATUS_RUNNING = 1;
		public static final int STATUS_DONE = 2;
		public static final int STATUS_ERROR = 3;

	}

	/**
	 * 错误相关常量
	 */
	public static class ErrorCode {
		/**
		 * The five codes are consecutive values, 0xFF9F11 through 0xFF9F15.
		 */
		public static final int ERR_CODE_A = 0xFF9F11;
		public static final int ERR_CODE_B = 0xFF9F12;
		public static final int ERR_CODE_C = 0xFF9F13;
		public static final int ERR_CODE_D = 0xFF9F14;
		public static final int ERR_CODE_E = 0xFF9F15;
	}

	/**
	 * 密码及密钥加载相关常量
	 */
	public static class KeyLoadStatus {
		/**
		 * KEY_FAIL is 0 and KEY_OK is 1, so a non-zero value means the key loaded.
		 */
		public static final int KEY_FAIL = 0;
		public static final int KEY_OK = 1;
	}

	/**
	 * 通道类型相关常量
	 */
	public static class ChannelType {
		/**
		 * 0 means no channel is chosen; 1 and 2 select USB or Bluetooth.
		 */
		public final static int CHANNEL_NONE = 0;
		public final static int CHANNEL_USB = 1;
		public final static int CHANNEL_BLUETOOTH = 2;
	}

	/**
	 * 模式
	 */
	public static class Mode {
		public final static int MODE_DEFAULT = 1;
	}

	/**
	 * 重试机制相关常量
	 */
	public static class Retry {
		public static final int RETRY_MAX = 3;
	}

	/**
	 * 超时时间常量
	 */
	public static class Timeout {
		public static final int TIMEOUT_SHORT = 4;
		public static final int TIMEOUT_LONG = 5;
	}

	/**
	 * 优先级常量
	 */
	public static class Priority {
		public static final int PRIORITY_HIGH = 2;
	}
}
