package com.dallara.web.server;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Hands the handshake's HttpSession to the websocket endpoint under the "session" user property.
 */
public class GetHTTPSessionConfigurator extends ServerEndpointConfig.Configurator {

	@Override
	public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
		config.getUserProperties().put("session", request.getHttpSession());
	}
}
