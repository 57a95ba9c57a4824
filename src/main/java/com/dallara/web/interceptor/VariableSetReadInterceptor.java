/*
 * Runs around every server-side entity read and logs one info line each time. It then calls
 * context.proceed(), which passes control to the next interceptor or to the MessageBodyReader and
 * returns the deserialized entity unchanged.
 */
package com.dallara.web.interceptor;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.resteasy.annotations.interception.ServerInterceptor;

@Provider
@ServerInterceptor
public class VariableSetReadInterceptor implements ReaderInterceptor {

	private static final Log log = LogFactory.getLog(VariableSetReadInterceptor.class);

	@Override
	public Object aroundReadFrom(ReaderInterceptorContext context)
			throws IOException, WebApplicationException {
		log.info("VariableSetReadInterceptor running now!!!");
		/* Continue the actual stream processing */
		return context.proceed();
	}
}
