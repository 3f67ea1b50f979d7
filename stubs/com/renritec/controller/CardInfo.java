// Stand-in for the JHL swiper SDK (outside code, the listener-style version): a card number the reader read.
package com.renritec.controller;

public class CardInfo {
	private final String cardNo;

	public CardInfo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCardNo() {
		return cardNo;
	}
}
