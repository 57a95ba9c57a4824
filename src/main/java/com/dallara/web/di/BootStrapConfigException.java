package com.dallara.web.di;

/**
 * Thrown when the bootstrap configuration cannot be read or is not well-formed XML.
 */
public class BootStrapConfigException extends Exception {

	public BootStrapConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
