// Stand-in for the Newland ME3x SDK (outside code): the card readers to open.
package com.newland.mtype.module.common.cardreader;

public enum OpenCardType {
	SWIPER, ICCARD, NCCARD
}
