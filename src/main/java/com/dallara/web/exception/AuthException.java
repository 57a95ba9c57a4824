package com.dallara.web.exception;

/**
 * This exception is used to indicate there was a problem authenticating a user
 * or client in the system.
 * 
 */
public class AuthException extends Exception {

	public AuthException(String message) {
		super(message);
	}

	public AuthException(String message, Throwable cause) {
		super(message,cause);
	}
}
