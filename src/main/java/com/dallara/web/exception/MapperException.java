package com.dallara.web.exception;

/**
 * The Exception thrown by implementations of {@link com.dallara.web.data.DataMapper}, like {@link com.dallara.web.data.AttributesMapper}
 */
public class MapperException extends Exception {

	public MapperException() {
		super();
	}
	
	public MapperException(String message) {
		super(message);
	}

	public MapperException(String message, Throwable cause) {
		super(message, cause);
	}

	public MapperException(Throwable cause) {
		super(cause);
	}

}
