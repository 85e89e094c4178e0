// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi;

import io.braberix.spi.connector.ConnectorFactory;
import io.braberix.spi.security.GroupProviderFactory;

import java.util.List;

public interface Plugin
{
    default Iterable<ConnectorFactory> getConnectorFactories()
    {
        return List.of();
    }

    default Iterable<GroupProviderFactory> getGroupProviderFactories()
    {
        return List.of();
    }
}
