// Stand-in for the Newland ME3x SDK (outside code): printer states.
package com.newland.mtype.module.common.printer;

public enum PrinterStatus {
	NORMAL, OUTOF_PAPER, NONE
}
