/*
 * Guards requests whose path starts with /situate/, except those under /situate/auth/, and passes
 * every other path through untouched. Credentials are tried in a fixed order: a security context
 * already in the session, the login:token header, the API key header, then HTTP Basic. The first
 * source present decides the outcome, and later ones are not looked at. A login goes through the
 * shared login service bound to the request's session; a failure sets 401 and returns without
 * calling the chain, so nothing downstream runs.
 */
package com.dallara.web.filter;

import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.server.ServerMain;

import java.io.IOException;

import javax.annotation.Priority;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Priorities;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This filter authenticates requests under /situate/ (except /situate/auth/)
 * using an existing session, the Xona-Auth-Header, an API key or HTTP Basic
 * auth.
 * 
 */
@Provider
@Priority(Priorities.AUTHORIZATION)
public class SecurityFilter implements Filter {
	private final static Log log = LogFactory.getLog(SecurityFilter.class);

	private final SituateLoginService loginService;

	public SecurityFilter() {
		// The static service reference is copied once, at construction, so
		// ServerMain.situateLoginService must already be assigned when the container creates this
		// filter; a later reassignment is not seen here.
		loginService = ServerMain.situateLoginService;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		SecurityContext s;

		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		// getSession() with no argument creates a session when none exists, so even pass-through
		// requests get one.
		HttpSession session = req.getSession();
		String auth;

		// Matching is a plain prefix test on the raw URI: /situate/items needs credentials, while
		// /situate/auth/login, /index.html and /situate without a trailing slash pass straight
		// through.
		String requestUri = req.getRequestURI();
		log.debug("SecurityFilter: URI request path: " + requestUri);

		/*
		 * If the getRequestURI is not under /situate/ or is under
		 * /situate/auth/ then pass it on without authentication.
		 */
		if (!requestUri.startsWith("/situate/") || requestUri.startsWith("/situate/auth/")) {
			log.debug("SecurityFilter: Request starts with /situate/auth/, it should pass onto the AuthSvc");
			chain.doFilter(request, response);
			return;
		}

		if (session != null
				&& (s = (SecurityContext) session
						.getAttribute("security")) != null) {
			log.debug("SecurityFilter: Session exists, setting security context for request. Session id: "
					+ session.getId());
			session.setAttribute("security", s);
			chain.doFilter(request, response);
			return;
		}

		auth = req.getHeader(SituateLoginService.HEADER_XONA_AUTH);
		if (auth != null && !auth.isEmpty()) {
			log.debug("Auth: login using Xona-Auth-Header");
			try {
				// split drops trailing empty strings, so user:tok gives two parts and is accepted,
				// while user: gives one part and a:b:c gives three, and both get 401.
				String[] names = auth.split(":");
				if (names.length != 2) {
					log.error("SecurityFilter: Unable to automatically authenticate web session through Situate.  Expected login:token.");
					resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}

				loginService.login(session, names[0], names[1], SituateLoginService.DEFAULT_SESSION_TIMEOUT);
			} catch (Exception e) {
				log.error(
						"SecurityFilter: Unable to automatically authenticate web session through Situate.",
						e);
				resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			chain.doFilter(request, response);
			return;
		}

		auth = req.getHeader(SituateLoginService.HEADER_XONA_API_AUTH);
		if (auth != null && !auth.isEmpty()) {
			log.debug("Auth: login using X-API-Key");
			try {
				String apiKey = auth.trim();
				// The trimmed API key is passed as the token, with / as the login name.
				loginService.login(session, "/", apiKey, SituateLoginService.DEFAULT_SESSION_TIMEOUT);
			} catch (Exception e) {
				log.error(
						"SecurityFilter: Unable to authenticate session with API key",
						e);
				resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			chain.doFilter(request, response);
			return;
		}

		/*
		 * Check for HTTP Basic auth
		 */
		auth = req.getHeader("authorization");
		if (auth == null) {
			// A missing Authorization header is answered with 401 and a Basic challenge in the
			// WWW-Authenticate-X header.
			resp.setHeader(HttpHeaders.WWW_AUTHENTICATE + "-X",
					"Basic realm=\"Situate\"");
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		// Only the exact prefixes Basic and basic are accepted; any other scheme or casing gets
		// 401.
		if (!auth.startsWith("Basic ") && !auth.startsWith("basic ")) {
			log.error("SecurityFilter: client authentication failed.  "
					+ "The authentication method is not supported.");
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		/*
		 * Extract authentication information. Send 401 if invalid auth is passed
		 */
		byte[] credentialBytes = DatatypeConverter.parseBase64Binary(auth
				.substring(6));
		// substring(6) strips the six-character scheme prefix before decoding; an empty decoded
		// result is rejected.
		if (credentialBytes == null || credentialBytes.length == 0) {
			log.error("SecurityFilter: Basic auth attempt passed bad or illegal base64 encoded login information in header");
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		// The limit of 2 keeps any later colons in the password, so user:pa:ss gives user and
		// pa:ss, and user: gives an empty password instead of a rejection. The bytes are decoded
		// with the platform default charset.
		String[] info = new String(credentialBytes).split(":", 2);
		if (info == null || info.length != 2) {
			log.error("SecurityFilter: Basic auth attempt passed bad or illegal login:password in header");
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		try {
			/*
			 * Set the default token expire timeout
			 */
			int timeoutSeconds = SituateLoginService.BASIC_SESSION_TIMEOUT;

			/*
			 * check for this special header sent from the Situate Web App
			 * client. If it has this header then the token is kept alive
			 * longer.
			 */
			String xonaWebClientHeader = req
					.getHeader(SituateLoginService.HEADER_XONA_WEB_CLIENT_AUTH);
			// Only the presence of this header matters; any value, even an empty one, selects the
			// web app timeout instead of the Basic one.
			if (xonaWebClientHeader != null) {
				log.debug("SecurityFilter: Client looks to be Situate Web App");
				/*
				 * Use the longer token expire timeout
				 */
				timeoutSeconds = SituateLoginService.WEB_APP_SESSION_TIMEOUT;
			}
			loginService.login(session, info[0], info[1], timeoutSeconds);
		} catch (Exception e) {
			log.error("SecurityFilter: Basic auth failed.  Unable to login.", e);
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
	}

}
