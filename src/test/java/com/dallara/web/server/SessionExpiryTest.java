package com.dallara.web.server;

import static com.dallara.web.Fixtures.basic;
import static com.dallara.web.Fixtures.get;
import static com.dallara.web.Fixtures.sessionCookie;
import static org.junit.Assert.assertEquals;

import com.dallara.web.Fixtures;

import org.junit.Test;

/**
 * Over time, SituateSessionHandlerImpl logs out sessions that time out, unless they have a
 * websocket, and SituateHouseKeeper closes directory logins left with neither. Basic-auth sessions
 * time out after 120 s and the housekeeper runs every 120 s, so this test takes about four minutes.
 */
public class SessionExpiryTest extends Fixtures.GatewayTest {

	@Test
	public void timedOutSessionsAreLoggedOutAndIdleDirectoryLoginsClosed() throws Exception {
		String plain = sessionCookie(get(url + "/situate/plant", "Authorization", basic("admin", "admin-pw")));
		String withSocket = sessionCookie(get(url + "/situate/plant", "Authorization", basic("admin", "admin-pw")));
		String webClient = sessionCookie(get(url + "/situate/plant", "Authorization", basic("admin", "admin-pw"),
				"X-Xona-Web-Client-Header", "1"));
		Fixtures.Socket socket = new Fixtures.Socket(url.replace("http:", "ws:") + "/situate/event", withSocket);
		assertEquals("{\"heartbeat\": \"_pong_\"}", socket.send("_ping_"));
		assertEquals(404, plantStatus("Authorization", basic("operator", "operator-pw")));
		assertEquals(404, plantStatus("Cookie", plain));

		Thread.sleep(130_000);
		assertEquals(401, plantStatus("Cookie", plain));
		// the web client's session lasts 1200 s
		assertEquals(404, plantStatus("Cookie", webClient));
		// logging out would have closed the websocket of the session
		assertEquals("{\"heartbeat\": \"_pong_\"}", socket.send("_ping_"));

		// operator's login has no session left; admin's still has a websocket
		assertEquals("logout operator", Fixtures.await(directory.console, "logout ", 150));
	}
}
