// Stand-in for the Newland ME3x SDK (outside code): public key kinds.
package com.newland.mtype.module.common.pin;

public enum LoadPKType {
	CAPK, AID
}
