/*
 * Keeps a cache of authenticated directory connections, reused per login name and shared by HTTP
 * sessions and websocket connections. login checks its input, then either joins a cached entry
 * whose API key, token or password check passes, or authenticates against the gateway
 * configuration to create a new entry, and stores a security context in the session. Later calls
 * find the entry by session ID to return its directory, attach websockets or subscribe a websocket
 * to a DN. Each subscribed DN gets a listener that relays directory events as JSON to its
 * websockets. logout drops the session and closes its websockets, and removeDirectory closes
 * entries that are past expiry and have no sessions or websockets.
 */
package com.dallara.web.auth;

import com.dallara.situate.Acl;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuthUpdateListener;
import com.dallara.situate.DirName;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.DirectoryListener;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.Principal;
import com.dallara.situate.SituateFactory;
import com.dallara.web.exception.AuthException;
import com.dallara.web.server.ConfigManager;
import com.dallara.web.server.EventServerImpl;
import com.dallara.web.server.GatewayConfig;
import com.dallara.web.server.ServerMain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Singleton
public class SituateLoginServiceImpl implements SituateLoginService
{
    private static final Log log = LogFactory.getLog(SituateLoginServiceImpl.class);
    private final ConfigManager configMgr;
    /**
     * Grace period after an entry is created before removeDirectory may close it.
     */
    private static final long TIMEOUT = 120000; //milliseconds = 2min = 2*60*1000
    /**
     * Passed to every directory authentication call made by addLogin.
     */
    private final MyAuthUpdateListener authListener = new MyAuthUpdateListener();

    /**
     * Every access to this set, iteration included, holds the set's own lock. DirectoryCacheEntry
     * does not override equals, so the set compares entries by identity.
     */
    private final LinkedHashSet<DirectoryCacheEntry> sitLogins = new LinkedHashSet<>();

    @Inject
    public SituateLoginServiceImpl(final ConfigManager configMgr)
    {
        this.configMgr = configMgr;
        log.debug("Authentication service -- started");
    }

    @Override
    public SituateUser login(final HttpSession session, String login, final String password, int timeout)
            throws AuthException, Exception
    {
        log.info("Auth: Authenticating, user = " + login);
        // Blank input is rejected before any cache lookup or gateway call, so an empty password
        // can never match a cached key or token.
        if (login == null || password == null || login.isEmpty() || password.isEmpty())
        {
            throw new AuthException("Login failed, invalid login name");
        }
        // This call may reuse a cached connection or open a new one; on failure it throws before
        // the session is touched.
        SituateUser user = addLogin(session.getId(), login, password);
        SitSecurityContext ctx = new SitSecurityContext(user);
        // The same context is stored under two attribute names, and the login name is stored
        // separately.
        session.setAttribute("security", ctx);
        session.setAttribute("login", user.getName());
        session.setAttribute("securityContext", ctx);
        // The timeout is in seconds, for example 1200 for a 20-minute idle limit.
        session.setMaxInactiveInterval(timeout);
        return user;
    }

