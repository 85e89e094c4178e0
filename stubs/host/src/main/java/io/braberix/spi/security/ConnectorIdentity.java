// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.security;

public class ConnectorIdentity
{
    private final String user;

    public ConnectorIdentity(String user)
    {
        this.user = user;
    }

    public String getUser()
    {
        return user;
    }
}
