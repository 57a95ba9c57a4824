/*
 * Holds the web server's settings: domain and server names, a server port, HTTP and HTTPS ports,
 * and switches for HTTPS, the DoS filter and CORS. Values come from built-in defaults, from
 * explicit constructor arguments, or from a Properties object whose missing or unparsable entries
 * fall back to defaults. Setters allow later changes. ServerMain reads these settings to build
 * connectors and filters, and checks isValid before starting the server.
 */
package com.dallara.web.server;

import java.util.Properties;

/**
 * GatewayConfig is used to hold configuration information for the web gateway
 * and app container. A web container can be started using a set of defaults
 * (given in this class). Alternatively, this class takes configuration
 * information from a set of properties.
 */
public class GatewayConfig {

        // Default Gateway values
        private static final int DEFAULT_SERVER_PORT = 14000;
        /**
         * Used when no HTTP port is given or GW_HTTP_PORT cannot be parsed as an integer.
         */
        private static final int DEFAULT_HTTP_PORT = 80;
        private static final int DEFAULT_HTTPS_PORT = 443;

        // Gateway configuration parameters
        private String domainName;
        private String serverName;
        private int serverPort;
        private int httpPort;
        private int httpsPort;
        /**
         * Field initializers make HTTPS and DoS filtering on and CORS off unless a constructor or
         * property overrides them.
         */
        private boolean useHttps = true;
        private boolean useDoS = true;
        private boolean useCORS = false;

        /**
         * Gives fixed non-empty names, so isValid is true, with ports 14000, 80 and 443, HTTPS and
         * DoS on, and CORS off.
         */
        public GatewayConfig() {
                this.domainName = "xona";
                this.serverName = "sit-xona";
                this.serverPort = DEFAULT_SERVER_PORT;
                this.httpPort = DEFAULT_HTTP_PORT;
                this.httpsPort = DEFAULT_HTTPS_PORT;
        }

        /**
         * CORS is not a parameter here, so it keeps its initializer value, false.
         */
        public GatewayConfig(String domainName, String serverName, int serverPort, int httpPort, int httpsPort,
                        boolean useHttps, boolean useDoS) {
                this.domainName = domainName;
                this.serverName = serverName;
                this.serverPort = serverPort;
                this.httpPort = httpPort;
                this.httpsPort = httpsPort;
                this.useHttps = useHttps;
                this.useDoS = useDoS;
        }

        /**
         * Get Gateway configuration parameters from Agent properties
         */
        public GatewayConfig(Properties props) {
                // A missing GW_DOMAIN or GW_SERVER leaves the name null, which makes isValid
                // false, so startServer builds the server but does not start it.
                this.domainName = props.getProperty("GW_DOMAIN");
                this.serverName = props.getProperty("GW_SERVER");

                String serverPort = props.getProperty("GW_SERVER_PORT");
                try {
                        // Integer.parseInt(null) throws NumberFormatException, so an absent key
                        // and a bad value both take the default. Example: "8080" gives 8080, while
                        // "80x" or no entry gives 14000. No range check is made, so "-1" or
                        // "70000" is kept as is.
                        this.serverPort = Integer.parseInt(serverPort);
                } catch (NumberFormatException e) {
                        this.serverPort = DEFAULT_SERVER_PORT;
                }

                String httpPort = props.getProperty("GW_HTTP_PORT");
                try {
                        this.httpPort = Integer.parseInt(httpPort);
                } catch (NumberFormatException e) {
                        this.httpPort = DEFAULT_HTTP_PORT;
                }

                String useHttpsValue = props.getProperty("GW_USE_SSL");
                if (useHttpsValue != null) {
                        // Boolean.parseBoolean is true only for "true" in any letter case, so
                        // "yes" or "1" turns HTTPS off. A missing key keeps the initializer value,
                        // true.
                        this.useHttps = Boolean.parseBoolean(useHttpsValue);
                }

                // by default DoS filter is on
                String useDoSValue = props.getProperty("GW_USE_DoS_FILTER");
                if (useDoSValue != null) {
                        this.useDoS = Boolean.parseBoolean(useDoSValue);
                }

                String httpsPort = props.getProperty("GW_HTTPS_PORT");
                try {
                        // As with the other ports, an absent or non-numeric GW_HTTPS_PORT gives
                        // the default, 443.
                        this.httpsPort = Integer.parseInt(httpsPort);
                } catch (NumberFormatException e) {
                        this.httpsPort = DEFAULT_HTTPS_PORT;
                }

                String useCORSValue = props.getProperty("GW_USE_CORS");
                // A missing GW_USE_CORS keeps CORS off. Any value other than "true", ignoring
                // case, also leaves it off.
                if (useCORSValue != null) {
                        this.useCORS = Boolean.parseBoolean(useCORSValue);
                }

        }

        public String getDomainName() {
                return domainName;
        }

        public void setDomainName(String domainName) {
                this.domainName = domainName;
        }

        public String getServerName() {
                return serverName;
        }

        public void setServerName(String serverName) {
                this.serverName = serverName;
        }

        public int getServerPort() {
                return serverPort;
        }

        public void setServerPort(int serverPort) {
                this.serverPort = serverPort;
        }

        public int getHttpPort() {
                return httpPort;
        }

        public void setHttpPort(int httpPort) {
                this.httpPort = httpPort;
        }

        public int getHttpsPort() {
                return httpsPort;
        }

        public void setHttpsPort(int httpsPort) {
                this.httpsPort = httpsPort;
        }

        public boolean isUseHttps() {
                return useHttps;
        }

        public void setUseHttps(boolean useHttps) {
                this.useHttps = useHttps;
        }

        public boolean isUseDoS() {
                return useDoS;
        }

        public void setUseDoS(boolean useDoS) {
                this.useDoS = useDoS;
        }

        public boolean isUseCORS() {
                return useCORS;
        }

        public void setUseCORS(boolean useCORS) {
                this.useCORS = useCORS;
        }

        /**
         * Valid when both names are non-null and non-empty. Names are not trimmed, so a single
         * space counts as valid.
         */
        public boolean isValid() {
                return !(getDomainName() == null || getDomainName().length() == 0 || getServerName() == null || getServerName()
                                .length() == 0);
        }

}
