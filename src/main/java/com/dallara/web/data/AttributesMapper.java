package com.dallara.web.data;

import com.dallara.situate.Attributes;
import com.dallara.web.exception.MapperException;

import java.io.InputStream;

/**
 * The interface describing a mapper capable of converting an InputStream into a
 * Attributes object, typically from a JSON string.
 * 
 */
public interface AttributesMapper extends DataMapper {
	public Attributes read(InputStream inStream) throws MapperException;

}
