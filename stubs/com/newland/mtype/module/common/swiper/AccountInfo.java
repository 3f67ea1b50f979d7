// Stand-in for the Newland ME3x SDK (outside code): the card account read from the tracks.
package com.newland.mtype.module.common.swiper;

public class AccountInfo {
	private final String acctNo;
	private final String acctHashId;

	public AccountInfo(String acctNo, String acctHashId) {
		this.acctNo = acctNo;
		this.acctHashId = acctHashId;
	}

	public String getAcctNo() {
		return acctNo;
	}

	public String getAcctHashId() {
		return acctHashId;
	}
}
