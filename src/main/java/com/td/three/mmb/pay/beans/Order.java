/*
 * A serializable holder, so a payment can be put into an Intent extra and passed between screens.
 * Each field is a String stored exactly as given, with no formatting or check, and stays null
 * until its setter runs.
 */
package com.td.three.mmb.pay.beans;

import java.io.Serializable;

/** A card payment on its way from the swipe to the signature upload: amount, card data, PIN block, order number. */
public class Order implements Serializable {
	private String action;
	private String cardNo;
	private String DCdata;
	private String ICnumber;
	/**
	 * Null until setOrderNo runs; nothing in this class generates an order number.
	 */
	private String orderNo;
	private String PAY_TYPE;
	private String PERIOD;
	/**
	 * Kept as text; this class neither encodes nor decodes it.
	 */
	private String PINBLK;
	private String posId;
	private String randomNum;
	private String rateType;
	/**
	 * An amount string as given; no unit or format is checked here, so every writer and reader
	 * must agree on one.
	 */
	private String TXAMT;
	private String track2;
	private String track3;
	private String tratyp;
	private String trmmodno;

	public void setAction(String action) {
		this.action = action;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getDCdata() {
		return DCdata;
	}

	public void setDCdata(String DCdata) {
		this.DCdata = DCdata;
	}

	public String getICnumber() {
		return ICnumber;
	}

	public void setICnumber(String ICnumber) {
		this.ICnumber = ICnumber;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getPAY_TYPE() {
		return PAY_TYPE;
	}

	public void setPAY_TYPE(String PAY_TYPE) {
		this.PAY_TYPE = PAY_TYPE;
	}

	public String getPERIOD() {
		return PERIOD;
	}

	public void setPERIOD(String PERIOD) {
		this.PERIOD = PERIOD;
	}

	public String getPINBLK() {
		return PINBLK;
	}

	public void setPINBLK(String PINBLK) {
		this.PINBLK = PINBLK;
	}

	public void setPosId(String posId) {
		this.posId = posId;
	}

	public String getRandomNum() {
		return randomNum;
	}

	public String getRateType() {
		return rateType;
	}

	public void setRateType(String rateType) {
		this.rateType = rateType;
	}

	public String getTXAMT() {
		return TXAMT;
	}

	public void setTXAMT(String TXAMT) {
		this.TXAMT = TXAMT;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getTrack3() {
		return track3;
	}

	public void setTrack3(String track3) {
		this.track3 = track3;
	}

	public String getTratyp() {
		return tratyp;
	}

	public void setTratyp(String tratyp) {
		this.tratyp = tratyp;
	}

	public String getTrmmodno() {
		return trmmodno;
	}

	public void setTrmmodno(String trmmodno) {
		this.trmmodno = trmmodno;
	}
}
