// Stand-in for the Landi mPOS SDK (outside code): parameters of a PIN entry on the reader.
package com.landicorp.android.mpos.reader.model;

public class InputPinParameter {
	private String amount;
	private String cardNO;
	private long timeout;

	public String getAmount() { return amount; }
	public void setAmount(String amount) { this.amount = amount; }
	public String getCardNO() { return cardNO; }
	public void setCardNO(String cardNO) { this.cardNO = cardNO; }
	public long getTimeout() { return timeout; }
	public void setTimeout(long timeout) { this.timeout = timeout; }
}
