/*
 * Holds a login name together with the directory connection opened for it, and serves as the
 * principal for requests.
 */
package com.dallara.web.auth;

import com.dallara.situate.Directory;

import java.io.Serializable;

public class SituateUser implements UserPrincipal, Serializable
{

    protected final String name;
    protected final Directory dir;

    public SituateUser(String name, Directory dir)
    {
        this.name = name;
        this.dir = dir;
    }

    @Override
    public boolean authenticate(Object value)
    {
        // The argument is ignored; the user counts as authenticated only if a directory is held.
        return (this.dir != null);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean isAuthenticated()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    public Directory getDirectory()
    {
        return dir;
    }
}
