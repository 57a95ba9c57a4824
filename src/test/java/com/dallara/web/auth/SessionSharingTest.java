package com.dallara.web.auth;

import static com.dallara.web.Fixtures.basic;
import static com.dallara.web.Fixtures.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallara.web.Fixtures;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Sessions of one user share that user's directory login.
 */
public class SessionSharingTest extends Fixtures.GatewayTest {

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
		assertEquals(404, plantStatus("Authorization", basic("admin", "admin-pw")));
		String token = nextLogin().split(" ")[2];

		// a second session with the password, and a third with the token: no new directory login
		assertEquals(404, plantStatus("Authorization", basic("admin", "admin-pw")));
		assertEquals(404, plantStatus("Xona-Auth-Header", "admin:" + token));
		assertEquals(401, plantStatus("Authorization", basic("admin", "wrong")));
		assertNull(nextLogin());
	}

	@Test
	public void apiKeyLoginsShareTheRootLogin() throws Exception {
		assertEquals(404, plantStatus("X-API-Key", Fixtures.API_KEY));
		assertTrue(nextLogin().startsWith("token / "));
		assertEquals(404, plantStatus("X-API-Key", Fixtures.API_KEY));
		assertEquals(401, plantStatus("X-API-Key", "other-key"));
		assertNull(nextLogin());
	}
}
