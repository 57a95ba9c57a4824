/*
 * Stand-in for the Situate client library (not the maker's code): only the members the gateway calls.
 */
package com.dallara.situate;

public class SitLibrary {

	/**
	 * The stand-in library keeps no global state, so there is nothing to set up.
	 */
	public static void init() {
	}
}
