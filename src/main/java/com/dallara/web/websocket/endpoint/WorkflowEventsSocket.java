package com.dallara.web.websocket.endpoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class WorkflowEventsSocket implements WebSocketListener
{
   private static final Log log = LogFactory
                                      .getLog(WorkflowEventsSocket.class);

   /**
    * Set on connect and cleared on close; null means there is no live connection, so incoming text
    * is dropped.
    */
   private Session outbound;

   /**
    * Binary frames are only logged and discarded.
    */
   @Override
   public void onWebSocketBinary(byte[] payload, int offset, int len)
   {
      // gets called when bin data over socket...
      log.warn("Not accepting binary message over websockets");

   }

   @Override
   public void onWebSocketText(String message)
   {
      // gets called when text message received onto websocket
      log.info("onWebSocketText called here...let's send the necessary response");

      if (outbound != null && outbound.isOpen())
      {
         // for now, it just echos back the string that came in over the
         // websocket.
         log.info("Echoing back message: " + message);

         // With a null callback the send is asynchronous, and its success or failure is not
         // reported.
         outbound.getRemote().sendString(message, null);
      }

   }

   @Override
   public void onWebSocketClose(int statusCode, String reason)
   {
      outbound = null;
   }

   @Override
   public void onWebSocketConnect(Session outbound)
   {
      this.outbound = outbound;
   }

   @Override
   public void onWebSocketError(Throwable e)
   {
      log.error("SocketError", e);
   }

}
