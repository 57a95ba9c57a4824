/*
 * Part of the directory server stand-in (not the maker's code).
 * The users file: one user a line, "login password groups", groups comma-separated (such as
 * admin@xona); the login "/" holds the API key as its password. Lines starting with # are comments.
 */
package com.dallara.situate.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Users {

	/**
	 * The user's groups when the file accepts the password, else null.
	 */
	public static String[] check(String usersFile, String login, String password) {
		String[] user = find(usersFile, login);
		return user != null && user[1].equals(password) ? groups(user) : null;
	}

	/**
	 * The user's line as fields (login, password, groups), or null when the file lacks the login.
	 * The file is read anew on each call.
	 */
	static String[] find(String usersFile, String login) {
		try {
			for (String line : Files.readAllLines(Paths.get(usersFile), StandardCharsets.UTF_8)) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length >= 2 && !fields[0].startsWith("#") && fields[0].equals(login)) {
					return fields;
				}
			}
		} catch (IOException e) {
			System.err.println("Unable to read users file " + usersFile + ": " + e.getMessage());
		}
		return null;
	}

	static String[] groups(String[] user) {
		return user.length > 2 ? user[2].split(",") : new String[0];
	}
}
