/*
 * Starts TestRestServer on a free port with the Hello resource, reads /situate/hello, then stops
 * the server and expects the next request to find nothing listening.
 */
package com.dallara.web.server;

import static org.junit.Assert.assertEquals;

import com.dallara.web.Fixtures;
import com.dallara.web.server.test.TestRestServer;

import java.net.ConnectException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.junit.Test;

/**
 * TestRestServer serves a resource class under /situate/ on the given port.
 */
public class TestRestServerTest {

	@Path("hello")
	public static class Hello {
		@GET
		public String hello() {
			return "hello";
		}
	}

	@Test
	public void servesTheResourceOnItsPortUntilStopped() throws Exception {
		int port = Fixtures.freePort();
		TestRestServer server = new TestRestServer(port, "/");
		server.startServer(Hello.class);
		String url = "http://localhost:" + port + "/situate/hello";
		assertEquals("hello", Fixtures.get(url).body());
		server.stopServer();
		try {
			Fixtures.get(url);
			// An AssertionError is not a ConnectException, so it escapes the catch below and fails
			// the test.
			throw new AssertionError("still listening after stopServer");
		} catch (ConnectException expected) {
		}
	}
}
