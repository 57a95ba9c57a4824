/*
 * Runs the launcher in a child JVM with a properties file and reads its output. It checks the
 * startup report line and that HTTP answers, and that a missing domain, a missing bootstrap config
 * and a malformed one all keep the gateway from serving, the last two with exit codes 1 and 2.
 * GatewayConfig is also built directly to check its fallbacks and flag parsing.
 */
package com.dallara.web.server;

import static com.dallara.web.Fixtures.await;
import static com.dallara.web.Fixtures.freePort;
import static com.dallara.web.Fixtures.get;
import static com.dallara.web.Fixtures.gatewayProperties;
import static com.dallara.web.Fixtures.installWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallara.web.Fixtures;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The agent stand-in's launcher starts the gateway through ServerMain.moduleMain, and the gateway
 * settings it reads.
 */
public class ModuleStartTest {

	/**
	 * The properties go through a temporary file because the launcher takes the file path as its
	 * only argument.
	 */
	private static Process launch(Properties props) throws IOException {
		File file = File.createTempFile("agent", ".properties");
		try (FileWriter writer = new FileWriter(file)) {
			props.store(writer, null);
		}
		return Fixtures.java("com.dallara.situate.agent.AgentLauncher", file.getPath());
	}

	private static Properties agentProperties(String installPath, int httpPort) {
		// The directory port is fixed at 14000, and no directory process is started in this class.
		Properties props = gatewayProperties(httpPort, 14000);
		props.setProperty("AGENT_INSTALL_PATH", installPath);
		props.setProperty("AGENT_USERS_FILE", Fixtures.USERS);
		return props;
	}

	@Test
	public void launcherStartsTheGatewayWithItsStartupReport() throws Exception {
		int port = freePort();
		Process agent = launch(agentProperties("install", port));
		try {
			BlockingQueue<String> log = Fixtures.lines(agent);
			// Allows 30 seconds, not the default 10, since a whole JVM has to start.
			assertEquals("INFO: Web:     Port: " + port, await(log, "INFO: Web:     Port:", 30));
			assertEquals(200, get("http://localhost:" + port + "/").statusCode());
		} finally {
			agent.destroy();
		}
	}

	@Test
	public void invalidSettingsOrConfigDoNotStart() throws Exception {
		int port = freePort();
		Properties noDomain = agentProperties("install", port);
		noDomain.remove("GW_DOMAIN");
		Process agent = launch(noDomain);
		try {
			// After the SEVERE line nothing must listen on the port, so the GET must fail to
			// connect; any response reaches the AssertionError.
			await(Fixtures.lines(agent), "SEVERE: ERROR: Unable to start Web Gateway Server, invalid gateway configuration.", 30);
			get("http://localhost:" + port + "/");
			throw new AssertionError("the gateway listens");
		} catch (ConnectException expected) {
		} finally {
			agent.destroy();
		}

		// An empty temporary directory has no bootstrapconfig_web.xml; the port can be reused
		// because the first agent was destroyed.
		Process noConfig = launch(agentProperties(Files.createTempDirectory("empty").toString(), port));
		assertTrue(noConfig.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, noConfig.exitValue());

		// Here the config file exists but is malformed, and the exit code 2 must differ from the 1
		// for a missing file.
		Process malformed = launch(agentProperties(installWith("<bootstrapconfig><classes>"), port));
		assertTrue(malformed.waitFor(30, TimeUnit.SECONDS));
		assertEquals(2, malformed.exitValue());
	}

	@Test
	public void settingsFallBackAndFlagsParse() {
		Properties props = new Properties();
		// The unparsable server port falls back to 14000, the empty HTTPS port to 443 and the
		// unset HTTP port to 80.
		props.setProperty("GW_SERVER_PORT", "abc");
		props.setProperty("GW_HTTPS_PORT", "");
		// "yes" leaves HTTPS off while "TRUE" turns CORS on, and isUseDoS is true with no setting
		// at all.
		props.setProperty("GW_USE_SSL", "yes");
		props.setProperty("GW_USE_CORS", "TRUE");
		GatewayConfig config = new GatewayConfig(props);
		assertEquals(14000, config.getServerPort());
		assertEquals(80, config.getHttpPort());
		assertEquals(443, config.getHttpsPort());
		assertFalse(config.isUseHttps());
		assertTrue(config.isUseDoS());
		assertTrue(config.isUseCORS());
		// Without GW_DOMAIN and GW_SERVER the config is invalid; adding them and an HTTP port
		// makes it valid.
		assertFalse(config.isValid());

		props.setProperty("GW_DOMAIN", "xona");
		props.setProperty("GW_SERVER", "localhost");
		props.setProperty("GW_HTTP_PORT", "8081");
		config = new GatewayConfig(props);
		assertEquals(8081, config.getHttpPort());
		assertTrue(config.isValid());
	}
}
