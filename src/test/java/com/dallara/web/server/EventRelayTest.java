/*
 * Each test logs in with basic auth for a session cookie and opens /situate/event with it. Lines
 * typed into the directory process's stdin make changes that must arrive as JSON events on the
 * socket, only for the subscribed dn and in order. The ping heartbeat, the handling of an illegal
 * dn through the logger, and the /events echo socket, opened with no cookie, are also checked.
 */
package com.dallara.web.server;

import static com.dallara.web.Fixtures.basic;
import static com.dallara.web.Fixtures.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallara.web.Fixtures;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Directory events relayed over /situate/event, and the /events echo socket.
 */
public class EventRelayTest extends Fixtures.GatewayTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static Fixtures.Socket eventSocket() throws Exception {
		// The 404 from the plant GET does not matter; it is made only to get a session cookie for
		// the socket handshake.
		String cookie = Fixtures.sessionCookie(get(url + "/situate/plant", "Authorization", basic("operator", "operator-pw")));
		return new Fixtures.Socket(url.replace("http:", "ws:") + "/situate/event", cookie);
	}

	private static void assertJson(String expected, String actual) throws Exception {
		assertEquals(JSON.readTree(expected), JSON.readTree(actual));
	}

	@Test
	public void relaysDirectoryChangesUnderTheSubscribedDn() throws Exception {
		Fixtures.Socket socket = eventSocket();
		// The heartbeat reply is compared as exact text, space included, not as parsed JSON.
		assertEquals("{\"heartbeat\": \"_pong_\"}", socket.send("_ping_"));
		assertJson("{\"action\":\"connected\",\"dn\":\"/plant/line1\"}", socket.send("s /plant/line1"));

		directory.type("add /plant/line1 pump1 {\"speed\": 3, \"on\": true} [\"operators@xona:r\"]");
		// This add is outside the subscribed dn, so it must produce no event; the three polls
		// below take only the line1 events, in order.
		directory.type("add /plant/line2 pump9 {\"speed\": 1}");
		directory.type("modify /plant/line1 pump1 {\"speed\": 4.5}");
		directory.type("delete /plant/line1 pump1");
		assertJson("{\"action\":\"add\",\"dn\":\"/plant/line1\",\"attrs\":{\"speed\":3,\"on\":true,\"id\":\"pump1\"},"
				+ "\"acl\":[\"operators@xona:r\"]}", socket.messages.poll(10, TimeUnit.SECONDS));
		// The modify sends only speed, but the event carries the merged attributes, with on and id
		// kept and the acl from the add.
		assertJson("{\"action\":\"modified\",\"dn\":\"/plant/line1\",\"attrs\":{\"speed\":4.5,\"on\":true,\"id\":\"pump1\"},"
				+ "\"acl\":[\"operators@xona:r\"]}", socket.messages.poll(10, TimeUnit.SECONDS));
		// The delete event carries the last attributes and no acl.
		assertJson("{\"action\":\"delete\",\"dn\":\"/plant/line1\",\"attrs\":{\"speed\":4.5,\"on\":true,\"id\":\"pump1\"}}",
				socket.messages.poll(10, TimeUnit.SECONDS));

		// closing the socket drops its subscription at the directory
		socket.webSocket.sendClose(1000, "done").join();
		// Closing the socket must unsubscribe at the directory, whose console reports the user and
		// the dn.
		assertEquals("unsubscribe operator /plant/line1", Fixtures.await(directory.console, "unsubscribe "));
	}

	@Test
	public void aBadDnIsOnlyLogged() throws Exception {
		BlockingQueue<String> log = Fixtures.logOf(EventServerImpl.class);
		Fixtures.Socket socket = eventSocket();
		// A dn without leading slashes is illegal: no reply is sent, only a log record, and the
		// ping below shows the socket still works.
		socket.webSocket.sendText("s plant line1", true).join();
		assertEquals("Event: Illegal directory name in subscribe", Fixtures.await(log, "Event: Illegal"));
		assertNull(socket.messages.poll(1, TimeUnit.SECONDS));
		assertEquals("{\"heartbeat\": \"_pong_\"}", socket.send("_ping_"));
	}

	@Test
	public void echoSocketReturnsTextAndRefusesBinary() throws Exception {
		BlockingQueue<String> log = Fixtures.logOf(com.dallara.web.websocket.endpoint.WorkflowEventsSocket.class);
		Fixtures.Socket socket = new Fixtures.Socket(url.replace("http:", "ws:") + "/events", null);
		assertEquals("hello", socket.send("hello"));
		// A binary frame gets no reply, only the log message checked below.
		socket.webSocket.sendBinary(java.nio.ByteBuffer.wrap(new byte[] { 1, 2 }), true).join();
		assertEquals("Not accepting binary message over websockets", Fixtures.await(log, "Not accepting"));
	}
}
