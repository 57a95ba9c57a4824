package com.dallara.web.server;

import static com.dallara.web.Fixtures.basic;
import static com.dallara.web.Fixtures.get;
import static com.dallara.web.Fixtures.sessionCookie;
import static org.junit.Assert.assertEquals;

import com.dallara.web.Fixtures;

import org.junit.Test;

/**
 * Job 5 over time: SituateSessionHandlerImpl logs out sessions that time out, unless they have a
 * websocket, and SituateHouseKeeper closes directory logins left with neither. Basic-auth sessions
 * time out after 120 s and the housekeeper runs every 120 s, so this test takes about four minutes.
 */
public class SessionExpiryTest {

	@Test
	public void timedOutSessionsAreLoggedOutAndIdleDirectoryLoginsClosed() throws Exception {
		Fixtures.Directory directory = new Fixtures.Directory();
		try {
			String url = Fixtures.startModule(directory);
			String plain = sessionCookie(get(url + "/situate/plant", "Authorization", basic("admin", "admin-pw")));
			String withSocket = sessionCookie(get(url + "/situate/plant", "Authorization", basic("admin", "admin-pw")));
			Fixtures.Socket socket = new Fixtures.Socket(url.replace("http:", "ws:") + "/situate/event", withSocket);
			assertEquals("{\"heartbeat\": \"_pong_\"}", socket.send("_ping_"));
			get(url + "/situate/plant", "Authorization", basic("operator", "operator-pw"));
			assertEquals(404, get(url + "/situate/plant", "Cookie", plain).statusCode());

			Thread.sleep(130_000);
			assertEquals(401, get(url + "/situate/plant", "Cookie", plain).statusCode());
			// logging out would have closed the websocket of the session
			assertEquals("{\"heartbeat\": \"_pong_\"}", socket.send("_ping_"));

			// operator's login has no session left; admin's still has a websocket
			assertEquals("logout operator", Fixtures.await(directory.console, "logout ", 150));
		} finally {
			directory.stop();
		}
	}
}
