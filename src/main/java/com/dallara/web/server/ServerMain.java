/*
 * Builds and runs a Jetty web server around a Guice injector. main parses command-line flags, and
 * moduleMain takes a class loader and properties. Both read the bootstrap XML from the install
 * path and pass it to startServer. startServer creates the injector, sets up an HTTP connector
 * (plus an HTTPS one when enabled), and fills a servlet context with the REST dispatcher, filters,
 * websocket servlet and static files. It wraps the context in gzip, session and, with HTTPS,
 * confidential-transport handlers, then starts the server only if the gateway config is valid. The
 * static situateLoginService set here is read by each EventServerImpl when it is constructed.
 */
package com.dallara.web.server;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.dallara.situate.SitLibrary;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.di.BootStrapConfig;
import com.dallara.web.di.BootStrapConfigException;
import com.dallara.web.di.BootStrapConfigLoaderImpl;
import com.dallara.web.filter.LogFilter;
import com.dallara.web.filter.SecurityFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.websocket.server.ServerContainer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SessionIdManager;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.servlets.DoSFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.jboss.resteasy.plugins.guice.GuiceResteasyBootstrapServletContextListener;
import org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher;

/**
 * Entry point for the web container. To run just the application server as a
 * standalone process, use Java class: com.dallara.web.server.ServerMain
 * 
 * If the server is running as an Agent Module then moduleMain() creates an
 * instance of this class and calls the startServer() method of the class.
 */
public class ServerMain {

        private static final Log log = LogFactory.getLog(ServerMain.class);

        /**
         * Resolved against the install path by both entry points: main and moduleMain.
         */
        private static String BOOTSTRAPCONFIG_FILENAME = "bootstrapconfig_web.xml";
        /**
         * Looked up as <installPath>/security/<name> when HTTPS is on.
         */
        private static String SSL_KEYSTORE_FILENAME = "web-container-keystore";

        private Server server;
        /**
         * Used only by the (int, String) constructor, where it becomes the gateway's HTTP port.
         */
        private int port = 80;
        private final String installPath;

        // Set when the server is started as an agent module
        public static ModuleClassLoader moduleClassloader;
        private final GatewayConfig gatewayConfig;
        private Injector injector;

        // Shared with the websocket endpoint
        public static SituateLoginService situateLoginService;

        /**
         * A port of 0 keeps 80, and a null or empty install path becomes /opt/web. Example: (0,
         * null) gives HTTP on 80 under /opt/web, with every other setting from GatewayConfig's
         * defaults, including HTTPS on 443. The static class loader field is reset to null.
         */
        public ServerMain(int port, String installPath) {
                if (port != 0) {
                        this.port = port;
                }
                if (installPath == null || "".equals(installPath)) {
                        this.installPath = "/opt/web";
                } else {
                        this.installPath = installPath;
                }
                moduleClassloader = null;
                gatewayConfig = new GatewayConfig();
                gatewayConfig.setHttpPort(this.port);
        }

        /**
         * Takes the install path from the class loader and stores the loader in the static field,
         * which is shared by all instances.
         */
        public ServerMain(ModuleClassLoader moduleClassloader, GatewayConfig gatewayConfig) {
                ServerMain.moduleClassloader = moduleClassloader;
                this.gatewayConfig = gatewayConfig;
                this.installPath = moduleClassloader.getInstallPath();
        }

        /**
         * This method is used to start the application server as an agent module
         */
        public static void moduleMain(ModuleClassLoader moduleClassLoader, Properties props) {

                // Exits with status 1 before getInstallPath would be called on a null loader.
                if (moduleClassLoader == null) {
                        log.fatal("Unable to start app server, ModuleClassLoader is null");
                        System.exit(1);
                }

                // Load configuration parameters
                String bootStrapConfigFileName = moduleClassLoader.getInstallPath() + "/" + BOOTSTRAPCONFIG_FILENAME;
                File configFile = new File(bootStrapConfigFileName);
                FileReader reader;

                // Exit codes: 1 when the config file is missing, 2 when bootstrap parsing fails,
                // and 3 for any other exception, including failures thrown by startServer.
                try {
                        // load beans related info
                        reader = new FileReader(configFile);
                        BootStrapConfigLoaderImpl dLoader = new BootStrapConfigLoaderImpl();
                        BootStrapConfig bootConfig = dLoader.load(reader);
                        reader.close();

                        GatewayConfig gwConfig = new GatewayConfig(props);

                        ServerMain main = new ServerMain(moduleClassLoader, gwConfig);
                        main.startServer(bootConfig);
                } catch (FileNotFoundException e) {
                        log.fatal("No container configuration file found: " + bootStrapConfigFileName);
                        System.exit(1);
                } catch (BootStrapConfigException e) {
                        log.fatal("Error bootstrapping application. " + e.getMessage());
                        System.exit(2);
                } catch (Exception e) {
                        log.fatal("Unable to start app server. " + e.getMessage());
                        System.exit(3);
                }

        }

