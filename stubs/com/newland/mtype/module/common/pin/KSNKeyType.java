// Stand-in for the Newland ME3x SDK (outside code): DUKPT key kinds.
package com.newland.mtype.module.common.pin;

public enum KSNKeyType {
	PIN_KEY, MAC_KEY
}
