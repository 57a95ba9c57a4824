/*
 * Stand-in for the Situate client library (not the maker's code): only the members the gateway calls.
 */
package com.dallara.situate;

import java.util.regex.Pattern;

/**
 * A directory name: an absolute path such as /plant/line1.
 */
public class DirName {

	private static final Pattern ABSOLUTE_PATH = Pattern.compile("/|(/[^/\\s]+)+");

	private final String path;

	private DirName(String path) {
		this.path = path;
	}

	public static DirName createFromString(String path) throws DirectoryException {
		if (path == null || !ABSOLUTE_PATH.matcher(path).matches()) {
			throw new DirectoryException("Not an absolute directory name: '" + path + "'");
		}
		return new DirName(path);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DirName && ((DirName) other).path.equals(path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
