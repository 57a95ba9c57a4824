package com.dallara.web.server;

import com.dallara.web.auth.SituateLoginService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionHandler;

public class SituateSessionHandlerImpl extends SessionHandler implements
      SituateSessionHandler
{
   private final static Log        log = LogFactory
                                             .getLog(SituateSessionHandlerImpl.class);

   /**
    * Queried on every inactivity timeout for a live websocket, and asked to log out sessions that
    * have none.
    */
   private final SituateLoginService sitLoginService;

   public SituateSessionHandlerImpl(SituateLoginService sitLoginService)
   {
      this.sitLoginService = sitLoginService;
   }

   /**
    * <p>
    * Each time the sessionInactivityTimerExpired method is called inside Jetty,
    * we ask this.sitLoginService whether a websocket is still established for
    * the sessionID.<br>
    * If one is, we skip the logout code in the else path, so the
    * application's login state is kept while it has an outstanding websock
    * connection.
    * </p>
    * 
    * @see org.eclipse.jetty.server.session.SessionHandler#sessionInactivityTimerExpired(org.eclipse.jetty.server.session.Session)
    */
   @Override
   public void sessionInactivityTimerExpired(Session session)
   {
      // Jetty's own timeout handling always runs first; the checks below only decide whether the
      // application logout also happens.
      super.sessionInactivityTimerExpired(session);

      if (session != null)
      {
         final String sessionId = session.getId();
         /* Websocket specific logic */
         if (sitLoginService.sessionHasWebsock(sessionId))
         {
            log.info("Auth: websocket is still established for session, will NOT destroy: "
                  + sessionId);
            return;
         }
         else
         {
            log.info("Auth: session destroyed: " + sessionId);
            // A null or empty id skips logout, though the destroyed message above is still logged.
            if ((sessionId != null) && !sessionId.isEmpty())
            {
               sitLoginService.logout(session);
               log.warn("Auth: session timeout, session destroyed: "
                     + sessionId);
            }
         }
      }
   }

   @Override
   public void scavengeDirectory()
   {
      // Pure delegation; this handler keeps no directory state itself.
      sitLoginService.removeDirectory();
   }

}
