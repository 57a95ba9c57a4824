/*
 * Logs in to get a session cookie, opens the event socket with it and subscribes to /plant, then
 * kills the directory process and expects a disconnected message on the open socket within 10
 * seconds.
 */
package com.dallara.web.server;

import static com.dallara.web.Fixtures.basic;
import static com.dallara.web.Fixtures.get;
import static org.junit.Assert.assertEquals;

import com.dallara.web.Fixtures;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A subscribed websocket hears when the directory connection drops.
 */
public class DirectoryDisconnectTest extends Fixtures.GatewayTest {

	@Test
	public void stoppingTheDirectorySendsDisconnected() throws Exception {
		String cookie = Fixtures.sessionCookie(get(url + "/situate/plant", "Authorization", basic("admin", "admin-pw")));
		Fixtures.Socket socket = new Fixtures.Socket(url.replace("http:", "ws:") + "/situate/event", cookie);
		// "s /plant" subscribes, and the connected reply confirms the dn before the directory goes
		// away.
		assertEquals("{\"action\":\"connected\",\"dn\":\"/plant\"}", socket.send("s /plant"));

		// This ends the directory that GatewayTest shares across the class, so no later test in
		// this class would have one.
		directory.stop();
		assertEquals("{\"action\":\"disconnected\"}", socket.messages.poll(10, TimeUnit.SECONDS));
	}
}
