/*
 * A holder for a parsed list reply; the code and the message start as null until they are set.
 */
package com.td.three.mmb.pay.beans;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list reply: its result code and message, and one map per GRP element.
 */
public class ListEntity {
	private String state_code;
	private String state_description;
	/**
	 * Created empty and final: callers add rows through getList, which returns this same list
	 * rather than a copy.
	 */
	private final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	public String getState_code() {
		return state_code;
	}

	public void setState_code(String state_code) {
		this.state_code = state_code;
	}

	public String getState_description() {
		return state_description;
	}

	public void setState_description(String state_description) {
		this.state_description = state_description;
	}

	public ArrayList<HashMap<String, Object>> getList() {
		return list;
	}
}
