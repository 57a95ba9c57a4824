/*
 * Stand-in for the Situate client library (not the maker's code): only the members the gateway calls.
 */
package com.dallara.situate;

/**
 * The name of one object under a dn: the dn and the object's id.
 */
public class DirNameEntry {

	private final DirName dn;
	private final String id;

	DirNameEntry(DirName dn, String id) {
		this.dn = dn;
		this.id = id;
	}

	/**
	 * The "id" attribute is the object's id; an entry has no other attributes.
	 */
	public Attribute getAttribute(String name) {
		return "id".equals(name) ? new Attribute(id) : null;
	}

	@Override
	public String toString() {
		return dn + "/" + id;
	}
}
