/*
 * Holds one month's statistics: a string map of named values (month and totals) and a list of row
 * maps, one per order in that month. The constructor creates both empty, so putValue and addGroup
 * work right away. Getters return the live containers and setters replace them outright.
 */
package com.nordator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatRecord {

	private Map<String,String> values;
	
	private List<Map<String,String>> groups;
	
	public StatRecord(){
		this.values = new HashMap<String,String>();
		this.groups = new ArrayList<Map<String,String>>();
	}

	public Map<String, String> getValues() {
		return values;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}
	
	public void putValue(String key , String value){
		this.values.put(key, value);
	}
	
	public String getValue(String key){
		return this.values.get(key);
	}

	public List<Map<String, String>> getGroups() {
		return groups;
	}

	public void setGroups(List<Map<String, String>> groups) {
		this.groups = groups;
	}
	
	public void addGroup(Map<String, String> values){
		this.groups.add(values);
	}
	
	
}
