/*
 * An immutable holder of one function code, set once in the constructor.
 */
package com.td.three.mmb.pay.beans;

/**
 * A tile of the home page's function grid, named by its function code (e.g. "CONSUME").
 */
public class FunctionItem {
	private final String name;

	public FunctionItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
