// Stand-in for the Newland ME3x SDK (outside code): the card reader module, which waits for a card.
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.Module;

import java.util.concurrent.TimeUnit;

public interface CardReader extends Module {
	/** Waits for a card of one of the types opened; returns the type presented. */
	OpenCardType openCardReader(String tips, OpenCardType[] types, long timeout, TimeUnit unit);
}
