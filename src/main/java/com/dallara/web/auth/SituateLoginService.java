/*
 * Declares the login service: logging a user in and out of an HTTP session, finding the directory
 * connection behind a session ID, and tracking the websocket connections and DN subscriptions that
 * a session makes.
 */
package com.dallara.web.auth;

import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.web.exception.AuthException;
import com.dallara.web.server.EventServerImpl;

import javax.servlet.http.HttpSession;

public interface SituateLoginService
{
    /**
     * These timeouts are in seconds, the same unit that login's timeout argument takes.
     */
    public final static int DEFAULT_SESSION_TIMEOUT = 1200;  //seconds
    public final static int BASIC_SESSION_TIMEOUT = 120;  // seconds = 2min
    public final static int WEB_APP_SESSION_TIMEOUT = 1200; // seconds = 20min
    public final static String HEADER_XONA_AUTH="Xona-Auth-Header";
    public final static String HEADER_XONA_API_AUTH="X-API-Key";
    public final static String HEADER_XONA_WEB_CLIENT_AUTH="X-Xona-Web-Client-Header";

    /**
     * Returns the authenticated user; a null or empty name or password fails with AuthException.
     */
    public SituateUser login(HttpSession session, String username, String password, int timeout) throws AuthException, Exception;

    public void logout(HttpSession session);

    public void changePassword(String login, String oldPassword, String newPassword, String confirmPassword) throws AuthException;

    public void removeDirectory();

    public Directory getDirectory(String sessionID);

    public void removeWebsock(String sessionId, EventServerImpl websock);

    public void addWebsock(String sessionId, EventServerImpl websock);

    public void subscribe(String sessionId, DirName dn, EventServerImpl session);

    public boolean sessionHasWebsock(String sessionId);
}
