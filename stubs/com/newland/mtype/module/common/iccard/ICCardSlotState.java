// Stand-in for the Newland ME3x SDK (outside code): state of an IC card slot.
package com.newland.mtype.module.common.iccard;

public enum ICCardSlotState {
	NO_CARD, CARD_INSERTED, CARD_POWERED
}
