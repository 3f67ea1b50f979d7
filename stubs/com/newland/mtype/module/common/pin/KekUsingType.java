// Stand-in for the Newland ME3x SDK (outside code): how a loaded key is protected.
package com.newland.mtype.module.common.pin;

public enum KekUsingType {
	MAIN_KEY, ENCRYPT_TMK, NONE
}
