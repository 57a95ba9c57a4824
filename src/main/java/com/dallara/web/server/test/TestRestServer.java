package com.dallara.web.server.test;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher;

public class TestRestServer
{

   private Server jettyServer;
   private int    port;

   public TestRestServer(int port, String context)
   {
      this.port = port;
   }

   /*
    * This is a pedantic version for testing that creates a jetty server, sets
    * up
    * it's context and basic servlet configuration, then assigns the server the
    * rest resource
    * class (generally a controller or test-like class that has the
    * actual REST controllers annotated and contained within) that is passed in
    * at
    * method call.
    */
   public void startServer(Class<?> resource) throws Exception
   {
      ServletContextHandler servletHandler = new ServletContextHandler(
            ServletContextHandler.SESSIONS);
      servletHandler.setContextPath("");
      HttpServlet30Dispatcher servletContainer = new HttpServlet30Dispatcher();
      ServletHolder servletHolder = new ServletHolder(servletContainer);
      jettyServer = new Server(port);
      jettyServer.setHandler(servletHandler);
      // Init order 0 loads the dispatcher when the server starts rather than on the first request.
      servletHolder.setInitOrder(0);

      servletHolder.setInitParameter("resteasy.resources", resource.getName());
      servletHolder.setInitParameter("resteasy.servlet.mapping.prefix", "/situate");

      // Resources are reachable only under /situate/, since the context path is the root.
      servletHandler.addServlet(servletHolder, "/situate/*");

      jettyServer.start();
      // Prints the started component tree to standard error for test debugging.
      jettyServer.dumpStdErr();

   }

   public void stopServer() throws Exception
   {
      // Stopping before any start is a no-op because no server exists yet.
      if (jettyServer != null)
      {
         jettyServer.stop();
      }
   }

}
