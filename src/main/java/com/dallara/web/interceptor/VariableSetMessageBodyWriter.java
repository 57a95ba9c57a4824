/*
 * Serializes Attributes, AttributesResourceEntry and AttributesResourceEntries response entities
 * by printing each object's own toJSON() output to the response stream. isWriteable accepts
 * exactly these three classes, and writeTo picks its branch by the same exact class comparison, so
 * both methods must change together when a type is added.
 */
package com.dallara.web.interceptor;

import com.dallara.situate.Attributes;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.web.model.AttributesResourceEntries;
import com.dallara.web.model.AttributesResourceEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class VariableSetMessageBodyWriter implements
		MessageBodyWriter<Object> {

	private static final Log log = LogFactory
			.getLog(VariableSetMessageBodyWriter.class);

	@Override
	public boolean isWriteable(Class<?> type, Type genericType,
			Annotation[] annotations, MediaType mediaType) {
		log.debug("Is custom MessageBodyWriter writable, "
				+ type.getSimpleName()
				+ " ? "
				+ ((Attributes.class == type
						|| AttributesResourceEntry.class == type || AttributesResourceEntries.class == type)));
		// Subclasses do not match and are left to other writers.
		return (Attributes.class == type
				|| AttributesResourceEntry.class == type || AttributesResourceEntries.class == type);
	}

	@Override
	public long getSize(Object o, Class<?> type, Type genericType,
			Annotation[] annotations, MediaType mediaType) {
		// Returning -1 tells the JAX-RS runtime that the length is unknown, so it does not take
		// Content-Length from this writer.
		return -1;
	}

	@Override
	public void writeTo(Object o, Class<?> type, Type genericType,
			Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
			throws IOException, WebApplicationException {

		// write the JSON of the object to the entity stream
		PrintWriter pw = new PrintWriter(entityStream);

		// The branch is chosen from the declared type argument, not from o.getClass(); a type
		// outside the three cases writes nothing.
		if (type == Attributes.class) {
			Attributes vs = (Attributes) o;
			try {
				log.debug("Marshalling Attributes object to JSON");
				// If toJSON() throws NoJSONMappingException, nothing has been printed yet, and the
				// exception is rethrown as a WebApplicationException.
				pw.print(vs.toJSON());
				// Closing the PrintWriter flushes its buffered text and also closes the entity
				// stream; without the flush the body would stay empty.
				pw.close();
			} catch (NoJSONMappingException e) {
				// TODO handle this
				throw new WebApplicationException(e);
			}
		} else if (type == AttributesResourceEntry.class) {
			AttributesResourceEntry vs = (AttributesResourceEntry) o;
			try {
				log.debug("Marshalling AttributesResourceEntry object to JSON");
				pw.print(vs.toJSON());
				pw.close();
			} catch (NoJSONMappingException e) {
				// TODO handle this
				throw new WebApplicationException(e);
			}
		} else if (type == AttributesResourceEntries.class) {
			AttributesResourceEntries vs = (AttributesResourceEntries) o;
			try {
				log.debug("Marshalling AttributesResourceEntries object to JSON");
				pw.print(vs.toJSON());
				pw.close();
			} catch (NoJSONMappingException e) {
				// TODO handle this
				throw new WebApplicationException(e);
			}
		}
	}

}
