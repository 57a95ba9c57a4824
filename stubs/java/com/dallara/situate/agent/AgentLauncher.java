/*
 * Stand-in for the agent that loads the gateway as a module (not the maker's code):
 * java com.dallara.situate.agent.AgentLauncher PROPERTIES_FILE
 * The file holds the GW_* properties handed to ServerMain.moduleMain, and AGENT_INSTALL_PATH and
 * AGENT_USERS_FILE for the module class loader.
 */
package com.dallara.situate.agent;

import com.dallara.web.server.ServerMain;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class AgentLauncher {

	public static void main(String[] args) throws IOException {
		Properties props = new Properties();
		try (Reader reader = new FileReader(args[0])) {
			props.load(reader);
		}
		ModuleClassLoader loader = new ModuleClassLoader(props.getProperty("AGENT_INSTALL_PATH"),
				props.getProperty("AGENT_USERS_FILE"));
		ServerMain.moduleMain(loader, props);
	}
}
