// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.spi.connector;

import java.util.Map;

public interface ConnectorFactory
{
    String getName();

    Connector create(String catalogName, Map<String, String> config, ConnectorContext context);
}
