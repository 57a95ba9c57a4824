/*
 * Starts the gateway from the install directory, either through Fixtures.startModule or through
 * start, and checks the welcome page, gzip, 404 and 401 answers, request logging, directory
 * listings, CORS and shutdown. start builds ServerMain with a ModuleClassLoader and a
 * GatewayConfig, then hands startServer the parsed bootstrap config. scavengers lets the CORS test
 * tell which LoginService thread one server start added, so it can check that stopServer ends that
 * thread.
 */
package com.dallara.web.server;

import static com.dallara.web.Fixtures.freePort;
import static com.dallara.web.Fixtures.gatewayProperties;
import static com.dallara.web.Fixtures.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.web.Fixtures;
import com.dallara.web.di.BootStrapConfigLoaderImpl;
import com.dallara.web.filter.LogFilter;

import java.io.File;
import java.io.FileReader;
import java.net.ConnectException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Web content, request logging, CORS, and stopping the server.
 */
public class WebServingTest {

	private static ServerMain start(Properties props) throws Exception {
		// The loader checks logins against the Fixtures.USERS file and gives the server "install"
		// as its install path.
		ServerMain main = new ServerMain(new ModuleClassLoader("install", Fixtures.USERS), new GatewayConfig(props));
		main.startServer(new BootStrapConfigLoaderImpl().load(new FileReader("install/bootstrapconfig_web.xml")));
		return main;
	}

	/** The housekeepers' directory scavenge threads now running. */
	private static Set<Thread> scavengers() {
		// Threads are matched only by name, so LoginService threads left by other servers in this
		// JVM are included; callers take a difference of two snapshots to find the new one.
		Set<Thread> threads = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("LoginService".equals(thread.getName())) {
				threads.add(thread);
			}
		}
		return threads;
	}

	@Test
	public void servesTheWelcomePageGzippedAndLogsTheRequest() throws Exception {
		BlockingQueue<String> appLog = Fixtures.logOf(LogFilter.class);
		int port = freePort();
		String url = Fixtures.startModule("install", gatewayProperties(port, 14000));

		HttpResponse<String> page = get(url + "/");
		assertEquals(200, page.statusCode());
		assertEquals(new String(Files.readAllBytes(new File("install/html/sit_main.html").toPath())), page.body());
		// orElse(null) turns a missing Content-Encoding header into a plain assertion failure
		// instead of a NoSuchElementException.
		assertEquals("gzip", get(url + "/sit_main.html", "Accept-Encoding", "gzip").headers().firstValue("Content-Encoding").orElse(null));
		assertEquals(404, get(url + "/missing.html").statusCode());
		assertEquals(401, get(url + "/situate/plant").statusCode());

		String logLine;
		// Earlier requests log their own lines first, so lines are polled until the 401 for
		// /situate/plant shows up; each poll waits up to 5 s, and a null means it never came.
		do {
			logLine = appLog.poll(5, TimeUnit.SECONDS);
			assertNotNull("LogFilter logged no GET /situate/plant", logLine);
		} while (!logLine.endsWith("\"GET /situate/plant HTTP/1.1\" 401"));
		// The file name carries the current day in GMT as yyyyMMdd, so the date part does not
		// depend on the machine's time zone.
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		File requestLog = new File("install/logs/web_request_" + day.format(new Date()) + ".log");
		assertTrue(new String(Files.readAllBytes(requestLog.toPath())).contains("\"GET /missing.html HTTP/1.1\" 404"));
	}

	@Test
	public void listsNoDirectories() throws Exception {
		// A fresh install gets a copy of the same bootstrap config, so html/docs can be added
		// without touching the shared install directory.
		String install = Fixtures.installWith(new String(Files.readAllBytes(new File("install/bootstrapconfig_web.xml").toPath())));
		new File(install, "html/docs").mkdir();
		Files.write(new File(install, "html/docs/a.txt").toPath(), "a".getBytes());
		String url = Fixtures.startModule(install, gatewayProperties(freePort(), 14000));
		assertEquals("a", get(url + "/docs/a.txt").body());
		HttpResponse<String> listing = get(url + "/docs/");
		// The file itself is served, but the listing must not name it; the body doubles as the
		// failure message.
		assertFalse(listing.body(), listing.body().contains("a.txt"));
	}

	@Test
	public void corsHeadersOnlyWhenEnabledAndStopClosesThePort() throws Exception {
		Properties props = gatewayProperties(freePort(), 14000);
		props.setProperty("GW_USE_CORS", "true");
		Set<Thread> before = scavengers();
		ServerMain cors = start(props);
		Set<Thread> scavenger = scavengers();
		// Removing the threads seen before start leaves exactly the scavenge thread this server
		// added.
		scavenger.removeAll(before);
		assertEquals(1, scavenger.size());
		String url = "http://localhost:" + props.getProperty("GW_HTTP_PORT") + "/";
		assertEquals("http://client.example", get(url, "Origin", "http://client.example")
				.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

		cors.stopServer();
		try {
			get(url);
			throw new AssertionError("still listening after stopServer");
		} catch (ConnectException expected) {
		}
		Thread thread = scavenger.iterator().next();
		// join waits at most 10 s, so the isAlive check below fails rather than hangs if the
		// thread never ends.
		thread.join(10_000);
		assertFalse("the housekeeper's thread outlived stopServer", thread.isAlive());

		props.setProperty("GW_USE_CORS", "false");
		// The same properties reuse the port freed by stopServer, now with CORS off, so no
		// Access-Control-Allow-Origin header comes back for the same Origin.
		ServerMain plain = start(props);
		assertFalse(get(url, "Origin", "http://client.example").headers().firstValue("Access-Control-Allow-Origin").isPresent());
		plain.stopServer();
	}
}
