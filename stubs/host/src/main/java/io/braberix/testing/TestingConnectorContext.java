// Stand-in for the engine's API that the plug-ins call; the engine itself is not to be had.
package io.braberix.testing;

import io.braberix.spi.connector.ConnectorContext;
import io.braberix.spi.type.TypeManager;

public class TestingConnectorContext
        implements ConnectorContext
{
    private final TypeManager typeManager = new TestingTypeManager();

    @Override
    public TypeManager getTypeManager()
    {
        return typeManager;
    }
}
