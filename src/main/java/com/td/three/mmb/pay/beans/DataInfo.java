package com.td.three.mmb.pay.beans;

import org.json.JSONObject;

/**
 * The order data a screen hands to the card payment screens (null for a plain collection).
 */
public class DataInfo {
	private static final DataInfo instance = new DataInfo();
	private JSONObject jsonObject;

	public static DataInfo getInstance() {
		return instance;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
}