        /**
         * Accepts "--port N" (matched case-sensitively), "--installPath DIR" and "--testauth"
         * (both case-insensitive). Example: "--port 8080 --installPath /srv/web" gives port 8080
         * and /srv/web. A flag missing its value, a non-numeric port, or any other argument exits
         * with status 2.
         */
        public static void main(String[] args) throws Exception {

                // Read arguments
                int port = 0;
                String installPath = null;
                boolean testauth = false;
                for (int i = 0; i < args.length; ++i) {
                        if ("--port".equals(args[i])) {
                                ++i;
                                // True when the flag was the last argument, so no value follows
                                // it.
                                if (i == args.length) {
                                        System.err.println("Error: expected --port <value>");
                                        System.exit(2);
                                }
                                try {
                                        port = Integer.parseInt(args[i]);
                                } catch (NumberFormatException e) {
                                        System.err.println("Error: expected --port <value>");
                                        System.exit(2);
                                }
                        } else if ("--installPath".equalsIgnoreCase(args[i])) {
                                ++i;
                                if (i == args.length) {
                                        System.err.println("Error: expected --installPath <directory>");
                                        System.exit(2);
                                }
                                installPath = args[i];
                        } else if ("--testauth".equalsIgnoreCase(args[i])) {
                                testauth = true;
                        } else {
                                System.err.println("Error: expected augument, '" + args[i] + "'");
                                System.exit(2);
                        }
                }

                // The configuration is read from the install path the server uses; without
                // --installPath the constructor makes it /opt/web.
                ServerMain instance = new ServerMain(port, installPath);
                // Reads the path from the instance so that the /opt/web default has already been
                // applied.
                String bootStrapConfigFileName = instance.installPath + "/" + BOOTSTRAPCONFIG_FILENAME;
                File configFile = new File(bootStrapConfigFileName);
                FileReader reader = null;

                BootStrapConfig bootConfig = null;

                // Only FileNotFoundException is handled here; other exceptions from load propagate
                // out of main.
                try {
                        // read dependency info
                        reader = new FileReader(configFile);
                        BootStrapConfigLoaderImpl dLoader = new BootStrapConfigLoaderImpl();
                        bootConfig = dLoader.load(reader);
                        reader.close();
                } catch (FileNotFoundException e) {
                        log.fatal("No container configuration file found: " + configFile);
                        System.exit(1);
                }

                // start init
                SitLibrary.init();
                instance.startServer(bootConfig);
        }

        /**
         * The injector is created first because it supplies the RESTEasy bootstrap listener and
         * the SituateLoginService that later steps need.
         */
        public void startServer(BootStrapConfig bootConfig) throws Exception {

                injector = Guice.createInjector(new ApplicationServletModule(installPath,
                                gatewayConfig, bootConfig));

                server = new Server();

                ServerConnector httpConnector = new ServerConnector(server);
                // The plain connector always exists and listens on the HTTP port, even when HTTPS
                // is on.
                httpConnector.setPort(gatewayConfig.getHttpPort());

                // With HTTPS on, the plain connector's config names https and the HTTPS port as
                // its secure scheme and port. Jetty uses these to redirect plain requests that the
                // confidential constraint set below does not accept.
                if (gatewayConfig.isUseHttps()) {
                        HttpConfiguration http_config = new HttpConfiguration();
                        http_config.addCustomizer(new SecureRequestCustomizer());
                        http_config.setSecureScheme("https");
                        http_config.setSecurePort(gatewayConfig.getHttpsPort());

                        HttpConnectionFactory http = new HttpConnectionFactory(http_config);
                        httpConnector.addConnectionFactory(http);

                        // HTTPS Configuration
                        HttpConfiguration https_config = new HttpConfiguration(http_config);
                        https_config.addCustomizer(new SecureRequestCustomizer());

                        // SSL Factory
                        SslContextFactory sslContextFactory = new SslContextFactory();
                        String keystore = installPath + "/security/" + SSL_KEYSTORE_FILENAME;
                        sslContextFactory.setKeyStorePath(keystore);
                        sslContextFactory.setKeyStorePassword("OBF:1zlw1w8z1u301u2a1w8r1zlm");
                        sslContextFactory.setKeyManagerPassword("OBF:1zlw1w8z1u301u2a1w8r1zlm");

                        // The HTTPS connector chains TLS through SslConnectionFactory, naming
                        // "http/1.1" as the next protocol, into an HTTP factory built on
                        // https_config.
                        ServerConnector sslContextConnector = new ServerConnector(server,
                                        new SslConnectionFactory(sslContextFactory, "http/1.1"),
                                        new HttpConnectionFactory(https_config));
                        sslContextConnector.setPort(gatewayConfig.getHttpsPort());

                        // set httpConnector and sslContextConnector on server
                        server.setConnectors(new Connector[] { httpConnector, sslContextConnector });

                } else {
                        server.setConnectors(new Connector[] { httpConnector });
                }

                ServletContextHandler context = new ServletContextHandler();
                context.setContextPath("/*");
                // A request for a directory is answered with sit_main.html if that file exists
                // there.
                context.setWelcomeFiles(new String[] { "sit_main.html" });

                // Add Situate Servlet
                HttpServlet30Dispatcher situateDispatcher = new HttpServlet30Dispatcher();
                ServletHolder situateServletHolder = new ServletHolder(situateDispatcher);
                situateServletHolder.setInitOrder(1);
                situateServletHolder.setInitParameter("resteasy.providers",
                                "com.dallara.web.interceptor.VariableSetMessageBodyReader,com.dallara.web.interceptor.VariableSetMessageBodyWriter");
                situateServletHolder.setInitParameter("resteasy.servlet.mapping.prefix", "/situate");
                situateServletHolder.setInitParameter("cacheControl", "no-cache");
                situateServletHolder.setInitParameter("dirAllowed", "false");
                situateServletHolder.setDisplayName("Situate REST API");
                context.addServlet(situateServletHolder, "/situate/*");

                // Add Guice RESTEasy bootstrap listener
                GuiceResteasyBootstrapServletContextListener bootstrapListener = injector
                                .getInstance(GuiceResteasyBootstrapServletContextListener.class);
                // The listener comes from the injector, so RESTEasy serves the resources and
                // providers bound in ApplicationServletModule.
                context.addEventListener(bootstrapListener);

                // Log every request, including those SecurityFilter refuses
                context.addFilter(LogFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));

