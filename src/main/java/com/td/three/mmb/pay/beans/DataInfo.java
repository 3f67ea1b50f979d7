/*
 * A process-wide singleton holding one JSON order; the last setJsonObject wins and the value stays
 * until it is replaced, so a screen starting a plain payment has to set it back to null.
 */
package com.td.three.mmb.pay.beans;

import org.json.JSONObject;

/**
 * The order a service screen (transfer, credit-card repayment, mobile or game recharge) hands to
 * the card-swipe screen: a JSON object with "flag" (1 transfer, 2 repayment, 3 mobile, 4 game or
 * QQ), "flag_txt" (title), "money" and the service's own fields. Null for a plain card payment.
 */
public class DataInfo {
	private static final DataInfo INSTANCE = new DataInfo();
	private JSONObject jsonObject;

	public static DataInfo getInstance() {
		return INSTANCE;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
}
