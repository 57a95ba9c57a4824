/*
 * Stand-in for the agent's module class loader (not the maker's code): only the members the gateway
 * calls. It gives the module its install path and checks logins against the directory stand-in's
 * users file.
 */
package com.dallara.situate.agent;

import com.dallara.situate.server.Users;

public class ModuleClassLoader extends ClassLoader {

	private final String installPath;
	private final String usersFile;

	public ModuleClassLoader(String installPath, String usersFile) {
		super(ModuleClassLoader.class.getClassLoader());
		this.installPath = installPath;
		this.usersFile = usersFile;
	}

	public String getInstallPath() {
		return installPath;
	}

	/**
	 * The user's groups when the users file accepts the password, else null.
	 */
	public String[] validateLogin(String login, String password) {
		return Users.check(usersFile, login, password);
	}
}
