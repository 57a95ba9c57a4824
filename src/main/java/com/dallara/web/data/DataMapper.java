package com.dallara.web.data;

import com.dallara.web.exception.MapperException;

import java.io.InputStream;

/**
 * Describes a Mapper whose function is to marshal an InputStream into some Java
 * object.  This object could be any object type; typically the Mapper specifies.
 *
 */
public interface DataMapper {
	public Object read(InputStream inStream) throws MapperException;

}
