/*
 * Holds an Integer value with a text label, both set only in the constructor and read through
 * getters.
 */
package com.calmeza.safeinputlib;

final class IntStringPair {

	//----fields
	private Integer value;
	private String label;

	//----constructors/initializers
	public IntStringPair(Integer value, String label) {
		super();
		this.value = value;
		this.label = label;
	}

	//----methods
	public final Integer getValue() {
		return value;
	}

	public final String getLabel() {
		return label;
	}

}
