// Stand-in for the Newland ME3x SDK (outside code): block cipher modes.
package com.newland.mtype.module.common.pin;

public enum EncryptType {
	ECB, CBC
}
