// Stand-in for the Newland ME3x SDK (outside code): the result of a card swipe.
package com.newland.mtype.module.common.swiper;

public class SwipResult {
	private final SwipResultType rsltType;
	private SwiperReadModel[] readModels;
	private byte[] firstTrackData;
	private byte[] secondTrackData;
	private byte[] thirdTrackData;
	private byte[] ksn;
	private byte[] extInfo;
	private AccountInfo account;
	private String validDate;
	private String serviceCode;
	private String cardHolderName;

	public SwipResult(SwipResultType rsltType) {
		this.rsltType = rsltType;
	}

	/**
	 * The full constructor sets the type to SUCCESS whatever data it is given. The one-argument
	 * form leaves every track, KSN and account field null.
	 */
	public SwipResult(SwiperReadModel[] readModels, byte[] firstTrackData, byte[] secondTrackData,
			byte[] thirdTrackData, byte[] ksn, byte[] extInfo, AccountInfo account, String validDate,
			String serviceCode, String cardHolderName) {
		this.rsltType = SwipResultType.SUCCESS;
		this.readModels = readModels;
		this.firstTrackData = firstTrackData;
		this.secondTrackData = secondTrackData;
		this.thirdTrackData = thirdTrackData;
		this.ksn = ksn;
		this.extInfo = extInfo;
		this.account = account;
		this.validDate = validDate;
		this.serviceCode = serviceCode;
		this.cardHolderName = cardHolderName;
	}

	public SwipResultType getRsltType() { return rsltType; }
	public SwiperReadModel[] getReadModels() { return readModels; }
	public byte[] getFirstTrackData() { return firstTrackData; }
	public byte[] getSecondTrackData() { return secondTrackData; }
	public byte[] getThirdTrackData() { return thirdTrackData; }
	public byte[] getKsn() { return ksn; }
	public AccountInfo getAccount() { return account; }
	public String getValidDate() { return validDate; }
	public String getServiceCode() { return serviceCode; }
	public String getCardHolderName() { return cardHolderName; }
}
