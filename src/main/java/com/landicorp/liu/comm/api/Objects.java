/*
 * Static holder that RawCommManager.open overwrites on every call, without any locking.
 */
package com.landicorp.liu.comm.api;

/**
 * Values shared by the raw link: the Bluetooth address of the device last opened.
 */
class Objects {
	static String address;
}
