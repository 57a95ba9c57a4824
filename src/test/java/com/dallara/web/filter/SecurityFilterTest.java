package com.dallara.web.filter;

import static com.dallara.web.Fixtures.basic;
import static com.dallara.web.Fixtures.get;
import static org.junit.Assert.assertEquals;

import com.dallara.web.Fixtures;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/**
 * Job 4: SecurityFilter in a gateway started as the agent starts it, against the directory
 * stand-in. No resource is bound under /situate/, so a request that passes gets RESTEasy's 404.
 */
public class SecurityFilterTest extends Fixtures.GatewayTest {

	@Test
	public void basicAuthPassesAndNoCredentialsAreAskedFor() throws Exception {
		assertEquals(404, plantStatus("Authorization", basic("operator", "operator-pw")));

		HttpResponse<String> none = get(url + "/situate/plant");
		assertEquals(401, none.statusCode());
		assertEquals("Basic realm=\"Situate\"", none.headers().firstValue("WWW-Authenticate-X").orElse(null));
	}

	@Test
	public void apiKeyAndTokenHeadersPass() throws Exception {
		assertEquals(404, plantStatus("X-API-Key", " " + Fixtures.API_KEY + " "));
		assertEquals(401, plantStatus("X-API-Key", "not-the-key"));

		get(url + "/situate/plant", "Authorization", basic("admin", "admin-pw"));
		String token = Fixtures.await(directory.console, "token admin ").split(" ")[2];
		assertEquals(404, plantStatus("Xona-Auth-Header", "admin:" + token));
		assertEquals(401, plantStatus("Xona-Auth-Header", "admin:wrong-token"));
		assertEquals(401, plantStatus("Xona-Auth-Header", "admin" + token));
	}

	@Test
	public void badCredentialsAreRefused() throws Exception {
		assertEquals(401, plantStatus("Authorization", basic("nobody", "operator-pw")));
		assertEquals(401, plantStatus("Authorization", basic("operator", "wrong")));
		assertEquals(401, plantStatus("Authorization", "Digest username=\"operator\""));
		assertEquals(401, plantStatus("Authorization", "Basic !!!"));
		String noColon = Base64.getEncoder().encodeToString("operator".getBytes(StandardCharsets.UTF_8));
		assertEquals(401, plantStatus("Authorization", "Basic " + noColon));
	}

	@Test
	public void sessionCookieAndOpenPathsPassWithoutCredentials() throws Exception {
		HttpResponse<String> login = get(url + "/situate/plant", "Authorization", basic("operator", "operator-pw"));
		assertEquals(404, plantStatus("Cookie", Fixtures.sessionCookie(login)));

		assertEquals(404, get(url + "/situate/auth/login").statusCode());
		assertEquals(200, get(url + "/sit_main.html").statusCode());
	}
}
