// Stand-in for the Landi mPOS SDK (outside code): one line of a printed slip.
package com.landicorp.mpos.reader.model;

public abstract class MPosPrintLine {
	public enum AlignPosition { LEFT, MID, RIGHT }

	public enum Font { SMALL, NORMAL, LARGE }

	public abstract String text();
}
