/*
 * Declares a directory-scavenging hook that the Jetty session handler implements.
 */
package com.dallara.web.server;

public interface SituateSessionHandler
{
   /**
    * The implementation delegates straight to the login service's removeDirectory.
    */
   public void scavengeDirectory();

}
