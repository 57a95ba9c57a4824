/*
 * Stand-in for the Situate directory server (not the maker's code), for runs and tests of the
 * gateway: java com.dallara.situate.server.DirectoryServer PORT USERS_FILE
 *
 * Clients (the stand-in library) send one JSON object a line: login, subscribe, unsubscribe.
 * A login is accepted with the password of the users file or with a token this server issued to
 * that login; each accepted login gets a fresh token, printed on the console. Objects are kept by
 * dn and id, and changed by lines typed on standard input:
 *   add DN ID {"attr": value, ...} ["group@domain:rights", ...]
 *   modify DN ID {"attr": value, ...} [acl]
 *   delete DN ID
 * Each change goes to every connection subscribed to that dn.
 */
package com.dallara.situate.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DirectoryServer {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final String usersFile;
	/** Tokens issued, by login. */
	private final Map<String, Set<String>> tokens = new HashMap<>();
	/** Objects by dn, then by id: {"attrs": {...}, "acl": [...]}. */
	private final Map<String, Map<String, ObjectNode>> objects = new HashMap<>();
	private final Set<Connection> connections = new HashSet<>();

	public DirectoryServer(String usersFile) {
		this.usersFile = usersFile;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: DirectoryServer PORT USERS_FILE");
			System.exit(2);
		}
		DirectoryServer server = new DirectoryServer(args[1]);
		ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("listening on port " + listener.getLocalPort());
		Thread console = new Thread(server::readConsole, "console");
		console.setDaemon(true);
		console.start();
		while (true) {
			Connection connection = server.new Connection(listener.accept());
			new Thread(connection::serve, "connection").start();
		}
	}

	/** Reads changes from standard input; the server stops when it ends. */
	private void readConsole() {
		try (BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = console.readLine()) != null) {
				if (!line.isBlank()) {
					System.out.println(change(line.trim()));
				}
			}
		} catch (IOException e) {
			System.err.println("console: " + e.getMessage());
		}
		System.exit(0);
	}

	/** Applies one console line and returns what it did. */
	String change(String line) {
		String[] words = line.split("\\s+", 4);
		if (words.length < 3 || !words[1].startsWith("/")) {
			return "error: expected add|modify|delete DN ID [ATTRS [ACL]]";
		}
		String op = words[0], dn = words[1], id = words[2];
		synchronized (objects) {
			Map<String, ObjectNode> container = objects.computeIfAbsent(dn, d -> new LinkedHashMap<>());
			ObjectNode object = container.get(id);
			if ("delete".equals(op)) {
				if (object == null) {
					return "error: no object " + id + " under " + dn;
				}
				container.remove(id);
				publish("delete", dn, id, object);
				return "deleted " + dn + " " + id;
			}
			if (!"add".equals(op) && !"modify".equals(op)) {
				return "error: unknown change '" + op + "'";
			}
			if ("modify".equals(op) && object == null) {
				return "error: no object " + id + " under " + dn;
			}
			if ("add".equals(op)) {
				object = MAPPER.createObjectNode();
				object.putObject("attrs");
				object.putArray("acl");
			}
			try (MappingIterator<JsonNode> values = MAPPER.readerFor(JsonNode.class)
					.readValues(words.length > 3 ? words[3] : "")) {
				if (values.hasNext()) {
					((ObjectNode) object.get("attrs")).setAll((ObjectNode) values.next());
				}
				if (values.hasNext()) {
					object.set("acl", values.next());
				}
			} catch (IOException | RuntimeException e) {
				return "error: attributes must be a JSON object, the acl a JSON array: " + e.getMessage();
			}
			container.put(id, object);
			publish("add".equals(op) ? "add" : "modified", dn, id, object);
			return ("add".equals(op) ? "added " : "modified ") + dn + " " + id;
		}
	}

	private void publish(String op, String dn, String id, ObjectNode object) {
		ObjectNode event = MAPPER.createObjectNode().put("op", op).put("dn", dn).put("id", id);
		event.setAll(object);
		synchronized (connections) {
			for (Connection connection : connections) {
				if (connection.subscriptions.contains(dn)) {
					connection.send(event);
				}
			}
		}
	}

	/** One client connection: a login, then its subscriptions. */
	class Connection {
		private final Socket socket;
		private final Set<String> subscriptions = new HashSet<>();
		private Writer out;

		Connection(Socket socket) {
			this.socket = socket;
		}

		void serve() {
			String login = null;
			try (Socket s = socket) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
				String line;
				while ((line = in.readLine()) != null) {
					JsonNode request = MAPPER.readTree(line);
					String op = request.path("op").asText();
					if ("login".equals(op) && login == null) {
						login = login(request.path("login").asText(), request.path("password").asText());
						if (login == null) {
							return;
						}
						synchronized (connections) {
							connections.add(this);
						}
					} else if ("subscribe".equals(op) && login != null) {
						String dn = request.path("dn").asText();
						synchronized (connections) {
							subscriptions.add(dn);
						}
						System.out.println("subscribe " + login + " " + dn);
						send(MAPPER.createObjectNode().put("op", "connected").put("dn", dn));
					} else if ("unsubscribe".equals(op) && login != null) {
						synchronized (connections) {
							subscriptions.remove(request.path("dn").asText());
						}
						System.out.println("unsubscribe " + login + " " + request.path("dn").asText());
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				synchronized (connections) {
					connections.remove(this);
				}
				if (login != null) {
					System.out.println("logout " + login);
				}
			}
		}

		/** Answers the login and returns it when accepted, else null. */
		private String login(String login, String password) {
			String[] user = Users.find(usersFile, login);
			boolean accepted;
			synchronized (tokens) {
				accepted = user != null && (user[1].equals(password)
						|| tokens.getOrDefault(login, Set.of()).contains(password));
			}
			if (!accepted) {
				System.out.println("refused " + login);
				send(MAPPER.createObjectNode().put("ok", false));
				return null;
			}
			String token = UUID.randomUUID().toString();
			synchronized (tokens) {
				tokens.computeIfAbsent(login, l -> new HashSet<>()).add(token);
			}
			System.out.println("token " + login + " " + token);
			ObjectNode reply = MAPPER.createObjectNode().put("ok", true).put("token", token);
			reply.set("groups", MAPPER.valueToTree(Users.groups(user)));
			send(reply);
			return login;
		}

		void send(JsonNode message) {
			try {
				synchronized (this) {
					out.write(message.toString() + "\n");
					out.flush();
				}
			} catch (IOException e) {
				// the reader side sees the connection drop
			}
		}
	}
}
