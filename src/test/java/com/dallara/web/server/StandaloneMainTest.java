/*
 * Runs ServerMain's main in a child JVM through Fixtures.java and checks its exit codes, its log
 * output and its plain HTTP listener.
 */
package com.dallara.web.server;

import static com.dallara.web.Fixtures.freePort;
import static com.dallara.web.Fixtures.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallara.web.Fixtures;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * ServerMain's standalone main, in a child JVM.
 */
public class StandaloneMainTest {

	private static int exitOf(String... args) throws Exception {
		Process main = Fixtures.java("com.dallara.web.server.ServerMain", args);
		Fixtures.lines(main);
		// waitFor gives false if the child still runs after 30 s, so asserting it means exitValue,
		// which throws on a running process, is only reached once the child has exited.
		assertTrue(main.waitFor(30, TimeUnit.SECONDS));
		return main.exitValue();
	}

	@Test
	public void badArgumentsExitWith2AndAMissingConfigWith1() throws Exception {
		// A flag with no value or a port that is not a number exits with 2; an install directory
		// lacking bootstrapconfig_web.xml exits with 1.
		assertEquals(2, exitOf("--port"));
		assertEquals(2, exitOf("--port", "eighty"));
		assertEquals(2, exitOf("--installPath"));
		assertEquals(2, exitOf("--verbose"));
		assertEquals(1, exitOf("--port", "0", "--installPath", Files.createTempDirectory("empty").toString()));
	}

	@Test
	public void withoutInstallPathItReadsOptWeb() throws Exception {
		Process main = Fixtures.java("com.dallara.web.server.ServerMain", "--testauth");
		// Given no --installPath, the child reports the missing config under /opt/web, which shows
		// the default install path it falls back to.
		Fixtures.await(Fixtures.lines(main), "SEVERE: No container configuration file found: /opt/web/bootstrapconfig_web.xml", 30);
	}

	@Test
	public void listensForHttpOnTheGivenPort() throws Exception {
		int port = freePort();
		Process main = Fixtures.java("com.dallara.web.server.ServerMain", "--port", "" + port, "--installPath", "install");
		try {
			Fixtures.await(Fixtures.lines(main), "Exception in thread \"main\"", 30);
			// The site's keystore is missing here, so HTTPS fails to start; plain HTTP on the given
			// port is up and sends every request to HTTPS on 443.
			HttpResponse<String> response = get("http://localhost:" + port + "/");
			assertEquals(302, response.statusCode());
			assertEquals("https://localhost/", response.headers().firstValue("Location").get());
		} finally {
			// The HTTP listener keeps the child alive after its main thread has died, so it has to
			// be killed here.
			main.destroy();
		}
	}
}
