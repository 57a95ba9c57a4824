/*
 * Writes one access line per HTTP request after the rest of the filter chain has run, so the
 * status logged is the one the downstream handlers set. At debug level the line gets a text prefix
 * and brackets around the remote address; otherwise it goes out at info level without them.
 */
package com.dallara.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The LogFilter class is used as a simple filter to simple-log all HTTP requests
 * to the log.
 * 
 */
public class LogFilter implements Filter {
	private static final Log log = LogFactory.getLog(LogFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		log.info("LogFilter initialized");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// The casts assume an HTTP container; a request that is not HTTP fails here with
		// ClassCastException.
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		// The chain runs before any logging so getStatus() reports the final status; if the chain
		// throws, no access line is written for that request.
		chain.doFilter(request, response);

		if (log.isDebugEnabled()) {
			log.debug(
					"HTTP client request: [" + req.getRemoteAddr() + "] \"" +
							req.getMethod() +
							" " +
							req.getRequestURI() +
							" " +
							req.getProtocol() +
							"\" " +
							resp.getStatus()
					);
		}
		else {
			log.info(
					req.getRemoteAddr() + " \"" +
							req.getMethod() +
							" " +
							req.getRequestURI() +
							" " +
							req.getProtocol() +
							"\" " +
							resp.getStatus()
					);
		}

		if (log.isDebugEnabled()) {
			log.debug("Leaving log filter");
		}
	}

	@Override
	public void destroy() {
		// don't need anything here
	}
}