    private SituateUser addLogin(final String sessionID, String login, final String password) throws Exception
    {
        // The first pass looks for a cached entry with this exact login. A hit either joins the
        // session to it or fails, and never falls through to a new gateway authentication.
        synchronized (sitLogins)
        {
            for (DirectoryCacheEntry entry : sitLogins)
            {
                // The supplied password is checked first as the stored API key, then as the
                // principal's login token, then through validateLogin, stopping at the first
                // match.
                if (entry.getLogin().equals(login))
                {
                    //same user, do not create a new one.
                    //sitLogins should contain only one and only instance for a given login.
                    if (credentialMatches(entry.getApiKey(), password) || credentialMatches(entry.getToken(), password) || entry.verifyPassword(password))
                    {
                        //set sessionID and return
                        entry.addSession(sessionID);
                        // Sessions are held in a set, so repeated logins from one session add
                        // nothing.
                        return entry.getSitUser();
                    }
                    else
                    {
                        // A wrong password for a cached login is rejected here without contacting
                        // the directory server again.
                        throw new AuthException("login/password incorrect.");
                    }
                }
            }
        }

        // The cache lock has been released by now, so the gateway authentication below does not
        // block other cache users.
        GatewayConfig gateCfg = configMgr.getGatewayConfig();
        if (!gateCfg.isValid())
        {
            throw new Exception("Unable to login, invalid gateway configuration defined");
        }
        // The port is passed as a decimal string built by concatenation; for example port 9000
        // becomes "9000".
        final Directory dir = SituateFactory.getInstance().authenticate(
                gateCfg.getDomainName(), gateCfg.getServerName(), ""+gateCfg.getServerPort(), login, password, authListener);

        // A null result is treated as a failed login.
        if (null == dir)
        {
            throw new AuthException("Login failed");
        }
        else
        {
            synchronized (sitLogins)
            {
                // The new entry starts its 120000 ms expiry window and takes its user and login
                // token from the directory's principal.
                DirectoryCacheEntry entry = new DirectoryCacheEntry(login, dir);

                // Special condition. If this is root login, it really means there is an API key authentication.
                if (login.equals("/"))
                {
                    // Storing the key lets later "/" logins that supply the same key reuse this
                    // entry through the first pass.
                    entry.setApiKey(password);
                }
                // The session is joined before the entry is added, so lookups by this session find
                // it as soon as the lock is released.
                entry.addSession(sessionID);
                sitLogins.add(entry);
                return entry.getSitUser();
            }
        }
    }