                // Add SecurityFilter
                EnumSet<DispatcherType> allDispatches = EnumSet.of(DispatcherType.INCLUDE,
                                DispatcherType.REQUEST);
                // Covers REQUEST and INCLUDE dispatches but not FORWARD or ERROR. It is registered
                // after LogFilter, so LogFilter runs before it.
                context.addFilter(SecurityFilter.class, "/*", allDispatches);

                // Echo websocket at /events
                context.addServlet(EventSocketServlet.class, "/events");

                // Add file handler to the context, so that we can respond with files
                ServletHolder defaultServletHolder = context.addServlet(DefaultServlet.class, "/*");
                // Static files are served from <installPath>/html using only the path info.
                // Directory listings are refused.
                defaultServletHolder.setInitParameter("resourceBase", installPath + "/html");
                defaultServletHolder.setInitParameter("pathInfoOnly", "true");
                defaultServletHolder.setInitParameter("dirAllowed", "false");

                // Registered after SecurityFilter, so it runs after it in the chain. It throttles
                // tracked clients beyond 75 requests per second.
                if (gatewayConfig.isUseDoS()) {
                        FilterHolder dosFilter = context.addFilter(DoSFilter.class, "/*",
                                        EnumSet.of(DispatcherType.REQUEST));
                        dosFilter.setInitParameter("maxRequestsPerSec", "75");
                }
                log.debug("DoS filtering: " + gatewayConfig.isUseDoS());

                // When enabled, cross-origin GET requests are allowed from any origin with the
                // listed request headers.
                if (gatewayConfig.isUseCORS()) {
                        // Add CORS filter
                        FilterHolder corsFilter = context.addFilter(CrossOriginFilter.class, "/*",
                                        EnumSet.of(DispatcherType.REQUEST));
                        corsFilter.setInitParameter("allowedOrigins", "*");
                        corsFilter.setInitParameter("allowedMethods", "GET");
                        corsFilter.setInitParameter("allowedHeaders",
                                        "X-Requested-With,Content-Type,Accept,Origin");
                }
                log.debug("CORS filtering: " + gatewayConfig.isUseCORS());

                // Add GzipHandler to the Context
                // This handler adds gzip encoding to ONLY server content and does not
                // compress REST API response
                GzipHandler gzipHandler = new GzipHandler();
                // Only responses of these content types are compressed.
                String[] zipTypes = { "text/html", "text/plain", "text/xml", "text/css", "application/json",
                                "application/javascript", "text/javascript" };
                gzipHandler.setIncludedMimeTypes(zipTypes);
                gzipHandler.addExcludedPaths("/situate/*");
                // The handler chain is built inside out. Gzip wraps the context, the session
                // handler wraps gzip, and with HTTPS the security handler wraps the session
                // handler.
                gzipHandler.setHandler(context);

