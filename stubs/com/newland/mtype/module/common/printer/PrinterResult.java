// Stand-in for the Newland ME3x SDK (outside code): outcome of a print.
package com.newland.mtype.module.common.printer;

public enum PrinterResult {
	SUCCESS, FAILED
}