    private static boolean credentialMatches(final String expected, final String supplied)
    {
        // A missing stored value never matches, so an entry without an API key falls through to
        // the next check.
        if (expected == null || supplied == null)
        {
            return false;
        }
        // MessageDigest.isEqual compares the UTF-8 encodings byte for byte, so strings that are
        // equal as text match.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                supplied.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void logout(final HttpSession session)
    {
        // The context attributes are cleared and the session invalidated, then the session is
        // dropped from the cache, which also closes its websockets.
        session.setAttribute("security", null);
        session.setAttribute("user", null);
        session.setAttribute("securityContext", null);
        session.invalidate();

        // An entry left with no sessions or websockets stays open until a later removeDirectory
        // sweep finds it expired.
        removeSession(session.getId());
    }

    private void removeSession(String sessionId)
    {
        log.debug("Auth: Session logged out. " + sessionId);
        synchronized(sitLogins)
        {
            // Every entry is visited, because one session ID may have joined the entries of more
            // than one login.
            for (DirectoryCacheEntry entry : sitLogins)
            {
                entry.logout(sessionId);
            }
        }
    }

    @Override
    public final void removeDirectory()
    {
        // One timestamp serves the whole sweep, so every entry is judged against the same moment.
        long now = System.currentTimeMillis();
        int sessionSize = 0;
        int websockSize = 0;
        int listenersSize = 0;
        int dirSize = 0;
        synchronized(sitLogins)
        {
            Iterator<DirectoryCacheEntry> iter = sitLogins.iterator();
            while(iter.hasNext())
            {
                DirectoryCacheEntry entry = iter.next();
                // An entry is closed only when its expiry has passed and it has no sessions and no
                // websockets. For example, an entry created at 1000 ms whose sessions have all
                // logged out closes on a sweep at 121001 ms or later.
                if (entry.shouldClose(now))
                {
                    entry.close();
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the set.
                    iter.remove();
                }
                else
                {
                    // The counts cover only the surviving entries and feed the debug summary
                    // below.
                    dirSize++;
                    sessionSize += entry.getSessionCount();
                    websockSize += entry.getWebsockCount();
                    listenersSize += entry.getListenerCount();
                }
            }
        }
        log.debug("Auth: directory connections = " + dirSize + ", sessions = " + sessionSize
            + ", websockets = " + websockSize + ", listeners = " + listenersSize);
    }

    @Override
    public void changePassword(String login, String oldPassword, String newPassword, String confirmPassword)
            throws AuthException
    {
        //TODO implement this method to change local situate user password.
    }

    @Override
    public Directory getDirectory(String sessionId)
    {
        synchronized(sitLogins)
        {
            // Returns the directory of the first entry holding the session, or null when the
            // session never logged in or has logged out.
            for (DirectoryCacheEntry entry : sitLogins)
            {
                if (entry.hasSession(sessionId))
                {
                    return entry.getDirectory();
                }
            }
        }

        return null;
    }

    /**
     * Returns true if session has an open websocket connection
     */
    @Override
    public boolean sessionHasWebsock(String sessionId)
    {
        synchronized(sitLogins)
        {
            // The match is on each websocket's own HTTP session ID, not on the entry's session
            // set.
            Iterator<DirectoryCacheEntry> entry = sitLogins.iterator();
            while (entry.hasNext())
            {
                if (entry.next().sessionHasWebSocket(sessionId))
                {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void addWebsock(String sessionId, EventServerImpl websock)
    {
        synchronized(sitLogins)
        {
            // The socket is added to every entry that holds the session. A session with no entry
            // leaves the socket untracked, and nothing is logged.
            for (DirectoryCacheEntry entry : sitLogins)
            {
                if (entry.hasSession(sessionId))
                {
                    entry.addWebsocket(websock);
                    log.info("Auth: new websocket connection: "+websock.getWebsockSession().getId());
                }
            }
        }
    }

    @Override
    public void removeWebsock(String sessionId, EventServerImpl websock)
    {
        synchronized(sitLogins)
        {
            for (DirectoryCacheEntry entry : sitLogins)
            {
                // Removal also detaches the socket from that entry's DN listeners and unregisters
                // any listener left without sockets.
                if (entry.hasSession(sessionId))
                {
                    entry.removeWebsocket(websock);
                    log.info("Auth: websocket closed: "+websock.getWebsockSession().getId());
                }
            }
        }
    }

    @Override
    public void subscribe(String sessionId, DirName dn, EventServerImpl session)
    {
        synchronized(sitLogins)
        {
            // The subscription is applied to each entry holding the session; with no such entry
            // the request is dropped and nothing is logged.
            for (DirectoryCacheEntry entry : sitLogins)
            {
                if (entry.hasSession(sessionId))
                {
                    entry.subscribe(dn, session);
                }
            }
        }
    }

    static class MyAuthUpdateListener implements AuthUpdateListener
    {

        @Override
        public void authUpdate(String login, boolean authorized, boolean expired)
        {
            //TODO: Handle Auth Update from authorization
        }
    }

    /**
     * One cached directory connection for a login, together with the HTTP sessions, websockets and
     * DN listeners that use it and the credentials that later logins are checked against.
     */
    private class DirectoryCacheEntry
    {
        //the login user name
        private final String login;
        //the Directory object for this login
        private final Directory dir;
        //HTTP sessions connecting to Situate using this directory
        private final Set<String> sessions = new HashSet<>();
        //Websockets connections using this Directory object
        private final Set<EventServerImpl> websockets = new HashSet<>();
        //time after which the directory may be closed once unused
        private long expiresAt = 0;
        /**
         * Built once, so every session that shares this entry gets the same user object.
         */
        private final SituateUser sitUser;
        /**
         * Login token read from the principal at construction and accepted later as a password.
         */
        private final String token;
        /**
         * Set only for the "/" login; otherwise null, which never matches.
         */
        private String apiKey;

        /**
         * subscribe adds at most one listener per equal DN; the list is guarded by its own lock.
         */
        private final ArrayList<SitDirectoryListener> listeners = new ArrayList<>();

        DirectoryCacheEntry(final String login, final Directory dir)
        {
            this.login = login;
            this.dir = dir;
            // Starts the expiry clock; nothing else in this class calls updateLastUsed, so the
            // window counts from creation.
            updateLastUsed();
            sitUser = new SituateUser(login, dir);
            Principal ps =  dir.getLoginPrincipal();
            // The token is requested for the principal's own domain.
            token = ps.getXLoginToken(ps.getSituateDomain());
            apiKey = null;
        }

        public String getApiKey()
        {
            return apiKey;
        }

        public void setApiKey(String apiKey)
        {
            this.apiKey = apiKey;
        }

        public final void updateLastUsed()
        {
            // For example, created at t ms, the entry may close from t + 120000.
            expiresAt = System.currentTimeMillis() + TIMEOUT;
        }

        public boolean logout(final String sessionId)
        {
            //forcefully close websocket for `sessionid`
            final HashSet<EventServerImpl> tmpSess = new HashSet<>();
            // The session's sockets are collected under this lock and closed after it is released,
            // so the close and removeWebsocket calls run outside it.
            synchronized (websockets)
            {
                for (EventServerImpl sess : websockets)
                {
                    // Null entries in the set are skipped.
                    if (null != sess && sess.getHttpSessionId().equals(sessionId))
                    {
                        tmpSess.add(sess);
                        log.warn("Session: " + sessionId +
                                " has web socket open, should close. web socket id: " + sess.getWebsockSession().getId());
                    }
                }
            }

            final boolean removed = sessions.remove(sessionId);
            // Sockets are closed only if the session belonged to this entry; otherwise the
            // collected set is discarded and false is returned.
            if (removed)
            {
                //now forecefully close web sockets registered for this session.
                for (EventServerImpl sess : tmpSess)
                {
                    try
                    {
                        sess.getWebsockSession().close();
                    }
                    catch (IOException ex)
                    {
                        log.warn("Unable to initiate websocket close for socket session id: " + sess.getWebsockSession().getId());
                    }
                    // Unregistered even if close() threw, as its session is gone.
                    removeWebsocket(sess);
                }
            }

            return removed;
        }

        public boolean shouldClose(final long when)
        {
            // The comparison is strict, so at exactly expiresAt the entry stays open.
            return (when > expiresAt && sessions.isEmpty() && websockets.isEmpty());
        }

        public String getLogin()
        {
            return this.login;
        }

        public SituateUser getSitUser()
        {
            return sitUser;
        }

        public void close()
        {
            // removeDirectory calls this only after shouldClose, so no websockets remain at this
            // point.
            dir.logout();
            this.sessions.clear();
        }

        private boolean verifyPassword(final String password)
        {
            // Any non-null result from validateLogin counts as a match; the result itself is not
            // kept.
            if (ServerMain.moduleClassloader.validateLogin(this.login, password) != null)
            {
                return true;
            }

            return false;
        }

        private void addSession(String sessionID)
        {
            this.sessions.add(sessionID);
        }

        public int getSessionCount()
        {
            return this.sessions.size();
        }

        private Directory getDirectory()
        {
            return dir;
        }

        private boolean hasSession(String sessionId)
        {
            return this.sessions.contains(sessionId);
        }

        public String getToken()
        {
            return token;
        }

        private void removeWebsocket(EventServerImpl websock)
        {
            // The socket set and the listener list are locked one after the other, never both at
            // once.
            synchronized (this)
            {
                this.websockets.remove(websock);
            }
            // Remove websock from all listeners.
            synchronized (this.listeners)
            {
                Iterator<SitDirectoryListener> iter = listeners.iterator();

                while (iter.hasNext())
                {
                    SitDirectoryListener listener = iter.next();
                    if (listener.containsWebsocket(websock))
                    {
                        listener.removeWebsocket(websock);
                        // A listener with no sockets left is unregistered from the directory and
                        // dropped, so a later subscribe to its DN creates a new one.
                        if (listener.canClose())
                        {
                            listener.close();
                            iter.remove();
                        }
                    }
                }
            }
        }

        private void addWebsocket(EventServerImpl websock)
        {
            synchronized (this)
            {
                this.websockets.add(websock);
            }
        }

        private void subscribe(final DirName dn, EventServerImpl websock)
        {
            boolean found = false;
            synchronized (this.listeners)
            {
                // DN equality decides sharing: a second socket subscribing to an equal DN joins
                // the existing listener instead of registering again.
                for (SitDirectoryListener sl : this.listeners)
                {
                    if (sl.getDn().equals(dn))
                    {
                        sl.addWebsocket(websock);
                        found = true;
                    }
                }
                if (!found)
                {
                    SitDirectoryListener sl = new SitDirectoryListener(this, dn, websock);
                    // A listener the directory rejected is not kept, so the socket gets no events
                    // for this DN and a later subscribe tries again.
                    if (sl.registered)
                    {
                        this.listeners.add(sl);
                    }
                }
            }
        }

        public int getWebsockCount()
        {
            synchronized(websockets)
            {
                return websockets.size();
            }
        }

        public int getListenerCount()
        {
            synchronized (listeners)
            {
                return listeners.size();
            }
        }

        public boolean sessionHasWebSocket(String sessionId)
        {
            synchronized (websockets)
            {
                Iterator<EventServerImpl> iterator = websockets.iterator();
                while (iterator.hasNext())
                {
                    if (iterator.next().getHttpSessionId().equals(sessionId))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    /**
     * Receives directory events for one DN and relays each one as a JSON text message to every
     * websocket subscribed to that DN.
     */
    public class SitDirectoryListener implements DirectoryListener
    {
        //websockets associated with this dn.
        private final Set<EventServerImpl> websockets = new HashSet<>();
        //corresponding DirectoryCacheEntry
        private final DirectoryCacheEntry cacheEntry;
        /**
         * Every message that carries a dn uses this subscribed value; the changed entry is
         * identified by the id copied into its attributes.
         */
        private final DirName dn;
        //whether the directory accepted this listener
        private boolean registered = false;

        SitDirectoryListener(DirectoryCacheEntry de, DirName dn, EventServerImpl firstWebsocket)
        {
            this.cacheEntry = de;
            this.dn = dn;
            // The subscriber is in the set before registering, so a quick onConnected reaches it.
            addWebsocket(firstWebsocket);
            try
            {
                // A failed registration is logged, and the caller does not keep this listener.
                de.getDirectory().addListener(dn, this);
                registered = true;
            }
            catch (DirectoryException ex)
            {
                log.error("Unable to subscribe for events", ex);
            }
        }

        public Set<EventServerImpl> getWebsockets()
        {
            return this.websockets;
        }

        DirectoryCacheEntry getCacheEntry()
        {
            return cacheEntry;
        }

        public DirName getDn()
        {
            return dn;
        }

        @Override
        public void onObjectAdded(DirNameEntry dne, Attributes attr, Acl acl)
        {
            try
            {
                // Copies the entry's id into attr, which changes the caller's object, so the
                // message identifies the changed entry.
                attr.setAttribute("id", dne.getAttribute("id"));
                // An add message carries action "add", the subscribed dn, the attributes and the
                // ACL.
                String msg = JSONUtils.create()
                        .startObject()
                        .append("action", "add")
                        .append("dn", this.dn)
                        .append("attrs", attr)
                        .append("acl",acl)
                        .endObject()
                        .toString();
                log.debug("Websock: onObjectAdded");
                // Sending holds the socket set's lock, so adding or removing a socket waits until
                // the message has reached every socket.
                synchronized (websockets)
                {
                    Iterator<EventServerImpl> it = websockets.iterator();

                    while (it.hasNext())
                    {
                        EventServerImpl ses = it.next();
                        ses.send(msg);
                    }
                }
            }
            catch (NoJSONMappingException ex)
            {
                // On a serialization failure no socket receives this event.
                log.error("Websock: Unable to serialize data to send a notification");
            }
        }

        @Override
        public void onObjectDeleted(DirNameEntry dne, Attributes attr)
        {
            try
            {
                // Built the same way as an add message, but a delete message carries no ACL.
                attr.setAttribute("id", dne.getAttribute("id"));
                String msg = JSONUtils.create()
                        .startObject()
                        .append("action", "delete")
                        .append("dn", this.dn)
                        .append("attrs", attr)
                        .endObject().toString();
                log.debug("Websock: onObjectDeleted");

                synchronized (websockets)
                {
                    Iterator<EventServerImpl> it = websockets.iterator();
                    while (it.hasNext())
                    {
                        EventServerImpl ses = it.next();
                        ses.send(msg);
                    }
                }
            }
            catch (NoJSONMappingException ex)
            {
                log.error("Websock: Unable to serialize data to send a notification");
            }
        }

        @Override
        public void onObjectModified(DirNameEntry dne, Attributes attr, Acl acl)
        {
            try
            {
                attr.setAttribute("id", dne.getAttribute("id"));
                // A modify message uses action "modified" and otherwise has the same fields as an
                // add message.
                String msg = JSONUtils.create()
                        .startObject()
                        .append("action", "modified")
                        .append("dn", this.dn)
                        .append("attrs", attr)
                        .append("acl",acl)
                        .endObject()
                        .toString();
                log.debug("Websock: onObjectModified");

                synchronized (websockets)
                {
                    Iterator<EventServerImpl> it = websockets.iterator();
                    while (it.hasNext())
                    {
                        EventServerImpl ses = it.next();
                        ses.send(msg);
                    }
                }
            }
            catch (NoJSONMappingException ex)
            {
                log.error("Websock: Unable to serialize data to send a notification");
            }
        }

        @Override
        public void onLostConnection()
        {
            try
            {
                // A lost-connection message carries only the action, with no dn or attributes.
                String msg = JSONUtils.create()
                        .startObject()
                        .append("action", "disconnected")
                        .endObject().toString();
                log.debug("Websock: onLostConnection");

                synchronized (websockets)
                {
                    Iterator<EventServerImpl> it = websockets.iterator();

                    while (it.hasNext())
                    {
                        EventServerImpl ses = it.next();
                        ses.send(msg);
                    }
                }
            }
            catch (NoJSONMappingException ex)
            {
                log.error("Websock: Unable to serialize data to send a notification");
            }
        }

        @Override
        public void onConnected()
        {
            try
            {
                // A connected message carries the action and the dn but no attributes.
                String msg = JSONUtils.create()
                        .startObject()
                        .append("action", "connected")
                        .append("dn", this.dn)
                        .endObject().toString();
                log.debug("Websock: onConnected");

                synchronized (websockets)
                {
                    Iterator<EventServerImpl> it = websockets.iterator();
                    while (it.hasNext())
                    {
                        EventServerImpl ses = it.next();
                        ses.send(msg);
                    }
                }
            }
            catch (NoJSONMappingException ex)
            {
                log.error("Websock: Unable to serialize data to send a notification");
            }
        }

        /**
         * Called by the constructor before registration and later by subscribe; the set ignores
         * duplicates.
         */
        void addWebsocket(EventServerImpl ses)
        {
            synchronized (this.websockets)
            {
                this.websockets.add(ses);
            }
        }

        public boolean containsWebsocket(EventServerImpl ses)
        {
            synchronized (websockets)
            {
                return this.websockets.contains(ses);
            }
        }

        void removeWebsocket(EventServerImpl ses)
        {
            synchronized (this.websockets)
            {
                this.websockets.remove(ses);
            }
        }

        boolean canClose()
        {
            // True once the last socket has been removed.
            return websockets.isEmpty();
        }

        void close()
        {
            // Unregisters from the entry's directory; removeWebsocket calls this only after the
            // socket set is empty.
            cacheEntry.getDirectory().removeListener(this);
        }

    }

}
