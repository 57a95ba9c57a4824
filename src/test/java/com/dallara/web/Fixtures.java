package com.dallara.web;

import static org.junit.Assert.assertNotNull;

import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.web.server.ServerMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Test helpers: the directory stand-in as a child process, a gateway started the way the agent
 * starts it, and plain HTTP and websocket clients.
 */
public final class Fixtures {

	public static final String USERS = "stubs/users.txt";
	public static final String API_KEY = "3f9a7c21e5b84d06";

	private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A child JVM running a main class of this build's class path. */
	public static Process java(String mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/** Lines a process prints, as they come. */
	public static BlockingQueue<String> lines(Process process) {
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					lines.add(line);
				}
			} catch (IOException e) {
				// the process has ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		return lines;
	}

	/** The next line that starts with the prefix, skipping others; fails after 10 seconds. */
	public static String await(BlockingQueue<String> lines, String prefix) throws InterruptedException {
		return await(lines, prefix, 10);
	}

	public static String await(BlockingQueue<String> lines, String prefix, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		String line;
		while ((line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (line.startsWith(prefix)) {
				return line;
			}
		}
		throw new AssertionError("no line starting with '" + prefix + "'");
	}

	/** The directory stand-in on a free port, fed from a users file; stdin takes console lines. */
	public static final class Directory {
		public final Process process;
		public final BlockingQueue<String> console;
		public final int port;
		private final Writer stdin;

		public Directory() throws Exception {
			process = java("com.dallara.situate.server.DirectoryServer", "0", USERS);
			console = lines(process);
			port = Integer.parseInt(await(console, "listening on port ").substring("listening on port ".length()));
			stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		}

		public void type(String line) throws IOException {
			stdin.write(line + "\n");
			stdin.flush();
		}

		public void stop() {
			process.destroy();
		}
	}

	/** Test classes that share one directory stand-in and one gateway started on it. */
	public abstract static class GatewayTest {
		protected static Directory directory;
		protected static String url;

		@BeforeClass
		public static void startGateway() throws Exception {
			directory = new Directory();
			url = startModule(directory);
		}

		@AfterClass
		public static void stopDirectory() {
			directory.stop();
		}

		/** The status of a GET of /situate/plant with the headers; no resource is bound there. */
		protected static int plantStatus(String... headers) throws Exception {
			return get(url + "/situate/plant", headers).statusCode();
		}
	}

	public static Properties gatewayProperties(int httpPort, int directoryPort) {
		Properties props = new Properties();
		props.setProperty("GW_DOMAIN", "xona");
		props.setProperty("GW_SERVER", "localhost");
		props.setProperty("GW_SERVER_PORT", "" + directoryPort);
		props.setProperty("GW_HTTP_PORT", "" + httpPort);
		props.setProperty("GW_USE_SSL", "false");
		return props;
	}

	/** Starts a gateway in this JVM as the agent does, and returns its base URL. */
	public static String startModule(String installPath, Properties props) {
		ServerMain.moduleMain(new ModuleClassLoader(installPath, USERS), props);
		return "http://localhost:" + props.getProperty("GW_HTTP_PORT");
	}

	/** A gateway on a free port with the install directory of the repository. */
	public static String startModule(Directory directory) throws IOException {
		return startModule("install", gatewayProperties(freePort(), directory.port));
	}

	/** A copy of the install directory with its bootstrap config replaced. */
	public static String installWith(String bootstrapConfig) throws IOException {
		File dir = Files.createTempDirectory("install").toFile();
		new File(dir, "logs").mkdir();
		new File(dir, "html").mkdir();
		Files.copy(new File("install/html/sit_main.html").toPath(), new File(dir, "html/sit_main.html").toPath());
		Files.write(new File(dir, "bootstrapconfig_web.xml").toPath(), bootstrapConfig.getBytes(StandardCharsets.UTF_8));
		return dir.getPath();
	}

	public static HttpResponse<String> get(String url, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String basic(String login, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** The session cookie a response set, as a Cookie header value. */
	public static String sessionCookie(HttpResponse<?> response) {
		String cookie = response.headers().firstValue("Set-Cookie").orElse(null);
		assertNotNull("no session cookie", cookie);
		return cookie.split(";")[0];
	}

	/** A websocket client; what it receives goes to messages, and its close to "closed". */
	public static final class Socket implements WebSocket.Listener {
		public final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		public final WebSocket webSocket;

		public Socket(String url, String cookie) {
			WebSocket.Builder builder = HTTP.newWebSocketBuilder();
			if (cookie != null) {
				builder.header("Cookie", cookie);
			}
			webSocket = builder.buildAsync(URI.create(url), this).join();
		}

		public String send(String text) throws InterruptedException {
			webSocket.sendText(text, true).join();
			return messages.poll(10, TimeUnit.SECONDS);
		}

		@Override
		public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
			messages.add(data.toString());
			socket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
			messages.add("closed");
			return null;
		}
	}

	/** Collects what the application logs to the named java.util.logging logger. */
	public static BlockingQueue<String> logOf(Class<?> type) {
		BlockingQueue<String> records = new LinkedBlockingQueue<>();
		Logger.getLogger(type.getName()).addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return records;
	}

	private Fixtures() {
	}
}
