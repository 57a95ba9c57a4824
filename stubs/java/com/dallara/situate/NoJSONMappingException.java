/*
 * Stand-in for the Situate client library (not the maker's code): only the members the gateway calls.
 */
package com.dallara.situate;

public class NoJSONMappingException extends Exception {

	public NoJSONMappingException(String message) {
		super(message);
	}
}
