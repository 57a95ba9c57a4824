/*
 * Jetty websocket servlet for /events. When configured, it gives its connections a 10-second idle
 * timeout and registers WorkflowEventsSocket as the class to instantiate for each upgrade request.
 */
package com.dallara.web.server;

import com.dallara.web.websocket.endpoint.WorkflowEventsSocket;

import javax.servlet.annotation.WebServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

@WebServlet(name = "WorkflowEvents WebSocket Servlet", urlPatterns = { "/events" })
public class EventSocketServlet extends WebSocketServlet {

        private static final Log log = LogFactory.getLog(EventSocketServlet.class);

        public EventSocketServlet() {
        }
        
        @Override
        public void configure(WebSocketServletFactory factory) {
                log.info("Configuration websocket endpoint now...");

                // 10000 ms, so an /events connection idle for 10 seconds is closed, far sooner
                // than the 25 minutes used by EventServerImpl.
                factory.getPolicy().setIdleTimeout(10000);
                factory.register(WorkflowEventsSocket.class);
        }
}
