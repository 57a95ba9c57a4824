/*
 * Read-only access to the install path and gateway settings, for services that obtain it through
 * the injector.
 */
package com.dallara.web.server;

public interface ConfigManager {
	public String getInstallPath();

	public GatewayConfig getGatewayConfig();
}
