package com.dallara.web.filter;

import static com.dallara.web.Fixtures.basic;
import static com.dallara.web.Fixtures.get;
import static org.junit.Assert.assertEquals;

import com.dallara.web.Fixtures;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 4: SecurityFilter in a gateway started as the agent starts it, against the directory
 * stand-in. No resource is bound under /situate/, so a request that passes gets RESTEasy's 404.
 */
public class SecurityFilterTest {

	private static Fixtures.Directory directory;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		directory = new Fixtures.Directory();
		url = Fixtures.startModule(directory) + "/situate/plant";
	}

	@AfterClass
	public static void stop() {
		directory.stop();
	}

	@Test
	public void basicAuthPassesAndNoCredentialsAreAskedFor() throws Exception {
		assertEquals(404, get(url, "Authorization", basic("operator", "operator-pw")).statusCode());

		HttpResponse<String> none = get(url);
		assertEquals(401, none.statusCode());
		assertEquals("Basic realm=\"Situate\"", none.headers().firstValue("WWW-Authenticate-X").orElse(null));
	}

	@Test
	public void apiKeyAndTokenHeadersPass() throws Exception {
		assertEquals(404, get(url, "X-API-Key", " " + Fixtures.API_KEY + " ").statusCode());
		assertEquals(401, get(url, "X-API-Key", "not-the-key").statusCode());

		get(url, "Authorization", basic("admin", "admin-pw"));
		String token = Fixtures.await(directory.console, "token admin ").split(" ")[2];
		assertEquals(404, get(url, "Xona-Auth-Header", "admin:" + token).statusCode());
		assertEquals(401, get(url, "Xona-Auth-Header", "admin:wrong-token").statusCode());
		assertEquals(401, get(url, "Xona-Auth-Header", "admin" + token).statusCode());
	}

	@Test
	public void badCredentialsAreRefused() throws Exception {
		assertEquals(401, get(url, "Authorization", basic("nobody", "operator-pw")).statusCode());
		assertEquals(401, get(url, "Authorization", basic("operator", "wrong")).statusCode());
		assertEquals(401, get(url, "Authorization", "Digest username=\"operator\"").statusCode());
		assertEquals(401, get(url, "Authorization", "Basic !!!").statusCode());
		String noColon = Base64.getEncoder().encodeToString("operator".getBytes(StandardCharsets.UTF_8));
		assertEquals(401, get(url, "Authorization", "Basic " + noColon).statusCode());
	}

	@Test
	public void sessionCookieAndOpenPathsPassWithoutCredentials() throws Exception {
		HttpResponse<String> login = get(url, "Authorization", basic("operator", "operator-pw"));
		assertEquals(404, get(url, "Cookie", Fixtures.sessionCookie(login)).statusCode());

		assertEquals(404, get(url.replace("/situate/plant", "/situate/auth/login")).statusCode());
		assertEquals(200, get(url.replace("/situate/plant", "/sit_main.html")).statusCode());
	}
}
