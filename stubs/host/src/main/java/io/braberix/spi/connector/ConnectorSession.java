// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

import io.braberix.spi.security.ConnectorIdentity;

public interface ConnectorSession
{
    String getQueryId();

    ConnectorIdentity getIdentity();

    default String getUser()
    {
        return getIdentity().getUser();
    }

    <T> T getProperty(String name, Class<T> type);
}
