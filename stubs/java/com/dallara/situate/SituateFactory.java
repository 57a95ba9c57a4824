/*
 * Stand-in for the Situate client library (not the maker's code): only the members the gateway calls.
 * It logs in at the directory stand-in (com.dallara.situate.server.DirectoryServer) over TCP, one
 * JSON object a line.
 */
package com.dallara.situate;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SituateFactory {

	private static final SituateFactory INSTANCE = new SituateFactory();

	public static SituateFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Logs in at server:port. Returns the connected Directory, or null when the server refuses the
	 * login; a server that cannot be reached gives DirectoryException.
	 */
	public Directory authenticate(String domain, String server, String port, String login, String password,
			AuthUpdateListener listener) throws DirectoryException {
		Socket socket = null;
		try {
			socket = new Socket(server, Integer.parseInt(port));
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(JSONUtils.MAPPER.createObjectNode().put("op", "login").put("domain", domain)
					.put("login", login).put("password", password).toString() + "\n");
			out.flush();
			String line = in.readLine();
			JsonNode reply = line == null ? null : JSONUtils.MAPPER.readTree(line);
			if (reply == null || !reply.path("ok").asBoolean()) {
				socket.close();
				return null;
			}
			String[] groups = JSONUtils.MAPPER.treeToValue(reply.get("groups"), String[].class);
			return new Directory(socket, in, out, new Principal(domain, groups, reply.get("token").asText()));
		} catch (IOException | NumberFormatException e) {
			if (socket != null) {
				try { socket.close(); } catch (IOException ignored) { }
			}
			throw new DirectoryException("Unable to reach directory server " + server + ":" + port, e);
		}
	}
}
