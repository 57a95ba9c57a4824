/*
 * Stand-in for the Situate client library (not the maker's code): only the members the gateway calls.
 */
package com.dallara.situate;

/**
 * The user a directory login authenticated: its domain, its groups and the token the directory
 * server issued for this login.
 */
public class Principal {

	private final String domain;
	private final String[] groups;
	private final String token;

	Principal(String domain, String[] groups, String token) {
		this.domain = domain;
		this.groups = groups;
		this.token = token;
	}

	public String[] getSituateGroups() {
		return groups;
	}

	/**
	 * The login token for the given domain; a login holds a token for its own domain only.
	 */
	public String getXLoginToken(String domain) {
		return this.domain.equals(domain) ? token : null;
	}

	public String getSituateDomain() {
		return domain;
	}
}
