// Stand-in for the Newland ME3x SDK (outside code): the standard module kinds.
package com.newland.mtype;

public enum ModuleType {
	COMMON_SWIPER, COMMON_PININPUT, COMMON_EMV, COMMON_CARDREADER, COMMON_ICCARD, COMMON_RFCARD, COMMON_PRINTER, COMMON_STORAGE
}
