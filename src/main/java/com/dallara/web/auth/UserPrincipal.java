package com.dallara.web.auth;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal that can also authenticate itself and report whether it has.
 */
public interface UserPrincipal extends Principal, Serializable
{
    // Authenticates the principal; no failure details are returned.
    boolean authenticate(Object extra);

    // True once the principal is authenticated.
    boolean isAuthenticated();
}
