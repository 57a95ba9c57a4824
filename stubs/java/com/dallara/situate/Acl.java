/*
 * Stand-in for the Situate client library (not the maker's code): only the members the gateway calls.
 */
package com.dallara.situate;

import java.util.List;

/**
 * The access entries the directory server sends with an object, such as "admin@xona:rw".
 */
public class Acl {

	private final List<String> entries;

	Acl(List<String> entries) {
		this.entries = entries;
	}

	List<String> getEntries() {
		return entries;
	}
}
