// Stand-in for the Landi mPOS SDK (outside code): a text line of a printed slip.
package com.landicorp.mpos.reader.model;

public class MPosPrintTextLine extends MPosPrintLine {
	private final AlignPosition align;
	private final Font font;
	private final byte offset;
	private final String text;

	public MPosPrintTextLine(AlignPosition align, Font font, byte offset, String text) {
		this.align = align;
		this.font = font;
		this.offset = offset;
		this.text = text;
	}

	@Override
	public String text() {
		return text;
	}
}
