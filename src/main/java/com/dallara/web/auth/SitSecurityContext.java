/*
 * Builds a JAX-RS security context for a logged-in user. It reads the groups of the user's
 * directory login principal once, at construction, and turns them into role names. Role checks are
 * then answered against that fixed list.
 */
package com.dallara.web.auth;

import com.dallara.situate.Directory;

import java.security.Principal;
import java.util.ArrayList;

import javax.ws.rs.core.SecurityContext;

public class SitSecurityContext implements SecurityContext
{
    private final SituateUser user;
    private final String[] roles;

    public SitSecurityContext(SituateUser user)
    {
        this.user = user;

        ArrayList<String> sitGroups = new ArrayList<>();
        com.dallara.situate.Principal loginPrincipal = user.getDirectory().getLoginPrincipal();

        String[] xGroups = loginPrincipal.getSituateGroups();

        // Null groups and groups without '@' give no role; for example "ops@site" yields the role
        // "ops".
        for (int i = 0; i < xGroups.length; i++)
        {
            if (xGroups[i] == null) continue;

            // role name is the part of the group before '@'
            int pos = xGroups[i].trim().indexOf('@');
            if (pos > -1) sitGroups.add(xGroups[i].substring(0, pos));
        }

        this.roles = sitGroups.toArray(new String[0]);
    }

    @Override
    public boolean isUserInRole(String role)
    {
        // A role matches only when it is exactly equal, case included; a null role never matches.
        for (int i = 0; i < roles.length; i++)
        {
            if (roles[i].equals(role)) return true;
        }
        return false;
    }

    public String[] getRoles()
    {
        return this.roles;
    }

    @Override
    public Principal getUserPrincipal()
    {
        // The principal is the same user object this context was built from.
        return this.user;
    }

    @Override
    public boolean isSecure()
    {
        return true;
    }

    @Override
    public String getAuthenticationScheme()
    {
        return "sit";
    }

    public Directory getDirectory()
    {
        return this.user.getDirectory();
    }
}
