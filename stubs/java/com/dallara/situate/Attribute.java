/*
 * Stand-in for the Situate client library (not the maker's code): only the members the gateway calls.
 */
package com.dallara.situate;

/**
 * One attribute value, or none.
 */
public class Attribute {

	private final Object value;

	public Attribute() {
		this(null);
	}

	Attribute(Object value) {
		this.value = value;
	}

	Object getValue() {
		return value;
	}
}
