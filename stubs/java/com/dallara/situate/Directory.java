/*
 * Stand-in for the Situate client library (not the maker's code): only the members the gateway calls.
 * One Directory is one login's connection to the directory stand-in; a thread reads the events the
 * server pushes for the subscribed dns and hands them to the listeners.
 */
package com.dallara.situate;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Directory {

	private final Socket socket;
	private final BufferedReader in;
	private final Writer out;
	private final Principal principal;
	private final Map<DirName, List<DirectoryListener>> listeners = new LinkedHashMap<>();
	private volatile boolean loggedOut;

	Directory(Socket socket, BufferedReader in, Writer out, Principal principal) {
		this.socket = socket;
		this.in = in;
		this.out = out;
		this.principal = principal;
		Thread reader = new Thread(this::readEvents, "Directory events");
		reader.setDaemon(true);
		reader.start();
	}

	public Principal getLoginPrincipal() {
		return principal;
	}

	/**
	 * Ends the login: the connection is closed and the listeners hear nothing more.
	 */
	public void logout() {
		loggedOut = true;
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Subscribes at the server; onConnected follows when the server confirms.
	 */
	public void addListener(DirName dn, DirectoryListener listener) throws DirectoryException {
		synchronized (listeners) {
			listeners.computeIfAbsent(dn, d -> new ArrayList<>()).add(listener);
		}
		try {
			send("subscribe", dn);
		} catch (IOException e) {
			throw new DirectoryException("Unable to subscribe to " + dn, e);
		}
	}

	public void removeListener(DirectoryListener listener) {
		List<DirName> unsubscribed = new ArrayList<>();
		synchronized (listeners) {
			for (Iterator<Map.Entry<DirName, List<DirectoryListener>>> it = listeners.entrySet().iterator(); it.hasNext();) {
				Map.Entry<DirName, List<DirectoryListener>> entry = it.next();
				if (entry.getValue().remove(listener) && entry.getValue().isEmpty()) {
					it.remove();
					unsubscribed.add(entry.getKey());
				}
			}
		}
		for (DirName dn : unsubscribed) {
			try {
				send("unsubscribe", dn);
			} catch (IOException ignored) {
				// the connection is gone, and with it the subscription
			}
		}
	}

	private void send(String op, DirName dn) throws IOException {
		synchronized (out) {
			out.write(JSONUtils.MAPPER.createObjectNode().put("op", op).put("dn", dn.toString()).toString() + "\n");
			out.flush();
		}
	}

	private List<DirectoryListener> listenersFor(DirName dn) {
		synchronized (listeners) {
			return new ArrayList<>(listeners.getOrDefault(dn, List.of()));
		}
	}

	private void readEvents() {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				dispatch(JSONUtils.MAPPER.readTree(line));
			}
		} catch (IOException | DirectoryException e) {
			// the connection has dropped
		}
		if (!loggedOut) {
			List<DirectoryListener> all = new ArrayList<>();
			synchronized (listeners) {
				listeners.values().forEach(all::addAll);
			}
			for (DirectoryListener listener : all) {
				listener.onLostConnection();
			}
		}
	}

	private void dispatch(JsonNode event) throws DirectoryException, IOException {
		String op = event.path("op").asText();
		DirName dn = DirName.createFromString(event.path("dn").asText());
		if ("connected".equals(op)) {
			for (DirectoryListener listener : listenersFor(dn)) {
				listener.onConnected();
			}
			return;
		}
		DirNameEntry entry = new DirNameEntry(dn, event.path("id").asText());
		Acl acl = new Acl(List.of(JSONUtils.MAPPER.treeToValue(event.path("acl"), String[].class)));
		for (DirectoryListener listener : listenersFor(dn)) {
			// each listener gets its own copy, since listeners add to the attributes
			Attributes attrs = new Attributes();
			for (Iterator<Map.Entry<String, JsonNode>> it = event.path("attrs").fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> field = it.next();
				attrs.setAttribute(field.getKey(), new Attribute(JSONUtils.MAPPER.treeToValue(field.getValue(), Object.class)));
			}
			if ("add".equals(op)) {
				listener.onObjectAdded(entry, attrs, acl);
			} else if ("modified".equals(op)) {
				listener.onObjectModified(entry, attrs, acl);
			} else if ("delete".equals(op)) {
				listener.onObjectDeleted(entry, attrs);
			}
		}
	}
}
