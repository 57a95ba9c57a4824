package com.dallara.web.auth;

import static com.dallara.web.Fixtures.basic;
import static com.dallara.web.Fixtures.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallara.web.Fixtures;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 5: sessions of one user share that user's directory login.
 */
public class SessionSharingTest {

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

	/** The next "token" or "refused" line of the directory console, or null when there is none. */
	private static String nextLogin() throws InterruptedException {
		String line;
		while ((line = directory.console.poll(1, TimeUnit.SECONDS)) != null) {
			if (line.startsWith("token ") || line.startsWith("refused ")) {
				return line;
			}
		}
		return null;
	}

	@Test
	public void laterSessionsReuseTheDirectoryLogin() throws Exception {
		assertEquals(404, get(url, "Authorization", basic("admin", "admin-pw")).statusCode());
		String token = nextLogin().split(" ")[2];

		// a second session with the password, and a third with the token: no new directory login
		assertEquals(404, get(url, "Authorization", basic("admin", "admin-pw")).statusCode());
		assertEquals(404, get(url, "Xona-Auth-Header", "admin:" + token).statusCode());
		assertEquals(401, get(url, "Authorization", basic("admin", "wrong")).statusCode());
		assertNull(nextLogin());
	}

	@Test
	public void apiKeyLoginsShareTheRootLogin() throws Exception {
		assertEquals(404, get(url, "X-API-Key", Fixtures.API_KEY).statusCode());
		assertTrue(nextLogin().startsWith("token / "));
		assertEquals(404, get(url, "X-API-Key", Fixtures.API_KEY).statusCode());
		assertEquals(401, get(url, "X-API-Key", "other-key").statusCode());
		assertNull(nextLogin());
	}
}
