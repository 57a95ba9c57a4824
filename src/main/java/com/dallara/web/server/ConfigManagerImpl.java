/*
 * Holder bound as the single ConfigManager instance. Its fields are final, but the GatewayConfig
 * it returns is the same mutable object the server reads.
 */
package com.dallara.web.server;

public class ConfigManagerImpl implements ConfigManager {

	final private String installPath;
	final private GatewayConfig gatewayConfig;

	public ConfigManagerImpl(String installPath, GatewayConfig gatewayConfig) {
		this.installPath = installPath;
		this.gatewayConfig = gatewayConfig;
	}

	public String getInstallPath() {
		return this.installPath;
	}

	public GatewayConfig getGatewayConfig() {
		return this.gatewayConfig;
	}

}
