/*
 * Stand-in for the Situate client library (not the maker's code): only the members the gateway calls.
 */
package com.dallara.situate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named attribute values of a directory object, in the order they were set.
 */
public class Attributes {

	private final Map<String, Attribute> values = new LinkedHashMap<>();

	public void setAttribute(String name, Attribute value) {
		values.put(name, value);
	}

	public void setAttribute(String name, String value) {
		setAttribute(name, new Attribute(value));
	}

	public void setAttribute(String name, boolean value) {
		setAttribute(name, new Attribute(value));
	}

	public void setAttribute(String name, int value) {
		setAttribute(name, new Attribute(value));
	}

	public void setAttribute(String name, long value) {
		setAttribute(name, new Attribute(value));
	}

	public void setAttribute(String name, double value) {
		setAttribute(name, new Attribute(value));
	}

	Map<String, Attribute> getValues() {
		return values;
	}

	public String toJSON() throws NoJSONMappingException {
		return JSONUtils.toNode(this).toString();
	}
}
