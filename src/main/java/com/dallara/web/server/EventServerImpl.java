/*
 * WebSocket endpoint at /situate/event that ties each connection to the HTTP session found in the
 * user properties under "session". On open it records that session id and registers itself with
 * the login service. A message of the form "s X" parses X as a directory name and subscribes this
 * endpoint, and "_ping_" is answered with a JSON heartbeat. On close it deregisters under the same
 * session id. Events reach the client when the login service calls send.
 */
package com.dallara.web.server;

import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;
import com.dallara.web.auth.SituateLoginService;

import java.io.IOException;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class creates Websocket server endpoint at URL: /situate/event.
 * Clients connect at: ws://<address>:<port>/situate/event. Messages of the
 * form "s <directory name>" subscribe to events, "_ping_" is answered with a
 * heartbeat.
 */
@ServerEndpoint(value = "/situate/event", configurator = GetHTTPSessionConfigurator.class)
public class EventServerImpl {

	/**
	 * 1000 * 60 * 25 = 1,500,000 ms, which is 25 minutes.
	 */
	public final static long DEF_MAX_IDLE_TIMEOUT = 1000 * 60 * 25; // Milliseconds

	/**
	 * Read when the endpoint object is constructed, so ServerMain.startServer must already have
	 * assigned the static field.
	 */
	private final SituateLoginService loginService = ServerMain.situateLoginService;

	private static final Log log = LogFactory.getLog(EventServerImpl.class);

	/**
	 * Websocket connections are associated with the HTTP session id via the
	 * loginService.
	 */
	private String httpSessionId;
	private Session session;

	@OnOpen
	public void onSessionOpened(Session session) {
		session.setMaxIdleTimeout(DEF_MAX_IDLE_TIMEOUT);
		log.info("Websocket onSessionOpened, id: " + session.getId()
				+ " default idle timeout: " + session.getMaxIdleTimeout());

		// Get the HttpSession object.
		HttpSession httpSession = (HttpSession) session.getUserProperties()
				.get("session");
		// Requires the configurator to have stored an HttpSession under "session"; otherwise
		// httpSession is null here and getId fails.
		this.httpSessionId = httpSession.getId();
		this.session = session;
		loginService.addWebsock(this.httpSessionId, this);
	}

	@OnMessage
	public void onMessageReceived(String message, Session session) {
		// Example: "s X" passes "X" to DirName.createFromString. A name it rejects is logged and
		// no subscription is made. Messages other than "s ..." and "_ping_" get no reply.
		if (message.startsWith("s ")) {
			try {
				DirName dirName = DirName
						.createFromString(message.substring(2));
				log.debug("Event: Subscribing to: " + dirName);
				loginService.subscribe(this.httpSessionId, dirName, this);
			} catch (DirectoryException e) {
				log.error("Event: Illegal directory name in subscribe", e);
			}
		} else if (message.equals("_ping_")) {
			this.send("{\"heartbeat\": \"_pong_\"}");
		}
	}

	@OnClose
	public void onClose(Session session, CloseReason closeReason) {
		log.info("Closing websock connection: " + session.getId()
				+ " for http session: " + this.httpSessionId + " reason: " + closeReason.getReasonPhrase());
		// Uses the session id recorded in onSessionOpened, which pairs this removal with the
		// earlier addWebsock.
		loginService.removeWebsock(this.httpSessionId, this);
	}

	@OnError
	public void onErrorReceived(Throwable t) {
	}

	/**
	 * Writes synchronously through the basic remote. An IOException is not passed back to the
	 * caller.
	 */
	public void send(String data) {
		try {
			session.getBasicRemote().sendText(data);
		} catch (IOException e) {
		}

	}

	public String getHttpSessionId() {
		return httpSessionId;
	}

	public Session getWebsockSession() {
		return session;
	}
}
