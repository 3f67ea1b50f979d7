// Stand-in for the Newland ME3x SDK (outside code): working key kinds.
package com.newland.mtype.module.common.pin;

public enum WorkingKeyType {
	PININPUT, MAC, DATAENCRYPT
}
