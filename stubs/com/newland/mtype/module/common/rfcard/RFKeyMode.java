// Stand-in for the Newland ME3x SDK (outside code): M1 card key kinds.
package com.newland.mtype.module.common.rfcard;

public enum RFKeyMode {
	KEYA_0X60, KEYB_0X61
}