                // Add session manager context handler
                SessionHandler mgr = new SituateSessionHandlerImpl(injector.getInstance(SituateLoginService.class));
                mgr.setHandler(gzipHandler);

                SessionIdManager idMgr = new DefaultSessionIdManager(server);

                // 2 * 60 = 120 seconds between directory scavenges. The housekeeper uses its own
                // default for values below 30.
                long DIRECTORY_SCAVENGE_PERIOD = 2 * 60;
                SituateHouseKeeper houseKeeper = new SituateHouseKeeper(DIRECTORY_SCAVENGE_PERIOD);
                // The cast needs SituateSessionHandlerImpl to implement SituateSessionHandler;
                // otherwise it throws ClassCastException here.
                houseKeeper.setSituateSessionHandler((SituateSessionHandler) mgr);

                houseKeeper.setSessionIdManager(idMgr);

                // The housekeeper and the id manager refer to each other, and the session handler
                // is linked to the same id manager.
                idMgr.setSessionHouseKeeper(houseKeeper);

                mgr.setSessionIdManager(idMgr);

                int clientSessionTimeoutSeconds = 2 * 60; // 2 mins
                // A session with no requests for 120 seconds expires.
                mgr.setMaxInactiveInterval(clientSessionTimeoutSeconds);

                // If HTTPS setup then add UserDataConstraints
                if (gatewayConfig.isUseHttps()) {
                        // Add security constraint, so this can only be accessed over https
                        ConstraintSecurityHandler security = new ConstraintSecurityHandler();

                        Constraint constraint = new Constraint();
                        constraint.setDataConstraint(Constraint.DC_CONFIDENTIAL);

                        ConstraintMapping cm = new ConstraintMapping();
                        cm.setPathSpec("/*");
                        cm.setConstraint(constraint);

                        security.addConstraintMapping(cm);
                        security.setHandler(mgr);

                        security.setServer(server);
                        // The outermost handler set on the server depends on HTTPS, which decides
                        // whether the constraint check runs before session handling.
                        server.setHandler(security);
                } else {
                        mgr.setServer(server);
                        server.setHandler(mgr);
                }

                // Must be assigned before server.start, because EventServerImpl reads this static
                // field when each endpoint object is created.
                situateLoginService = injector.getInstance(SituateLoginService.class);

                // Sets up the JSR-356 container on the context. The endpoint is added to that
                // container below.
                ServerContainer container = WebSocketServerContainerInitializer.configureContext(context);

                // The "yyyy_mm_dd" part of the file name is replaced by the day's date in yyyyMMdd
                // form, so a new file starts each day. Entries are appended in GMT with latency,
                // and files older than 5 days are removed.
                NCSARequestLog requestLog = new NCSARequestLog(installPath + "/logs/web_request_yyyy_mm_dd.log");
                requestLog.setAppend(true);
                requestLog.setFilenameDateFormat("yyyyMMdd");
                requestLog.setExtended(false);
                requestLog.setLogTimeZone("GMT");
                requestLog.setLogLatency(true);
                requestLog.setRetainDays(5);
                server.setRequestLog(requestLog);

                container.addEndpoint(EventServerImpl.class);

                // With an invalid config, the server is fully built but never started, and only an
                // error is logged; no exception reaches the caller.
                if (gatewayConfig.isValid()) {
                        server.start();
                        // Prints Jetty's component tree to standard error after start.
                        server.dumpStdErr();
                        log.info("Web: Started Web Gateway Server:");
                        log.info("Web:     Install path: " + installPath);
                        log.info("Web:     Situate domain: " + gatewayConfig.getDomainName());
                        log.info("Web:     Situate server: " + gatewayConfig.getServerName());
                        log.info("Web:     Situate port: " + gatewayConfig.getServerPort());
                        log.info("Web:     Situate DoS filter enabled: " + gatewayConfig.isUseDoS());
                        log.info("Web:     Situate CORS enabled: " + gatewayConfig.isUseCORS());
                        // Logs the HTTPS port when HTTPS is on, otherwise the HTTP port.
                        if (gatewayConfig.isUseHttps()) {
                                log.info("Web:     Using Https");
                                log.info("Web:     Port: " + gatewayConfig.getHttpsPort());
                        } else {
                                log.info("Web:     Port: " + gatewayConfig.getHttpPort());
                        }
                } else {
                        log.error("ERROR: Unable to start Web Gateway Server, invalid gateway configuration.");
                }

        }

        /**
         * Relies on startServer having assigned server. A failure to stop is logged and not
         * rethrown.
         */
        public void stopServer() {
                log.info("Stopping http server...");
                try {
                        server.stop();
                } catch (Exception e) {
                        log.error("Failed to stop http server");
                }
        }
}
