// Stand-in for the Newland ME3x SDK (outside code): IC card slots.
package com.newland.mtype.module.common.iccard;

public enum ICCardSlot {
	IC1, IC2, SAM1
}
