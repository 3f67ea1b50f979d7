// Stand-in for the Newland ME3x SDK (outside code): contactless card kinds.
package com.newland.mtype.module.common.rfcard;

public enum RFCardType {
	ACARD, BCARD, M1CARD
}
