/*
 * Plugs the JSON AttributesMapper into JAX-RS request body reading. The runtime asks isReadable
 * for each entity parameter, and when that returns true it calls readFrom, which hands the raw
 * entity stream to the injected mapper.
 */
package com.dallara.web.interceptor;

import com.dallara.situate.Attributes;
import com.dallara.web.data.AttributesMapper;
import com.dallara.web.exception.MapperException;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to marshal an InputStream to an Attributes java object
 * 
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class VariableSetMessageBodyReader implements MessageBodyReader<Object> {
	private final static Log log = LogFactory
			.getLog(VariableSetMessageBodyReader.class);
	private AttributesMapper dataMapper;

	/**
	 * The mapper is injected and required; a null one makes construction fail with
	 * MapperException.
	 */
	@Inject
	public VariableSetMessageBodyReader(AttributesMapper dataMapper) throws MapperException {
		if (dataMapper == null) {
			throw new MapperException("Invalid Mapper object, object is null");
		}
		this.dataMapper = dataMapper;
	}

	@Override
	public boolean isReadable(Class<?> type, Type genericType,
			Annotation[] annotations, MediaType mediaType) {
		log.debug("Is custom MessageBodyReader readable? "
				+ (Attributes.class == type));
		// The class comparison is exact, so subclasses of Attributes and every other type are left
		// to other readers.
		return (Attributes.class == type);
	}

	@Override
	public Attributes readFrom(Class<Object> type, Type genericType,
			Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws WebApplicationException {
		
		// pass the task of parsing the input stream off to the proper mapper.
		try {
			// A MapperException, from a failed stream read or from JSON that cannot be parsed, is
			// rethrown as a WebApplicationException, which JAX-RS answers with status 500 by
			// default.
			return dataMapper.read(entityStream);
		} catch (MapperException e) {
			// TODO improve error handling
			throw new WebApplicationException(e);
		}
	}
}
