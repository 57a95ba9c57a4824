/*
 * Sends requests to the shared gateway with various credentials and checks only the status. It
 * uses /situate/plant because a request that passes the filter gets 404 there, while a refused one
 * gets 401. The last test starts a second gateway that binds Faulty, to show that an exception
 * thrown after a successful login comes back as 500.
 */
package com.dallara.web.filter;

import static com.dallara.web.Fixtures.basic;
import static com.dallara.web.Fixtures.get;
import static org.junit.Assert.assertEquals;

import com.dallara.web.Fixtures;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.junit.Test;

/**
 * SecurityFilter in a gateway started as the agent starts it, against the directory
 * stand-in. No resource is bound under /situate/, so a request that passes gets RESTEasy's 404.
 */
public class SecurityFilterTest extends Fixtures.GatewayTest {

	/** A resource with a fault, for a gateway that binds it. */
	@Path("fault")
	public static class Faulty {
		@GET
		public String fail() {
			// Thrown on every GET, so the status the test sees comes from the resource after
			// authentication has already passed.
			throw new IllegalStateException("resource fault");
		}
	}

	@Test
	public void basicAuthPassesAndNoCredentialsAreAskedFor() throws Exception {
		assertEquals(404, plantStatus("Authorization", basic("operator", "operator-pw")));

		HttpResponse<String> none = get(url + "/situate/plant");
		assertEquals(401, none.statusCode());
		// The challenge is expected under WWW-Authenticate-X, not the standard header name, and
		// its text is compared exactly.
		assertEquals("Basic realm=\"Situate\"", none.headers().firstValue("WWW-Authenticate-X").orElse(null));
	}

	@Test
	public void apiKeyAndTokenHeadersPass() throws Exception {
		// Spaces around the key are expected to be ignored.
		assertEquals(404, plantStatus("X-API-Key", " " + Fixtures.API_KEY + " "));
		assertEquals(401, plantStatus("X-API-Key", "not-the-key"));

		get(url + "/situate/plant", "Authorization", basic("admin", "admin-pw"));
		// The basic login above makes the directory print "token admin <token>", so the third
		// space-separated field is the token.
		String token = Fixtures.await(directory.console, "token admin ").split(" ")[2];
		assertEquals(404, plantStatus("Xona-Auth-Header", "admin:" + token));
		assertEquals(401, plantStatus("Xona-Auth-Header", "admin:wrong-token"));
		// Without a colon between login and token the header is refused.
		assertEquals(401, plantStatus("Xona-Auth-Header", "admin" + token));
	}

	@Test
	public void badCredentialsAreRefused() throws Exception {
		assertEquals(401, plantStatus("Authorization", basic("nobody", "operator-pw")));
		assertEquals(401, plantStatus("Authorization", basic("operator", "wrong")));
		// Only the Basic scheme passes: Digest, undecodable Base64 and a decoded value with no
		// colon all give 401.
		assertEquals(401, plantStatus("Authorization", "Digest username=\"operator\""));
		assertEquals(401, plantStatus("Authorization", "Basic !!!"));
		String noColon = Base64.getEncoder().encodeToString("operator".getBytes(StandardCharsets.UTF_8));
		assertEquals(401, plantStatus("Authorization", "Basic " + noColon));
	}

	@Test
	public void sessionCookieAndOpenPathsPassWithoutCredentials() throws Exception {
		HttpResponse<String> login = get(url + "/situate/plant", "Authorization", basic("operator", "operator-pw"));
		// The cookie from an authenticated response is enough on its own.
		assertEquals(404, plantStatus("Cookie", Fixtures.sessionCookie(login)));

		// The login path and the static page pass without credentials; 404 and 200 show the filter
		// did not stop them.
		assertEquals(404, get(url + "/situate/auth/login").statusCode());
		assertEquals(200, get(url + "/sit_main.html").statusCode());
	}

	@Test
	public void aFaultAfterLoginIsNotTurnedIntoAnAuthFailure() throws Exception {
		String faulty = Faulty.class.getName();
		// Binds only the login service and Faulty, with Faulty as its own implementation, on a new
		// free port against the same directory.
		String gateway = Fixtures.startModule(Fixtures.installWith("<bootstrapconfig><classes>"
				+ "<class>com.dallara.web.auth.SituateLoginService</class><class>" + faulty + "</class></classes>"
				+ "<implementations><implementation name=\"" + faulty + "\" impl=\"" + faulty + "\"/></implementations>"
				+ "</bootstrapconfig>"), Fixtures.gatewayProperties(Fixtures.freePort(), directory.port));
		assertEquals(500, get(gateway + "/situate/fault", "Authorization", basic("operator", "operator-pw")).statusCode());
		// The API key login must give the same 500 as the basic one.
		assertEquals(500, get(gateway + "/situate/fault", "X-API-Key", Fixtures.API_KEY).statusCode());
	}
}
