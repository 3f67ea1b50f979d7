// Stand-in for the Landi mPOS SDK (outside code): parameters of a PBOC (IC card) trade.
package com.landicorp.android.mpos.reader.model;

public class StartPBOCParam {
	private String authorizedAmount;
	private String otherAmount;
	private String date;
	private String time;
	private byte transactionType;
	private boolean forbidContactCard;
	private boolean forbidContactlessCard;
	private boolean forbidMagicCard;
	private boolean forceOnline;

	public String getAuthorizedAmount() { return authorizedAmount; }
	public void setAuthorizedAmount(String v) { authorizedAmount = v; }
	public String getOtherAmount() { return otherAmount; }
	public void setOtherAmount(String v) { otherAmount = v; }
	public String getDate() { return date; }
	public void setDate(String v) { date = v; }
	public String getTime() { return time; }
	public void setTime(String v) { time = v; }
	public byte getTransactionType() { return transactionType; }
	public void setTransactionType(byte v) { transactionType = v; }
	public boolean isForbidContactCard() { return forbidContactCard; }
	public void setForbidContactCard(boolean v) { forbidContactCard = v; }
	public boolean isForbidContactlessCard() { return forbidContactlessCard; }
	public void setForbidContactlessCard(boolean v) { forbidContactlessCard = v; }
	public boolean isForbidMagicCard() { return forbidMagicCard; }
	public void setForbidMagicCard(boolean v) { forbidMagicCard = v; }
	public boolean isForceOnline() { return forceOnline; }
	public void setForceOnline(boolean v) { forceOnline = v; }
}
