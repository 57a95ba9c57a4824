/*
 * Stand-in for the Situate client library (not the maker's code): only the members the gateway calls.
 */
package com.dallara.situate;

public interface AuthUpdateListener {

	void authUpdate(String login, boolean authorized, boolean expired);
}
